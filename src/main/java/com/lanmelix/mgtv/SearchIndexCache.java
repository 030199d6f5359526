/*
 * Saves and restores prepared channel-search entries in a compact binary file guarded by a SHA-256
 * checksum and hard size limits. write lays out a magic number, format version, schema string and
 * record count, then for each record its key, signature, four text fields and up to 32 tags, and
 * finally appends the digest of all those bytes; read walks the same layout in the same order. A
 * file with another magic, format or schema yields an empty map, while exceeded limits, a checksum
 * mismatch or trailing bytes throw IOException. read keeps only records whose signature matches
 * the caller's expected value for that key; readAll keeps every record.
 */
package com.lanmelix.mgtv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SearchIndexCache {
    /**
     * Record count ceiling used by both write and read; a count above it is refused on either
     * side.
     */
    static final int MAX_RECORDS = 20_000;
    /**
     * Byte ceiling of 4 × 1024 × 1024 = 4,194,304 bytes, counted on the raw stream and including
     * the trailing 32-byte digest.
     */
    static final int MAX_BYTES = 4 * 1024 * 1024;
    private static final int MAGIC = 0x4D475349; // MGSI
    /**
     * A file whose format value differs from this one is read as an empty cache, not as an error.
     */
    private static final int FORMAT = 1;

    /**
     * One entry to persist: the lookup key, the signature that read later compares against the
     * caller's expected map, and the prepared search data whose fields are written.
     */
    static final class Record {
        final String key;
        final String signature;
        final SmartChannelSearch.Prepared prepared;

        Record(String key, String signature, SmartChannelSearch.Prepared prepared) {
            this.key = key;
            this.signature = signature;
            this.prepared = prepared;
        }
    }

    /**
     * SHA-256 support is required of every Java platform, so the checked exception is rethrown
     * unchecked instead of being handled by callers.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hashes a list of possibly null strings into 64 lowercase hex characters. Each field is
     * preceded by its UTF-8 byte length as four big-endian bytes, with -1 for null, so null
     * differs from an empty string and field boundaries cannot shift: ("ab","c") feeds
     * 0,0,0,2,a,b,0,0,0,1,c while ("a","bc") feeds 0,0,0,1,a,0,0,0,2,b,c.
     */
    static String fingerprint(String... fields) {
        MessageDigest digest = digest();
        for (String field : fields) {
            byte[] value = field == null ? null : field.getBytes(StandardCharsets.UTF_8);
            int length = value == null ? -1 : value.length;
            for (int shift = 24; shift >= 0; shift -= 8) digest.update((byte) (length >>> shift));
            if (value != null) digest.update(value);
        }
        byte[] hash = digest.digest();
        char[] hex = new char[hash.length * 2];
        String digits = "0123456789abcdef";
        // The & 15 masks drop the sign bits a negative byte gains when promoted to int: byte 0xAB
        // is -85, (-85 >>> 4) & 15 is 10 giving 'a', and -85 & 15 is 11 giving 'b'.
        for (int i = 0; i < hash.length; i++) {
            hex[i * 2] = digits.charAt((hash[i] >>> 4) & 15);
            hex[i * 2 + 1] = digits.charAt(hash[i] & 15);
        }
        return new String(hex);
    }

    /**
     * Reads one length-prefixed modified-UTF-8 string and rejects any longer than 8192 chars, the
     * same limit the writer enforces.
     */
    private static String string(DataInputStream in) throws IOException {
        String value = in.readUTF();
        if (value.length() > 8192) throw new IOException("Oversized search field");
        return value;
    }

    /**
     * Capping at 8192 chars keeps writeUTF inside its 65,535-byte encoded limit, since each char
     * encodes to at most 3 bytes: 8192 × 3 = 24,576. Null is refused here with IOException instead
     * of reaching writeUTF.
     */
    private static void string(DataOutputStream out, String value) throws IOException {
        if (value == null || value.length() > 8192) throw new IOException("Invalid search field");
        out.writeUTF(value);
    }

    /**
     * Restores only records whose stored signature equals expected.get(key); records whose key is
     * absent from expected are dropped.
     */
    static Map<String, SmartChannelSearch.Prepared> read(InputStream raw, String schema,
            Map<String, String> expected) throws IOException {
        return read(raw, schema, expected, false);
    }

    /**
     * Restores every record whatever its signature, so the empty expected map is never consulted.
     */
    static Map<String, SmartChannelSearch.Prepared> readAll(InputStream raw, String schema)
            throws IOException {
        return read(raw, schema, Collections.<String, String>emptyMap(), true);
    }

    private static Map<String, SmartChannelSearch.Prepared> read(InputStream raw, String schema,
            Map<String, String> expected, boolean all) throws IOException {
        // A crafted or corrupted file must not cost memory or time far beyond
        // a genuine cache: hard ceilings of MAX_BYTES on the stream and
        // MAX_RECORDS records. A ceiling hit throws IOException.
        InputStream limited = new FilterInputStream(raw) {
            // Counts bytes actually pulled from the raw stream, so read-ahead by the
            // BufferedInputStream stacked on top is counted too.
            int bytes;
            private void count(int n) throws IOException {
                // End of stream (-1) and zero-length reads add nothing; the exception fires as
                // soon as the running total passes MAX_BYTES.
                if (n > 0 && (bytes += n) > MAX_BYTES)
                    throw new IOException("Search cache limit");
            }
            @Override public int read() throws IOException {
                int value = in.read(); count(value < 0 ? 0 : 1); return value;
            }
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = in.read(buffer, offset, length); count(read); return read;
            }
        };
        BufferedInputStream body = new BufferedInputStream(limited);
        MessageDigest digest = digest();
        // Everything read through in feeds the digest; the trailing hash is later read from body
        // directly so that it is not hashed itself.
        DataInputStream in = new DataInputStream(new DigestInputStream(body, digest));
        if (in.readInt() != MAGIC || in.readInt() != FORMAT || !string(in).equals(schema)) {
            return Collections.emptyMap();
        }
        int count = in.readInt();
        // A negative or oversized count fails before any record is parsed.
        if (count < 0 || count > MAX_RECORDS) throw new IOException("Search record limit");
        Map<String, SmartChannelSearch.Prepared> restored = new HashMap<>();
        for (int i = 0; i < count; i++) {
            String key = string(in);
            String signature = string(in);
            // Field order must mirror write: display, original, then the third text field, which
            // write takes from prepared.metadata.
            String display = string(in);
            String original = string(in);
            String searchText = string(in);
            int tags = in.readInt();
            if (tags < 0 || tags > 32) throw new IOException("Search tag limit");
            // Tags go into a set, so repeated tag strings collapse to one.
            Set<String> values = new HashSet<>();
            for (int tag = 0; tag < tags; tag++) values.add(string(in));
            // Dropped records are still parsed in full, because the stream has to be consumed to
            // reach and verify the digest at its end.
            if (all || signature.equals(expected.get(key))) {
                restored.put(key, SmartChannelSearch.Prepared.restored(
                        display, original, searchText, values));
            }
        }
        // 32 bytes is the length of a SHA-256 digest.
        byte[] expectedHash = new byte[32];
        new DataInputStream(body).readFully(expectedHash);
        // Integrity holds only if the computed digest matches the stored one and no byte follows
        // it.
        if (!MessageDigest.isEqual(digest.digest(), expectedHash)
                || body.read() != -1) {
            throw new IOException("Search cache integrity");
        }
        return restored;
    }

    static void write(OutputStream raw, String schema, List<Record> records)
            throws IOException {
        // Checked before any byte is written, so an oversized list leaves raw untouched.
        if (records.size() > MAX_RECORDS) throw new IOException("Search record limit");
        // Same byte ceiling as reads: never write what we would refuse to read.
        OutputStream limited = new FilterOutputStream(raw) {
            int bytes;
            // Writes have no end-of-stream value, so every requested length counts, and the check
            // runs before the bytes are passed on.
            private void count(int n) throws IOException {
                if ((bytes += n) > MAX_BYTES) throw new IOException("Search cache limit");
            }
            @Override public void write(int value) throws IOException {
                count(1); out.write(value);
            }
            @Override public void write(byte[] buffer, int offset, int length) throws IOException {
                count(length); out.write(buffer, offset, length);
            }
        };
        BufferedOutputStream body = new BufferedOutputStream(limited);
        MessageDigest digest = digest();
        // Bytes written through out are hashed as they go; writing to body bypasses the digest.
        DataOutputStream out = new DataOutputStream(new DigestOutputStream(body, digest));
        out.writeInt(MAGIC); out.writeInt(FORMAT); string(out, schema);
        out.writeInt(records.size());
        for (Record record : records) {
            string(out, record.key); string(out, record.signature);
            string(out, record.prepared.display); string(out, record.prepared.original);
            string(out, record.prepared.metadata);
            if (record.prepared.tags.size() > 32) throw new IOException("Search tag limit");
            out.writeInt(record.prepared.tags.size());
            for (String tag : record.prepared.tags) string(out, tag);
        }
        // Order matters: out.flush pushes every hashed byte through before digest() is taken, the
        // digest goes straight to body so it is not hashed itself, and body.flush hands the
        // buffered bytes to raw, which is left open.
        out.flush(); body.write(digest.digest()); body.flush();
    }
}
