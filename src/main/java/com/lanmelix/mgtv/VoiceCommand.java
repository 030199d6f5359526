/*
 * Turns one transcribed phrase into a command kind, a value and, for channel names, an optional
 * region. parse() first runs normalize(). It then tries captions, sleep cancel, sleep to end of
 * show, sleep with a duration, TV power, fixed actions, channel numbers, screens, search and play,
 * in that order, and anything left becomes a channel name. The order settles overlaps: "turn off
 * in 30 minutes" becomes a 30-minute sleep before "turn off" can be read as power. number() and
 * minutes() do the spoken-number work and hold no state.
 */
package com.lanmelix.mgtv;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spoken-phrase interpretation for the TV: "louder", "resume playing",
 * "channel up" and "end of this show" map to commands.
 *
 * Stateless and Android-free, so it stays testable from plain Java.
 */
final class VoiceCommand {
    /**
     * NONE is returned for empty input and for recognised TV power phrases.
     */
    enum Kind {
        CHANNEL_NUMBER, CHANNEL, SEARCH, OPEN,
        ACTION, CAPTIONS, SLEEP, NONE
    }

    final Kind kind;

    /** Number, name, screen, action key or sleep minutes by Kind. */
    final String value;

    /**
     * Region requested with the name, "us" or "intl", or null when the user
     * expressed no preference.
     */
    final String region;

    private VoiceCommand(Kind kind, String value) {
        this(kind, value, null);
    }

    private VoiceCommand(Kind kind, String value, String region) {
        this.kind = kind;
        this.value = value;
        this.region = region;
    }

    /**
     * Debug form such as "sleep:30" or "channel:pbs[us]".
     */
    @Override
    public String toString() {
        return kind.name().toLowerCase(Locale.US)
            + ":" + value + (region == null ? "" : "[" + region + "]");
    }

    /**
     * Raw input past 120 characters is cut before normalizing.
     */
    private static final int MAX = 120;

    // Polite wrappers at the start of a request.
    private static final Pattern FILLER_START = Pattern.compile(
        "^(hey|hi|ok|okay|so|um|uh|please|mg media|mg|can you|could you|"
        + "would you|will you|i want to|i would like to|i'd like to|i wanna|"
        + "let's|lets|let me|just)\\s+");

    // Trailing politeness.
    private static final Pattern FILLER_END = Pattern.compile(
        "\\s+(please|for me|now|right now|thanks|thank you)$");

    // Trailing "on the tv"; not stripped from power phrases.
    private static final Pattern FILLER_TV = Pattern.compile(
        "\\s+(on the tv|on tv|on the television)$");

    // Captions on/off, with the state before or after the noun.
    private static final Pattern CAPTIONS = Pattern.compile(
        "^(?:(turn|switch|put|show|hide|enable|disable)\\s+)?(?:(on|off)\\s+)?"
        + "(?:the\\s+)?(captions?|subtitles?|closed captions?|closed captioning"
        + "|cc)(?:\\s+(on|off))?$");

    /**
     * A cancel such as "stop the sleep timer" or "sleep off" yields SLEEP with value "0".
     */
    private static final Pattern SLEEP_OFF = Pattern.compile(
        "^(cancel|stop|turn off|clear|remove|no)\\s+(the\\s+)?sleep(\\s+timer)?$"
        + "|^sleep(\\s+timer)?\\s+(off|cancel)$");

    // "end of this show" answers how long without asking.
    private static final Pattern SLEEP_SHOW = Pattern.compile(
        ".*\\b(end of|after) (this|the) (show|program|programme|movie|episode"
        + "|game)$");

    /**
     * Group 1 is whatever follows the verb and an optional preposition. parse() keeps the match
     * only when minutes() understands it, so "stop it" falls through and ends up as the pause
     * action.
     */
    private static final Pattern SLEEP = Pattern.compile(
        "^(?:set\\s+(?:a\\s+|the\\s+)?)?(?:sleep(?:\\s+timer)?|"
        + "turn (?:the )?(?:tv |television )?off|stop playing|stop|"
        + "go to sleep|shut (?:it )?off)\\s+(?:in|for|after|at)?\\s*(.+)$");

    /** Hours plus optional minutes; both parts are optional. */
    private static final Pattern DURATION = Pattern.compile(
        "^(?:(an?|one|\\d{1,3}|[a-z]+(?: [a-z]+)?)\\s+hours?)?"
        + "(?:\\s*(?:and\\s+)?(?:(a half)|(\\d{1,3}|[a-z]+(?: [a-z]+)?)"
        + "\\s+(?:minutes?|mins?)))?$");

