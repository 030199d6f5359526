package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Typed viewing windows of one day: "HH:MM-HH:MM, …" in 24-hour time, 24:00 ending the day. */
final class KidsScheduleInput {
    private static final Pattern WINDOW = Pattern.compile("(\\d{1,2}):(\\d{2})\\s*[-–]\\s*(\\d{1,2}):(\\d{2})");

    private KidsScheduleInput() {}

    /**
     * Returns [startMinute, endMinute] pairs sorted by start; empty text gives no windows, which
     * blocks the day. A window must end after it starts on the same day, and windows may not
     * overlap.
     */
    static List<int[]> parse(String text) {
        List<int[]> out = new ArrayList<>();
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) return out;
        for (String part : value.split(",", -1)) {
            Matcher m = WINDOW.matcher(part.trim());
            if (!m.matches()) throw new IllegalArgumentException("Use HH:MM-HH:MM, for example 07:00-20:00.");
            int start = minute(m.group(1), m.group(2)), end = minute(m.group(3), m.group(4));
            if (start >= 1440) throw new IllegalArgumentException("Start each window before 24:00.");
            if (end <= start) throw new IllegalArgumentException("End " + part.trim() + " after it starts; split windows at midnight.");
            out.add(new int[] {start, end});
        }
        Collections.sort(out, (a, b) -> Integer.compare(a[0], b[0]));
        for (int i = 1; i < out.size(); i++) {
            if (out.get(i)[0] < out.get(i - 1)[1]) throw new IllegalArgumentException("Windows overlap: "
                    + clock(out.get(i - 1)[0]) + "-" + clock(out.get(i - 1)[1]) + " and "
                    + clock(out.get(i)[0]) + "-" + clock(out.get(i)[1]) + ".");
        }
        return out;
    }

    private static int minute(String hours, String minutes) {
        int h = Integer.parseInt(hours), m = Integer.parseInt(minutes);
        if (m > 59 || h > 24 || (h == 24 && m > 0)) throw new IllegalArgumentException("Use times from 00:00 to 24:00.");
        return h * 60 + m;
    }

    /** For example 450 gives "07:30" and 1440 gives "24:00". */
    static String clock(int minuteOfDay) {
        return String.format(Locale.US, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }
}
