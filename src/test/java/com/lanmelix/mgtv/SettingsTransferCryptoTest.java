/*
 * Checks SettingsTransferCrypto's seal and open round trip with EC key pairs. Text passes through
 * gzip before sealing, and the opened bytes pass through gunzip after. Opening is then tried with
 * the wrong private key, with one altered ciphertext byte and with malformed base64, and each
 * attempt must fail with the exception named. The second test checks how chunks splits the base64
 * ciphertext.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTransferCryptoTest {
    @Test public void onlyTheRecipientOpensAnUnchangedPackage() throws Exception {
        KeyPair tv = SettingsTransferCrypto.keyPair(), stranger = SettingsTransferCrypto.keyPair();
        // The JSON holds accented and emoji characters, so the gunzip comparison also proves that
        // non-ASCII text survives the gzip round trip.
        byte[] clear = SettingsTransferCrypto.gzip("{\"name\":\"Séance 📺\"}");
        SettingsTransferCrypto.Sealed sealed = SettingsTransferCrypto.seal(SettingsTransferCrypto.publicKey(tv), clear);

        // Keys stored as X.509 and PKCS#8 and read back still open it, as SettingsSync keeps them.
        KeyFactory ec = KeyFactory.getInstance("EC");
        // The public key is rebuilt from the decoded X.509 bytes of its base64 string, and the
        // private key from its PKCS#8 encoding. This shows that keys read back from storage still
        // open the package.
        KeyPair stored = new KeyPair(
                ec.generatePublic(new X509EncodedKeySpec(SettingsTransferCrypto.unb64(SettingsTransferCrypto.publicKey(tv)))),
                ec.generatePrivate(new PKCS8EncodedKeySpec(tv.getPrivate().getEncoded())));
        byte[] opened = SettingsTransferCrypto.open(stored.getPrivate(), sealed.senderKey, sealed.iv, sealed.data);
        assertEquals("{\"name\":\"Séance 📺\"}", SettingsTransferCrypto.gunzip(opened));

        assertThrows(GeneralSecurityException.class, () ->
                SettingsTransferCrypto.open(stranger.getPrivate(), sealed.senderKey, sealed.iv, sealed.data));
        byte[] changed = SettingsTransferCrypto.unb64(sealed.data);
        // Flipping the lowest bit of the first ciphertext byte must make open throw, rather than
        // return different plaintext.
        changed[0] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> SettingsTransferCrypto.open(tv.getPrivate(),
                sealed.senderKey, sealed.iv, SettingsTransferCrypto.b64(changed)));
        // Malformed base64 fails with IllegalArgumentException before any cryptographic check
        // runs.
        assertThrows(IllegalArgumentException.class, () -> SettingsTransferCrypto.unb64("not base64!"));
    }

    @Test public void chunksCutTheDataInOrder() throws Exception {
        KeyPair tv = SettingsTransferCrypto.keyPair();
        // The 100,000 bytes are sealed without gzip, so every value from 0 to 255 repeats, and
        // assertArrayEquals compares them exactly.
        byte[] clear = new byte[100_000];
        for (int i = 0; i < clear.length; i++) clear[i] = (byte) i;
        SettingsTransferCrypto.Sealed sealed = SettingsTransferCrypto.seal(SettingsTransferCrypto.publicKey(tv), clear);
        StringBuilder joined = new StringBuilder();
        for (String part : sealed.chunks()) joined.append(part);
        // A payload this large splits into exactly three chunks, and joining them in order must
        // give back sealed.data character for character. A one-byte payload stays in a single
        // chunk.
        assertEquals(3, sealed.chunks().size());
        assertEquals(sealed.data, joined.toString());
        assertArrayEquals(clear, SettingsTransferCrypto.open(tv.getPrivate(), sealed.senderKey, sealed.iv, joined.toString()));
        assertEquals(1, SettingsTransferCrypto.seal(SettingsTransferCrypto.publicKey(tv),
                "x".getBytes(StandardCharsets.UTF_8)).chunks().size());
    }
}
