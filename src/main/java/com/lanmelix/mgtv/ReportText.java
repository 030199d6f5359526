package com.lanmelix.mgtv;

/**
 * Sanitation for crash reports: exception text can carry stream URLs, secrets
 * and addresses, so everything a report carries passes through here first.
 */
final class ReportText {
    private ReportText() {}

    private static final java.util.regex.Pattern LINK = java.util.regex.Pattern.compile("\\b[a-zA-Z][a-zA-Z0-9+.-]{1,15}://[^\\s\"'<>]+");
    private static final java.util.regex.Pattern SECRET = java.util.regex.Pattern.compile(
            "(?i)\\b(user(name)?|pass(word)?|pwd|token|key|auth|secret|session)=([^\\s&\"']+)");
    private static final java.util.regex.Pattern EMAIL = java.util.regex.Pattern.compile("(?i)[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}");
    // IPv4 literal, with or without a port. IPv6 is left alone.
    private static final java.util.regex.Pattern IP = java.util.regex.Pattern.compile(
            "\\b(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d{1,5})?\\b");

    // "Util.java:359" -> "Util.java line 359", so a code position is not taken
    // for a host:port by HOST_PORT below.
    private static final java.util.regex.Pattern CODE_LINE = java.util.regex.Pattern.compile("\\b([A-Z][A-Za-z0-9_$]*\\.(?:java|kt)):(\\d{1,6})\\b");

    // A bare host:port with no scheme, which LINK does not catch.
    private static final java.util.regex.Pattern HOST_PORT = java.util.regex.Pattern.compile(
            "(?i)\\b(?:[a-z0-9-]+\\.)+[a-z]{2,}:\\d{1,5}(?:/\\S*)?");

    /**
     * Scrubs text for a public report, then clips it to {@code limit} characters.
     */
    static String scrub(String value, int limit) {
        if (value == null) return "";
        String text = value.replaceAll("[\\u0000-\\u0008\\u000b\\u000c\\u000e-\\u001f]", " ");
        text = CODE_LINE.matcher(text).replaceAll("$1 line $2");
        text = LINK.matcher(text).replaceAll("[link]");
        text = SECRET.matcher(text).replaceAll("$1=[removed]");
        text = EMAIL.matcher(text).replaceAll("[email]");
        text = IP.matcher(text).replaceAll("[address]");
        // After the IP pass, so dotted quads are already replaced.
        text = HOST_PORT.matcher(text).replaceAll("[address]");
        return text.length() > limit ? text.substring(0, limit) : text;
    }

    /**
     * Class, scrubbed message and up to {@code frames} frames for each of at most
     * four levels of the cause chain.
     */
    static String stack(Throwable error, int frames) {
        StringBuilder out = new StringBuilder();
        int depth = 0;
        for (Throwable t = error; t != null && depth < 4; t = t.getCause(), depth++) {
            if (depth > 0) out.append("Caused by: ");
            out.append(t.getClass().getName());
            String message = t.getMessage();
            if (message != null && !message.isEmpty()) out.append(": ").append(scrub(message, 160));
            out.append('\n');
            StackTraceElement[] trace = t.getStackTrace();
            for (int i = 0; i < Math.min(frames, trace.length); i++) {
                out.append("  at ").append(trace[i]).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * A raw stack trace, frames only; no message rides along.
     */
    static String stack(StackTraceElement[] trace, int frames) {
        StringBuilder out = new StringBuilder();
        if (trace == null) return "";
        for (int i = 0; i < Math.min(frames, trace.length); i++) {
            out.append("  at ").append(trace[i]).append('\n');
        }
        return out.toString();
    }

    /** The first frame in our package ("MainActivity.run"), else the top frame. */
    static String appFrame(StackTraceElement[] trace) {
        if (trace == null) return "";
        for (StackTraceElement e : trace) {
            if (e.getClassName().startsWith("com.lanmelix.mgtv")) {
                return shortClass(e.getClassName()) + "." + e.getMethodName();
            }
        }
        return trace.length > 0 ? shortClass(trace[0].getClassName()) + "." + trace[0].getMethodName() : "";
    }

    /**
     * The first app frame of a trace string, as "Class.method"; a lambda body is
     * named by its enclosing method.
     */
    static String appFrame(String traceText) {
        if (traceText == null) return "";
        for (String line : traceText.split("\n")) {
            String t = line.trim();
            if (!t.startsWith("at com.lanmelix.mgtv.")) continue;
            String call = t.substring(3);
            int paren = call.indexOf('(');
            if (paren > 0) call = call.substring(0, paren);
            int lambda = call.indexOf("$$");
            if (lambda > 0) call = call.substring(0, lambda) + call.substring(call.lastIndexOf('.'));
            int dot = call.lastIndexOf('.');
            if (dot < 0) return call;
            String cls = call.substring(0, dot);
            String method = call.substring(dot + 1);
            if (method.startsWith("lambda$")) {
                String[] parts = method.split("\\$");
                if (parts.length > 1) method = parts[1];
            }
            return shortClass(cls) + "." + method;
        }
        return "";
    }

    /**
     * The "main" thread's lines out of a full thread dump: the block from its
     * header through the first blank line, capped at {@code lines}.
     */
    static String mainThread(String traceText, int lines) {
        if (traceText == null) return "";
        int start = traceText.indexOf("\n\"main\"");
        if (start < 0) return "";
        start++;
        int end = traceText.indexOf("\n\n", start);
        String section = end < 0 ? traceText.substring(start) : traceText.substring(start, end);
        String[] rows = section.split("\n");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(lines, rows.length); i++) out.append(rows[i]).append('\n');
        return out.toString();
    }

    private static String shortClass(String name) {
        String n = name.startsWith("com.lanmelix.mgtv.")
                ? name.substring("com.lanmelix.mgtv.".length()) : name;
        int dollar = n.indexOf('$');
        return dollar > 0 ? n.substring(0, dollar) : n;
    }

    /**
     * True when no frame of our package appears anywhere in the trace.
     */
    static boolean systemOnly(StackTraceElement[] trace) {
        if (trace == null) return true;
        for (StackTraceElement e : trace) {
            if (e.getClassName().startsWith("com.lanmelix.mgtv")) return false;
        }
        return true;
    }

    /**
     * Where in the framework a crash happened when no app frame exists: layout,
     * drawing or key handling, else the top frame.
     */
    static String systemPhase(StackTraceElement[] trace) {
        if (trace == null) return "system";
        String all = ReportText.stack(trace, 200);
        if (all.contains(".onMeasure(") || all.contains(".measure(") || all.contains(".onLayout(")
                || all.contains("performTraversals")) return "screen layout";
        if (all.contains(".draw(") || all.contains(".onDraw(")
                || all.contains("ThreadedRenderer") || all.contains("HardwareRenderer"))
            return "drawing";
        if (all.contains("dispatchKeyEvent") || all.contains("InputEventReceiver"))
            return "remote button handling";
        return trace.length > 0 ? shortClass(trace[0].getClassName()) + "." + trace[0].getMethodName() : "system";
    }

    // Groups playback failures by message shape: first sentence only, digits
    // replaced by '#', capped at 60 characters.
    static String playbackSignature(String message) {
        String m = message == null ? "" : scrub(message, Integer.MAX_VALUE).trim();
        int stop = m.indexOf('.');
        if (stop > 0) m = m.substring(0, stop);
        m = m.replaceAll("[0-9]+", "#");
        return "playback:" + (m.length() > 60 ? m.substring(0, 60) : m);
    }
}