    /**
     * Needs the word channel, chan or number; when group 1 is not a number, "channel hbo" falls
     * through and ends up as the channel name "hbo".
     */
    private static final Pattern CHANNEL_NUMBER = Pattern.compile(
        "^(?:(?:go|tune|switch|change|turn|flip|jump)\\s+(?:back\\s+)?"
        + "(?:to\\s+)?|put on\\s+|watch\\s+|play\\s+)?(?:the\\s+)?"
        + "(?:channel|chan|number)\\s+(.+)$");

    /**
     * Group 1 is the spoken screen name that screen() maps.
     */
    private static final Pattern OPEN = Pattern.compile(
        "^(?:(?:open|show|show me|go to|go back to|take me to|launch|"
        + "switch to|bring up|pull up|browse|see)\\s+)?"
        + "(?:the\\s+|my\\s+)?(tv guide|guide|live tv|channel guide|home|"
        + "home screen|main menu|movies|movie|films|film|series|tv series|"
        + "tv shows|shows|favorites|favourites|favorite channels|"
        + "continue watching|my list)$");

    private static final Pattern SEARCH = Pattern.compile(
        "^(?:search(?:\\s+for)?|find(?:\\s+me)?|look\\s+(?:up|for)|"
        + "show\\s+me|i'm looking for|where is|where's)\\s+(.+)$");

    /**
     * An optional "channel" after the verb is left out of group 1.
     */
    private static final Pattern PLAY = Pattern.compile(
        "^(?:play|watch|tune to|tune in to|tune into|turn on|put on|"
        + "switch to|change to|go to|open|start|show)\\s+"
        + "(?:channel\\s+)?(.+)$");

    /** "pbs us", "qvc international": region rides after the channel name. */
    private static final Pattern REGION_TAIL = Pattern.compile(
        "^(.+?)\\s+(us|usa|american|america|united states|"
        + "international|intl|europe|european|uk|united kingdom)$");

    /**
     * Array index equals the value, zero to nineteen; digit() uses only the first ten.
     */
    private static final String[] UNITS = {
        "zero", "one", "two", "three", "four", "five", "six", "seven",
        "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen",
        "fifteen", "sixteen", "seventeen", "eighteen", "nineteen",
    };

    /**
     * Index times ten gives the value; the two empty slots keep that true and are ruled out by the
     * ten >= 2 check.
     */
    private static final String[] TENS = {
        "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
        "eighty", "ninety",
    };

