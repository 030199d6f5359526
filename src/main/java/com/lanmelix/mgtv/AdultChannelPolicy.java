package com.lanmelix.mgtv;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AdultChannelPolicy {
    private static final int RESULT_LIMIT = 60000;
    private static final Pattern EXPLICIT = Pattern.compile(
            "(?i)(?:^|[^a-z0-9])(?:xxx|porn(?:ography|ographic)?|porno|erotic(?:a)?|sexually explicit|"
                    + "hardcore|hustler|penthouse|playboy|brazzers|redlight|red light|private tv|"
                    + "dorcel|vivid|babes tv|hotbird adult)(?:$|[^a-z0-9])");
    private static final Pattern CATEGORY = Pattern.compile(
            "(?i)(?:^|[^a-z0-9])(?:adult(?:s)?|mature|nsfw|18\\s*\\+|\\+\\s*18|18\\s*plus|for adults)"
                    + "(?:$|[^a-z0-9])");
    private static final Pattern ADULT_SWIM = Pattern.compile("(?i)\\badult\\s+swim\\b");
    private static final ThreadLocal<Matchers> MATCHERS = new ThreadLocal<Matchers>() {
        @Override
        protected Matchers initialValue() {
            return new Matchers();
        }
    };
    private static final ConcurrentHashMap<String, Boolean> RESULTS =
            new ConcurrentHashMap<String, Boolean>();

    static boolean restricted(String name, String category, boolean explicitFlag) {
        if (explicitFlag) return true;
        String n = name == null ? "" : name;
        String c = category == null ? "" : category;
        String key = n + '\u0001' + c;
        Boolean known = RESULTS.get(key);
        if (known != null) return known.booleanValue();
        boolean result = classify(n, c);
        if (RESULTS.size() >= RESULT_LIMIT) RESULTS.clear();
        RESULTS.put(key, result);
        return result;
    }

    private static boolean classify(String n, String c) {
        Matchers matchers = MATCHERS.get();
        try {
            if (matchers.explicit.reset(n).find()) return true;

            Boolean blocked = matchers.categories.get(c);
            if (blocked == null) {
                // "Adult Swim" in a category does not by itself make it an adult category.
                String clean = matchers.swim.reset(c).replaceAll("").trim()
                        .toLowerCase(Locale.US);
                blocked = matchers.explicit.reset(c).find()
                        || matchers.category.reset(clean).find();
                matchers.categories.put(c, blocked);
            }
            if (blocked.booleanValue()) return true;
            if (!matchers.category.reset(n).find()) return false;
            return !NativeChannelNames.display(NativeChannelNames.stripCountryPrefix(n))
                    .equalsIgnoreCase("Adult Swim");
        } finally {
            matchers.explicit.reset("");
            matchers.category.reset("");
            matchers.swim.reset("");
        }
    }

    private static final class Matchers {
        final Matcher explicit = EXPLICIT.matcher("");
        final Matcher category = CATEGORY.matcher("");
        final Matcher swim = ADULT_SWIM.matcher("");
        final Map<String, Boolean> categories = new LinkedHashMap<String, Boolean>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                return size() > 256;
            }
        };
    }
}
