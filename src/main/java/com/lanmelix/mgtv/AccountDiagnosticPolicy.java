/*
 * Normalizes diagnostic values to fixed vocabularies. code keeps only two device-registration
 * codes and otherwise gives "none". state keeps eight known states and otherwise gives
 * "unspecified". A null input falls to the default in both.
 */
package com.lanmelix.mgtv;

import java.util.Arrays;

final class AccountDiagnosticPolicy {
    static String code(String value) {
        return "DEVICE_REAUTH_REQUIRED".equals(value)
                || "DEVICE_NOT_REGISTERED".equals(value) ? value : "none";
    }

    static String state(String value) {
        return Arrays.asList(
                "approved",
                "pending",
                "unpaired",
                "reauth_required",
                "expired",
                "unavailable",
                "disabled",
                "busy"
        ).contains(value) ? value : "unspecified";
    }
}
