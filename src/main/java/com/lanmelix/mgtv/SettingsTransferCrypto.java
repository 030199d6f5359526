package com.lanmelix.mgtv;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end sealing of settings packages between TVs and phones. Each seal makes a fresh P-256
 * key pair; ECDH with the recipient's public key gives a shared secret whose SHA-256 is the
 * AES-256-GCM key. Keys travel as Base64 X.509 (public) and PKCS#8 (private) encodings.
 */
final class SettingsTransferCrypto {
    /** Characters of sealed data per uploaded chunk. */
    static final int CHUNK = 60_000;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SettingsTransferCrypto() {}

    static final class Sealed {
        /** The one-time public key of the sender, Base64 X.509. */
        final String senderKey;
        final String iv;
        /** Base64 ciphertext with the GCM tag at its end. */
        final String data;

        Sealed(String senderKey, String iv, String data) {
            this.senderKey = senderKey;
            this.iv = iv;
            this.data = data;
        }

        /**
         * data cut into pieces of at most CHUNK characters, in order; joined they give data back.
         * There is always at least one piece.
         */
        List<String> chunks() {
            List<String> out = new ArrayList<>();
            for (int at = 0; at < data.length() || out.isEmpty(); at += CHUNK) {
                out.add(data.substring(at, Math.min(data.length(), at + CHUNK)));
            }
            return out;
        }
    }

    static KeyPair keyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
        return generator.generateKeyPair();
    }

    static String publicKey(KeyPair keys) {
        return b64(keys.getPublic().getEncoded());
    }

    static Sealed seal(String recipientPublicKeyB64, byte[] clearText) throws GeneralSecurityException {
        PublicKey recipient = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(unb64(recipientPublicKeyB64)));
        KeyPair once = keyPair();
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(once.getPrivate(), recipient), new GCMParameterSpec(TAG_BITS, iv));
        return new Sealed(publicKey(once), b64(iv), b64(cipher.doFinal(clearText)));
    }

    /**
     * Throws a GeneralSecurityException when the data was changed or sealed for another key, and
     * IllegalArgumentException when a field is not Base64.
     */
    static byte[] open(PrivateKey mine, String senderKey, String iv, String data) throws GeneralSecurityException {
        PublicKey sender = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(unb64(senderKey)));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(mine, sender), new GCMParameterSpec(TAG_BITS, unb64(iv)));
        return cipher.doFinal(unb64(data));
    }

    private static SecretKeySpec key(PrivateKey own, PublicKey other) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(own);
        agreement.doPhase(other, true);
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES");
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static String gunzip(byte[] packed) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Throws IllegalArgumentException for text that is not Base64. */
    static byte[] unb64(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
