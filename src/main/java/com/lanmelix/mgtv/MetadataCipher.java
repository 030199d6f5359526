/*
 * Encrypts and decrypts imported metadata text as a CredentialStore codec, using AES-GCM with
 * fixed associated data and keys from CredentialCipher.Keys. Only the base field carries data, and
 * user and password must be empty. encrypt() writes "m1:", the 12-byte IV as 24 hex chars, ":",
 * then the ciphertext with its tag in hex. decrypt() passes "v1:" values to CredentialCipher. For
 * "m1:" values it checks the prefix, divider position and length before decoding.
 */
package com.lanmelix.mgtv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM format for imported metadata. */
final class MetadataCipher implements CredentialStore.Codec {
    /**
     * Limit on clear bytes. Decryption allows twice this in hex plus 32 chars for the 16-byte tag.
     */
    static final int MAX_BYTES = 8 * 1024 * 1024;

    /**
     * Authenticated with every value, so decrypting with different associated data fails the tag
     * check.
     */
    private static final byte[] AAD = "MG Media imported metadata m1"
            .getBytes(StandardCharsets.UTF_8);
    /**
     * Lowercase output; decode() accepts either case through Character.digit.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private final CredentialCipher.Keys keys;

    MetadataCipher(CredentialCipher.Keys keys) {
        this.keys = keys;
    }

    @Override
    public String encrypt(CredentialStore.Credentials credentials) throws Exception {
        // Values with a user or password are refused, so only the base field is ever stored.
        if (!credentials.user.isEmpty() || !credentials.password.isEmpty()) {
            throw new IOException("Metadata vault accepts metadata only.");
        }
        byte[] clear = credentials.base.getBytes(StandardCharsets.UTF_8);
        if (clear.length > MAX_BYTES) {
            throw new IOException("Imported metadata exceeds the 8 MiB limit.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey key = keys.get(true);
        if (key.getEncoded() == null) {
            // Non-extractable key: the cipher generates its own IV.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } else {
            // A fresh random 12-byte IV with a 128-bit tag.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        }
        cipher.updateAAD(AAD);
        byte[] encrypted = cipher.doFinal(clear);
        StringBuilder out = new StringBuilder(encrypted.length * 2 + 32);
        out.append("m1:");
        // getIV() returns the IV in both branches, so the stored layout is the same either way.
        append(out, cipher.getIV());
        out.append(':');
        append(out, encrypted);
        return out.toString();
    }

    @Override
    public CredentialStore.Credentials decrypt(String value) throws Exception {
        // "v1:" values use the credential format.
        if (value.startsWith("v1:")) return new CredentialCipher(keys).decrypt(value);

        // The divider must sit at 27: three prefix chars plus 24 hex chars for the 12-byte IV.
        int divider = value.indexOf(':', 3);
        // Length is checked before any decoding, so oversized input is rejected cheaply.
        if (!value.startsWith("m1:") || divider != 27
                || value.length() - divider - 1 > MAX_BYTES * 2 + 32) {
            throw new IOException("Invalid imported metadata.");
        }
        byte[] iv = decode(value, 3, divider);
        if (iv.length != 12) throw new IOException("Invalid imported metadata.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keys.get(false), new GCMParameterSpec(128, iv));
        cipher.updateAAD(AAD);
        // doFinal throws if the tag, key, IV or associated data do not match, so tampered text is
        // never returned.
        byte[] clear = cipher.doFinal(decode(value, divider + 1, value.length()));
        return new CredentialStore.Credentials(new String(clear, StandardCharsets.UTF_8),
                "", "");
    }

    /**
     * Two hex chars per byte, high nibble first. The & 15 masks off sign extension, so 0xA5 gives
     * "a5" and -1 gives "ff".
     */
    private static void append(StringBuilder out, byte[] bytes) {
        for (byte value : bytes) {
            out.append(HEX[value >>> 4 & 15]);
            out.append(HEX[value & 15]);
        }
    }

    /**
     * Decodes the range [start, end). An odd length or any non-hex char throws the same error.
     */
    private static byte[] decode(String value, int start, int end) throws IOException {
        if ((end - start) % 2 != 0) throw new IOException("Invalid imported metadata.");
        byte[] bytes = new byte[(end - start) / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(value.charAt(start + i * 2), 16);
            int low = Character.digit(value.charAt(start + i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IOException("Invalid imported metadata.");
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }
}
