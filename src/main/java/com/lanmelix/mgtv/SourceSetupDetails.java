/*
 * Validates the setup form's ZIP code and connection count, throwing SourceValidationException
 * with the matching reason on bad input.
 */
package com.lanmelix.mgtv;

final class SourceSetupDetails {
    final String homeZip;
    final int connections;

    SourceSetupDetails(String rawZip, String rawConnections) {
        homeZip = rawZip == null ? "" : rawZip.trim();
        // A blank ZIP is accepted. Anything else must be exactly five digits after trimming.
        if (!homeZip.isEmpty() && !homeZip.matches("[0-9]{5}"))
            throw new SourceValidationException(SourceValidationException.Reason.ZIP_INVALID);
        try {
            // A null or blank value fails parsing and reports CONNECTIONS_INVALID, as does any
            // number outside 1 to 4.
            connections = Integer.parseInt(rawConnections == null ? "" : rawConnections.trim());
        } catch (NumberFormatException exception) {
            throw new SourceValidationException(SourceValidationException.Reason.CONNECTIONS_INVALID);
        }
        if (connections < 1 || connections > 4)
            throw new SourceValidationException(SourceValidationException.Reason.CONNECTIONS_INVALID);
    }
}