    /** Never returns null: unrecognised speech falls through to CHANNEL. */
    static VoiceCommand parse(String raw) {
        String phrase = normalize(raw);
        if (phrase.isEmpty()) return new VoiceCommand(Kind.NONE, "empty");

        Matcher captions = CAPTIONS.matcher(phrase);
        // The state defaults to on. "off" before or after the noun, or the verbs hide and disable,
        // turn it off, so "turn off subtitles" and "hide cc" both give "off".
        if (captions.matches()) {
            String verb = captions.group(1);
            String on = captions.group(2);
            String off = captions.group(4);
            boolean disabling = "off".equals(on)
                || "off".equals(off)
                || "hide".equals(verb) || "disable".equals(verb);
            return new VoiceCommand(Kind.CAPTIONS, disabling ? "off" : "on");
        }

        if (SLEEP_OFF.matcher(phrase).matches())
            return new VoiceCommand(Kind.SLEEP, "0");
        // Only act on an end-of-show phrase that visibly also concerns
        // sleep; "next episode of this show" keeps its own meaning.
        if ((phrase.contains("sleep") || phrase.startsWith("turn")
                || phrase.startsWith("stop") || phrase.startsWith("shut"))
                && SLEEP_SHOW.matcher(phrase).matches())
            return new VoiceCommand(Kind.SLEEP, "show");
        // Durations are capped at 240 minutes: "sleep in 5 hours" parses to 300 and is stored as
        // "240"; a duration of 0 falls through.
        Matcher sleep = SLEEP.matcher(phrase);
        if (sleep.matches()) {
            int minutes = minutes(sleep.group(1));
            if (minutes > 0)
                return new VoiceCommand(Kind.SLEEP,
                    String.valueOf(Math.min(240, minutes)));
        }

        // TV power phrases: recognised, but there is nothing to perform here.
        if (phrase.matches("(turn|switch|shut) (the )?(tv|television"
                + "|fire tv|fire stick|firestick) (off|on)"
                + "|(turn|switch|shut) (off|on) (the )?(tv|television"
                + "|fire tv|fire stick|firestick)"
                + "|power (off|on)|turn off|shut down|shut it off"))
            return new VoiceCommand(Kind.NONE, "tv_power");

        // Fixed phrases win over channel and search parsing.
        String action = action(phrase);
        if (action != null) return new VoiceCommand(Kind.ACTION, action);

        Matcher channel = CHANNEL_NUMBER.matcher(phrase);
        if (channel.matches()) {
            String number = number(channel.group(1));
            if (number != null) return new VoiceCommand(
                Kind.CHANNEL_NUMBER, number);
        }
        // Numbers only always mean "tune to a channel".
        String bare = number(phrase);
        // A lone "one" would otherwise read as channel 1; instead it falls through and becomes a
        // channel named "one".
        if (bare != null && !phrase.matches("(one|a|an)"))
            return new VoiceCommand(Kind.CHANNEL_NUMBER, bare);

        // Checked before search so that "show me the guide" opens the guide instead of searching
        // for it.
        Matcher open = OPEN.matcher(phrase);
        if (open.matches())
            return new VoiceCommand(Kind.OPEN, screen(open.group(1)));

        Matcher search = SEARCH.matcher(phrase);
        if (search.matches()) {
            String query = search.group(1).trim();
            // Asking to search for a browse screen means going there.
            if (query.matches("(the\\s+)?(movies?|films?|series|tv shows|"
                    + "shows|favorites|favourites|guide)"))
                return new VoiceCommand(Kind.OPEN,
                    screen(query.replaceFirst("^the\\s+", "")));
            return new VoiceCommand(Kind.SEARCH, query);
        }

        Matcher play = PLAY.matcher(phrase);
        // The subject is tried as a channel number, then as a screen, then as a channel name with
        // an optional region: "watch cnn usa" gives channel "cnn" with region "us".
        if (play.matches()) {
            String subject = play.group(1).trim();
            // A spoken number means that channel.
            String number = number(subject);
            if (number != null)
                return new VoiceCommand(Kind.CHANNEL_NUMBER, number);
            // "play the movies": the destination, not a channel called so.
            if (OPEN.matcher(subject).matches()) {
                // A fresh matcher is matched again so that group 1 can be read.
                Matcher destination = OPEN.matcher(subject);
                destination.matches();
                return new VoiceCommand(Kind.OPEN,
                    screen(destination.group(1)));
            }
            // "hbo us": a trailing region qualifier on the channel name.
            return withRegion(Kind.CHANNEL, subject);
        }
        // Fallback: a leading "channel" or "the channel" is dropped from the name.
        return withRegion(Kind.CHANNEL,
            phrase.replaceFirst("^(the )?channel ", ""));
    }

    /** Splits a trailing region qualifier off a spoken channel name. */
    private static VoiceCommand withRegion(Kind kind, String value) {
        // Only us, usa, american, america and united states map to "us"; every other listed region
        // maps to "intl", so "bbc uk" gives "bbc" with "intl". A value with no trailing region
        // word is returned unchanged.
        Matcher tail = REGION_TAIL.matcher(value);
        if (!tail.matches())
            return new VoiceCommand(kind, value);
        String name = tail.group(1).trim();
        String region = tail.group(2);
        String code = region.equals("us") || region.equals("usa")
            || region.equals("american") || region.equals("america")
            || region.equals("united states") ? "us" : "intl";
        return new VoiceCommand(kind, name, code);
    }

