package com.lanmelix.mgtv;

/** Stream-limit checks and the message shown when the limit is reached. */
final class StreamLimit {
    static final String PREFIX = "Another TV or app is using your TV service";

    private StreamLimit() {}

    /**
     * Returns -1 for null or a non-integer, which free() treats as unknown. " 3 " gives 3; "3.0"
     * gives -1.
     */
    static int number(Object value) {
        if (value == null) return -1;
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** An explicit positive maximum makes an equal active count a certain local block. */
    static boolean reached(int active, int maximum) {
        return maximum > 0 && active >= maximum;
    }

    /** No known maximum or an unknown (negative) active count counts as free. */
    static boolean free(int active, int maximum) {
        // This is not the negation of reached(). A negative active count is free even when a
        // maximum is set.
        return maximum <= 0 || active < 0 || active < maximum;
    }

    static String message(int maximum) {
        // The text must keep starting with PREFIX, or isMessage() stops recognising it.
        return "Another TV or app is using your TV service right now. Your plan allows "
                + (maximum == 1 ? "1 stream" : maximum + " streams")
                + " at a time. Stop watching on the other device, then choose Retry channel.";
    }

    static boolean isMessage(String message) {
        return message != null && message.startsWith(PREFIX);
    }
}
