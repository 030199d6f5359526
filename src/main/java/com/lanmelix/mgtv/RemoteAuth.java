/*
 * Manages phone-remote pairing: a four-digit code that rotates every five minutes and a list of at
 * most ten paired phones. pair checks an entered code against the current one, locks out further
 * tries after five wrong codes, and on success issues a random 64-character hex key that is
 * returned once, while only its SHA-256 fingerprint is kept. check later matches a presented key
 * to a phone by that fingerprint. save and load turn the phone list into JSON and back. All
 * mutable state is read and changed under the instance's own lock.
 */
package com.lanmelix.mgtv;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pairing-code and per-phone credential state for MG TV Remote. */
final class RemoteAuth {
    /**
     * Five consecutive wrong codes trigger a one-minute lock; a code lives 300,000 ms.
     */
    static final int MAX_TRIES = 5;
    static final long CODE_MS = 5L * 60_000L;
    static final long LOCK_MS = 60_000L;
    static final int MAX_PHONES = 10;

    /**
     * fingerprint is the lowercase hex SHA-256 of the phone's key; lastSeen is the only field
     * check() changes.
     */
    static final class Phone {
        final String id;
        final String name;
        final String fingerprint;
        final long added;
        long lastSeen;

        Phone(String id, String name, String fingerprint, long added, long lastSeen) {
            this.id = id;
            this.name = name;
            this.fingerprint = fingerprint;
            this.added = added;
            this.lastSeen = lastSeen;
        }
    }

    /**
     * key is 64 hex characters and is handed to the caller only; the stored Phone keeps just its
     * fingerprint.
     */
    static final class Paired {
        final String key;
        final String phoneId;

        Paired(String key, String phoneId) {
            this.key = key;
            this.phoneId = phoneId;
        }
    }

    static final class PairingRefused extends Exception {
        final Refusal reason;

        PairingRefused(Refusal reason) {
            super(reason.name());
            this.reason = reason;
        }

        /**
         * WRONG_CODE has no case of its own and uses the default text.
         */
        String words() {
            switch (reason) {
                case LOCKED:
                    return "Too many wrong codes. Wait a minute, then try the code on your TV.";
                case FULL:
                    return "This TV already has 10 phones. Remove one in MG Media › Settings › Phone remote.";
                default:
                    return "That code doesn't match. Check the code on your TV.";
            }
        }
    }

    enum Refusal {
        WRONG_CODE,
        LOCKED,
        FULL
    }

    private final ArrayList<Phone> phones = new ArrayList<>();
    private final SecureRandom random;
    private String code = "";
    /**
     * Starts far in the past so now - codeAt cannot overflow for any positive clock value.
     */
    private long codeAt = Long.MIN_VALUE / 2;
    private int failures;
    private long lockedUntil;

    RemoteAuth(SecureRandom random) {
        this.random = random;
    }

    RemoteAuth() {
        this(new SecureRandom());
    }

    /**
     * A new code is made lazily on first use or once it is CODE_MS old, e.g. codeAt 1,000 and now
     * 301,000 gives a fresh code.
     */
    synchronized String code(long now) {
        if (code.isEmpty() || now - codeAt >= CODE_MS) newCode(now);
        return code;
    }

    synchronized long codeExpiresAt(long now) {
        // Rotates first if needed, so the expiry always refers to the code currently shown.
        code(now);
        return codeAt + CODE_MS;
    }

    private void newCode(long now) {
        // Draws 0 to 9999 and zero-pads it, e.g. 42 becomes "0042".
        code = String.format(Locale.US, "%04d", random.nextInt(10_000));
        codeAt = now;
    }

    synchronized boolean locked(long now) {
        return now < lockedUntil;
    }