    /**
     * Lowercases the text, turns curly apostrophes straight and "&" into "and", and replaces
     * anything but letters, digits, plus, apostrophe and space with a space. It then strips one
     * leading and one trailing filler per pass. "Hey, could you please turn the TV off?" loses
     * "hey", then "could you", then "please", leaving "turn the tv off"; a pass that changes
     * nothing stops the loop.
     */
    static String normalize(String raw) {
        if (raw == null) return "";
        String text = raw.length() > MAX ? raw.substring(0, MAX) : raw;
        text = text.toLowerCase(Locale.US)
            .replace('’', '\'').replace("&", " and ")
            .replaceAll("[^\\p{L}\\p{N}+' ]", " ")
            .replaceAll("\\s+", " ").trim();
        // At most four passes of filler stripping.
        for (int pass = 0; pass < 4; pass++) {
            String before = text;
            text = FILLER_START.matcher(text).replaceFirst("");
            text = FILLER_END.matcher(text).replaceFirst("");
            // Power phrases keep their "on the tv", so "turn on the tv" is not cut down to "turn".
            if (!text.matches("(turn|switch|power|shut)\\b.*"))
                text = FILLER_TV.matcher(text).replaceFirst("");
            if (text.equals(before)) break;
        }
        // A single filler word survives the loop because both filler patterns need whitespace
        // beside it, so it is cleared here and parse() returns NONE.
        if (text.matches("(please|thanks|thank you|hey|hi|ok|okay|um|uh|so"
            + "|mg media|mg)"))
            return "";
        return text.trim();
    }

    /**
     * Groups are tried top to bottom and the first match wins; each returns a fixed action key, or
     * null when none fits.
     */
    private static String action(String phrase) {
        if (phrase.matches("(go )?back|go back|back up|previous screen"
                + "|exit|close( this| that)?"))
            return "back";
        if (phrase.matches("info|information|menu|options|show (the )?"
                + "(info|information|menu|options)|open (the )?(menu|options)"
                + "|what's on|whats on|what is on|what's playing"
                + "|what is playing|what am i watching"))
            return "info";
        if (phrase.matches("(turn |crank )?(it |the volume |the sound )?up"
                + "|volume up|louder|(make it |a bit |little )?louder"
                + "|raise (the )?volume|increase (the )?volume"
                + "|turn up (the )?(volume|sound)|more volume"))
            return "volup";
        if (phrase.matches("(turn )?(it |the volume |the sound )?down"
                + "|volume down|quieter|softer|(make it |a bit |little )?"
                + "(quieter|softer)|lower (the )?volume|decrease (the )?volume"
                + "|turn down (the )?(volume|sound)|less volume"))
            return "voldown";
        if (phrase.matches("unmute|un mute|sound on|turn (the )?sound "
                + "(back )?on|turn on (the )?sound|unmute (it|the tv"
                + "|the sound)"))
            return "unmute";
        if (phrase.matches("mute|mute (it|the tv|the sound|this)|sound off"
                + "|silence|quiet|turn (the )?sound off"
                + "|turn off (the )?sound"))
            return "mute";
        // "stop" alone lands here, since the sleep pattern needs more words after the verb.
        if (phrase.matches("pause|pause (it|this|that|the show|the movie"
                + "|the game|the channel|tv|the tv)|hold on|wait"
                + "|stop|stop (it|this)"))
            return "pause";
        if (phrase.matches("play|resume|unpause|un pause|continue|keep "
                + "(playing|going)|play (it|this)|resume (it|this|playing)"
                + "|start (it )?again|go on"))
            return "play";
        if (phrase.matches("(channel|chan) up|next channel|channel plus"
                + "|up (a|one) channel"))
            return "chup";
        if (phrase.matches("(channel|chan) down|channel minus"
                + "|down (a|one) channel"))
            return "chdown";
        if (phrase.matches("(go )?(back to )?(the )?(last|previous) channel"
                + "|flip back|switch back|go back to the (last|previous)"
                + " (one|channel)|recall|last"))
            return "last";
        return null;
    }

    /**
     * Maps OPEN group names and the browse words from search to screen keys; any other input falls
     * to favorites.
     */
    private static String screen(String said) {
        switch (said) {
            case "tv guide": case "guide": case "live tv":
            case "channel guide":
                return "guide";
            case "home": case "home screen": case "main menu":
                return "home";
            case "movies": case "movie": case "films": case "film":
                return "movies";
            case "series": case "tv series": case "tv shows": case "shows":
                return "series";
            case "continue watching":
                return "continue";
            default:
                // "my list" and the favorites spellings.
                return "favorites";
        }
    }

