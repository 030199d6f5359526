/*
 * Keeps every viewer profile on the TV as one JSON object stored under a single SharedPreferences
 * key, keyed by profile id, with each row holding a name, flags, a PIN hash, approvals, a
 * household link and a settings snapshot. Switching profiles saves the listed preference keys into
 * the active row and writes the target row's saved values back into shared preferences, so other
 * code keeps reading plain preferences. A parent PIN gates the editing methods through a
 * remembered managing viewer that a switch clears. Child profiles are filtered by allow checks
 * that combine local approvals with household permissions.
 */
package com.lanmelix.mgtv;

import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UserProfiles {
    /**
     * The whole registry JSON lives under this one key; when the key is absent, the constructor
     * builds a registry from older settings.
     */
    private static final String REGISTRY = "user_profiles_v1";
    private static final String ACTIVE = "active_profile_id";
    /**
     * Prefix for stored PIN lengths, suffixed with "parent" or a profile id and read back by
     * pinLength.
     */
    static final String PIN_LENGTH = "profile_pin_len_";
    /**
     * Row limit enforced by create only.
     */
    static final int LIMIT = 12;
    /** Verifies a parent PIN against the household account. */
    interface HouseholdVerifier { boolean verify(String pin); }
    /**
     * Static and volatile so a verifier installed from any thread is seen by the worker threads
     * that call householdCheck; null turns the household fallback off.
     */
    static volatile HouseholdVerifier householdVerifier;
    /**
     * Preference keys that belong to a profile: snapshot copies exactly these into a row, and
     * project removes and restores exactly these on a switch.
     */
    private static final String[] KEYS = {"favorites", "recent_channels", "last_channel", "viewing_behavior", "selected_channels", "cc_enabled", "caption_language", "audio_language", "caption_position", "caption_follow_broadcast", "caption_size_percent", "startup_behavior", "playback_optimization", "speech_captions_enabled", "lineup_order", "lineup_numbers", "lineup_sort_mode"};
    /**
     * Subset of KEYS left out of a newly created profile, so it starts with the current display
     * and caption settings but no favorites, history or last channel.
     */
    private static final Set<String> PERSONAL = new HashSet<>(Arrays.asList("favorites", "recent_channels", "last_channel", "viewing_behavior"));

    private final SharedPreferences prefs;
    /**
     * Approval sets keyed by "profileId:kind"; cleared whenever registry() reparses a changed
     * stored string, or when approvals are replaced from the household.
     */
    private final Map<String, Set<String>> approvalCache = new HashMap<>();
    private String cachedRegistry;
    private JSONObject cachedRows;
    /**
     * Profile id that passed parent authorization; management is allowed only while it equals the
     * active id, so a switch or endManagement revokes it.
     */
    private String managementViewer;
    /**
     * Key of the last switch that verifySwitch accepted, made of the current id, the target id and
     * the raw registry string, so any registry write invalidates it.
     */
    private String verifiedSwitch;

    UserProfiles(SharedPreferences preferences) { prefs = preferences; initialize(); }

    /**
     * Returns the shared parsed object, so callers that change a row must write
     * registry().toString() back to persist it. It reparses only when the stored string differs
     * from the cached one. A parse failure throws IllegalStateException and leaves the stored
     * string untouched.
     */
    private JSONObject registry() {
        try {
            String raw = prefs.getString(REGISTRY, "{}");
            if (cachedRows == null || !raw.equals(cachedRegistry)) {
                cachedRows = new JSONObject(raw);
                cachedRegistry = raw;
                approvalCache.clear();
            }
            return cachedRows;
        } catch (JSONException e) { throw new IllegalStateException("Saved profiles could not be read. Your data was retained.", e); }
    }
    /**
     * Builds a row for each legacy name in "vod_profile_names" plus "default" and the active id;
     * the TreeSet sorts and deduplicates them. Only the active profile gets the current settings,
     * personal keys included. For example, names {kids} with active "kids" give a "default" row
     * named "Default" with empty settings and a "kids" row holding the current settings.
     */
    private void initialize() {
        if (prefs.contains(REGISTRY)) return;
        try {
            JSONObject registry = new JSONObject();
            Set<String> names = new TreeSet<>(prefs.getStringSet("vod_profile_names", Collections.singleton("default")));
            names.add("default");
            String active = prefs.getString(ACTIVE, "default");
            names.add(active);
            for (String id : names) registry.put(id, new JSONObject().put("name", id.equals("default") ? "Default" : id).put("settings", id.equals(active) ? snapshot(false) : new JSONObject()));
            prefs.edit().putString(REGISTRY, registry.toString()).putString(ACTIVE, active).apply();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    String activeId() { return prefs.getString(ACTIVE, "default"); }

    /** Persists the primary owner for the household; returns false when the household needs review. */
    boolean ensurePrimaryOwner(String household, String snapshotName) {
        ArrayList<PrimaryProfilePolicy.Viewer> viewers = new ArrayList<>();
        for (Profile profile : list()) viewers.add(new PrimaryProfilePolicy.Viewer(profile.id, profile.name, profile.child));
        PrimaryProfilePolicy.Decision decision = PrimaryProfilePolicy.resolve(
                household, prefs.getString("primary_profile_household", ""),
                prefs.getString("primary_profile_id", ""), snapshotName, viewers);
        if (decision.needsHouseholdReview) return false;
        if (household.equals(prefs.getString("primary_profile_household", ""))
                && decision.ownerId.equals(prefs.getString("primary_profile_id", ""))
                && (decision.suggestedName.isEmpty()
                || decision.suggestedName.equals(prefs.getString("primary_profile_display_name", "")))) {
            return true;
        }
        android.content.SharedPreferences.Editor edit = prefs.edit()
                .putString("primary_profile_household", household)
                .putString("primary_profile_id", decision.ownerId);
        if (!decision.suggestedName.isEmpty()) {
            edit.putString("primary_profile_display_name", decision.suggestedName);
        }
        if (!edit.commit()) {
            throw new IllegalStateException("Owner profile could not be saved. Retry account check.");
        }
        return true;
    }

    /**
     * Only the primary owner's row still named "Default" shows the account display name. Any other
     * row, or an owner renamed later (rename clears that key), shows the row's stored name.
     */
    private String displayName(String id, JSONObject row) {
        String fallback = row.optString("name", "Default");
        return id.equals(prefs.getString("primary_profile_id", ""))
                && fallback.equals("Default")
                        ? prefs.getString("primary_profile_display_name", fallback) : fallback;
    }
    String activeName() { return displayName(activeId(), registry().optJSONObject(activeId())); }
    /**
     * JSON key order carries no meaning, so the sort puts "default" first and orders the rest by
     * display name, ignoring case.
     */
    List<Profile> list() {
        JSONObject registry = registry();
        List<Profile> profiles = new ArrayList<>();
        for (Iterator<String> keys = registry.keys(); keys.hasNext(); ) {
            String id = keys.next();
            JSONObject row = registry.optJSONObject(id);
            profiles.add(new Profile(id, row, displayName(id, row)));
        }
        Collections.sort(profiles, (a, b) -> a.id.equals(b.id) ? 0 : a.id.equals("default") ? -1 : b.id.equals("default") ? 1 : a.name.compareToIgnoreCase(b.name));
        return profiles;
    }
    /**
     * Trims, then requires 1–40 characters, no control characters, and no other profile with the
     * same display name ignoring case. The row being renamed is excluded; create passes "", so
     * every row is checked.
     */
    private String validName(String value, String replacingId) {
        String name = value.trim();
        if (name.isEmpty() || name.length() > 40) throw new IllegalArgumentException("Use a name with 1–40 characters.");
        for (int i = 0; i < name.length(); i++) if (Character.isISOControl(name.charAt(i))) throw new IllegalArgumentException("Use a name without control characters.");
        for (Profile profile : list()) if (!profile.id.equals(replacingId) && profile.name.equalsIgnoreCase(name)) throw new IllegalArgumentException("A profile with that name already exists.");
        return name;
    }
    /**
     * The new row's settings come from snapshot(true): current preferences without the personal
     * keys. The limit is checked after the name is validated, and commit makes a storage failure
     * throw.
     */
    String create(String name) {
        requireManagement();
        String safe = validName(name, "");
        JSONObject registry = registry();
        if (registry.length() >= LIMIT) throw new IllegalArgumentException("This device supports up to " + LIMIT + " profiles.");
        String id = "p_" + UUID.randomUUID();
        try {
            registry.put(id, new JSONObject().put("name", safe).put("settings", snapshot(true)));
            if (!prefs.edit().putString(REGISTRY, registry.toString()).commit()) throw new IllegalStateException("Profile could not be saved. Free storage and try again.");
            return id;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    void rename(String id, String name) {
        requireManagement();
        String safe = validName(name, id);
        JSONObject registry = registry(); JSONObject row = registry.optJSONObject(id);
        if (row == null) throw new IllegalArgumentException("Profile no longer exists.");
        try {
            row.put("name", safe);
            SharedPreferences.Editor edit = prefs.edit().putString(REGISTRY, registry.toString());
            // Dropping the account display name makes displayName show the new row name for the
            // owner from now on.
            if (id.equals(prefs.getString("primary_profile_id", ""))) {
                edit.remove("primary_profile_display_name");
            }
            edit.apply();
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    void delete(String id) {
        requireManagement();
        // Default, the active profile and the primary owner cannot be removed; an unknown id just
        // rewrites the registry unchanged.
        if (id.equals("default") || id.equals(activeId()) || id.equals(prefs.getString("primary_profile_id", ""))) {
            throw new IllegalArgumentException("Switch to another profile before removing it. Default and the primary owner are retained.");
        }
        JSONObject registry = registry(); registry.remove(id); prefs.edit().putString(REGISTRY, registry.toString()).apply();
    }
    /**
     * With empty PINs this succeeds only when no PIN check applies, or when verifySwitch already
     * accepted the same move.
     */
    void switchTo(String id) { switchTo(id, "", ""); }
    /**
     * If verifySwitch already accepted this move against the same registry string, the PINs are
     * not checked again. The verified key is cleared before projecting so it cannot be reused, and
     * management ends so the new profile must authorize again.
     */
    void switchTo(String id, String currentPin, String targetPin) {
        String key = activeId() + ":" + id + ":" + prefs.getString(REGISTRY, "");
        if (!key.equals(verifiedSwitch)) verifySwitch(id, currentPin, targetPin);
        verifiedSwitch = null; project(id); managementViewer = null;
    }
    void endManagement() { managementViewer = null; verifiedSwitch = null; }
    /** Checks a PIN with the household verifier, only off the main thread. */
    private static boolean householdCheck(String pin) {
        HouseholdVerifier v = householdVerifier;
        if (v == null || Looper.myLooper() == Looper.getMainLooper()) return false;
        try { return v.verify(pin); } catch (RuntimeException e) { return false; }
    }
    /** Stores a household-verified PIN as the local parent PIN. */
    private void adoptLocally(String pin) {
        prefs.edit().putString("profile_parent_pin", ProfilePin.hash(pin))
                .putInt("profile_pin_len_parent", pin.length()).commit();
    }
    /** Adopts the household PIN as parent PIN and authorizes management. */
    void adoptHouseholdPin(String onboardingPin) {
        ProfilePin.validate(onboardingPin);
        adoptLocally(onboardingPin); managementViewer = activeId();
    }
    /**
     * Links each household kid not yet linked on this TV to a local child profile.
     * Nothing happens without a parent PIN and a household. An existing unlinked
     * child profile with the same name is reused; otherwise a new one is created.
     * Returns the number of profiles linked.
     */
    int syncHouseholdKids(String household, java.util.List<String[]> kids) {
        // Without a parent PIN or a household, nothing is linked and 0 is returned.
        if (!hasParentPin() || household == null || household.isEmpty()) return 0;
        // Management is granted to the active profile for the loop, so create, setChild and
        // linkFamily pass requireManagement; the finally block restores the previous viewer even
        // on exceptions.
        String old = managementViewer; managementViewer = activeId();
        int created = 0;
        try {
            Set<String> present = new HashSet<>();
            // Remote ids (kid[0]) already linked for this household are collected so kids seen in
            // earlier syncs are skipped; kid[1] is the display name.
            for (Profile p : list()) if (row(p.id).optString("family_household").equals(household)) present.add(row(p.id).optString("family_profile_id"));
            for (String[] kid : kids) {
                if (present.contains(kid[0])) continue;
                // When several unlinked child profiles share the name, the last one in list order
                // is reused.
                String local = null; for (Profile p : list()) if (p.child && familyId(p.id).isEmpty() && p.name.equalsIgnoreCase(kid[1])) local = p.id;
                // A failure for one kid is swallowed and the loop moves on, for example at the
                // profile limit, on a name clash with an adult profile or on a malformed remote
                // id. A profile created before linkFamily failed stays as an unlinked child.
                try { if (local == null) { local = create(kid[1]); setChild(local, true); } linkFamily(local, household, kid[0]); created++; } catch (RuntimeException ignored) {}
            }
        } finally { managementViewer = old; }
        return created;
    }
    /** Stores household approvals without requiring management authorization. */
    void applyHouseholdApprovals(String id, String kind, Set<String> values) {
        if (!java.util.Arrays.asList("channels", "movies", "series").contains(kind)) throw new IllegalArgumentException("Unknown approval type.");
        update(id, "approved_" + kind, new JSONArray(values));
        update(id, "approval_source_" + kind, prefs.getString("profile_content_source", ""));
        approvalCache.clear();
    }
    /**
     * Leaving a child profile for an adult one needs the parent PIN, and entering an adult profile
     * with its own PIN needs that PIN; child targets and staying on the same profile need none.
     * The stored key is cleared first, so a failed check leaves nothing approved.
     */
    void verifySwitch(String id, String currentPin, String targetPin) {
        verifiedSwitch = null;
        if (!id.equals(activeId())) {
            if (isChild() && !row(id).optBoolean("child") && !checkPin(currentPin, prefs.getString("profile_parent_pin", ""), "parent")) throw new IllegalArgumentException("Parent PIN required to leave this child profile.");
            String target = row(id).optString("pin");
            if (!row(id).optBoolean("child") && !target.isEmpty() && !checkPin(targetPin, target, id)) throw new IllegalArgumentException("Incorrect profile PIN.");
        }
        verifiedSwitch = activeId() + ":" + id + ":" + prefs.getString(REGISTRY, "");
    }
    /**
     * Saves current preferences into the active row, removes every KEYS entry so values the target
     * lacks do not carry over, then writes the target's values. The registry and the new active id
     * go into the same apply. Switching to the active id is a no-op after the existence check.
     */
    private void project(String id) {
        JSONObject registry = registry(); JSONObject target = registry.optJSONObject(id);
        if (target == null) throw new IllegalArgumentException("Profile no longer exists.");
        if (id.equals(activeId())) return;
        try {
            registry.getJSONObject(activeId()).put("settings", snapshot(false));
            SharedPreferences.Editor edit = prefs.edit();
            for (String key : KEYS) edit.remove(key);
            JSONObject settings = target.getJSONObject("settings");
            for (String key : KEYS) {
                JSONObject item = settings.optJSONObject(key);
                if (item == null) continue;
                // Type tags come from snapshot; "string" and any other tag are written with
                // putString.
                switch (item.getString("type")) { case "set" -> { JSONArray values = item.getJSONArray("value"); HashSet<String> out = new HashSet<>(); for (int i=0;i<values.length();i++) out.add(values.getString(i)); edit.putStringSet(key, out); } case "boolean" -> edit.putBoolean(key, item.getBoolean("value")); case "float" -> edit.putFloat(key, (float) item.getDouble("value")); default -> edit.putString(key, item.getString("value")); }
            }
            edit.putString(REGISTRY, registry.toString()).putString(ACTIVE, id).apply();
        } catch (JSONException e) { throw new IllegalStateException("Profile settings could not be loaded. Your data was retained.", e); }
    }
    /**
     * Throws for unknown ids, so per-profile getters fail on a removed id instead of returning
     * defaults.
     */
    private JSONObject row(String id) { JSONObject row = registry().optJSONObject(id); if (row == null) throw new IllegalArgumentException("Profile no longer exists."); return row; }
    boolean isChild() { return row(activeId()).optBoolean("child"); }
    /** Non-empty only for a child linked to an account/household snapshot. */
    String familyId() { return row(activeId()).optString("family_profile_id", ""); }
    /**
     * -1 until applyFamilyPermissions has stored a revision.
     */
    long familyRevision() { return row(activeId()).optLong("family_revision", -1); }
    String familyHousehold() { return row(activeId()).optString("family_household", ""); }
    String familyId(String id) { return row(id).optString("family_profile_id", ""); }
    /**
     * Returns false without writing unless the snapshot targets the household profile this row is
     * linked to; otherwise it commits the approvals and revision and clears the approval cache.
     */
    boolean applyFamilyPermissions(String id, FamilyPermissions.Snapshot snapshot) {
        JSONObject row = row(id);
        if (!row.optString("family_profile_id").equals(snapshot.profile) || !row.optString("family_household").equals(snapshot.household)) return false;
        try {
            row.put("family_permissions", snapshot.approvals).put("family_revision", snapshot.revision);
        if (!prefs.edit().putString(REGISTRY, registry().toString()).commit()) throw new IllegalStateException("Household permissions could not be saved."); approvalCache.clear(); return true;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    /**
     * Needs an exact match of source, kind and id among the stored household entries; no entries
     * means deny.
     */
    private boolean familyAllows(String source, String kind, String id) {
        JSONArray rows = row(activeId()).optJSONArray("family_permissions");
        if (rows == null) return false;
        for (int i = 0; i < rows.length(); i++) { JSONObject item = rows.optJSONObject(i); if (item != null && source.equals(item.optString("source")) && kind.equals(item.optString("kind")) && id.equals(item.optString("id"))) return true; }
        return false;
    }
    /**
     * With series true, it returns entries of kind "series" or "episode"; otherwise only "movie".
     * Entries of other kinds, such as channels, are never returned.
     */
    JSONArray familyApprovals(String source, boolean series) {
        JSONArray out = new JSONArray(); JSONArray rows = row(activeId()).optJSONArray("family_permissions");
        if (rows == null) return out;
        for (int i = 0; i < rows.length(); i++) { JSONObject item = rows.optJSONObject(i); if (item != null && source.equals(item.optString("source")) && (series ? item.optString("kind").equals("series") || item.optString("kind").equals("episode") : item.optString("kind").equals("movie"))) out.put(item); }
        return out;
    }
    /**
     * Requires a parent PIN, a child row, the primary owner's household, a 36-character id of
     * lowercase hex and hyphens, and no other row already linked to it. A link already on this row
     * is overwritten.
     */
    void linkFamily(String id, String household, String remote) {
        requireManagement();
        if (!hasParentPin() || !row(id).optBoolean("child")) throw new IllegalArgumentException("Set a parent PIN and choose a Kids profile first.");
        if (!household.equals(prefs.getString("primary_profile_household", "")) || !remote.matches("[a-f0-9-]{36}")) throw new IllegalArgumentException("Refresh this household account before linking profiles.");
        for (Profile profile : list()) if (!profile.id.equals(id) && row(profile.id).optString("family_profile_id").equals(remote) && row(profile.id).optString("family_household").equals(household)) throw new IllegalArgumentException("That household profile is already linked on this TV.");
        JSONObject registry = registry(); JSONObject row = row(id);
        try {
            row.put("family_profile_id", remote).put("family_household", household);
            if (!prefs.edit().putString(REGISTRY, registry.toString()).commit()) throw new IllegalStateException("Profile link could not be saved.");
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    void setAvatar(String id, String avatar) { requireManagement(); if (!java.util.Arrays.asList("mountain", "ocean", "fox", "initials").contains(avatar)) throw new IllegalArgumentException("Choose an available avatar."); update(id, "avatar", avatar); }
    /**
     * 0 when no length was ever stored.
     */
    int pinLength(String key) { return prefs.getInt(PIN_LENGTH + key, 0); }
    boolean hasParentPin() { return !prefs.getString("profile_parent_pin", "").isEmpty(); }
    /**
     * Mirrors the target-PIN rule in verifySwitch, so the caller knows whether to ask for a PIN.
     */
    boolean targetProtected(String id) { return !row(id).optBoolean("child") && !row(id).optString("pin").isEmpty(); }
    /**
     * Always throws when no parent PIN exists, and failures count toward the checkPin lockout.
     */
    void authorizeManagement(String pin) { if (!hasParentPin() || !checkPin(pin, prefs.getString("profile_parent_pin", ""), "parent")) throw new IllegalArgumentException("Incorrect parent PIN."); managementViewer = activeId(); }
    /**
     * With no parent PIN yet, requireManagement passes unless the active profile is a child, so
     * the first PIN can be set directly; changing it later needs prior authorization.
     */
    void setParentPin(String pin) { requireManagement(); String hash = ProfilePin.hash(pin); if (!prefs.edit().putString("profile_parent_pin", hash).putInt(PIN_LENGTH + "parent", pin.length()).commit()) throw new IllegalStateException("Parent PIN could not be saved. Your existing protection was retained."); managementViewer = activeId(); }
    /**
     * Two gates: once a parent PIN exists, the active profile must be the authorized viewer; and a
     * child profile is refused outright while no parent PIN exists.
     */
    private void requireManagement() {
        if (hasParentPin() && !activeId().equals(managementViewer)) {
            throw new IllegalArgumentException("Enter the parent PIN to manage profiles.");
        }
        if (isChild() && !hasParentPin()) {
            throw new IllegalStateException("Parent protection is unavailable. Your child restrictions remain active.");
        }
    }
    /**
     * Synchronized so concurrent checks do not race on the counters, which are kept per kind
     * ("parent" or a profile id). The fifth consecutive failure resets the count to 0 and locks
     * for 30 seconds, and during a lock the PIN is not compared. The wait rounds up: 1200 ms left
     * gives (1200+999)/1000 = 2 seconds. Success clears both counters.
     */
    private synchronized boolean checkPin(String supplied, String expected, String kind) {
        String failures = "profile_pin_attempts_" + kind, lockedUntil = "profile_pin_wait_" + kind;
        long until = prefs.getLong(lockedUntil, 0);
        if (until > System.currentTimeMillis()) throw new IllegalArgumentException("Too many PIN attempts. Try again in " + ((until - System.currentTimeMillis() + 999) / 1000) + " seconds.");
        boolean ok = ProfilePin.matches(supplied, expected);
        // A parent PIN accepted by the household is also stored locally.
        if (!ok && "parent".equals(kind) && householdCheck(supplied)) {
            adoptLocally(supplied);
            ok = true;
        }
        if (ok) prefs.edit().remove(failures).remove(lockedUntil).putInt(PIN_LENGTH + kind, supplied.length()).commit();
        else { int count = prefs.getInt(failures, 0) + 1; prefs.edit().putInt(failures, count >= 5 ? 0 : count).putLong(lockedUntil, count >= 5 ? System.currentTimeMillis() + 30_000 : 0).commit(); }
        return ok;
    }
    /**
     * Default and the primary owner cannot become children, and turning child mode on needs a
     * parent PIN; turning it off only needs management.
     */
    void setChild(String id, boolean child) { requireManagement(); if ((id.equals("default") || id.equals(prefs.getString("primary_profile_id", ""))) && child) throw new IllegalArgumentException("Keep the primary owner as an adult profile."); if (child && !hasParentPin()) throw new IllegalArgumentException("Set a parent PIN before enabling child restrictions."); update(id, "child", child); }
    void setProfilePin(String id, String pin) {
        requireManagement(); if (!hasParentPin()) throw new IllegalArgumentException("Set a parent PIN first.");
        // An empty PIN removes the profile's protection and its stored length.
        update(id, "pin", pin.isEmpty() ? "" : ProfilePin.hash(pin));
        (pin.isEmpty() ? prefs.edit().remove(PIN_LENGTH + id) : prefs.edit().putInt(PIN_LENGTH + id, pin.length())).apply();
    }
    /**
     * Returns a copy, so callers cannot alter the cached set.
     */
    Set<String> approved(String profileId, String kind) { return new HashSet<>(approvals(profileId, kind)); }
    /**
     * Missing approvals yield an empty set, which is cached too; the entry stays until the cache
     * is cleared.
     */
    private Set<String> approvals(String profileId, String kind) {
        JSONObject row = row(profileId); String key = profileId + ":" + kind; Set<String> result = approvalCache.get(key);
        if (result == null) {
            result = new HashSet<>(); JSONArray values = row.optJSONArray("approved_" + kind);
            if (values != null) for (int i = 0; i < values.length(); i++) result.add(values.optString(i));
            approvalCache.put(key, result);
        }
        return result;
    }
    void approve(String id, String kind, Set<String> values) {
        requireManagement(); if (!java.util.Arrays.asList("channels", "movies", "series").contains(kind)) throw new IllegalArgumentException("Unknown approval type.");
        // Same storage as applyHouseholdApprovals but behind requireManagement; the cache is
        // refreshed when registry() reparses the changed string.
        update(id, "approved_" + kind, new JSONArray(values)); update(id, "approval_source_" + kind, prefs.getString("profile_content_source", ""));
    }
    /**
     * Commits the whole registry after changing one field; any failure throws.
     */
    private void update(String id, String key, Object value) {
        JSONObject registry = registry(); JSONObject row = registry.optJSONObject(id);
        if (row == null) throw new IllegalArgumentException("Profile no longer exists.");
        try { row.put(key, value); if (!prefs.edit().putString(REGISTRY, registry.toString()).commit()) throw new IllegalStateException("Profile changes could not be saved. Try again after freeing storage."); } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    /**
     * Approvals saved while another content source was active stop counting for unlinked children;
     * two empty sources match.
     */
    private boolean sameSource(String kind) { return row(activeId()).optString("approval_source_" + kind).equals(prefs.getString("profile_content_source", "")); }
    boolean allowsChannel(String id) { return allowsChannel(id, prefs.getString("profile_family_source", "")); }
    boolean allowsChannel(String id, String source) {
        // Child profiles never see adult channels and otherwise need an approval.
        if (!isChild()) return true;
        // The adult list wins over any approval, local or household.
        if (prefs.getStringSet("adult_channel_ids", Collections.emptySet()).contains(id)) return false;
        // Unlinked children need approvals saved under the current source that list this channel.
        // Linked children accept a household permission for the given source or a local channel
        // approval, regardless of source.
        return familyId().isEmpty()
                ? sameSource("channels") && approvals(activeId(), "channels").contains(id)
                : familyAllows(source, "channel", id) || approvals(activeId(), "channels").contains(id);
    }
    boolean allowsCategory(String id, boolean series) {
        if (!isChild()) return true;
        // An empty category is never allowed; linked children skip the source check but still need
        // the category in local approvals.
        return ((familyId().isEmpty() && sameSource(series ? "series" : "movies")) || !familyId().isEmpty()) && !id.isEmpty() && approvals(activeId(), series ? "series" : "movies").contains(id);
    }
    boolean allowsRecording(JSONObject recording) {
        if (!isChild()) return true;
        // The recording's source must equal the current content source before the channel rule,
        // with its default family source, is applied.
        return !recording.optString("channel").isEmpty() && !recording.optString("source").isEmpty() && recording.optString("source").equals(prefs.getString("profile_content_source", "")) && allowsChannel(recording.optString("channel"));
    }
    /**
     * Null is refused even for adults. Linked children are allowed by a direct permission for the
     * item's kind, by a series permission for an episode's parent series, or by a local category
     * approval; episodes count as series for categories.
     */
    boolean allowsVod(VodCatalog.Item item) {
        if (item == null) return false;
        if (!isChild()) return true;
        if (familyId().isEmpty()) return allowsCategory(item.categoryId, item.isSeries || item.isEpisode);
        String source = prefs.getString("profile_family_source", "");
        return familyAllows(source, item.isSeries ? "series" : (item.isEpisode ? "episode" : "movie"), item.id)
                || (item.isEpisode && !item.seriesId.isEmpty() && familyAllows(source, "series", item.seriesId))
                || (!item.categoryId.isEmpty() && approvals(activeId(), item.isSeries || item.isEpisode ? "series" : "movies").contains(item.categoryId));
    }
    /**
     * Tags each value by its runtime type so project can restore it; any type other than set,
     * boolean or float is tagged "string". Keys with no stored value are left out, so project
     * removes them on a switch.
     */
    private JSONObject snapshot(boolean fresh) throws JSONException {
        JSONObject settings = new JSONObject(); Map<String, ?> all = prefs.getAll();
        for (String key : KEYS) { if (fresh && PERSONAL.contains(key)) continue; Object value = all.get(key); if (value == null) continue;
            String type = value instanceof Set ? "set" : value instanceof Boolean ? "boolean" : value instanceof Float ? "float" : "string";
            settings.put(key, new JSONObject().put("type", type).put("value", value instanceof Set ? new JSONArray((Set<?>) value) : value));
        }
        return settings;
    }

    /**
     * Holds one registry row for display: avatar defaults to "fox" for children and "mountain" for
     * others, and protectedProfile is true when a PIN hash is stored. The two-argument constructor
     * uses the row name, or the id when the row has none.
     */
    static final class Profile { final String id, name, avatar; final boolean child, protectedProfile; Profile(String id, JSONObject row) { this(id, row, row.optString("name", id)); } Profile(String id, JSONObject row, String name) { this.id = id; this.name = name; child = row.optBoolean("child"); avatar = row.optString("avatar", child ? "fox" : "mountain"); protectedProfile = !row.optString("pin").isEmpty(); } }
}
