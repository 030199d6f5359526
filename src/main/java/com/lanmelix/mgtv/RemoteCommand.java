package com.lanmelix.mgtv;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * One phone-remote command, checked on parse so handlers only ever see a known kind and a bounded
 * value.
 */
final class RemoteCommand {

    enum Kind {
        KEY,
        ACTION,
        TYPE,
        NUMBER,
        SLEEP,
        PLAY_CHANNEL,
        PLAY_VOD,
        FAVORITE,
        /** A speech-recognition phrase from the phone, kept apart from TYPE. */
        VOICE,
        /** A still-listening speech hypothesis from the phone. */
        VOICE_INTERIM
    }

    static final Set<String> KEYS = new HashSet<>(Arrays.asList(
        "up", "down", "left", "right", "ok", "back", "rew", "ff"));

    static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
        "home", "guide", "info", "chup", "chdown", "last", "mute", "volup",
        "voldown", "cc", "search", "playpause", "exit", "power"));

    final Kind kind;

    /**
     * Sanitized, length-capped argument. For TYPE, VOICE and VOICE_INTERIM this is
     * free text; everything else is checked against a fixed set or pattern by
     * {@link #parse(JSONObject)}.
     */
    final String value;

    private RemoteCommand(Kind kind, String value) {
        this.kind = kind;
        this.value = value;
    }

    /** Returns null for an unknown/invalid command; the caller should drop it. */
    static RemoteCommand parse(JSONObject body) {
        if (body == null) return null;
        // The command name is matched case-insensitively but the value is not, so "OK" as a key is
        // rejected. Missing fields become "", which every case refuses except "type" and
        // "voice_interim".
        String what = body.optString("do", "").toLowerCase(Locale.US);
        String value = body.optString("value", "");
        switch (what) {
            case "key":
                return KEYS.contains(value) ? new RemoteCommand(Kind.KEY, value) : null;
            case "action":
                return ACTIONS.contains(value) ? new RemoteCommand(Kind.ACTION, value) : null;
            case "type": {
                // Drop all control characters.
                String text = value.replaceAll("[\\p{Cntrl}]", "");
                // The cap applies after stripping, e.g. 100 characters holding 5 tabs become 95
                // and are cut to 80.
                if (text.length() > 80) text = text.substring(0, 80);
                return new RemoteCommand(Kind.TYPE, text);
            }
            case "number":
                // One to five digits only: no sign, no spaces, at most 99999.
                return value.matches("\\d{1,5}") ? new RemoteCommand(Kind.NUMBER, value) : null;
            case "sleep":
                // "show" asks for the current timer; a number sets it in minutes.
                return value.matches("0|15|30|60|90|show")
                        ? new RemoteCommand(Kind.SLEEP, value) : null;
            case "play_channel":
                return value.matches("[A-Za-z0-9:_.\\-]{1,80}")
                        ? new RemoteCommand(Kind.PLAY_CHANNEL, value) : null;
            case "play_vod":
                // Optional "|resume" / "|start" suffix after the key.
                return value.matches("[A-Za-z0-9:_.\\-]{1,120}(\\|(resume|start))?")
                        ? new RemoteCommand(Kind.PLAY_VOD, value) : null;
            case "favorite":
                return value.matches("[A-Za-z0-9:_.\\-]{1,80}")
                        ? new RemoteCommand(Kind.FAVORITE, value) : null;
            case "voice": {
                // Replace control characters with spaces rather than deleting them,
                // so words stay apart; an empty phrase is dropped.
                String text = value.replaceAll("[\\p{Cntrl}]", " ").trim();
                if (text.isEmpty()) return null;
                if (text.length() > 120) text = text.substring(0, 120);
                return new RemoteCommand(Kind.VOICE, text);
            }
            case "voice_interim": {
                // Same cleanup as "voice" but an empty value is allowed.
                String text = value.replaceAll("[\\p{Cntrl}]", " ").trim();
                if (text.length() > 80) text = text.substring(0, 80);
                return new RemoteCommand(Kind.VOICE_INTERIM, text);
            }
            default:
                return null;
        }
    }

    /** For {@link Kind#PLAY_VOD}: the key without any "|" suffix. */
    String vodKey() {
        // Meant for PLAY_VOD; any other value without '|' comes back whole.
        int bar = value.indexOf('|');
        return bar >= 0 ? value.substring(0, bar) : value;
    }

    /** 1 = resume, 2 = from the start, 0 = no flag. */
    int vodStart() {
        // For example, "movie:42|start" gives 2 and "movie:42" gives 0.
        return value.endsWith("|resume") ? 1 : value.endsWith("|start") ? 2 : 0;
    }

    /** Sleep minutes, or -1 when the phone asked to see the current timer. */
    int sleepMinutes() {
        // parse() only admits "show", 0, 15, 30, 60 or 90 for SLEEP, so parseInt cannot fail on a
        // SLEEP command.
        return "show".equals(value) ? -1 : Integer.parseInt(value);
    }

    @Override
    public String toString() {
        // Free text from TYPE, VOICE and VOICE_INTERIM is kept out of the string form, so logging
        // a command does not carry what was typed or said.
        return kind.name().toLowerCase(Locale.US)
                + (kind == Kind.TYPE || kind == Kind.VOICE || kind == Kind.VOICE_INTERIM
                        ? "(text)" : ":" + value);
    }
}