    /** Channel number from digits or spoken words, or null when absent. */
    static String number(String said) {
        if (said == null) return null;
        // Hyphens become spaces, so "twenty-one" reads as two words.
        String s = said.trim().replace("-", " ").replaceAll("\\s+", " ");
        if (s.isEmpty()) return null;
        // "4 02 2" must beat digit-by-digit reading of its own tokens.
        if (s.matches("\\d{1,5}")) return s;
        if (s.matches("(\\d ?){1,5}")) return s.replace(" ", "");

        String[] words = s.split(" ");
        // Digit by digit: "five five nine", "seven zero six", "oh three".
        StringBuilder digits = new StringBuilder();
        boolean allDigits = true;
        for (String word: words) {
            int value = digit(word);
            if (value < 0) { allDigits = false; break; }
            digits.append(value);
        }
        // Needs at least two words and at most five digits: "five five nine" gives "559" and "oh
        // three" keeps its zero as "03". A single word such as "five" goes to the grouped reading.
        if (allDigits && words.length > 1 && digits.length() <= 5)
            return digits.toString();

        // Magnitude-grouped ("three twenty"), including hundreds/thousands.
        int total = 0, current = 0;
        boolean any = false;
        // Grouped reading: "twenty one" gives 21. In "three twenty" the tens word shifts the 3 to
        // 300 and adds 20, giving 320, and "two hundred and five" gives 205. "thousand" moves the
        // running value into total. "oh" counts as recognised but adds nothing, and any unknown
        // word returns null.
        for (String word: words) {
            if (word.equals("and")) continue;
            int unit = index(UNITS, word);
            int ten = index(TENS, word);
            if (word.matches("\\d{1,3}")) { current += Integer.parseInt(word); any = true; }
            else if (unit >= 0) { current += unit; any = true; }
            else if (ten >= 2) { current = (current % 100 != 0 ? current * 100 : current) + ten * 10; any = true; }
            else if (word.equals("oh")) { any = true; }
            else if (word.equals("hundred")) { current = Math.max(1, current) * 100; any = true; }
            else if (word.equals("thousand")) { total += Math.max(1, current) * 1000; current = 0; any = true; }
            else return null;
        }
        if (!any) return null;
        int value = total + current;
        // Values above 99999 are rejected, matching the five-digit limit above.
        return value <= 99999 ? String.valueOf(value) : null;
    }

    /**
     * "oh", "o", a single digit character, or zero through nine give 0 to 9; anything else gives
     * -1.
     */
    private static int digit(String word) {
        if (word.equals("oh") || word.equals("o")) return 0;
        if (word.matches("\\d")) return word.charAt(0) - '0';
        int index = index(UNITS, word);
        return index >= 0 && index <= 9 ? index : -1;
    }

    private static int index(String[] words, String word) {
        for (int i = 0; i < words.length; i++)
            if (words[i].equals(word)) return i;
        return -1;
    }

    /** Amount from words or digits: null is 0, "a"/"an" is one, -1 unknown. */
    private static int count(String said) {
        if (said == null) return 0;
        String s = said.trim();
        if (s.matches("an?|one")) return 1;
        String number = number(s);
        if (number == null) return -1;
        try { return Integer.parseInt(number); }
        catch (NumberFormatException ignored) { return -1; }
    }

    /**
     * Minutes for "in an hour", "for 45 minutes", "half an hour".
     * Returns 0 when no duration is understood.
     */
    static int minutes(String said) {
        // A leading "in", "for" or "after" is stripped; a bare digit string of up to three digits
        // is taken as minutes.
        String s = said == null
            ? "" : said.trim().replaceFirst("^(in|for|after)\\s+", "");
        // Fixed spellings for 30 and 90; other bare number words such as "forty" match nothing
        // below and return 0.
        if (s.matches("half (an|a) hour|thirty")) return 30;
        if (s.matches("(an?|one) hour and (a )?half|(an?|one) and (a )?half"
            + " hours?|90"))
            return 90;
        if (s.matches("\\d{1,3}"))
            return Integer.parseInt(s);
        Matcher match = DURATION.matcher(s);
        // DURATION also matches the empty string, so a match with all three groups null counts as
        // not understood.
        if (!match.matches() || (match.group(1) == null
            && match.group(2) == null && match.group(3) == null))
            return 0;
        int hours = match.group(1) == null ? 0 : count(match.group(1));
        // "a half" sets 30 minutes; "an hour and 15 minutes" gives 60 + 15 = 75, and "two hours
        // and a half" gives 150.
        int minutes = match.group(2) == null
            ? (match.group(3) == null ? 0 : count(match.group(3)))
            : 30;
        // An amount that count() could not read makes the whole duration 0.
        if (hours < 0 || minutes < 0) return 0;
        return hours * 60 + minutes;
    }
}
