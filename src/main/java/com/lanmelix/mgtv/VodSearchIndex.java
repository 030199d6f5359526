/*
 * Indexes a manifest holding one JSON object per line. For each line it keeps a normalized name,
 * up to 24 normalized cast and director names, and the line's starting byte offset, in three
 * parallel arrays. of() returns a cached index per absolute path until the file's modification
 * time or length changes; otherwise build() streams the file through add(). find() and
 * withPerson() return offsets, which row() reads back from a caller-owned RandomAccessFile.
 */
package com.lanmelix.mgtv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** In-memory title/person offsets for one VOD manifest file. */
final class VodSearchIndex {
    /**
     * Keyed by absolute path; every access holds its monitor, and entries are replaced but never
     * removed.
     */
    private static final Map<String, VodSearchIndex> INDEXES = new HashMap<>();

    private final long modified;
    private final long length;
    final String[] names;
    final String[][] people;
    final long[] offsets;

    private VodSearchIndex(
        long modified,
        long length,
        String[] names,
        String[][] people,
        long[] offsets
    ) {
        this.modified = modified;
        this.length = length;
        this.names = names;
        this.people = people;
        this.offsets = offsets;
    }

    /**
     * Parsing runs outside the lock so a long build does not block lookups; two callers that miss
     * at once may both build, and the later put stays.
     */
    static VodSearchIndex of(File manifest) throws IOException {
        String path = manifest.getAbsolutePath();
        synchronized (INDEXES) {
            VodSearchIndex cached = INDEXES.get(path);
            if (cached != null
                && cached.modified == manifest.lastModified()
                && cached.length == manifest.length())
                return cached;
        }
        VodSearchIndex index = build(manifest);
        synchronized (INDEXES) {
            INDEXES.put(path, index);
            return index;
        }
    }

    /**
     * Counts bytes, not characters, so each start is a byte offset that row() can seek to: for
     * "ab", newline, "cd" the lines start at 0 and 3. Blank lines add nothing but still advance
     * start.
     */
    static VodSearchIndex build(File manifest) throws IOException {
        List<String> names = new ArrayList<>();
        List<String[]> people = new ArrayList<>();
        List<Long> offsets = new ArrayList<>();
        long modified = manifest.lastModified();
        long length = manifest.length();
        try (InputStream in = new BufferedInputStream(new FileInputStream(manifest), 65536)) {
            ByteArrayOutputStream line = new ByteArrayOutputStream(512);
            long position = 0;
            long start = 0;
            while (true) {
                int next = in.read();
                if (next == '\n' || next == -1) {
                    if (line.size() > 0) add(
                        line.toString("UTF-8"), start, names, people, offsets);
                    line.reset();
                    start = position + 1;
                    if (next == -1) break;
                } else { line.write(next); }
                position++;
            }
        }
        long[] rows = new long[offsets.size()];
        for (int i = 0; i < rows.length; i++) rows[i] = offsets.get(i);
        return new VodSearchIndex(modified, length,
            names.toArray(new String[0]), people.toArray(new String[0][]), rows);
    }

    /**
     * A line that is not a JSON object throws in the constructor before any list is touched, so
     * the catch leaves it out.
     */
    private static void add(
        String line,
        long start,
        List<String> names,
        List<String[]> people,
        List<Long> offsets
    ) {
        try {
            JSONObject item = new JSONObject(line);
            names.add(TitleMatch.normalize(item.optString("name")));
            List<String> emitted = new ArrayList<>();
            for (String field: new String[] {"cast", "director"})
                for (String raw: item.optString(field).split("[,;/|]")) {
                    String person = TitleMatch.normalize(raw);
                    if (person.length() >= 3 && emitted.size() < 24)
                        emitted.add(person);
                }
            people.add(emitted.toArray(new String[0]));
            offsets.add(start);
        } catch (Exception ignored) {}
    }

    int size() { return names.length; }

    /**
     * Title matches come first, in file order. Needles of four or more characters also match rows
     * whose person list has a name that starts with the needle or contains a space before it;
     * added prevents duplicates.
     */
    List<Long> find(String query) {
        String needle = TitleMatch.normalize(query);
        List<Long> found = new ArrayList<>();
        boolean[] added = new boolean[names.length];
        for (int i = 0; i < names.length; i++)
            if (TitleMatch.matchesNormalized(names[i], needle)) {
                found.add(offsets[i]);
                added[i] = true;
            }
        if (needle.length() >= 4)
            for (int i = 0; i < names.length; i++) {
                if (added[i]) continue;
                for (String person: people[i])
                    if (person.startsWith(needle) || person.contains(" " + needle)) {
                        found.add(offsets[i]);
                        break;
                    }
            }
        return found;
    }

    /**
     * Exact equality with a normalized person name; break adds each row at most once.
     */
    List<Long> withPerson(String name) {
        String needle = TitleMatch.normalize(name);
        List<Long> found = new ArrayList<>();
        if (needle.isEmpty()) return found;
        for (int i = 0; i < names.length; i++) {
            for (String person: people[i])
                if (person.equals(needle)) {
                    found.add(offsets[i]);
                    break;
                }
        }
        return found;
    }

    /**
     * Reads unbuffered up to the next newline or end of file; the caller's file pointer ends just
     * past that newline.
     */
    static String row(RandomAccessFile file, long offset) throws IOException {
        file.seek(offset);
        ByteArrayOutputStream line = new ByteArrayOutputStream(512);
        int next;
        while ((next = file.read()) != -1 && next != '\n') line.write(next);
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}
