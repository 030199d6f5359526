package com.lanmelix.mgtv;

import java.net.URI;
import java.util.Locale;

/** Turns a typed source address into one SourceConnection can read. */
final class SourceAddress {
    private SourceAddress() {}

    /**
     * Trims the text, adds http:// when no scheme was typed ("server.com:8080"), lowercases the
     * scheme and host and drops a fragment. Path and query are kept exactly as typed. Anything
     * that is still not an HTTP(S) address with a host throws ADDRESS_INVALID.
     */
    static String normalize(String typed) {
        String value = typed == null ? "" : typed.trim();
        if (value.isEmpty()) throw invalid();
        // Only a scheme followed by "//" counts as typed; "server.com:8080" would otherwise parse
        // as the scheme "server.com".
        if (!value.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*")) value = "http://" + value;
        URI uri;
        try { uri = new URI(value); }
        catch (Exception e) { throw invalid(); }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null
                || uri.getRawUserInfo() != null) throw invalid();
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (uri.getPort() < 0 ? "" : ":" + uri.getPort()) + path + query;
    }

    private static SourceValidationException invalid() {
        return new SourceValidationException(SourceValidationException.Reason.ADDRESS_INVALID);
    }
}
