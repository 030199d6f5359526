/*
 * Sorts channels into browse categories and Games & PPV sub-leagues, flags channels from outside
 * the US, and ranks them, using fixed tables of network names, metadata tags, team nicknames and
 * regular expressions. classify runs an ordered rule chain and returns a category key with a
 * strength. league, otherCountry and gameListed supply further facts, and score combines them all
 * into a rank, or -1 when the channel is not in the requested category. Facts about a provider
 * group title are computed once into a GroupFacts record and kept in a shared concurrent cache
 * that classify, isGameFeed, otherCountry and localGroup all read. key, leagueFilter and
 * gamesQuery convert between tile query text and category keys or sub-league labels.
 */
package com.lanmelix.mgtv;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChannelCategories {
    /**
     * Match strengths, ordered from weakest to strongest. Only UNKNOWN carries NONE; score ranks a
     * CERTAIN match above a FALLBACK one.
     */
    static final int NONE = 0, FALLBACK = 1, CERTAIN = 2;
    /**
     * Shared flag, so that every pattern compiled with it ignores case.
     */
    private static final int CI = Pattern.CASE_INSENSITIVE;

    // Category tile labels, in display order.
    static final String[] CATEGORIES = {
            "Sports", "News", "Movies", "Entertainment", "Kids & Family",
            "Music", "Religious", "Shopping", "24/7 Channels"
    };

    // Games & PPV sub-league filters. "All" means unfiltered; "Other" catches every
    // event channel that matches no listed league.
    static final String[] LEAGUES = {
            "All", "NFL", "NBA", "NHL", "MLB", "College",
            "Soccer", "Fights & PPV", "Other"
    };
    /**
     * Category keys returned in Result.key and compared by score; key() maps tile query text onto
     * these same strings.
     */
    static final String EVENTS = "events", LOOPS = "24/7", NEWS = "news", SPORTS = "sports",
            MOVIES = "movies", FAMILY = "family", ENTERTAINMENT = "entertainment",
            MUSIC = "music", RELIGIOUS = "religious", SHOPPING = "shopping";

    // Label of the Games & PPV category.
    static final String GAMES = "Games & PPV";

    /**
     * Outcome of classify: a category key from the constants above, or "" when nothing matched,
     * plus a NONE, FALLBACK or CERTAIN strength.
     */
    static final class Result {
        final String key;
        final int strength;
        Result(String key, int strength) { this.key = key; this.strength = strength; }
    }
    /**
     * Shared "no category" result; its empty key can never equal a non-empty category key in
     * score.
     */
    private static final Result UNKNOWN = new Result("", NONE);

    // Known network names (compacted identity) → category key.
    private static final Map<String, String> NETWORKS = new HashMap<>();
    /**
     * Registers each name under its compacted identity; a later call for the same compacted
     * identity replaces the earlier category, because HashMap.put overwrites.
     */
    private static void add(String key, String... names) {
        for (String n : names) NETWORKS.put(compact(SmartChannelSearch.identityName(n)), key);
    }

    /**
     * Removes plain spaces only, so identities that differ just by spacing share one lookup key.
     */
    private static String compact(String value) {
        return value.replace(" ", "");
    }

    static {
        // The static blocks run in textual order, so NETWORKS and compact must be set up above
        // this block; filling it also calls SmartChannelSearch.identityName while this class is
        // still initializing.
        add(NEWS, "CNN", "CNN International", "CNN en Espanol", "HLN", "Fox News",
                "Fox News Channel", "MSNBC", "MS NOW", "CNBC", "CNBC World", "Fox Business",
                "Fox Business Network", "Bloomberg", "Bloomberg TV", "Newsmax", "Newsmax 2",
                "OAN", "One America News", "One America News Network", "NewsNation", "CBS News",
                "ABC News", "ABC News Live", "NBC News Now", "BBC World News", "BBC News",
                "Sky News", "Weather Channel", "The Weather Channel", "WeatherNation",
                "AccuWeather", "Fox Weather", "C-SPAN", "C-SPAN 2", "C-SPAN 3", "Cheddar News",
                "Scripps News", "Newsy", "i24 News", "Euronews", "France 24", "Al Jazeera",
                "Al Jazeera English", "DW", "LiveNOW from FOX", "Telemundo Noticias",
                "Telemundo Al Dia", "Blaze TV", "Real America's Voice", "Revry News",
                "Yahoo Finance", "TYT Network");
        add(SPORTS, "ESPN", "ESPN2", "ESPNU", "ESPNews", "ESPN News", "ESPN Deportes",
                "ESPN SEC Network", "SEC Network", "ACC Network", "Big Ten Network",
                "Pac-12 Network", "Longhorn Network", "Fox Sports 1", "FS1", "Fox Sports 2",
                "FS2", "NFL Network", "NFL RedZone", "NFL Red Zone", "NBA TV", "MLB Network",
                "MLB Strike Zone", "NHL Network", "Golf Channel", "Tennis Channel",
                "CBS Sports Network", "CBS Sports HQ", "CBS Sports Golazo Network", "beIN Sports",
                "beIN Sports Xtra", "TUDN", "Fox Soccer Plus", "Willow", "Willow Sports",
                "Marquee Sports Network", "YES Network", "MSG", "MSG 2", "MSG 2 Plus", "NESN",
                "NESN Plus", "SportsNet New York", "SNY", "Stadium", "Fox Deportes",
                "Olympic Channel", "TVG", "FanDuel TV", "FanDuel Racing", "MAVTV", "MAV TV",
                "MAVTV Motorsports Network", "MAVTV Select", "Speedvision", "ONE Championship",
                "ONE Championship TV", "NHRA TV", "NASCAR Channel",
                "Silver State Sports & Entertainment Network", "Gulf Coast Sports and Entertainment Network",
                "Fubo Sports Network", "SportsGrid", "Racer Network", "Racing America",
                "Altitude Sports", "Root Sports Northwest", "MASN", "Chicago Sports Network",
                "NBC Sports", "Billiard TV", "PokerGO", "World Poker Tour", "Pickleball TV",
                "Swerve Combat");
        add(MOVIES, "HBO", "HBO 2", "HBO Signature", "HBO Family", "HBO Comedy", "HBO Zone",
                "HBO Latino", "HBO Hits", "HBO Drama", "HBO Movies", "Cinemax", "MoreMax",
                "ActionMax", "Showtime", "Showtime 2", "Starz", "Starz Encore", "Starz Cinema",
                "Starz Comedy", "The Movie Channel", "TMC", "Flix", "MGM+", "Epix", "Epix 2",
                "Epix Hits", "Lifetime Movies", "Lifetime Movie Network", "LMN",
                "Hallmark Movies & Mysteries", "Hallmark Movies Now", "Turner Classic Movies", "TCM",
                "AMC", "IFC", "Sundance TV", "SundanceTV", "FXM", "HDNet Movies", "Movies!",
                "Sony Movies", "Sony Movie Channel", "Grit", "RetroPlex");
        add(FAMILY, "Disney Channel", "Disney Junior", "Disney XD", "Nickelodeon", "Nick Jr",
                "Nicktoons", "Nick Toons", "TeenNick", "Teen Nick", "Cartoon Network", "Boomerang",
                "Cartoonito", "PBS Kids", "Universal Kids", "Discovery Family", "Freeform",
                "Hallmark Channel", "Baby First", "BabyFirst", "Starz Kids & Family",
                "MeTV Toons", "Great American Family");
        add(ENTERTAINMENT, "TNT", "TBS", "USA Network", "FX", "FXX", "A&E", "Bravo", "E!",
                "E! Entertainment", "Oxygen", "Lifetime", "TLC", "HGTV", "Food Network",
                "Cooking Channel", "Travel Channel", "Travel", "Discovery Channel", "Discovery",
                "Animal Planet", "Investigation Discovery", "ID", "Science Channel", "History",
                "History Channel", "National Geographic", "Nat Geo", "Nat Geo Wild", "Syfy",
                "Comedy Central", "Paramount Network", "TV Land", "TVLand", "BET", "BET Her",
                "VH1", "MTV", "MTV2", "CMT", "Logo", "WE tv", "WeTV", "OWN", "TV One",
                "Cleo TV", "Bounce", "Bounce TV", "Ion", "ION Television", "Court TV",
                "truTV", "Tru TV", "Game Show Network", "GSN", "Buzzr", "MeTV", "Me TV",
                "Cozi TV", "Antenna TV", "Start TV", "Comet", "Charge!", "Laff", "Reelz",
                "INSP", "Smithsonian Channel", "Destination America", "Magnolia Network",
                "Motor Trend", "MotorTrend", "Ovation", "Aspire", "Fuse", "FYI", "Vice",
                "Crime & Investigation", "American Heroes Channel", "Military History",
                "Hallmark Drama", "Up TV", "UPtv", "Universo", "NBC Universo", "Telemundo",
                "Univision", "UniMas", "Galavision", "Pop TV", "Discovery Life",
                "Cowboy Channel", "RFD TV", "Outdoor Channel", "Sportsman Channel",
                "World Fishing Network", "Outside TV", "Pursuit", "Pursuit Channel",
                "Wild TV", "Carbon TV");
        add(MUSIC, "MTV Live", "MTV Classic", "MTVU", "MTV U", "Revolt", "AXS TV",
                "Music Choice", "BET Jams", "BET Soul", "CMT Music", "MTV Hits",
                "Nick Music", "Stingray");
        add(RELIGIOUS, "TBN", "Daystar", "EWTN", "3ABN", "The Word Network", "Word Network",
                "BYUtv", "CTN", "God TV", "Catholic TV", "Hillsong Channel", "TCT", "Smile",
                "JUCE TV", "Church Channel", "Joel Osteen Network", "GBN", "BET Gospel",
                "CBN", "NRB Network", "Daystar TV");
        add(SHOPPING, "HSN", "HSN 2", "QVC", "QVC 2", "QVC 3", "ShopHQ", "Shop HQ",
                "Jewelry Television", "JTV", "ShopLC", "Shop LC", "America's Auction Network",
                "Evine");
    }

    // Metadata tag → category key (exact match).
    private static final Map<String, String> TAGS = new HashMap<>();
    static {
        // Keys are exact, case-sensitive strings: a tag spelled "News" or "NEWS" finds nothing in
        // TAGS.
        for (String t : new String[]{"news","weather","business"}) TAGS.put(t, NEWS);
        TAGS.put("sports", SPORTS);
        TAGS.put("movies", MOVIES);
        for (String t : new String[]{"kids","family"}) TAGS.put(t, FAMILY);
        TAGS.put("music", MUSIC);
        TAGS.put("religious", RELIGIOUS);
        TAGS.put("shop", SHOPPING);
        // Broad genre tags go to Entertainment, which is last in TAG_PRIORITY, so any more
        // specific tag on the same channel wins over them.
        for (String t : new String[]{"entertainment","general","series","comedy",
                "lifestyle","cooking","travel","documentary","science","classic",
                "culture","auto","animation","outdoor"}) TAGS.put(t, ENTERTAINMENT);
    }

    // When several tags map to categories, the first category in this order wins.
    private static final List<String> TAG_PRIORITY = Arrays.asList(
            SHOPPING, RELIGIOUS, NEWS, SPORTS, FAMILY, MUSIC, MOVIES, ENTERTAINMENT);

    // A 24/7 marker ("24/7", "24 / 7", "24-7") in a channel name or group.
    private static final Pattern LOOP = Pattern.compile("24\\s*/\\s*7|\\b24-7\\b", CI);
    // An "LHD" token is dropped from the name before the network-name lookup.
    private static final Pattern LHD = Pattern.compile("\\blhd\\b", CI);

    // Suffixes stripped from the identity for the second and third network-name lookups.
    private static final Pattern TRAILING_KIND = Pattern.compile(" (channel|tv|network)$");
    /**
     * Strips a trailing " plus" or trailing digits, so "hbo 2" is retried as "hbo"; like
     * TRAILING_KIND it is compiled without CI and matches only lowercase text.
     */
    private static final Pattern TRAILING_NUMBER = Pattern.compile(" (plus|\\d+)$");

    // Group titles that hold event feeds (PPV, passes, leagues, sports).
    private static final Pattern EVENTS_GROUP = Pattern.compile(
            "ppv|pay per view|\\bevents?\\b|nfhs|flosports|dazn|\\bvip\\b|\\bpass\\b|"
            + "match cent|sunday ticket|league pass|center ice|extra innings|"
            + "big ?10\\s?\\+|big ?ten\\s?\\+|sec\\s?\\+|acc extra|\\bmilb\\b|"
            + "minor league|premier league|\\breplay|"
            + "\\b(nba|wnba|nhl|mlb|nfl|ncaa|njcaa|g league|mls|nwsl|ufc|wwe|aew|boxing|"
            + "fight|cricket|lacrosse|softball|baseball|basketball|hockey|rugby|handball|"
            + "cycling|motorsports?|tennis|golf|soccer|fanatiz|peacock)\\b",
            CI);
    // Name markers of an event: PPV, match centre, numbered event, versus/at.
    private static final Pattern EVENTS_NAME = Pattern.compile(
            "\\bppv\\b|match cent(re|er)|\\bevent\\s*\\d|\\s(vs\\.?|v)\\s|\\s@\\s", CI);
    // A name that starts with a league (optionally behind a short prefix) followed by a
    // number or nothing, e.g. "NHL 01" or "NBA |".
    private static final Pattern LEAGUE_FEED = Pattern.compile(
            "^\\W*(?:[a-z]{2,3}\\s*[:|]\\s*)?(?:usa?\\W+)?(nba g league|nba|wnba|nhl|mlb|"
            + "nfl(?: sunday| monday night| thursday night| sunday night)?|ncaa\\w*|njcaa\\w*|"
            + "mls|epl|ufc|golf|tennis|cycling|rugby|handball|lacrosse|cricket|motorsport|"
            + "softball|baseball|soccer)\\b[^a-z0-9]{0,4}(\\d|$)", CI);
    /**
     * Words that mark a network rather than a single game; in a sports group they stop a team
     * nickname from counting as a game feed.
     */
    private static final Pattern NETWORK_WORDS = Pattern.compile(
            "sports?\\s?net|network|channel|\\btv\\b|television|broadcast|sports", CI);
    /**
     * Minor-league, junior, women's, school and similar markers that keep a name from being read
     * as a pro-team feed.
     */
    private static final Pattern NOT_PRO = Pattern.compile(
            "flo[a-z]+|\\bu\\s?\\d{2}\\b|\\b\\d{2}\\s?u\\b|\\bjr\\b|junior|women|"
            + "\\bahl\\b|\\bohl\\b|\\bwhl\\b|\\bushl\\b|\\bechl\\b|\\bnahl\\b|prep|academy|high school|"
            + "varsity|college|universit|minor", CI);
    /**
     * A group must match this before a team nickname in the channel name counts as a game feed.
     */
    private static final Pattern SPORT_CONTEXT = Pattern.compile(
            "sport|\\b(mlb|nba|nhl|nfl|baseball|basketball|hockey|football)\\b", CI);
    /**
     * Matches "local" and any word that starts with it, such as "locals".
     */
    private static final Pattern LOCAL_GROUP = Pattern.compile("\\blocal", CI);
    // A name that lists a game: a versus/at marker or a time.
    private static final Pattern GAME_LISTED = Pattern.compile(
            "\\s(vs\\.?|v|@)\\s|\\b\\d{1,2}:\\d{2}\\b|\\b\\d{1,2}\\s?(am|pm)\\b", CI);
    // Fallback category from the group title; the first matching rule wins.
    private static final Object[][] GROUP_RULES = {
            {SHOPPING, Pattern.compile("shop", CI)},
            {RELIGIOUS, Pattern.compile("relig|faith|gospel|christian", CI)},
            {NEWS, Pattern.compile("\\bnews\\b", CI)},
            {SPORTS, Pattern.compile("sport|espn|racing", CI)},
            {FAMILY, Pattern.compile("kids|cartoon|toddler|family|disney", CI)},
            {MOVIES, Pattern.compile("movie|cinema|film", CI)},
            {MUSIC, Pattern.compile("music", CI)},
            {ENTERTAINMENT, Pattern.compile("entertainment|general|shows|drama|comedy|reality|series|documentary|crime|sci-?fi|syfy|classic tv|action", CI)}
    };
    // Fallback category from words in the channel name; the first matching rule wins.
    private static final Object[][] NAME_RULES = {
            {SHOPPING, Pattern.compile("\\bshop", CI)},
            {NEWS, Pattern.compile("\\bnews\\b", CI)},
            {SPORTS, Pattern.compile("\\bsports?\\b", CI)},
            {MOVIES, Pattern.compile("\\bmovies?\\b", CI)},
            {MUSIC, Pattern.compile("\\bmusic\\b", CI)},
            {FAMILY, Pattern.compile("\\bkids\\b", CI)}
    };

    // A 2–3 letter prefix other than "US"/"USA" followed by ":" or "|".
    private static final Pattern FOREIGN_PREFIX = Pattern.compile(
            "^\\s*(?!usa?\\b)[a-z]{2,3}\\s*[:|]", CI);

    // A country code at the start of a channel name, or a non-US network name.
    private static final Pattern FOREIGN_NAME = Pattern.compile(
            "^\\s*(au|af|uk|in|pk|ca|mx|br|ar|es|fr|de|it|pt|nl|ie|nz|za)\\s"
            + "|sky sports|star sports|sony (six|ten)|\\bdazn ca\\b|ptv sports|supersport"
            + "|criclife|real madrid tv|rai italia|tsn\\s?\\d|sportsnet (one|ontario|east|west|pacific|360)",
            CI);

    // Group titles that name a non-US country or region.
    private static final Pattern FOREIGN_GROUP = Pattern.compile(
            "ex-?yu|^latino|serbia|bosnia|croatia|arab|india|pakistan|turk|portug|spain|spanish|"
            + "ital|german|polish|french|france|brazil|mexic|canada|\\buk\\b|caribbean|africa|"
            + "philippin|vietnam|korea|china|russia|greek|nordic|scandinav|dutch|nederland|"
            + "belgi|swiss|austria|irish|ireland|australia", CI);

    // Fight and PPV markers for the "Fights & PPV" league, in the name and in the group.
    private static final Pattern FIGHTS_NAME = Pattern.compile(
            "\\bppv\\b|pay per view|\\bufc\\b|\\bwwe\\b|\\baew\\b|boxing|\\bfights?\\b|"
            + "fight night|\\bpfl\\b|\\bbkfc\\b|ringside|top rank|bellator|\\bmma\\b|weigh in", CI);
    /**
     * Unlike FIGHTS_NAME it has no PPV terms, so a group like "PPV Events" alone does not make a
     * channel a fight.
     */
    private static final Pattern FIGHTS_GROUP = Pattern.compile(
            "\\bufc\\b|\\bwwe\\b|\\baew\\b|boxing|\\bfights?\\b|\\bmma\\b", CI);

    // High-school sports land in "Other" before the league rules run.
    private static final Pattern SCHOOL = Pattern.compile("nfhs|high school|varsity", CI);
    // League of an event channel from name and group; the first matching rule wins.
    private static final Object[][] LEAGUE_RULES = {
            {"College", Pattern.compile("ncaa|njcaa|college|universit|\\bcfb\\b|\\bsec\\b|big ?ten|big ?10|\\bacc\\b|lacrosse|softball", CI)},
            {"NFL", Pattern.compile("\\bnfl\\b|sunday ticket|redzone|red zone", CI)},
            {"NBA", Pattern.compile("\\bnba\\b|\\bwnba\\b|g league", CI)},
            {"NHL", Pattern.compile("\\bnhl\\b|center ice", CI)},
            {"MLB", Pattern.compile("\\bmlb\\b|extra innings", CI)},
            {"Soccer", Pattern.compile("soccer|\\bmls\\b|\\bnwsl\\b|\\bepl\\b|premier league|la ?liga|serie a|bundesliga|ligue 1|uefa|champions league|conmebol|fifa|concacaf|liga mx|match cent|fanatiz|\\bfc\\b|futbol|football club", CI)},
    };

    // Pro team nicknames → league.
    private static final Map<String, String> TEAMS = new HashMap<>();
    /**
     * Fills TEAMS; keys are stored lowercase, which league relies on when it looks up a lowercased
     * match.
     */
    private static void teams(String league, String... names) {
        for (String n : names) TEAMS.put(n, league);
    }
    static {
        teams("MLB", "diamondbacks", "braves", "bravesvision", "orioles", "red sox", "cubs",
                "white sox", "reds", "guardians", "rockies", "tigers", "astros", "royals",
                "angels", "dodgers", "marlins", "brewers", "twins", "mets", "yankees",
                "athletics", "phillies", "pirates", "padres", "giants", "mariners",
                "cardinals", "rays", "rangers", "blue jays", "nationals");
        teams("NBA", "hawks", "celtics", "nets", "hornets", "bulls", "cavaliers",
                "mavericks", "nuggets", "pistons", "warriors", "rockets", "pacers",
                "clippers", "lakers", "grizzlies", "heat", "bucks", "timberwolves",
                "pelicans", "knicks", "thunder", "magic", "76ers", "suns",
                "trail blazers", "kings", "spurs", "raptors", "jazz", "wizards");
        teams("NHL", "ducks", "bruins", "sabres", "flames", "hurricanes", "blackhawks",
                "avalanche", "blue jackets", "stars", "red wings", "oilers", "panthers",
                "wild", "canadiens", "predators", "devils", "islanders", "senators",
                "flyers", "penguins", "sharks", "kraken", "blues", "lightning",
                "maple leafs", "canucks", "golden knights", "capitals", "jets", "mammoth");
        teams("NFL", "bills", "dolphins", "patriots", "ravens", "bengals", "browns",
                "steelers", "texans", "colts", "jaguars", "titans", "broncos", "chiefs",
                "raiders", "chargers", "cowboys", "eagles", "commanders", "bears", "lions",
                "packers", "vikings", "falcons", "saints", "buccaneers", "49ers", "seahawks");
    }
    // Word-bounded alternation of every team name.
    private static final Pattern TEAM_NAME;
    static {
        // This block must follow the teams() block, because it builds the alternation from
        // whatever TEAMS holds at this point.
        StringBuilder alt = new StringBuilder();
        // Pattern.quote escapes each name, so characters in it such as the digits of "76ers" or
        // "49ers" are matched literally.
        for (String s : TEAMS.keySet()) alt.append(alt.length() == 0 ? "" : "|").append(Pattern.quote(s));
        TEAM_NAME = Pattern.compile("\\b(" + alt + ")\\b", CI);
    }

    // Group facts are computed once per distinct group title; the cache stops growing
    // at 4096 entries.
    private static final ConcurrentHashMap<String, GroupFacts> GROUPS = new ConcurrentHashMap<>();

    /** All group-level facts in one pass (the boolean group signals + the group fallback). */
    private static final class GroupFacts {
        /**
         * Each flag is the result of one find() on the raw group title, so later checks on that
         * group cost only a field read.
         */
        final boolean loop, events, local, sportContext, usa, foreign;
        final String fallback; // first GROUP_RULE hit, or ""
        /**
         * Runs every group pattern once; the usa and foreign flags are computed independently here
         * and otherCountry decides which one takes precedence.
         */
        GroupFacts(String g) {
            loop = LOOP.matcher(g).find();
            events = EVENTS_GROUP.matcher(g).find();
            local = LOCAL_GROUP.matcher(g).find();
            sportContext = SPORT_CONTEXT.matcher(g).find();
            String t = g.trim().toLowerCase(Locale.ROOT);
            // Lowercases with Locale.ROOT, so the prefix test does not change with the device
            // language; "US | Sports" becomes "us | sports" and counts as USA.
            usa = t.startsWith("usa") || t.startsWith("us ");
            foreign = FOREIGN_PREFIX.matcher(g).find() || FOREIGN_GROUP.matcher(g).find();
            String fb = "";
            // GROUP_RULES is ordered, so a group such as "Sports News" yields News, because the
            // News rule sits above the Sports rule.
            for (Object[] r : GROUP_RULES) if (((Pattern) r[1]).matcher(g).find()) { fb = (String) r[0]; break; }
            fallback = fb;
        }
    }
    /**
     * Callers must pass a non-null title, since ConcurrentHashMap rejects null keys. Two threads
     * may both build facts for the same title; both results are equal, so the later put is
     * harmless.
     */
    private static GroupFacts group(String g) {
        GroupFacts f = GROUPS.get(g);
        // Once 4096 titles are cached, new titles are computed on every call and never stored,
        // which bounds memory at the cost of repeated regex work.
        if (f == null) { f = new GroupFacts(g); if (GROUPS.size() < 4096) GROUPS.put(g, f); }
        return f;
    }

    /** Is this a local-affiliate group? */
    static boolean localGroup(String group) {
        // The null and empty checks come first; an empty title still returns false without
        // touching the cache.
        return group != null && !group.isEmpty() && group(group).local;
    }

    /** The sub-league of a Games & PPV query ("Games & PPV · NFL" → "NFL"), or "" for
     *  "All", an unknown league or any other query. */
    static String leagueFilter(String query) {
        // The sub-league is whatever follows the middle dot; the query must also resolve to the
        // events key, so a dot in another tile's query yields "".
        if (query == null) return "";
        int i = query.indexOf('\u00b7');
        if (i < 0 || !EVENTS.equals(key(query))) return "";
        String tail = query.substring(i + 1).trim();
        // Compares ignoring case but returns the canonical label from LEAGUES: "Games & PPV · nfl"
        // gives "NFL", while "Games & PPV · All" gives "".
        for (String l : LEAGUES) if (l.equalsIgnoreCase(tail)) return "All".equals(l) ? "" : l;
        return "";
    }
    /** Builds the query for a Games & PPV sub-league ("" / "All" → the bare category);
     *  the inverse of {@code leagueFilter}. */
    static String gamesQuery(String league) {
        // Example: "NBA" gives "Games & PPV · NBA", which leagueFilter maps back to "NBA"; null,
        // "" and "All" give the bare "Games & PPV".
        return (league == null || league.isEmpty() || "All".equals(league)) ? GAMES
                : GAMES + " \u00b7 " + league;
    }
    /** The category key of a tile query, or "" when the query names no category. */
    static String key(String query) {
        // Matching is done on SmartChannelSearch.normal's form of the query, so the case labels
        // below must be written in that form.
        String n = SmartChannelSearch.normal(query);
        // This prefix test runs before the exact switch, so a Games & PPV query that carries a " ·
        // League" tail still resolves to the events key, which leagueFilter depends on.
        if (n.startsWith("games ppv") || n.startsWith("sports events")) return EVENTS;
        return switch (n) {
            case "movie", "movies", "film", "films" -> MOVIES;
            case "news" -> NEWS;
            case "sport", "sports" -> SPORTS;
            case "kid", "kids", "family", "kids family" -> FAMILY;
            case "entertainment" -> ENTERTAINMENT;
            case "music" -> MUSIC;
            case "religion", "religious", "faith" -> RELIGIOUS;
            case "shop", "shopping" -> SHOPPING;
            // Several spellings of the 24/7 tile, covering the forms the normal text can take once
            // the slash is handled.
            case "24 7", "24 7 channels", "247" -> LOOPS;
            case "ppv", "events", "games" -> EVENTS;
            default -> "";
        };
    }

    /**
     * Classifies a channel from its name, metadata tags and provider group. Order: 24/7
     * marker, known network name, game feed, tags, then the group and name fallbacks;
     * channels in a local group get no fallback.
     */
    static Result classify(String name, Set<String> tags, String rawGroup) {
        // Null name and group become "", so the patterns and the group cache never see null.
        name = name == null ? "" : name;
        rawGroup = rawGroup == null ? "" : rawGroup;
        GroupFacts g = group(rawGroup);

        // A 24/7 marker in either the group or the name wins over everything, including a known
        // network name.
        if (g.loop || LOOP.matcher(name).find())
            return new Result(LOOPS, CERTAIN);

        // "LHD" is replaced with a space rather than deleted, so the words on either side stay
        // apart; only the network lookup uses this cleaned name, while the later checks use the
        // original name.
        final String vn = LHD.matcher(name).replaceAll(" ");

        // Known network: the identity as is, then without a trailing kind word or number,
        // then without a "latin " prefix.
        String id = SmartChannelSearch.identityName(vn);
        String byName = NETWORKS.get(compact(id));
        // Each retry starts again from the full identity, so a trailing kind word and a trailing
        // number are never both removed; for example "golf tv" is retried as "golf".
        if (byName == null) byName = NETWORKS.get(compact(TRAILING_KIND.matcher(id).replaceAll("")));
        if (byName == null) byName = NETWORKS.get(compact(TRAILING_NUMBER.matcher(id).replaceAll("")));
        // Removes the six characters of "latin ", so "latin hbo" is looked up as "hbo".
        if (byName == null && id.startsWith("latin ")) byName = NETWORKS.get(compact(id.substring(6)));
        if (byName != null) return new Result(byName, CERTAIN);

        // Game feeds are checked after network names, so an event group such as "NFL Games" cannot
        // pull a known network like ESPN out of Sports.
        if (isGameFeed(name, g))
            return new Result(EVENTS, CERTAIN);

        Set<String> matched = new HashSet<>();
        // Tags are collected into a set first, so the outcome depends only on TAG_PRIORITY, not on
        // the iteration order of the tag set; unknown tags are ignored.
        if (tags != null) for (String t : tags) { String k = TAGS.get(t); if (k != null) matched.add(k); }
        // Example: tags {"kids","movies"} map to Family and Movies; Family comes first in
        // TAG_PRIORITY, so the result is Family with CERTAIN strength.
        for (String k : TAG_PRIORITY) if (matched.contains(k)) return new Result(k, CERTAIN);

        // A local group only blocks the weak fallbacks; a local channel can still be placed by
        // network name, game feed or tags above.
        if (g.local) return UNKNOWN;
        if (!g.fallback.isEmpty()) return new Result(g.fallback, FALLBACK);
        // NAME_RULES has no Religious or Entertainment entry, so a name by itself never yields
        // those categories.
        for (Object[] r : NAME_RULES) if (((Pattern) r[1]).matcher(name).find()) return new Result((String) r[0], FALLBACK);
        return UNKNOWN;
    }

    // A game feed: an event group, an event or league-feed name, or a pro team named in a
    // sports group without network or non-pro words.
    static boolean isGameFeed(String name, String group) {
        // Public entry point that turns null into "" and then resolves the cached group facts
        // before running the shared test.
        return isGameFeed(name == null ? "" : name, group(group == null ? "" : group));
    }
    private static boolean isGameFeed(String name, GroupFacts gf) {
        // Any one of these three is enough on its own, even when the group has no sports context.
        if (gf.events || EVENTS_NAME.matcher(name).find() || LEAGUE_FEED.matcher(name).find()) return true;
        if (!gf.sportContext) return false;
        // Example: in group "Sports Teams", "Yankees HD" passes because it has no network or
        // non-pro word and names a team, while "YES Network" is rejected by "network".
        if (NETWORK_WORDS.matcher(name).find() || NOT_PRO.matcher(name).find()) return false;
        return TEAM_NAME.matcher(name).find();
    }

    /** The Games & PPV sub-league of a channel; "Other" when none fits. */
    static String league(String name, String group) {
        // Rules are tried in this order: fights, school sports, league patterns on name plus
        // group, team nickname in the name, then "Other".
        name = name == null ? "" : name;
        group = group == null ? "" : group;
        // The " | " separator lets LEAGUE_RULES and SCHOOL look at both fields in a single match
        // while keeping the last word of the name apart from the first word of the group.
        String text = name + " | " + group;
        // Example: "UFC 300 Prelims" is a fight by name; in group "PPV Events", "NFL Sunday" is
        // not a fight, because FIGHTS_GROUP has no PPV terms, so it continues on to the NFL rule.
        if (FIGHTS_NAME.matcher(name).find() || FIGHTS_GROUP.matcher(group).find()) return "Fights & PPV";
        if (SCHOOL.matcher(text).find()) return "Other";
        // College is checked first, so any college or conference marker in name or group wins over
        // a league named later in the text.
        for (Object[] r : LEAGUE_RULES) if (((Pattern) r[1]).matcher(text).find()) return (String) r[0];
        Matcher team = TEAM_NAME.matcher(name);
        // TEAM_NAME matches ignoring case but TEAMS keys are lowercase, so the matched text is
        // lowercased; example: "Lakers vs Celtics" gives "lakers" and therefore "NBA".
        if (!NOT_PRO.matcher(name).find() && team.find()) return TEAMS.get(team.group(1).toLowerCase(Locale.ROOT));
        return "Other";
    }

    static boolean gameListed(String name) {
        // True for a versus/at marker or a clock time: "Bulls vs Heat", "Game 7:30" and "Kickoff 8
        // pm" all count.
        return name != null && GAME_LISTED.matcher(name).find();
    }

    /** Is the channel from outside the US? A foreign network name always is; a USA group
     *  never is otherwise. */
    static boolean otherCountry(String name, String group) {
        // Order matters: a foreign network name wins over a USA group, while a USA group then
        // overrides a foreign-looking name prefix.
        group = group == null ? "" : group;
        name = name == null ? "" : name;
        if (FOREIGN_NAME.matcher(name).find()) return true;
        GroupFacts g = group(group);
        // Example: name "FR: Canal" in group "USA | Sports" is not foreign, since FOREIGN_NAME
        // needs whitespace after the code and the group starts with "usa".
        if (g.usa) return false;
        // Outside a USA group, a group naming another country, or a non-US prefix on the group or
        // the name, makes the channel foreign.
        return g.foreign || FOREIGN_PREFIX.matcher(name).find();
    }

    /** @return sort score of a channel in a category (negative ⇒ not in the category) */
    static int score(String categoryKey, String league, Result r,
                     boolean other, boolean isGame, String leagueOfChannel) {
        // An empty category, or a result whose key differs from it, is excluded; UNKNOWN's "" key
        // therefore never scores.
        if (categoryKey.isEmpty() || !categoryKey.equals(r.key)) return -1;
        // The sub-league filter applies only to the events category; an empty league means "All"
        // and keeps every events channel.
        if (EVENTS.equals(categoryKey) && league != null && !league.isEmpty() && !league.equals(leagueOfChannel)) return -1;
        // Foreign channels stay in the category but always rank 500, below every US channel,
        // whatever their strength or game status.
        if (other) return 500;
        // Events: a listed game scores 700 and other event feeds 620. Other categories: CERTAIN
        // scores 700 and FALLBACK 650.
        return EVENTS.equals(categoryKey) ? (isGame ? 700 : 620)
                : r.strength == CERTAIN ? 700 : 650;
    }

    /**
     * Convenience form with no sub-league filter: it runs classify, otherCountry, gameListed and
     * league on the raw fields and passes their results to the full score.
     */
    static int score(String categoryKey, String name, Set<String> tags, String group) {
        Result r = classify(name, tags, group);
        // league is computed even though the empty league filter means score never compares it.
        return score(categoryKey, "", r, otherCountry(name, group), gameListed(name), league(name, group));
    }
}