    synchronized Paired pair(String attempted, String phoneName, long now)
            throws PairingRefused {
        // While locked, even the right code is refused without being compared.
        if (now < lockedUntil) throw new PairingRefused(Refusal.LOCKED);
        String expected = code(now);
        byte[] expectedBytes = expected.getBytes(StandardCharsets.US_ASCII);
        // A null attempt becomes empty, which never equals a four-digit code.
        byte[] actual = (attempted == null ? "" : attempted.trim())
                .getBytes(StandardCharsets.US_ASCII);
        // MessageDigest.isEqual compares without an early exit on the first differing byte; arrays
        // of different length are simply unequal.
        if (!MessageDigest.isEqual(expectedBytes, actual)) {
            failures++;
            // The fifth failure resets the count, locks for LOCK_MS and replaces the code, so the
            // old code no longer works after the lock.
            if (failures >= MAX_TRIES) {
                failures = 0;
                lockedUntil = now + LOCK_MS;
                newCode(now);
            }
            throw new PairingRefused(Refusal.WRONG_CODE);
        }
        // Checked only after the code matched, so a full list is reported as FULL rather than as a
        // wrong code.
        if (phones.size() >= MAX_PHONES) throw new PairingRefused(Refusal.FULL);
        failures = 0;
        // Rotating after success means each shown code pairs one phone.
        newCode(now);
        // 32 random bytes give the 64 hex characters that check() requires; the id uses 6 bytes,
        // giving 12 hex characters.
        String key = hex(32);
        String id = hex(6);
        phones.add(new Phone(id, cleanName(phoneName), fingerprint(key), now, now));
        return new Paired(key, id);
    }

    synchronized Phone check(String key, long now) {
        // Any key that is not exactly 64 characters is rejected before hashing.
        if (key == null || key.length() != 64) return null;
        String fingerprint = fingerprint(key);
        for (Phone phone : phones) {
            if (MessageDigest.isEqual(
                    phone.fingerprint.getBytes(StandardCharsets.US_ASCII),
                    fingerprint.getBytes(StandardCharsets.US_ASCII))) {
                phone.lastSeen = now;
                return phone;
            }
        }
        return null;
    }

    /**
     * Removes only the first phone with that id.
     */
    synchronized boolean remove(String id) {
        for (int i = 0; i < phones.size(); i++) {
            if (phones.get(i).id.equals(id)) {
                phones.remove(i);
                return true;
            }
        }
        return false;
    }

    synchronized void removeAll() {
        phones.clear();
    }

    synchronized List<Phone> phones() {
        // A copied list, so later pairing or removal does not change what the caller holds, though
        // the Phone objects are the same instances.
        return Collections.unmodifiableList(new ArrayList<>(phones));
    }

    static String cleanName(String raw) {
        // Keeps letters, digits, spaces, apostrophes, dots and hyphens, then caps the result at 32
        // characters; e.g. "<Kitchen>" becomes "Kitchen", and a name with nothing left becomes
        // "Phone".
        String cleaned = raw == null ? "" :
            raw.replaceAll("[^\\p{L}\\p{N} ’'.-]", "").trim();
        if (cleaned.length() > 32) cleaned = cleaned.substring(0, 32).trim();
        return cleaned.isEmpty() ? "Phone" : cleaned;
    }

    /**
     * Phone records contain one-way SHA-256 fingerprints, never bearer keys.
     */
    static String fingerprint(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.US_ASCII));
            StringBuilder out = new StringBuilder();
            for (byte value : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, giving two lowercase
                // hex digits per byte and 64 in all.
                out.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return out.toString();
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Only the phone list is written; the code, failure count and lock are not saved.
     */
    synchronized String save() {
        JSONArray array = new JSONArray();
        try {
            for (Phone p : phones) {
                array.put(new JSONObject()
                    .put("id", p.id)
                    .put("name", p.name)
                    .put("fingerprint", p.fingerprint)
                    .put("added", p.added)
                    .put("lastSeen", p.lastSeen));
            }
        } catch (Exception ignored) {
        }
        return array.toString();
    }

    /**
     * Replaces the current list; non-objects and fingerprints that are not 64 characters are
     * skipped, names are cleaned again, at most MAX_PHONES are kept, and JSON that does not parse
     * leaves the list empty.
     */
    synchronized void load(String json) {
        phones.clear();
        if (json == null || json.isEmpty()) return;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length() && phones.size() < MAX_PHONES; i++) {
                JSONObject p = array.optJSONObject(i);
                if (p == null) continue;
                String fingerprint = p.optString("fingerprint");
                if (fingerprint.length() != 64) continue;
                phones.add(new Phone(
                    p.optString("id"), cleanName(p.optString("name")),
                    fingerprint, p.optLong("added"), p.optLong("lastSeen")));
            }
        } catch (Exception ignored) {
            phones.clear();
        }
    }
}
