/*
 * Saves up to two Kids viewing allocations, each with its permission approvals and viewing groups,
 * plus a map of pending views, into one store as a string of lowercase hex digits. save writes a
 * binary record with DataOutputStream, always under the newest format tag, and first turns each
 * allocation into text by letting a KidsAllowanceJournal write into an in-memory Codec. loadState
 * reverses this: it hex-decodes the string, checks the format tag, and replays each allocation's
 * text through a fresh journal. It rejects any count, length or trailing byte outside the limits
 * that save enforces, so a record written by save reads back under the same limits.
 */
package com.lanmelix.mgtv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persists in-progress Kids viewing allocations, their permissions and pending
 * views as bounded, hex-encoded metadata in the given store.
 */
final class KidsSessionPersistence {
    /**
     * Format tags. loadState accepts all three, but the pending-view check compares them
     * numerically, so each newer tag must stay greater than the one before it.
     */
    private static final int VERSION = 0x4b445332;
    private static final int VERSION_WITH_VIEWS = 0x4b445333;
    private static final int VERSION_WITH_GROUPS = 0x4b445334;
    /**
     * Limits shared by save and loadState. MAX_ENCODED_BYTES caps the binary record, so the hex
     * text may be at most twice that many characters.
     */
    private static final int MAX_ENTRIES = 2;
    private static final int MAX_PERMISSIONS = 32;
    private static final int MAX_PENDING_VIEWS = 8;
    private static final int MAX_ENCODED_BYTES = 32 * 1024;

    /**
     * Result of loadState: the allocations with their approvals and groups, and the pending view
     * tokens keyed by method in stored order.
     */
    static final class Saved {
        final List<KidsPlaybackSession.Entry> entries;
        final Map<String, String> pending;

        Saved(List<KidsPlaybackSession.Entry> entries, Map<String, String> pending) {
            this.entries = entries;
            this.pending = pending;
        }
    }

    private final KidsAllowanceJournal.Store store;

    KidsSessionPersistence(KidsAllowanceJournal.Store store) {
        this.store = store;
    }

    /**
     * Returns only the entries; any pending views read by loadState are dropped.
     */
    List<KidsPlaybackSession.Entry> load() throws IOException {
        return loadState().entries;
    }

