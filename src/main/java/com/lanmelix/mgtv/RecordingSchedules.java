/*
 * Keeps a persisted list of at most 50 recording schedules, stored as one JSON array in a
 * credential vault, with each entry armed as an exact wake-up alarm that broadcasts its id. load
 * must run before the map is trusted; schedule, cancel, restore, claim and outcome call it, while
 * find, scheduledFor, nextStart, all and cancelled read the in-memory map as-is. An entry starts
 * "scheduled", becomes "recording" through claim, and ends through outcome, cancel or restore. Map
 * access happens under the class lock.
 */
package com.lanmelix.mgtv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RecordingSchedules {
    static final String ACTION = "MG_RECORD_SCHEDULE";
    static final class Entry {
        final String id, channel, title, url, tree, scope, provider;
        final long start, end;
        /**
         * These are the only fields changed after construction, so they are volatile to let
         * readers outside the class lock see updates.
         */
        volatile String state, problem;
        /**
         * Missing keys become empty strings or 0, with scope defaulting to "iptv" and state to
         * "scheduled".
         */
        Entry(JSONObject object) {
            id = object.optString("id"); channel = object.optString("channel"); title = object.optString("title");
            url = object.optString("url"); tree = object.optString("tree"); scope = object.optString("scope", "iptv");
            provider = object.optString("provider"); start = object.optLong("start"); end = object.optLong("end");
            state = object.optString("state", "scheduled"); problem = object.optString("problem");
        }
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("channel", channel).put("title", title).put("url", url)
                .put("tree", tree).put("scope", scope).put("provider", provider).put("start", start).put("end", end)
                .put("state", state).put("problem", problem);
        }
    }

    /**
     * Insertion order matters: eviction removes the oldest finished entry first, and find favours
     * later entries.
     */
    private static final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private static CredentialStore vault;
    /**
     * Never reset, so the vault is read once per process.
     */
    private static boolean loaded;
    static synchronized void load(Context c) throws Exception {
        if (loaded) return;
        vault = ProviderCredentials.open(c, c.getSharedPreferences("mgtv_recording_schedules", Context.MODE_PRIVATE), ".schedules");
        vault.initialize();
        String saved = vault.current().base;
        // Only the first 50 rows are read, matching the cap in schedule; a repeated id overwrites
        // the earlier row.
        if (!saved.isEmpty()) { JSONArray rows = new JSONArray(saved); for (int i = 0; i
                < Math.min(50, rows.length()); i++) { Entry e = new Entry(rows.getJSONObject(i)); entries.put(e.id, e); } }
        loaded = true;
    }

    /**
     * The whole list is written into the base field of a Credentials value whose user and password
     * are empty.
     */
    private static void save() throws Exception { JSONArray rows = new JSONArray(); for (Entry e :
        entries.values()) rows.put(e.json()); vault.save(new CredentialStore.Credentials(rows.toString(), "", "")); }

    // Returns the last matching entry, preferring active (scheduled or recording) ones over finished ones.
    static synchronized Entry find(String channel, long start, long end) {
        Entry latest = null;
        // For one slot with entries A "missed", B "scheduled", C "failed": A is taken first, B
        // replaces it because B is active, and C cannot replace the active B, so B is returned.
        for (Entry entry : entries.values()) if (entry.channel.equals(channel) && entry.start == start
               && entry.end == end && (latest == null || (!"scheduled".equals(latest.state)
               && !"recording".equals(latest.state)) || "scheduled".equals(entry.state)
               || "recording".equals(entry.state))) latest = entry;
        return latest;
    }

    /**
     * Exact-alarm permission is only checked from API 31.
     */
    static boolean permitted(Context c) { return Build.VERSION.SDK_INT < 31 || ((AlarmManager) c.getSystemService(
        Context.ALARM_SERVICE)).canScheduleExactAlarms(); }
    /**
     * Every alarm uses request code 0, so the data URI carrying the entry id is what keeps intents
     * distinct; FLAG_UPDATE_CURRENT and cancel therefore affect only that entry's alarm.
     */
    private static PendingIntent alarm(Context c, Entry e) { Intent intent = new Intent(c,
        RecordingScheduleReceiver.class).setAction(ACTION).setData(Uri.parse("mgmedia-schedule:"
        + e.id)); return PendingIntent.getBroadcast(c, 0, intent, (Build.VERSION.SDK_INT >= 23
        ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT); }
    private static void arm(Context c, Entry e) {
        // The fire time comes from RecordingPadding.alarmAt given the start and now; from API 23
        // the alarm may also fire while the device idles.
        AlarmManager manager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE); long at =
            RecordingPadding.alarmAt(e.start, System.currentTimeMillis()); if (Build.VERSION.SDK_INT >= 23)
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm(c, e));
            else manager.setExact(AlarmManager.RTC_WAKEUP, at, alarm(c, e)); }

    static String providerIdentity(CredentialStore.Credentials p) throws Exception {
        // Joining the three fields with newlines means a change to any of them changes the
        // identity hash.
        return VodCatalog.hash(p.base + "\n" + p.user + "\n" + p.password); }
    static synchronized Entry schedule(Context c, String channel, String title, String url, String tree,
            long start, long end, String provider) throws Exception {
        // Household access is checked first, then alarm permission, then the times.
        load(c); if (!HouseholdClient.get(c).canStart()) throw new IOException(HouseholdClient.get(c).accessMessage());
        if (!permitted(c)) throw new IOException("Allow scheduled recordings in Android settings first.");
        if (end <= start || start <= System.currentTimeMillis()) throw new IOException("Choose an upcoming program with valid start and end times.");
        // Only a "scheduled" match is reused; a matching "recording" entry falls through and is
        // rejected by the overlap check.
        Entry existing = find(channel, start, end); if (existing != null && "scheduled".equals(existing.state)) return existing;
        // Intervals are half-open, so 10:00–11:00 and 11:00–12:00 do not overlap.
        for (Entry e : entries.values()) if (("scheduled".equals(e.state) || "recording".equals(e.state))
               && start < e.end && end > e.start) throw new IOException("Another recording overlaps this program. Cancel it first; existing recordings will not be stopped.");
        // Finished entries are evicted oldest-first until there is room; if all 50 are active, the
        // request is refused.
        while (entries.size() >= 50) {
            String eviction = null;
            for (Entry e : entries.values()) if (!"scheduled".equals(e.state) && !"recording".equals(e.state)) {
                eviction = e.id; break; }
            if (eviction == null) throw new IOException("The saved recording schedule is full."); entries.remove(eviction);
        }
        Entry value = new Entry(new JSONObject().put("id", UUID.randomUUID().toString()).put("channel", channel)
            .put("title", title).put("url", url).put("tree", tree).put("start", start).put("end", end)
            .put("scope", SingleConnectionDataSource.scopeForChannel(channel)).put("provider", provider)); entries.put(value.id, value);
        // On a save or arm failure the new entry is dropped and the list saved again so memory and
        // storage agree.
        try { save(); arm(c, value); return value; } catch (Exception e) { entries.remove(value.id); save(); throw e; } }

    static synchronized void cancel(Context c, String id) throws Exception { load(c); Entry e = entries.get(id);
        // The previous state is put back if the save fails, and the alarm is cancelled only after
        // the save succeeds.
        if (e == null) return; String previous = e.state; e.state = "cancelled"; try { save(); } catch (Exception error) {
        e.state = previous; throw error; } ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(c, e)); }

    /**
     * Runs when alarms may have been lost: future schedules are re-armed, past ones become
     * "missed", ones without permission "failed", and recordings with no active service
     * "interrupted"; one save covers every change.
     */
    static synchronized void restore(Context c) throws Exception { load(c); for (Entry e : entries.values()) { String message;
        if ("scheduled".equals(e.state)) { if (e.end <= System.currentTimeMillis()) { e.state = "missed";
        message = "Device was unavailable during the airing."; } else if (permitted(c)) { arm(c, e); continue; } else {
        e.state = "failed";
        message = "Scheduled-recording alarm permission is unavailable. Allow it in device settings and schedule this program again."; } }
        else if ("recording".equals(e.state) && RecordingService.recording() == null) { e.state = "interrupted";
        message = "Device restarted during recording. Available footage remains incomplete."; } else continue; e.problem =
        message; } save(); }

    static synchronized Entry claim(Context c, String id) throws Exception { load(c); Entry e = entries.get(id);
        // Returning null for any non-scheduled entry means a repeated alarm cannot start the same
        // recording twice.
        if (e == null || !"scheduled".equals(e.state)) return null; if (e.end <= System.currentTimeMillis()) { e.state = "missed";
        e.problem = "The program ended before recording could start."; save(); return null; } e.state = "recording";
        save(); return e; }

    /**
     * Does not call load, so it returns false until something else has loaded the list.
     */
    static boolean scheduledFor(String channel, long start) { synchronized (RecordingSchedules.class) {
        for (Entry e : entries.values()) if ("scheduled".equals(e.state) && e.start == start && e.channel.equals(channel)) return true; }
        return false; }
    /**
     * Returns 0 when no scheduled entry in the scope starts at or after oldest.
     */
    static synchronized long nextStart(String scope, long oldest) { long next = 0; for (Entry e : entries.values())
        if ("scheduled".equals(e.state) && e.scope.equals(scope) && e.start >= oldest && (next == 0 || e.start < next))
            next = e.start; return next; }

    static synchronized ArrayList<Entry> all() { return new ArrayList<>(entries.values()); }
    /**
     * An unknown id counts as cancelled.
     */
    static synchronized boolean cancelled(String id) { Entry e = entries.get(id); return e == null || "cancelled".equals(e.state); }
    /**
     * A cancelled entry keeps its state, and a failed save is reported through a stored status
     * message instead of being thrown.
     */
    static synchronized void outcome(Context c, String id, String state, String problem) { try { load(c); Entry e =
        entries.get(id); if (e == null || "cancelled".equals(e.state)) return; e.problem = problem; e.state = state;
        save(); } catch (Exception error) { SplitPreferences.of(c).edit().putString("recording_export_status", "Recording status could not be saved.").apply(); } }
}
