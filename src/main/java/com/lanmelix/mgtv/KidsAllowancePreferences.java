/*
 * Backs a KidsAllowanceJournal.Store with one SharedPreferences string per household, profile and
 * device. The key is a namespace prefix followed by the hex SHA-256 of the three values joined by
 * newlines. The public constructor uses the usage namespace, and session() uses a separate one, so
 * both journals can exist for the same identity without overwriting each other.
 */
package com.lanmelix.mgtv;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class KidsAllowancePreferences implements KidsAllowanceJournal.Store {
    private final SharedPreferences prefs;
    private final String key;

    KidsAllowancePreferences(SharedPreferences prefs, String household,
                             String profile, String device) {
        this(prefs, household, profile, device, "kids_usage_v1_");
    }

    static KidsAllowancePreferences session(SharedPreferences prefs, String household,
                                            String profile, String device) {
        return new KidsAllowancePreferences(prefs, household, profile, device,
                "kids_session_v1_");
    }

    /**
     * Null or empty identity parts are rejected before any key is built. The 32-byte digest
     * becomes 64 lowercase hex characters after the namespace.
     */
    private KidsAllowancePreferences(SharedPreferences prefs, String household,
                             String profile, String device, String namespace) {
        if (household == null || profile == null || device == null
                || household.isEmpty() || profile.isEmpty() || device.isEmpty()) {
            throw new IllegalArgumentException("Verified Kids allocation identity required");
        }
        this.prefs = prefs;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((household + '\n' + profile + '\n' + device)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder();
            char[] digits = "0123456789abcdef".toCharArray();
            for (byte item : digest) {
                encoded.append(digits[(item & 0xff) >>> 4])
                        .append(digits[item & 0x0f]);
            }
            key = namespace + encoded;
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException("Kids usage protection unavailable", unavailable);
        }
    }

    @Override
    public String read() {
        // A missing key reads as "", which the journal treats as no saved allocation.
        return prefs.getString(key, "");
    }

    @Override
    public boolean write(String value) {
        // commit writes synchronously and returns false on failure, which the journal turns into
        // an IOException.
        return prefs.edit().putString(key, value).commit();
    }
}
