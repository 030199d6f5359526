package com.lanmelix.mgtv;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Profile and parent PINs: 4 to 8 digits, kept only as a salted PBKDF2 hash stored as
 * "pbkdf2$iterations$salt$hash" with hex fields.
 */
final class ProfilePin {
    private static final String PREFIX = "pbkdf2";
    private static final int ITERATIONS = 20_000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private ProfilePin() {}

    static void validate(String pin) {
        if (pin == null || !pin.matches("[0-9]{4,8}")) throw new IllegalArgumentException("Use 4 to 8 digits.");
    }

    static String hash(String pin) {
        validate(pin);
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        return PREFIX + "$" + ITERATIONS + "$" + CredentialCipher.hex(salt) + "$" + CredentialCipher.hex(derive(pin, salt, ITERATIONS));
    }

    /**
     * False for an empty or unreadable stored value. The final comparison takes the same time
     * wherever the hashes differ.
     */
    static boolean matches(String supplied, String stored) {
        if (supplied == null || stored == null) return false;
        String[] parts = stored.split("\\$");
        if (parts.length != 4 || !PREFIX.equals(parts[0])) return false;
        try {
            int iterations = Integer.parseInt(parts[1]);
            byte[] expected = CredentialCipher.unhex(parts[3]);
            if (iterations <= 0 || expected.length == 0) return false;
            return MessageDigest.isEqual(expected, derive(supplied, CredentialCipher.unhex(parts[2]), iterations));
        } catch (IllegalArgumentException | IOException unreadable) {
            return false;
        }
    }

    private static byte[] derive(String pin, byte[] salt, int iterations) {
        try {
            // SHA1 is the PBKDF2 variant every Android version this app supports has.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, iterations, HASH_BITS)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PIN protection is unavailable on this device.", e);
        }
    }
}
