/*
 * Serializes a map from station keys to lists of channel ids into a checksummed binary blob, and
 * reads it back only when the stored blob matches exactly. write builds the whole payload in
 * memory under a size cap, then emits the payload followed by its 32-byte SHA-256. read loads the
 * full stream under the same cap and checks that digest, the magic, the version and the caller's
 * signature. It then requires every expected id to appear exactly once. signature derives the
 * 64-hex-character key that a write and a later read must share, from the app version code, the
 * resource URL and the owner signature.
 */
package com.lanmelix.mgtv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Exact, bounded, position-preserving membership cache for equivalent-station metadata. */
final class PlaybackCatalogCache {
    /**
     * 4 << 20 is 4 194 304 bytes, and it bounds the whole stored blob, trailer included, on both
     * write and read.
     */
    static final int MAX_BYTES = 4 << 20;
    private static final int MAGIC = 0x4d474331;
    private static final int VERSION = 1;
    /**
     * One cap serves the group count, the length of each list and the number of distinct channel
     * ids.
     */
    private static final int MAX_ENTRIES = 250_000;

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is an algorithm every Java platform must provide, so this branch is treated
            // as unreachable.
            throw new AssertionError(error);
        }
    }

    static String signature(String ownerSignature, String resourceUrl, int appVersionCode) {
        MessageDigest digest = digest();
        String[] parts = {
                "equivalent-station-v" + VERSION, Integer.toString(appVersionCode), resourceUrl, ownerSignature
        };
        // Each part is preceded by its UTF-8 byte length as a 4-byte big-endian int, so the
        // boundaries are unambiguous: the parts "ab","c" and "a","bc" hash differently.
        for (String part : parts) {
            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
            digest.update(new byte[]{
                    (byte) (bytes.length >>> 24), (byte) (bytes.length >>> 16),
                    (byte) (bytes.length >>> 8), (byte) bytes.length
            });
            digest.update(bytes);
        }
        StringBuilder result = new StringBuilder();
        // The 32 digest bytes become 64 lowercase hex characters, which is exactly the longest
        // signature write accepts.
        for (byte value : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Lengths are counted in UTF-16 chars, not encoded bytes.
     */
    private static void valid(String value, int maximum) throws IOException {
        if (value == null || value.isEmpty() || value.length() > maximum) {
            throw new IOException("Invalid metadata value");
        }
    }

    static void write(OutputStream sink, String signature,
            Map<String, ? extends List<String>> groups) throws IOException {
        valid(signature, 64);
        // Nothing reaches sink until the whole payload has been built and every check has passed,
        // so a rejected map leaves sink untouched.
        ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
        // Leaves room for the 32-byte SHA-256 trailer within MAX_BYTES.
        OutputStream bounded = new FilterOutputStream(payloadBytes) {
            int bytes;

            @Override
            public void write(int value) throws IOException {
                // The counter is bumped before the check, so the first byte past MAX_BYTES - 32 (4
                // 194 272) is refused.
                if (++bytes > MAX_BYTES - 32) {
                    throw new IOException("Metadata cache limit");
                }
                out.write(value);
            }

            @Override
            public void write(byte[] value, int offset, int length) throws IOException {
                // Compares against the room left, so a bulk write that would cross the limit is
                // refused whole.
                if (length > MAX_BYTES - 32 - bytes) {
                    throw new IOException("Metadata cache limit");
                }
                bytes += length;
                out.write(value, offset, length);
            }
        };
        DataOutputStream output = new DataOutputStream(bounded);
        // Checked before any byte is written, so an oversized map fails without partial output.
        if (groups.size() > MAX_ENTRIES) throw new IOException("Metadata group limit");
        output.writeInt(MAGIC);
        output.writeInt(VERSION);
        // writeUTF stores a 2-byte length and then modified UTF-8. Keys of at most 1024 chars and
        // values of at most 4096 chars stay under its 65 535-byte limit.
        output.writeUTF(signature);
        output.writeInt(groups.size());
        // One set spans every group, so a channel id may appear in only one group and only once.
        Set<String> ids = new HashSet<>();
        for (Map.Entry<String, ? extends List<String>> entry : groups.entrySet()) {
            String key = entry.getKey();
            // An empty key is allowed here, since only null and overlong keys are refused.
            if (key == null || key.length() > 1024) throw new IOException("Invalid station key");
            List<String> values = entry.getValue();
            if (values == null || values.isEmpty() || values.size() > MAX_ENTRIES) {
                throw new IOException("Invalid metadata group");
            }
            output.writeUTF(key);
            output.writeInt(values.size());
            for (String value : values) {
                valid(value, 4096);
                if (!ids.add(value) || ids.size() > MAX_ENTRIES) {
                    throw new IOException("Duplicate or excess channel");
                }
                output.writeUTF(value);
            }
        }
        output.flush();
        byte[] payload = payloadBytes.toByteArray();
        sink.write(payload);
        // The trailer is the SHA-256 of the exact payload bytes, which read recomputes before
        // parsing anything.
        sink.write(digest().digest(payload));
        sink.flush();
    }

    static Map<String, List<String>> read(InputStream source, String signature,
            Set<String> expectedIds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = source.read(buffer)) != -1) {
            // The check runs before appending, so the buffered total never exceeds MAX_BYTES.
            if (count > MAX_BYTES - bytes.size()) throw new IOException("Metadata cache limit");
            bytes.write(buffer, 0, count);
        }
        byte[] raw = bytes.toByteArray();
        if (raw.length < 32) throw new IOException("Truncated metadata cache");
        int payloadLength = raw.length - 32;
        MessageDigest digest = digest();
        digest.update(raw, 0, payloadLength);
        // isEqual compares in constant time, and any damaged or truncated blob fails here before
        // any parsing.
        if (!MessageDigest.isEqual(digest.digest(),
                Arrays.copyOfRange(raw, payloadLength, raw.length))) {
            throw new IOException("Damaged metadata cache");
        }
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(raw, 0, payloadLength));
        // A payload cut short makes readInt or readUTF throw EOFException, which is an IOException
        // like the other rejections.
        if (input.readInt() != MAGIC || input.readInt() != VERSION || !signature.equals(input.readUTF())) {
            throw new IOException("Stale metadata cache");
        }
        int groupCount = input.readInt();
        // Each group holds at least one id and ids are unique, so a valid blob never has more
        // groups than expected ids.
        if (groupCount < 0 || groupCount > MAX_ENTRIES || groupCount > expectedIds.size()) {
            throw new IOException("Invalid group count");
        }
        Map<String, List<String>> groups = new HashMap<>();
        Set<String> seen = new HashSet<>();
        for (int group = 0; group < groupCount; group++) {
            String key = input.readUTF();
            if (key.length() > 1024 || groups.containsKey(key)) throw new IOException("Invalid station key");
            int size = input.readInt();
            // The size is capped by the ids still unseen, so the ArrayList below can never be
            // sized beyond the expected set.
            if (size <= 0 || size > expectedIds.size() - seen.size()) {
                throw new IOException("Invalid metadata size");
            }
            List<String> values = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                String id = input.readUTF();
                valid(id, 4096);
                if (!expectedIds.contains(id) || !seen.add(id)) {
                    throw new IOException("Unknown or duplicate channel");
                }
                values.add(id);
            }
            groups.put(key, values);
        }
        // Example: expected {a,b,c}, stored {k1:[a,b]}. Then seen is {a,b}, and the cache is
        // rejected as incomplete.
        if (!seen.equals(expectedIds)) throw new IOException("Incomplete metadata cache");
        // Bytes left after the last group mean the layout differs, even when the digest matched.
        if (input.read() != -1) throw new IOException("Unexpected metadata content");
        return groups;
    }
}
