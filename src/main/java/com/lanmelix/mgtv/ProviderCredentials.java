package com.lanmelix.mgtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encrypted stores over preferences: provider logins, and through the alias suffix the other
 * secrets kept the same way (household, entitlement, sync keys, schedules, imported sources).
 */
final class ProviderCredentials {
    private static final String ALIAS = "mgtv_provider_credentials";
    /** The ciphertext, one preference per alias suffix. */
    private static final String KEY = "provider_credentials";
    /** Plain values written before encryption; they are migrated once and then removed. */
    private static final String[] LEGACY = {"base", "user", "password"};
    /**
     * Keys for a device without AndroidKeyStore, held for the life of the process only, so their
     * material is never written beside the ciphertext.
     */
    private static final Map<String, SecretKey> SOFTWARE_KEYS = new HashMap<>();

    private ProviderCredentials() {}

    static CredentialStore open(Context context, SharedPreferences prefs) {
        return open(context, prefs, "");
    }

    static CredentialStore open(Context context, SharedPreferences prefs, String aliasSuffix) {
        return open(context, prefs, aliasSuffix, false);
    }

    /**
     * metadata selects MetadataCipher, whose values carry only the base field. Each suffix has its
     * own key alias and its own preference, so stores sharing one preferences file stay apart.
     */
    static CredentialStore open(Context context, SharedPreferences prefs, String aliasSuffix,
                                boolean metadata) {
        String alias = ALIAS + aliasSuffix, key = KEY + aliasSuffix;
        CredentialCipher.Keys keys = create -> key(alias, create);
        CredentialStore.Storage storage = new CredentialStore.Storage() {
            @Override public String encrypted() {
                return prefs.getString(key, null);
            }

            @Override public CredentialStore.Credentials legacy() {
                if (!aliasSuffix.isEmpty()) return new CredentialStore.Credentials("", "", "");
                return new CredentialStore.Credentials(prefs.getString(LEGACY[0], ""),
                        prefs.getString(LEGACY[1], ""), prefs.getString(LEGACY[2], ""));
            }

            /** null clears the value. For the provider store the legacy plain values go in the same commit. */
            @Override public void replace(String ciphertext) throws Exception {
                SharedPreferences.Editor edit = prefs.edit();
                if (ciphertext == null) edit.remove(key); else edit.putString(key, ciphertext);
                if (aliasSuffix.isEmpty()) for (String old : LEGACY) edit.remove(old);
                if (!edit.commit()) throw new IOException("Encrypted settings could not be saved.");
            }
        };
        return new CredentialStore(storage, metadata ? new MetadataCipher(keys) : new CredentialCipher(keys));
    }

    /**
     * An AndroidKeyStore AES-256 GCM key, whose material can't be read. Without that keystore a
     * software key stands in; the ciphers pick the IV themselves for the one and a random IV for
     * the other. create false never makes a key, so a missing key fails decryption.
     */
    private static SecretKey key(String alias, boolean create) throws Exception {
        KeyStore store;
        try {
            store = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException absent) {
            synchronized (SOFTWARE_KEYS) {
                SecretKey known = SOFTWARE_KEYS.get(alias);
                if (known != null) return known;
                if (!create) throw missing();
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                SecretKey made = generator.generateKey();
                SOFTWARE_KEYS.put(alias, made);
                return made;
            }
        }
        store.load(null);
        synchronized (ProviderCredentials.class) {
            Key known = store.getKey(alias, null);
            if (known instanceof SecretKey) return (SecretKey) known;
            if (!create) throw missing();
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return generator.generateKey();
        }
    }

    private static IOException missing() {
        return new IOException("Encryption key is unavailable.");
    }
}
