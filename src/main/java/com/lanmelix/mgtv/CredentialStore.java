/*
 * Keeps the current provider credentials in memory and persists them only as ciphertext through
 * Storage and Codec. Every write encrypts, decrypts and compares before storage.replace, and
 * memory changes only after replace returns. Callers take a token from beginUpdate; saveIfCurrent
 * and clearIfCurrent act only if no later beginUpdate has happened, so results of an older
 * operation are dropped. Until initialize runs, current() returns empty credentials.
 */
package com.lanmelix.mgtv;

import java.util.concurrent.atomic.AtomicLong;

/** Provider credentials with operation invalidation and verified ciphertext storage */
public final class CredentialStore {

    public interface Storage {
        String encrypted();
        /**
         * Must not return null, since initialize calls isEmpty on it.
         */
        Credentials legacy();
        /**
         * clear passes null here.
         */
        void replace(String ciphertext) throws Exception;
    }

    public interface Codec {
        String encrypt(Credentials value) throws Exception;
        Credentials decrypt(String ciphertext) throws Exception;
    }

    /** Immutable plaintext material stored only after successful encryption */
    public static final class Credentials {
        public final String base;
        public final String user;
        public final String password;

        public Credentials(String base, String user, String password) {
            this.base = base;
            this.user = user;
            this.password = password;
        }

        /**
         * True only when all three fields are empty; a null field throws.
         */
        public boolean isEmpty() {
            return base.isEmpty() && user.isEmpty() && password.isEmpty();
        }
    }

    private final Storage storage;
    private final Codec codec;
    /**
     * Each beginUpdate makes every earlier token stale.
     */
    private final AtomicLong operation = new AtomicLong();
    private volatile Credentials current = new Credentials("", "", "");

    public CredentialStore(Storage storage, Codec codec) {
        this.storage = storage;
        this.codec = codec;
    }

    public Credentials current() {
        return current;
    }

    /**
     * If this returns 3 and another call raises the counter to 4, saveIfCurrent(3, ...) returns
     * false and stores nothing.
     */
    public long beginUpdate() {
        return operation.incrementAndGet();
    }

    public boolean isCurrent(long token) {
        return operation.get() == token;
    }

    /** Stores only a still-current value and updates memory only after replacement succeeds. */
    public synchronized boolean saveIfCurrent(long token, Credentials next) throws Exception {
        if (!isCurrent(token)) {
            return false;
        }
        String ciphertext = verifiedCiphertext(next);
        // Checked again because beginUpdate takes no lock and may run while encryption and
        // verification are in progress.
        if (!isCurrent(token)) {
            return false;
        }
        // If replace throws, current keeps its old value.
        storage.replace(ciphertext);
        current = next;
        return true;
    }

    public synchronized boolean clearIfCurrent(long token) throws Exception {
        if (!isCurrent(token)) {
            return false;
        }
        clear();
        return true;
    }

    /** Recovers encrypted settings, falling back to one legacy migration when necessary */
    public synchronized void initialize() throws Exception {
        String encrypted = storage.encrypted();
        if (encrypted != null) {
            Credentials recovered = codec.decrypt(encrypted);
            // Decrypting first means a bad ciphertext throws before storage is touched; when
            // legacy values remain, the same ciphertext is written again rather than migrating
            // them.
            if (!storage.legacy().isEmpty()) {
                storage.replace(encrypted);
            }
            current = recovered;
            return;
        }
        Credentials legacy = storage.legacy();
        // Legacy values are migrated only when no ciphertext exists, through save so they are
        // verified.
        if (!legacy.isEmpty()) {
            save(legacy);
        }
    }

    public synchronized void save(Credentials next) throws Exception {
        storage.replace(verifiedCiphertext(next));
        current = next;
    }

    /**
     * A round trip whose decrypted fields differ from the input throws, and nothing is stored.
     */
    private String verifiedCiphertext(Credentials next) throws Exception {
        String ciphertext = codec.encrypt(next);
        Credentials check = codec.decrypt(ciphertext);
        if (!next.base.equals(check.base) || !next.user.equals(check.user)
                || !next.password.equals(check.password)) {
            throw new IllegalStateException("Encrypted settings verification failed.");
        }
        return ciphertext;
    }

    /**
     * Not token-checked; clearIfCurrent is the guarded form.
     */
    public synchronized void clear() throws Exception {
        storage.replace(null);
        current = new Credentials("", "", "");
    }
}
