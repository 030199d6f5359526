/*
 * Turns provider credentials into hex text with AES in GCM mode and back again. encrypt writes
 * base, user and password as three length-prefixed strings, encrypts them under a key from Keys
 * with a fixed associated-data string, and joins version tag, IV and ciphertext with colons.
 * decrypt splits that text, checks the version and a 12-byte IV, authenticates with the same
 * associated data, reads the three strings back and rejects any leftover bytes. hex and unhex are
 * the lower-case hex helpers both directions share.
 */
package com.lanmelix.mgtv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM codec for provider credentials, stored as "v1:iv:ciphertext" in hex */
public final class CredentialCipher implements CredentialStore.Codec {

    /**
     * Mixed into the GCM tag on both sides, so text sealed with any other associated data fails
     * doFinal with an authentication error instead of decrypting.
     */
    private static final byte[] AAD = "MG Media provider credentials v1".getBytes(StandardCharsets.UTF_8);
    private final Keys keys;

    /**
     * encrypt asks with create true and decrypt with create false.
     */
    public interface Keys {
        SecretKey get(boolean create) throws Exception;
    }

    public CredentialCipher(Keys keys) {
        this.keys = keys;
    }

    @Override
    public String encrypt(CredentialStore.Credentials value) throws Exception {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(payload)) {
            // writeUTF adds a two-byte length before each string, which is how decrypt finds the
            // three boundaries; a null field throws, and a string over 65535 encoded bytes throws
            // UTFDataFormatException.
            data.writeUTF(value.base);
            data.writeUTF(value.user);
            data.writeUTF(value.password);
        }

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey key = keys.get(true);
        if (key.getEncoded() == null) {
            // Keys without exposed material (such as hardware-backed keys) let the cipher pick the IV.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } else {
            // A fresh random 12-byte IV per call with a 128-bit tag; decrypt accepts only this IV
            // length.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        }
        cipher.updateAAD(AAD);
        // getIV returns whichever IV the cipher used, including one it chose itself, so both
        // branches store a matching IV; doFinal appends the 16-byte tag to the ciphertext.
        return "v1:" + hex(cipher.getIV()) + ":" + hex(cipher.doFinal(payload.toByteArray()));
    }

    @Override
    public CredentialStore.Credentials decrypt(String ciphertext) throws Exception {
        // Limit -1 keeps trailing empty fields, so "v1:ab:" gives three parts and its empty
        // ciphertext then fails in unhex.
        String[] parts = ciphertext.split(":", -1);
        if (parts.length != 3 || !"v1".equals(parts[0])) {
            throw new IOException("Unsupported encrypted settings.");
        }
        byte[] iv = unhex(parts[1]);
        if (iv.length != 12) {
            throw new IOException("Invalid encrypted settings.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keys.get(false), new GCMParameterSpec(128, iv));
        cipher.updateAAD(AAD);
        try (DataInputStream data = new DataInputStream(
                new ByteArrayInputStream(cipher.doFinal(unhex(parts[2]))))) {
            CredentialStore.Credentials result = new CredentialStore.Credentials(
                    data.readUTF(), data.readUTF(), data.readUTF());
            // Bytes left after the third string mean the payload was not written by encrypt, so it
            // is rejected.
            if (data.available() != 0) {
                throw new IOException("Invalid encrypted settings.");
            }
            return result;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a signed byte into 0..255, so -1 becomes 255 and prints as
            // "ff".
            value.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return value.toString();
    }

    static byte[] unhex(String value) throws IOException {
        // Only even-length lower-case hex passes, matching what hex writes; an empty or upper-case
        // string throws.
        if (value.length() % 2 != 0 || !value.matches("[0-9a-f]+")) {
            throw new IOException("Invalid encrypted settings.");
        }
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of digits becomes one byte, so "0aff" gives bytes 10 and -1.
            bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

}
