/*
 * Keeps one Kids allocation durable in a Store as lowercase hex text of a version-1 binary record,
 * with a "pending:" prefix marking a renewal that has started but not been confirmed. accept saves
 * a first allocation or a same-id update whose usage has not gone down, and record saves the
 * allocation returned by withUsage. beginRenewal adds the pending marker, and confirmRenewal swaps
 * in the replacement, which also clears the marker. settled empties the store. load refuses
 * pending records while unsettled accepts them, so every call except confirmRenewal and settled
 * fails until a started renewal is finished, and every public method locks the journal instance.
 */
package com.lanmelix.mgtv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Durable Kids usage journal. */
final class KidsAllowanceJournal {
    /**
     * read returns the raw saved text, and write reports whether it was stored; a false result
     * from write is always turned into an IOException.
     */
    interface Store {
        String read();
        boolean write(String value);
    }

    private final Store store;

    KidsAllowanceJournal(Store store) { this.store = store; }

    /**
     * Throws while the pending marker is present, which blocks accept, record and beginRenewal
     * until the renewal is confirmed or settled.
     */
    synchronized KidsOfflineAllowance.Allocation load() throws IOException {
        return read(false);
    }

    synchronized KidsOfflineAllowance.Allocation unsettled() throws IOException {
        return read(true);
    }