    Saved loadState() throws IOException {
        String encoded = store.read();
        // A missing or empty record means nothing was saved, so it yields empty immutable
        // collections rather than an error.
        if (encoded == null || encoded.isEmpty()) return new Saved(Collections.<KidsPlaybackSession.Entry>emptyList(),
                Collections.<String, String>emptyMap());
        // An odd length cannot form whole bytes, and more than 65,536 characters is more than save
        // can produce.
        if (encoded.length() > MAX_ENCODED_BYTES * 2 || encoded.length() % 2 != 0) {
            throw new IOException("Invalid saved Kids session");
        }
        byte[] bytes = new byte[encoded.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of hex digits makes one byte, and Character.digit returns -1 for a non-hex
            // character while also accepting upper case. For example, "a7" gives 10 and 7, so (10
            // << 4) | 7 = 167, which is stored as the byte -89.
            int high = Character.digit(encoded.charAt(i * 2), 16);
            int low = Character.digit(encoded.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) throw new IOException("Invalid saved Kids session");
            bytes[i] = (byte) ((high << 4) | low);
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            int version = in.readInt();
            if (version != VERSION && version != VERSION_WITH_VIEWS && version != VERSION_WITH_GROUPS) {
                throw new IOException("Unsupported Kids session");
            }
            int count = in.readInt();
            if (count < 0 || count > MAX_ENTRIES) throw new IOException("Invalid allocation count");
            List<KidsPlaybackSession.Entry> entries = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < count; i++) {
                // Each allocation is its own UTF string, handed to a journal through a Codec so
                // the journal reads it as if from its usual store.
                Codec codec = new Codec(in.readUTF());
                KidsOfflineAllowance.Allocation allocation =
                        new KidsAllowanceJournal(codec).load();
                // A journal that yields null, or an id already seen in this record, fails the
                // whole load; the ids set exists only for this check.
                if (allocation == null || !ids.add(allocation.id)) {
                    throw new IOException("Invalid duplicate allocation");
                }
                KidsPlaybackSession.Entry entry = new KidsPlaybackSession.Entry(allocation);
                // The permission count and the string lengths get the same caps that save checks
                // before writing.
                int permissions = in.readInt();
                if (permissions < 0 || permissions > MAX_PERMISSIONS) {
                    throw new IOException("Invalid permission count");
                }
                for (int j = 0; j < permissions; j++) {
                    String method = in.readUTF();
                    String token = in.readUTF();
                    if (method.length() > 256 || token.length() > 128) {
                        throw new IOException("Invalid permission identity");
                    }
                    entry.approvals.put(method, token);
                    // Records older than VERSION_WITH_GROUPS store no group, so each method
                    // becomes its own group.
                    String group = version == VERSION_WITH_GROUPS ? in.readUTF() : method;
                    if (group.length() > 256) {
                        throw new IOException("Invalid viewing group");
                    }
                    entry.groups.put(method, group);
                }
                entries.add(entry);
            }
            Map<String, String> pending = new LinkedHashMap<>();
            // Pending views exist only from VERSION_WITH_VIEWS on, so older records load with an
            // empty map; the LinkedHashMap keeps the stored order.
            if (version >= VERSION_WITH_VIEWS) {
                int pendingCount = in.readInt();
                if (pendingCount < 0 || pendingCount > MAX_PENDING_VIEWS) {
                    throw new IOException("Invalid pending view count");
                }
                for (int i = 0; i < pendingCount; i++) {
                    String method = in.readUTF();
                    String token = in.readUTF();
                    if (method.length() > 256 || token.length() > 128) {
                        throw new IOException("Invalid pending view");
                    }
                    pending.put(method, token);
                }
            }
            // Bytes left after the last field mean the record does not match its tag, so it is
            // rejected rather than partly used. For a byte-array stream, available() is the exact
            // remaining count.
            if (in.available() != 0) throw new IOException("Unexpected Kids session data");
            return new Saved(entries, pending);
        }
    }

    /**
     * Saves the entries with no pending views.
     */
    void save(List<KidsPlaybackSession.Entry> entries) throws IOException {
        save(entries, Collections.<String, String>emptyMap());
    }

    void save(List<KidsPlaybackSession.Entry> entries,
            Map<String, String> pending) throws IOException {
        // Every check runs before store.write, so a rejected list leaves the previously stored
        // record untouched.
        if (entries.size() > MAX_ENTRIES) throw new IOException("Too many Kids allocations");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(out)) {
            // Always writes the newest tag, so loading an older record and saving it again
            // upgrades it.
            data.writeInt(VERSION_WITH_GROUPS);
            data.writeInt(entries.size());
            for (KidsPlaybackSession.Entry entry : entries) {
                // A fresh Codec for each allocation captures the journal's text output, which is
                // then nested as one UTF string.
                Codec codec = new Codec("");
                new KidsAllowanceJournal(codec).accept(entry.allocation);
                data.writeUTF(codec.text);
                if (entry.approvals.size() > MAX_PERMISSIONS) {
                    throw new IOException("Too many Kids permissions");
                }
                data.writeInt(entry.approvals.size());
                for (Map.Entry<String, String> permission : entry.approvals.entrySet()) {
                    if (permission.getKey().length() > 256 || permission.getValue().length() > 128) {
                        throw new IOException("Invalid permission identity");
                    }
                    data.writeUTF(permission.getKey());
                    data.writeUTF(permission.getValue());
                    // A group is written for every approval, keeping the field order that
                    // loadState expects under VERSION_WITH_GROUPS.
                    String group = entry.groupFor(permission.getKey());
                    if (group.length() > 256) {
                        throw new IOException("Invalid viewing group");
                    }
                    data.writeUTF(group);
                }
            }
            if (pending.size() > MAX_PENDING_VIEWS) {
                throw new IOException("Too many pending views");
            }
            data.writeInt(pending.size());
            for (Map.Entry<String, String> view : pending.entrySet()) {
                if (view.getKey().length() > 256 || view.getValue().length() > 128) {
                    throw new IOException("Invalid pending view");
                }
                data.writeUTF(view.getKey());
                data.writeUTF(view.getValue());
            }
        }
        byte[] bytes = out.toByteArray();
        // Same cap as loadState's hex length check, so any record saved here can be loaded again.
        if (bytes.length > MAX_ENCODED_BYTES) {
            throw new IOException("Kids session metadata too large");
        }
        StringBuilder encoded = new StringBuilder(bytes.length * 2);
        char[] digits = "0123456789abcdef".toCharArray();
        for (byte value : bytes) {
            // Masking with 0xff first keeps a negative byte in range. For -1, (value & 0xff) >>> 4
            // is 15 and value & 0x0f is 15, giving "ff"; without the mask the shift would produce
            // an index far past the table.
            encoded.append(digits[(value & 0xff) >>> 4]);
            encoded.append(digits[value & 0x0f]);
        }
        // The store reports failure by returning false, which is turned into an exception so
        // callers cannot miss it.
        if (!store.write(encoded.toString())) {
            throw new IOException("Kids viewing time could not be saved");
        }
    }

    /**
     * In-memory store that lets KidsAllowanceJournal read from or write to the string held here.
     * save takes the text after the journal writes it, and loadState seeds the Codec with the
     * stored string.
     */
    private static final class Codec implements KidsAllowanceJournal.Store {
        String text;

        Codec(String text) {
            this.text = text;
        }

        @Override
        public String read() {
            return text;
        }

        @Override
        public boolean write(String text) {
            this.text = text;
            return true;
        }
    }
}
