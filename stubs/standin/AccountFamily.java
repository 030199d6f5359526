/*
 * The household's kids and family controls for the account service stand-in (not part of the
 * app): the parent PIN and its unlocks, kids profiles with their hours, daily minutes and
 * categories, content requests and a parent's decisions, the approvals each TV pages through
 * (family/snapshot), and viewing-time allocations a TV must hold while a child watches. Every
 * reply is worked out from what earlier calls stored. AccountServer calls it under its lock.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountFamily {
    /** One allocation covers at most this much viewing; the TV asks again as it runs low. */
    static final long SLICE_MS = 15 * 60_000L;
    /** The extra time a child's "more time" request asks for. */
    static final int EXTRA_MINUTES = 30;
    /** How long a parent unlock stays valid. */
    static final long UNLOCK_MS = 30 * 60_000L;
    static final List<String> KINDS = Arrays.asList("channel", "movie", "episode", "series");
    static final List<String> MOVIE_RATINGS = Arrays.asList("G", "PG", "PG-13", "R", "NC-17");
    static final List<String> TV_RATINGS = Arrays.asList("TV-Y", "TV-Y7", "TV-G", "TV-PG", "TV-14", "TV-MA");
    /** Daily minutes, wake and bedtime (minutes of the day) a new kids profile starts with, by age. */
    static final Map<String, int[]> AGE_DEFAULTS = Map.of(
            "little", new int[] {60, 420, 1170}, "kids", new int[] {120, 420, 1230}, "teens", new int[] {180, 420, 1320});

    static final class Profile {
        /** A UUID, as the service gives: a TV links only such ids to its Kids profiles. */
        final String id = UUID.randomUUID().toString();
        String name, kind, avatar = "", age;
        JSONArray categories;
        JSONObject policy, discovery;
        final LinkedHashMap<String, JSONObject> approvals = new LinkedHashMap<>();
        final Map<String, Long> usedMs = new HashMap<>();
        final Map<String, Integer> bonusMinutes = new HashMap<>();
        final Set<String> anytimeDays = new HashSet<>();
    }

    static final class Allocation {
        final String id = "alloc_" + AccountServer.token(8), device, profile, day;
        final long grantedMs, expiresAt;
        long reportedMs;
        boolean closed;
        Allocation(String device, String profile, String day, long grantedMs, long expiresAt) {
            this.device = device; this.profile = profile; this.day = day;
            this.grantedMs = grantedMs; this.expiresAt = expiresAt;
        }
    }

    private final AccountServer server;
    private byte[] pinSalt = new byte[0], pinHash = new byte[0];
    private final Map<String, Object[]> unlocks = new HashMap<>();   // authorization -> {device id, expiry}
    private final LinkedHashMap<String, Profile> profiles = new LinkedHashMap<>();
    private final LinkedHashMap<String, JSONObject> requests = new LinkedHashMap<>();
    private final LinkedHashMap<String, JSONObject> timeRequests = new LinkedHashMap<>();
    private final Map<String, Allocation> allocations = new LinkedHashMap<>();
    private final Map<String, String> views = new HashMap<>();        // device|profile|group -> view session
    private final Map<String, Set<String>> episodes = new HashMap<>(); // series key -> verified episode ids
    private long revision = 1;

    AccountFamily(AccountServer server) { this.server = server; }

    JSONObject handle(AccountServer.Call call) throws Exception {
        JSONObject in = call.body;
        switch (call.route) {
            case "kids/status": return new JSONObject().put("pinSet", pinHash.length > 0);
            case "kids/setup-pin":
                if (pinHash.length > 0) throw new AccountServer.Refusal(409, "PIN_EXISTS", "A parent PIN is already set. Enter it instead.");
                setPin(in.optString("pin"));
                return unlock(call.device);
            case "family/parent/unlock":
                if (pinHash.length == 0) throw new AccountServer.Refusal(409, "PIN_NOT_SET", "Create a parent PIN first.");
                if (!MessageDigest.isEqual(hash(in.optString("pin"), pinSalt), pinHash))
                    throw new AccountServer.Refusal(401, "FAMILY_PARENT_REQUIRED", "Incorrect parent PIN.");
                return unlock(call.device);
            case "family/profiles": return new JSONObject().put("profiles", profileList());
            case "family/requests": return request(call);
            case "family/requests/status": return requestStatus(kid(call.query("profile")));
            case "family/discovery": return discovery(kid(call.query("profile")));
            case "family/discover":
                kid(in.getString("profile"));
                // No ratings catalogue here, so no title can be verified (discovery says so too).
                return new JSONObject().put("status", "unverified");
            case "family/snapshot": return snapshot(call);
            case "family/catalog-episodes": return catalogEpisodes(call);
            case "family/allocate": return allocate(call, null);
            case "family/prepare": return allocate(call, in.getString("parentId"));
            case "family/usage": return usage(call);
            case "family/outstanding": return outstanding(call);
            case "family/reconcile": return reconcile(call);
            case "family/finish-content": return finish(call);
        }
        // Everything below changes or reads the household's controls: a parent unlock is required.
        parent(call);
        String route = call.route.startsWith("family/parent/") ? call.route.substring("family/parent/".length()) : call.route;
        boolean read = "GET".equals(call.method);
        switch (route) {
            case "kids/overview": {
                JSONArray rows = new JSONArray();
                for (Profile p : profiles.values()) if (p.kind.equals("kids")) rows.put(row(p));
                return new JSONObject().put("profiles", rows);
            }
            case "kids/profile": {
                String age = in.optString("age", "kids");
                if (!AGE_DEFAULTS.containsKey(age)) throw new AccountServer.Refusal(400, "BAD_AGE", "Unknown age.");
                String zone = zone(in.optString("timeZone")).getId();
                Profile p = create(in.optString("name"), "kids", "");
                int[] d = AGE_DEFAULTS.get(age);
                p.age = age;
                p.policy = policy(zone, d[0], d[1], d[2]);
                return new JSONObject().put("profile", row(p));
            }
            case "kids/settings": return settings(kid(in.getString("profile")), in);
            case "kids/delete": {
                Profile p = kid(in.getString("profile"));
                profiles.remove(p.id);
                requests.values().removeIf(r -> r.optString("profile").equals(p.id));
                timeRequests.values().removeIf(r -> r.optString("profile").equals(p.id));
                allocations.values().removeIf(a -> a.profile.equals(p.id));
                revision++;
                return new JSONObject().put("deleted", p.id);
            }
            case "kids/pin":
                setPin(in.optString("pin"));
                // A new PIN ends every other unlock.
                unlocks.keySet().removeIf(key -> !key.equals(call.parentAuthorization));
                return new JSONObject().put("changed", true);
            case "profiles":
                if (read) return new JSONObject().put("profiles", profileList());
                Profile made = create(in.optString("name"), in.optString("kind", "kids"), in.optString("avatar"));
                return new JSONObject().put("profile", row(made));
            case "requests": return new JSONObject().put("requests", pending(requests));
            case "time-requests": return new JSONObject().put("requests", pending(timeRequests));
            case "requests/decide": return decide(in);
            case "time-requests/decide": return decideTime(in);
            case "approvals": return approvals(kid(call.query("profile")), Integer.parseInt(call.query.getOrDefault("cursor", "0")));
            case "approvals/revoke": {
                Profile p = kid(in.getString("profile"));
                JSONObject c = in.getJSONObject("content");
                boolean removed = p.approvals.remove(c.optString("source") + ":" + c.optString("kind") + ":" + c.optString("id")) != null;
                if (removed) revision++;
                return new JSONObject().put("removed", removed);
            }
            case "discovery":
                if (read) return discovery(kid(call.query("profile")));
                return discoverySave(kid(in.getString("profile")), in.getJSONObject("policy"));
            case "schedule":
                if (read) return new JSONObject().put("policy", orNull(kid(call.query("profile")).policy));
                Profile p = kid(in.getString("profile"));
                p.policy = checkedPolicy(in.getJSONObject("policy"));
                return new JSONObject().put("policy", p.policy);
        }
        throw new AccountServer.Refusal(404, "NOT_FOUND", "Not found");
    }

    /** Signing a TV out ends its parent unlocks. */
    void forget(AccountServer.Device device) {
        unlocks.values().removeIf(value -> value[0].equals(device.id));
    }

    /** A parent unlock from this TV that has not expired, or the refusal the TV answers with the PIN pad. */
    void parent(AccountServer.Call call) throws AccountServer.Refusal {
        Object[] unlock = call.parentAuthorization == null ? null : unlocks.get(call.parentAuthorization);
        if (unlock == null || !unlock[0].equals(call.device.id) || System.currentTimeMillis() >= (Long) unlock[1]) {
            // family/parent/ routes use 401, which the TV reads as "enter the PIN again" and not
            // as a signed-out TV; elsewhere 403 keeps HouseholdClient from clearing its state.
            throw new AccountServer.Refusal(call.route.startsWith("family/parent/") ? 401 : 403,
                    "FAMILY_PARENT_REQUIRED", "Enter the parent PIN again.");
        }
    }

    // --- PIN ---

    private void setPin(String pin) throws Exception {
        if (!pin.matches("[0-9]{4,8}")) throw new AccountServer.Refusal(400, "BAD_PIN", "Use a parent PIN with 4 to 8 digits.");
        pinSalt = AccountServer.token(16).getBytes(StandardCharsets.US_ASCII);
        pinHash = hash(pin, pinSalt);
    }

    private static byte[] hash(String pin, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 20_000, 256)).getEncoded();
    }

    private JSONObject unlock(AccountServer.Device device) throws JSONException {
        String authorization = AccountServer.token(24);
        long until = System.currentTimeMillis() + UNLOCK_MS;
        unlocks.put(authorization, new Object[] {device.id, until});
        return new JSONObject().put("authorization", authorization).put("expiresAt", until);
    }

    // --- Profiles ---

    private Profile create(String name, String kind, String avatar) throws AccountServer.Refusal {
        name = name.trim();
        if (name.isEmpty() || name.length() > 40) throw new AccountServer.Refusal(400, "BAD_NAME", "Use a profile name with 1–40 characters.");
        if (!kind.equals("kids")) throw new AccountServer.Refusal(400, "BAD_KIND", "Only Kids profiles are kept here.");
        Profile p = new Profile();
        p.name = name; p.kind = kind; p.avatar = avatar;
        profiles.put(p.id, p);
        return p;
    }

    private Profile kid(String id) throws AccountServer.Refusal {
        Profile p = profiles.get(id);
        if (p == null) throw new AccountServer.Refusal(404, "PROFILE_UNKNOWN", "This Kids profile is no longer in your household.");
        return p;
    }

    private void age(Profile p, String age) throws AccountServer.Refusal {
        if (!AGE_DEFAULTS.containsKey(age)) throw new AccountServer.Refusal(400, "BAD_AGE", "Unknown age.");
        p.age = age;
    }

    private JSONArray profileList() throws JSONException {
        JSONArray list = new JSONArray();
        for (Profile p : profiles.values())
            list.put(new JSONObject().put("id", p.id).put("name", p.name).put("kind", p.kind)
                    .put("avatar", p.avatar).put("age", p.age == null ? JSONObject.NULL : p.age)
                    .put("categories", p.categories == null ? JSONObject.NULL : p.categories));
        return list;
    }

    /** The overview row KidsHub draws a child's card from. */
    private JSONObject row(Profile p) throws JSONException {
        JSONObject row = new JSONObject().put("id", p.id).put("name", p.name).put("kind", p.kind)
                .put("age", p.age == null ? JSONObject.NULL : p.age)
                .put("categories", p.categories == null ? JSONObject.NULL : p.categories);
        if (p.policy == null) return row.put("schedule", false).put("bedtimeMinute", JSONObject.NULL).put("wakeMinute", JSONObject.NULL);
        int daily = p.policy.getInt("dailyMinutes");
        String day = today(p);
        long left = allowance(p, day);
        row.put("dailyMinutes", daily).put("leftMinutes", Math.max(0, left / 60_000L));
        // One window, the same every day, is a plain wake/bedtime; anything else is "advanced".
        JSONArray days = p.policy.getJSONArray("days");
        String first = days.getJSONArray(0).toString();
        boolean uniform = days.getJSONArray(0).length() == 1;
        boolean any = false;
        for (int i = 0; i < 7; i++) {
            any |= days.getJSONArray(i).length() > 0;
            uniform &= days.getJSONArray(i).toString().equals(first);
        }
        row.put("schedule", any).put("advanced", any && !uniform);
        JSONArray window = uniform ? days.getJSONArray(0).getJSONArray(0) : null;
        return row.put("wakeMinute", window == null ? JSONObject.NULL : window.getInt(0))
                .put("bedtimeMinute", window == null ? JSONObject.NULL : window.getInt(1));
    }

    private JSONObject settings(Profile p, JSONObject in) throws Exception {
        String zone = zone(in.optString("timeZone")).getId();
        if (in.has("age")) age(p, in.getString("age"));
        if (in.has("categories")) {
            if (in.isNull("categories")) p.categories = null;
            else {
                JSONArray names = new JSONArray();
                JSONArray given = in.getJSONArray("categories");
                for (int i = 0; i < given.length() && i < 200; i++) names.put(normalize(given.getString(i)));
                p.categories = names;
            }
            revision++;
        }
        if (in.has("dailyMinutes") || in.has("bedtime")) {
            if (p.policy == null) { int[] d = AGE_DEFAULTS.get(p.age == null ? "kids" : p.age); p.policy = policy(zone, d[0], d[1], d[2]); }
            if (in.has("dailyMinutes")) {
                int minutes = in.getInt("dailyMinutes");
                if (minutes < 0 || minutes > 1440) throw new AccountServer.Refusal(400, "BAD_MINUTES", "Choose 0–1440 minutes.");
                p.policy.put("dailyMinutes", minutes);
            }
            if (in.has("bedtime")) {
                // A bedtime puts one window, wake to bedtime, on every day.
                JSONObject current = row(p);
                int wake = current.isNull("wakeMinute") ? 420 : current.getInt("wakeMinute");
                int bed = in.getInt("bedtime");
                if (bed <= wake || bed > 1440) throw new AccountServer.Refusal(400, "BAD_BEDTIME", "Bedtime must be after the morning start.");
                p.policy = policy(zone, p.policy.getInt("dailyMinutes"), wake, bed);
            }
        }
        return row(p);
    }

    private static JSONObject policy(String zone, int daily, int wake, int bed) throws JSONException {
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) days.put(new JSONArray().put(new JSONArray().put(wake).put(bed)));
        return new JSONObject().put("timeZone", zone).put("dailyMinutes", daily).put("days", days);
    }

    private static JSONObject checkedPolicy(JSONObject policy) throws Exception {
        int daily = policy.getInt("dailyMinutes");
        JSONArray days = policy.getJSONArray("days");
        if (daily < 0 || daily > 1440 || days.length() != 7) throw new AccountServer.Refusal(400, "BAD_POLICY", "Choose 0–1440 minutes and seven days.");
        JSONArray clean = new JSONArray();
        for (int i = 0; i < 7; i++) {
            JSONArray windows = days.getJSONArray(i), out = new JSONArray();
            for (int w = 0; w < windows.length(); w++) {
                int start = windows.getJSONArray(w).getInt(0), end = windows.getJSONArray(w).getInt(1);
                if (start < 0 || end > 1440 || start >= end) throw new AccountServer.Refusal(400, "BAD_POLICY", "Each viewing window must start before it ends.");
                out.put(new JSONArray().put(start).put(end));
            }
            clean.put(out);
        }
        return new JSONObject().put("timeZone", zone(policy.getString("timeZone")).getId()).put("dailyMinutes", daily).put("days", clean);
    }

    private static ZoneId zone(String id) throws AccountServer.Refusal {
        try { return ZoneId.of(id.isEmpty() ? "UTC" : id); }
        catch (Exception unknown) { throw new AccountServer.Refusal(400, "BAD_TIME_ZONE", "Use an available time zone identifier."); }
    }

    private static String normalize(String value) {
        return value.toLowerCase(java.util.Locale.US).replaceAll("\\s+", " ").trim();
    }

    private static Object orNull(Object value) { return value == null ? JSONObject.NULL : value; }

    // --- Requests and approvals ---

    /** A content identity as the TV's KidsAccessController.Content writes it. */
    private static JSONObject identity(JSONObject c) throws Exception {
        String source = c.optString("source"), kind = c.optString("kind"), id = c.optString("id"), series = c.optString("seriesId");
        if (!source.matches("[a-f0-9]{32}") || !KINDS.contains(kind) || !id.matches("[A-Za-z0-9._:-]{1,120}")
                || (!series.isEmpty() && (!kind.equals("episode") || !series.matches("[0-9]{1,20}"))))
            throw new AccountServer.Refusal(400, "BAD_CONTENT", "Content identity could not be verified.");
        String title = c.optString("title", "Approved content");
        JSONObject out = new JSONObject().put("source", source).put("kind", kind).put("id", id)
                .put("title", title.length() > 160 ? title.substring(0, 160) : title);
        if (!series.isEmpty()) out.put("seriesId", series);
        if (!c.optString("category").isEmpty()) out.put("category", c.getString("category"));
        return out;
    }

    private static String key(JSONObject c) { return c.optString("source") + ":" + c.optString("kind") + ":" + c.optString("id"); }

    private JSONObject request(AccountServer.Call call) throws Exception {
        Profile p = kid(call.body.getString("profile"));
        JSONObject c = call.body.getJSONObject("content");
        JSONObject content;
        if (c.optString("kind").equals("title")) {
            String title = c.optString("title").trim();
            if (title.isEmpty() || title.length() > 160) throw new AccountServer.Refusal(400, "BAD_TITLE", "Type the title to request.");
            content = new JSONObject().put("kind", "title").put("title", title);
        } else content = identity(c);
        // Content already approved was stopped by the hours or the daily minutes: the child is
        // asking for more time, which the parent sees as a time request.
        boolean time = !content.optString("kind").equals("title") && approved(p, content);
        if (time) content.remove("category");
        Map<String, JSONObject> list = time ? timeRequests : requests;
        // Asking again for something still pending returns the same request.
        for (JSONObject r : list.values()) {
            if (r.getString("profile").equals(p.id) && r.getString("state").equals("pending")
                    && r.getJSONObject("content").toString().equals(content.toString())) return r;
        }
        JSONObject r = new JSONObject().put("id", "req_" + AccountServer.token(6)).put("profile", p.id)
                .put("profileName", p.name).put("content", content).put("state", "pending")
                .put("device", call.device.id).put("createdAt", System.currentTimeMillis());
        if (time) r.put("minutes", EXTRA_MINUTES);
        list.put(r.getString("id"), r);
        return r;
    }

    private JSONObject requestStatus(Profile p) throws JSONException {
        JSONArray list = new JSONArray();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject r : requests.values()) if (r.optString("profile").equals(p.id)) mine.add(r);
        for (int i = mine.size() - 1; i >= 0; i--)
            list.put(new JSONObject().put("id", mine.get(i).get("id")).put("content", mine.get(i).get("content"))
                    .put("state", mine.get(i).get("state")));
        return new JSONObject().put("requests", list);
    }

    private JSONArray pending(Map<String, JSONObject> items) {
        JSONArray list = new JSONArray();
        for (JSONObject r : items.values()) if (r.optString("state").equals("pending") && profiles.containsKey(r.optString("profile"))) list.put(r);
        return list;
    }

    private JSONObject decide(JSONObject in) throws Exception {
        JSONObject r = requests.get(in.getString("id"));
        if (r == null || !r.getString("state").equals("pending")) throw new AccountServer.Refusal(404, "REQUEST_UNKNOWN", "This request was already answered.");
        Profile p = kid(r.getString("profile"));
        if (in.optBoolean("approve")) {
            String scope = in.optString("scope");
            if (!scope.equals("once") && !scope.equals("ongoing")) throw new AccountServer.Refusal(400, "BAD_SCOPE", "Choose ongoing or one viewing.");
            // A title request names no content, so the parent's choice from the library is what is approved.
            JSONObject content = identity(in.has("resolved") ? in.getJSONObject("resolved") : r.getJSONObject("content"));
            content.remove("category");
            p.approvals.put(key(content), content.put("scope", scope).put("approvedAt", System.currentTimeMillis()));
            revision++;
        }
        r.put("state", in.optBoolean("approve") ? "approved" : "declined");
        return new JSONObject().put("id", r.get("id")).put("state", r.get("state"));
    }

    /** Extra minutes count for the child's current day; allowNow also lifts the hours for that day. */
    private JSONObject decideTime(JSONObject in) throws Exception {
        JSONObject r = timeRequests.get(in.getString("id"));
        if (r == null || !r.getString("state").equals("pending")) throw new AccountServer.Refusal(404, "REQUEST_UNKNOWN", "This request was already answered.");
        Profile p = kid(r.getString("profile"));
        if (in.optBoolean("approve")) {
            int minutes = in.optInt("minutes", r.optInt("minutes"));
            if (minutes <= 0 || minutes > 600) throw new AccountServer.Refusal(400, "BAD_MINUTES", "Choose up to 600 minutes.");
            String day = today(p);
            p.bonusMinutes.merge(day, minutes, Integer::sum);
            if (in.optBoolean("allowNow")) p.anytimeDays.add(day);
        }
        r.put("state", in.optBoolean("approve") ? "approved" : "declined");
        return new JSONObject().put("id", r.get("id")).put("state", r.get("state"));
    }

    private JSONObject approvals(Profile p, int cursor) throws JSONException {
        List<JSONObject> all = new ArrayList<>(p.approvals.values());
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, cursor); i < all.size() && i < cursor + 20; i++) page.put(all.get(i));
        return new JSONObject().put("approvals", page).put("nextCursor", cursor + 20 < all.size() ? cursor + 20 : JSONObject.NULL);
    }

    private JSONObject discovery(Profile p) throws JSONException {
        JSONObject saved = p.discovery == null ? new JSONObject().put("enabled", false).put("country", "US")
                .put("movieRatings", new JSONArray()).put("tvRatings", new JSONArray()) : new JSONObject(p.discovery.toString());
        // This stand-in has no verified ratings source.
        return saved.put("metadataAvailable", false);
    }

    private JSONObject discoverySave(Profile p, JSONObject policy) throws Exception {
        JSONArray movie = policy.optJSONArray("movieRatings"), tv = policy.optJSONArray("tvRatings");
        for (int i = 0; movie != null && i < movie.length(); i++)
            if (!MOVIE_RATINGS.contains(movie.getString(i))) throw new AccountServer.Refusal(400, "BAD_RATING", "Unknown rating " + movie.getString(i) + ".");
        for (int i = 0; tv != null && i < tv.length(); i++)
            if (!TV_RATINGS.contains(tv.getString(i))) throw new AccountServer.Refusal(400, "BAD_RATING", "Unknown rating " + tv.getString(i) + ".");
        boolean enabled = policy.optBoolean("enabled");
        if (enabled && (movie == null ? 0 : movie.length()) + (tv == null ? 0 : tv.length()) == 0)
            throw new AccountServer.Refusal(400, "BAD_RATING", "Choose at least one permitted rating.");
        p.discovery = new JSONObject().put("enabled", enabled).put("country", "US")
                .put("movieRatings", movie == null ? new JSONArray() : movie).put("tvRatings", tv == null ? new JSONArray() : tv);
        return discovery(p);
    }

    /**
     * The approvals a TV caches, 32 a page, all pages at one revision. A TV that names the
     * revision it holds gets "unchanged" when nothing changed since.
     */
    private JSONObject snapshot(AccountServer.Call call) throws Exception {
        Profile p = kid(call.query("profile"));
        int cursor = Integer.parseInt(call.query.getOrDefault("cursor", "0"));
        String asked = call.query.get("revision");
        if (asked != null && Long.parseLong(asked) != revision)
            throw new AccountServer.Refusal(409, "REVISION_CHANGED", "Household permissions changed during refresh.");
        JSONObject page = new JSONObject().put("household", server.householdId).put("device", call.device.id)
                .put("profile", new JSONObject().put("id", p.id).put("name", p.name)).put("revision", revision);
        String known = call.query.get("known");
        if (cursor == 0 && known != null && Long.parseLong(known) == revision) return page.put("unchanged", true);
        List<JSONObject> all = new ArrayList<>(p.approvals.values());
        JSONArray entries = new JSONArray();
        for (int i = cursor; i < all.size() && i < cursor + 32; i++) entries.put(all.get(i));
        return page.put("approvals", entries).put("nextCursor", cursor + 32 < all.size() ? cursor + 32 : JSONObject.NULL);
    }

    /** The TV names the episodes of a series it plays; a series approval then covers them. */
    private JSONObject catalogEpisodes(AccountServer.Call call) throws Exception {
        kid(call.body.getString("profile"));
        String source = call.body.getString("source"), series = call.body.getString("series");
        if (!source.matches("[a-f0-9]{32}") || !series.matches("[0-9]{1,20}"))
            throw new AccountServer.Refusal(400, "BAD_CONTENT", "Series identity could not be verified.");
        Set<String> known = episodes.computeIfAbsent(source + ":series:" + series, k -> new HashSet<>());
        JSONArray given = call.body.getJSONArray("episodes");
        for (int i = 0; i < given.length() && known.size() < 5000; i++)
            if (given.getString(i).matches("[0-9]{1,20}")) known.add(given.getString(i));
        return new JSONObject().put("series", series).put("episodes", known.size());
    }

    private boolean approved(Profile p, JSONObject c) {
        if (p.approvals.containsKey(key(c))) return true;
        String series = c.optString("seriesId");
        if (c.optString("kind").equals("episode") && !series.isEmpty()) {
            String group = c.optString("source") + ":series:" + series;
            if (p.approvals.containsKey(group) && episodes.getOrDefault(group, Set.of()).contains(c.optString("id"))) return true;
        }
        // Channels in a category the parent chose for this child.
        if (c.optString("kind").equals("channel") && p.categories != null && !c.optString("category").isEmpty())
            for (int i = 0; i < p.categories.length(); i++)
                if (p.categories.optString(i).equals(normalize(c.optString("category")))) return true;
        return false;
    }

    // --- Viewing time ---

    /** The child's time zone: the policy's, UTC without one. */
    private static ZoneId timeZone(Profile p) throws JSONException {
        return ZoneId.of(p.policy == null ? "UTC" : p.policy.getString("timeZone"));
    }

    private String today(Profile p) throws JSONException {
        return LocalDate.now(timeZone(p)).toString();
    }

    /**
     * Grants a slice of viewing time for approved content inside the child's hours and daily
     * minutes. A TV asking again while it holds an open allocation gets that same allocation;
     * prepare (parentId set) gives the follow-on slice.
     */
    private JSONObject allocate(AccountServer.Call call, String parentId) throws Exception {
        Profile p = kid(call.body.getString("profile"));
        JSONObject content = identity(call.body.getJSONObject("content"));
        String device = call.device.id;
        if (!approved(p, content))
            throw new AccountServer.Refusal(403, "CONTENT_NOT_APPROVED", "A parent has not approved this yet. Send a request to a parent.");
        long now = System.currentTimeMillis();
        List<Allocation> held = new ArrayList<>();
        for (Allocation a : allocations.values()) {
            if (a.closed || !a.device.equals(device) || !a.profile.equals(p.id)) continue;
            // Time past its end, or all of it used, must be reported and closed before more is given.
            if (a.expiresAt <= now || a.reportedMs >= a.grantedMs)
                return new JSONObject().put("allowed", false).put("reason", "settle_previous_session").put("id", a.id);
            held.add(a);
        }
        String group = content.optString("kind").equals("episode") && content.has("seriesId")
                ? content.getString("source") + ":series:" + content.getString("seriesId") : key(content);
        // Asking again returns what the TV holds: the current slice, or the one already prepared.
        if (parentId == null && !held.isEmpty()) return grant(p, held.get(0), group, now);
        if (parentId != null) {
            if (held.stream().noneMatch(a -> a.id.equals(parentId)))
                throw new AccountServer.Refusal(404, "ALLOCATION_UNKNOWN", "The viewing allocation needs to be verified.");
            for (Allocation a : held) if (!a.id.equals(parentId)) return grant(p, a, group, now);
        }

        ZoneId zone = timeZone(p);
        ZonedDateTime local = Instant.ofEpochMilli(now).atZone(zone);
        String day = local.toLocalDate().toString();
        long windowEnd = windowEnd(p, local);
        if (windowEnd <= now) {
            JSONObject refused = new JSONObject().put("allowed", false).put("reason", "outside_viewing_schedule")
                    .put("timeZone", zone.getId());
            long next = nextStart(p, local);
            return next > 0 ? refused.put("nextAllowedAt", next) : refused;
        }
        long available = left(p, day);
        if (available <= 0)
            return new JSONObject().put("allowed", false).put("reason", "daily_allowance_used_or_reserved").put("timeZone", zone.getId());
        long granted = Math.min(SLICE_MS, Math.min(available, windowEnd - now));
        Allocation made = new Allocation(device, p.id, day, granted, Math.min(now + granted + 60_000L, windowEnd));
        allocations.put(made.id, made);
        return grant(p, made, group, now);
    }

    private JSONObject grant(Profile p, Allocation a, String group, long now) throws JSONException {
        String view = views.computeIfAbsent(a.device + "|" + p.id + "|" + group, k -> "view_" + AccountServer.token(6));
        String[] parts = group.split(":", 3);
        return notice(p, new JSONObject().put("allowed", true).put("id", a.id).put("household", server.householdId)
                .put("profile", p.id).put("device", a.device).put("grantedMs", a.grantedMs).put("reportedMs", a.reportedMs)
                .put("serverNowMs", now).put("expiresAt", a.expiresAt).put("viewSessionId", view)
                .put("viewContent", new JSONObject().put("source", parts[0]).put("kind", parts[1]).put("id", parts[2])));
    }

    /** Adds the day and the viewing time left today, which the TV turns into 5- and 1-minute warnings. */
    private JSONObject notice(Profile p, JSONObject reply) throws JSONException {
        String day = today(p);
        long left = Long.MAX_VALUE;
        if (p.policy != null && p.policy.getInt("dailyMinutes") < 1440)
            left = allowance(p, day);
        reply.put("localDay", day);
        return left == Long.MAX_VALUE ? reply : reply.put("warningRemainingMs", Math.max(0, left));
    }

    /** The day's daily and bonus minutes less the time used that day, in ms; for a profile with a policy. */
    private static long allowance(Profile p, String day) throws JSONException {
        return (p.policy.getInt("dailyMinutes") + p.bonusMinutes.getOrDefault(day, 0)) * 60_000L - p.usedMs.getOrDefault(day, 0L);
    }

    /** Daily minutes not yet used or held by an open allocation; unlimited at 1440. */
    private long left(Profile p, String day) throws JSONException {
        int daily = p.policy.getInt("dailyMinutes");
        if (daily >= 1440) return Long.MAX_VALUE;
        long held = 0;
        for (Allocation a : allocations.values())
            if (!a.closed && a.profile.equals(p.id) && a.day.equals(day)) held += a.grantedMs - a.reportedMs;
        return allowance(p, day) - held;
    }

    /** The end of today's window that holds this moment, or 0 when none does. */
    private long windowEnd(Profile p, ZonedDateTime local) throws JSONException {
        if (p.anytimeDays.contains(local.toLocalDate().toString()))
            return local.toLocalDate().plusDays(1).atStartOfDay(local.getZone()).toInstant().toEpochMilli();
        if (p.policy == null) return 0;
        int minute = local.getHour() * 60 + local.getMinute();
        JSONArray windows = p.policy.getJSONArray("days").getJSONArray(dayIndex(local.getDayOfWeek()));
        for (int i = 0; i < windows.length(); i++) {
            int start = windows.getJSONArray(i).getInt(0), end = windows.getJSONArray(i).getInt(1);
            if (minute >= start && minute < end)
                return local.toLocalDate().atStartOfDay(local.getZone()).plusMinutes(end).toInstant().toEpochMilli();
        }
        return 0;
    }

    /** The next window start within a week, or 0 when every day is blocked. */
    private long nextStart(Profile p, ZonedDateTime local) throws JSONException {
        if (p.policy == null) return 0;
        int minute = local.getHour() * 60 + local.getMinute();
        for (int offset = 0; offset <= 7; offset++) {
            LocalDate date = local.toLocalDate().plusDays(offset);
            JSONArray windows = p.policy.getJSONArray("days").getJSONArray(dayIndex(date.getDayOfWeek()));
            int best = -1;
            for (int i = 0; i < windows.length(); i++) {
                int start = windows.getJSONArray(i).getInt(0);
                if ((offset > 0 || start > minute) && (best < 0 || start < best)) best = start;
            }
            if (best >= 0) return date.atStartOfDay(local.getZone()).plusMinutes(best).toInstant().toEpochMilli();
        }
        return 0;
    }

    /** Sunday is 0, as in the TV's schedule pages. */
    private static int dayIndex(DayOfWeek day) { return day.getValue() % 7; }

    private Allocation mine(AccountServer.Call call, String id) throws Exception {
        Allocation a = allocations.get(id);
        if (a != null && (!a.device.equals(call.device.id) || !a.profile.equals(call.body.getString("profile"))))
            throw new AccountServer.Refusal(403, "ALLOCATION_FOREIGN", "This allocation belongs to another TV.");
        return a;
    }

    /** Played time only grows, up to the granted slice; close ends the allocation. */
    private JSONObject usage(AccountServer.Call call) throws Exception {
        Profile p = kid(call.body.getString("profile"));
        Allocation a = mine(call, call.body.getString("id"));
        boolean close = call.body.optBoolean("close");
        if (a == null) {
            // Nothing is held under this id any more (settled earlier): closing it is already done.
            if (close) return notice(p, new JSONObject().put("id", call.body.getString("id")).put("closed", true));
            throw new AccountServer.Refusal(404, "ALLOCATION_UNKNOWN", "The viewing allocation needs to be verified.");
        }
        long played = Math.max(a.reportedMs, Math.min(a.grantedMs, call.body.getLong("playedMs")));
        p.usedMs.merge(a.day, played - a.reportedMs, Long::sum);
        a.reportedMs = played;
        if (close) a.closed = true;
        return notice(p, new JSONObject().put("id", a.id).put("reportedMs", a.reportedMs).put("closed", a.closed));
    }

    private JSONObject outstanding(AccountServer.Call call) throws Exception {
        Profile p = kid(call.body.getString("profile"));
        JSONArray open = new JSONArray();
        for (Allocation a : allocations.values())
            if (!a.closed && a.device.equals(call.device.id) && a.profile.equals(p.id))
                open.put(new JSONObject().put("id", a.id).put("grantedMs", a.grantedMs).put("reportedMs", a.reportedMs)
                        .put("expiresAt", a.expiresAt));
        return new JSONObject().put("allocations", open);
    }

    /** Closes an allocation the TV no longer holds, at the time already reported. */
    private JSONObject reconcile(AccountServer.Call call) throws Exception {
        kid(call.body.getString("profile"));
        Allocation a = mine(call, call.body.getString("id"));
        if (a != null) a.closed = true;
        return new JSONObject().put("id", call.body.getString("id")).put("closed", true);
    }

    /** A finished view ends its session; an approval for one viewing is used up by it. */
    private JSONObject finish(AccountServer.Call call) throws Exception {
        Profile p = kid(call.body.getString("profile"));
        JSONObject content = identity(call.body.getJSONObject("content"));
        String session = call.body.getString("viewSessionId");
        boolean ended = false;
        for (Iterator<Map.Entry<String, String>> it = views.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> view = it.next();
            if (view.getValue().equals(session) && view.getKey().startsWith(call.device.id + "|" + p.id + "|")) { it.remove(); ended = true; }
        }
        JSONObject approval = p.approvals.get(key(content));
        if (ended && approval != null && approval.optString("scope").equals("once")) { p.approvals.remove(key(content)); revision++; }
        return new JSONObject().put("viewSessionId", session).put("finished", true);
    }
}