    /**
     * A null or empty value means there is no allocation. The 8192-character cap equals the
     * 4096-byte limit in save times two hex digits per byte.
     */
    private KidsOfflineAllowance.Allocation read(boolean allowPending) throws IOException {
        String raw = store.read();
        if (raw == null || raw.isEmpty()) return null;
        if (raw.startsWith("pending:")) {
            if (!allowPending) throw new IOException("Reconnect to confirm the interrupted Kids renewal");
            raw = raw.substring("pending:".length());
        }
        try {
            if (raw.length() > 8192 || raw.length() % 2 != 0) {
                throw new IOException("Invalid Kids usage journal");
            }
            byte[] encoded = new byte[raw.length() / 2];
            for (int i = 0; i < encoded.length; i++) {
                // Character.digit returns -1 for a non-hex character, so a digit pair like "1f"
                // decodes to (1 << 4) | 15 = 31.
                int high = Character.digit(raw.charAt(i * 2), 16);
                int low = Character.digit(raw.charAt(i * 2 + 1), 16);
                if (high < 0 || low < 0) throw new IOException("Invalid Kids usage journal");
                encoded[i] = (byte) ((high << 4) | low);
            }
            // Fields are read in exactly the order save writes them, and leftover bytes after the
            // last long count as corruption.
            try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded))) {
                if (input.readInt() != 1) throw new IOException("Unsupported Kids usage journal");
                KidsOfflineAllowance.Allocation allocation = new KidsOfflineAllowance.Allocation(
                        input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(),
                        input.readUTF(), input.readLong(), input.readLong(),
                        input.readLong(), input.readLong());
                if (input.available() != 0) throw new IOException("Invalid Kids usage journal");
                return allocation;
            }
        } catch (IllegalArgumentException malformed) {
            // Preserve the journal exactly; an unreadable local record must fail
            // closed without deleting cumulative usage or allowing replacement.
            throw new IOException("Kids usage needs reconnection; saved data retained", malformed);
        }
    }

    /**
     * load first checks that a record exists, decodes and is not already pending. Then the stored
     * text is kept unchanged behind the marker.
     */
    synchronized void beginRenewal() throws IOException {
        KidsOfflineAllowance.Allocation current = load();
        if (current == null) throw new IOException("No Kids allocation to renew");
        if (!store.write("pending:" + store.read())) {
            throw new IOException("Kids renewal could not be saved");
        }
    }

    /**
     * The renewal may replace the allocation id only if household, profile and device stay the
     * same. If the id is reused, the grant, boot and elapsed deadlines must match and usage must
     * not drop, so a renewal cannot reset the allowance.
     */
    synchronized void confirmRenewal(String previousId,
                                     KidsOfflineAllowance.Allocation replacement)
            throws IOException {
        String raw = store.read();
        if (raw == null || !raw.startsWith("pending:")) {
            throw new IOException("No pending Kids renewal");
        }
        KidsOfflineAllowance.Allocation current = unsettled();
        if (current == null || !current.id.equals(previousId)
                || !current.household.equals(replacement.household)
                || !current.profile.equals(replacement.profile)
                || !current.device.equals(replacement.device)) {
            throw new IOException("Kids renewal identity mismatch");
        }
        if (current.id.equals(replacement.id)
                && (replacement.usedMs < current.usedMs
                || replacement.grantedMs != current.grantedMs
                || !current.boot.equals(replacement.boot)
                || replacement.receivedElapsedMs != current.receivedElapsedMs
                || replacement.deadlineElapsedMs != current.deadlineElapsedMs)) {
            throw new IOException("The existing Kids allocation cannot be reset by renewal");
        }
        save(replacement);
    }

    /**
     * With nothing saved, any candidate is stored. Otherwise only the same allocation with equal
     * fixed fields and usage at least as high is accepted; for example, a saved usedMs of 60000
     * rejects a candidate with 50000.
     */
    synchronized void accept(KidsOfflineAllowance.Allocation candidate) throws IOException {
        KidsOfflineAllowance.Allocation current = load();
        if (current != null) {
            if (!current.id.equals(candidate.id)) {
                throw new IOException("Settle the previous Kids allocation before replacing it");
            }
            if (!current.household.equals(candidate.household)
                    || !current.profile.equals(candidate.profile)
                    || !current.device.equals(candidate.device)
                    || !current.boot.equals(candidate.boot)
                    || current.grantedMs != candidate.grantedMs
                    || current.receivedElapsedMs != candidate.receivedElapsedMs
                    || current.deadlineElapsedMs != candidate.deadlineElapsedMs
                    || candidate.usedMs < current.usedMs) {
                throw new IOException("Kids allocation cannot be reset or extended locally");
            }
        }
        save(candidate);
    }

    /**
     * Any IllegalArgumentException from withUsage is reported as an IOException, and the saved
     * record is left as it was.
     */
    synchronized void record(long elapsedMs) throws IOException {
        KidsOfflineAllowance.Allocation current = load();
        if (current == null) throw new IOException("No Kids allocation available");
        try {
            save(current.withUsage(elapsedMs));
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid Kids playback usage", invalid);
        }
    }

    /**
     * Works on a pending or a normal record, and clears the store even when nothing decodes to an
     * allocation. The empty string it writes reads back as no allocation.
     */
    synchronized void settled(String allocationId) throws IOException {
        KidsOfflineAllowance.Allocation current = unsettled();
        if (current != null && !current.id.equals(allocationId)) {
            throw new IOException("Kids settlement does not match the saved allocation");
        }
        if (!store.write("")) throw new IOException("Kids settlement could not be saved");
    }

    /**
     * writeUTF and writeLong calls must stay in the same order as read.
     */
    private void save(KidsOfflineAllowance.Allocation allocation) throws IOException {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(encoded)) {
            output.writeInt(1);
            output.writeUTF(allocation.id);
            output.writeUTF(allocation.household);
            output.writeUTF(allocation.profile);
            output.writeUTF(allocation.device);
            output.writeUTF(allocation.boot);
            output.writeLong(allocation.grantedMs);
            output.writeLong(allocation.usedMs);
            output.writeLong(allocation.receivedElapsedMs);
            output.writeLong(allocation.deadlineElapsedMs);
        }
        // This cap keeps the hex text within read's 8192-character limit.
        if (encoded.size() > 4096) throw new IOException("Kids allocation metadata is too large");
        StringBuilder text = new StringBuilder(encoded.size() * 2);
        char[] digits = "0123456789abcdef".toCharArray();
        for (byte item : encoded.toByteArray()) {
            // Masking with 0xff stops sign extension, so byte 0xAF gives index 10 for 'a' rather
            // than a negative index.
            text.append(digits[(item & 0xff) >>> 4])
                    .append(digits[item & 0x0f]);
        }
        if (!store.write(text.toString())) {
            throw new IOException("Kids usage could not be saved; reconnect before continuing");
        }
    }
}
