/*
 * Turns guide time stamps written in several text layouts into epoch milliseconds, and returns 0
 * for blank or unreadable input. A trailing Z becomes +0000, and a +hh:mm offset loses its colon
 * before any layout is tried. Stamps with no offset are read in the named zone when it is a known
 * ID, and otherwise in the device default zone. Each thread keeps its own strict parsers and its
 * own result cache, so SimpleDateFormat instances are never shared and no locking is needed.
 */
package com.lanmelix.mgtv;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

final class EpgTime {
    private static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd HH:mm:ss Z",
            "yyyy-MM-dd HH:mm:ssZ",
            "yyyyMMddHHmmss Z",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss"
    };
    private static final Set<String> ZONES =
            new HashSet<>(Arrays.asList(TimeZone.getAvailableIDs()));
    private static final Pattern COLON_OFFSET =
            Pattern.compile("([+-]\\d{2}):(\\d{2})$");
    private static final Pattern COMPACT =
            Pattern.compile("\\d{14} [+-]\\d{4}");
    private static final ThreadLocal<SimpleDateFormat[]> PARSERS =
            new ThreadLocal<SimpleDateFormat[]>() {
        @Override protected SimpleDateFormat[] initialValue() {
            SimpleDateFormat[] all = new SimpleDateFormat[FORMATS.length];
            for (int i = 0; i < all.length; i++) {
                all[i] = new SimpleDateFormat(FORMATS[i], Locale.US);
                all[i].setLenient(false);
            }
            return all;
        }
    };
    private static final ThreadLocal<Map<String, Long>> INSTANTS =
            new ThreadLocal<Map<String, Long>>() {
        @Override protected Map<String, Long> initialValue() {
            // Because the map keeps access order, removeEldestEntry drops the least recently used
            // stamp once more than 512 are held.
            return new LinkedHashMap<String, Long>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(
                        Map.Entry<String, Long> e) {
                    return size() > 512;
                }
            };
        }
    };

    static long parse(String raw, String timezoneName) {
        if (raw == null || raw.trim().isEmpty()) return 0L;
        String value = raw.trim();
        if (value.endsWith("Z"))
            value = value.substring(0, value.length() - 1) + "+0000";
        value = COLON_OFFSET.matcher(value).replaceFirst("$1$2");
        TimeZone zone = timezoneName != null && ZONES.contains(timezoneName)
                ? TimeZone.getTimeZone(timezoneName)
                : TimeZone.getDefault();
        // The zone ID is part of the key because the same text with no offset gives different
        // instants in different zones; an offset written in the text overrides the zone set on the
        // parser.
        String cacheKey = value + "\n" + zone.getID();
        Map<String, Long> instants = INSTANTS.get();
        Long cached = instants.get(cacheKey);
        if (cached != null) return cached;
        SimpleDateFormat[] parsers = PARSERS.get();
        boolean compact = COMPACT.matcher(value).matches();
        for (int i = 0; i < parsers.length; i++) {
            // Compact XMLTV stamps try their own format first.
            int source = compact ? (i == 0 ? 4 : (i <= 4 ? i - 1 : i)) : i;
            SimpleDateFormat parser = parsers[source];
            parser.setTimeZone(zone);
            ParsePosition position = new ParsePosition(0);
            Date parsed = parser.parse(value, position);
            // Requiring the parse to consume the whole string rejects partial matches, such as a
            // layout with no offset that would stop before a trailing offset. Non-lenient parsing
            // rejects out-of-range fields.
            if (parsed != null && position.getIndex() == value.length()) {
                long instant = parsed.getTime();
                instants.put(cacheKey, instant);
                return instant;
            }
        }
        // A failure is cached as 0, so a bad stamp that repeats does not go through all seven
        // layouts again.
        instants.put(cacheKey, 0L);
        return 0L;
    }
}
