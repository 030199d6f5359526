/*
 * Keeps per-provider snapshots of the app's preferences, so that switching providers or importing
 * settings from another device can restore profiles and channel-keyed settings. save() builds a
 * JSON state with buildState(), records the credentials in a separate vault under the same
 * identity, and commits the state to a private preferences file. For a switch, prepare() and
 * prepareState() choose an incoming transfer or an archived state and map its old channel ids onto
 * the new provider's channels; reviewSelection() and apply() then read that prepared object and
 * write through an editor the caller commits. Preference values travel as {type, value} wrappers
 * built by typed() and restored by write(). transferPayload(), validTransfer() and applyGlobals()
 * carry settings between devices.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProviderPreferenceArchive {
    /**
     * Preference key holding a received transfer as JSON text; incomingTransfer() reads it and
     * apply() removes it through the editor once a transfer is applied.
     */
    static final String INCOMING = "settings_transfer_incoming";
    /**
     * The SOURCE_KEYS subset copied into a transfer payload; guide status, caches and
     * source_health are left out.
     */
    static final String[] TRANSFER_SOURCE_KEYS = {
            "smart_names", "smart_backups", "guide_mappings", "manual_guide_mapping_ids",
            "custom_lineup", "smart_market", "home_zip", "lineup_order", "lineup_numbers"};
    /**
     * Settings that are not tied to a provider; transferPayload() copies them into "globals" and
     * applyGlobals() writes them back.
     */
    static final String[] TRANSFER_GLOBAL_KEYS = {
            "auto_fill_borders", "match_source_resolution", "match_frame_rate",
            "quality_auto_scan", "live_direct_ts"};
    /**
     * Browsing history, stripped from profile settings in a transfer and skipped when a transfer
     * is applied; all three keys also appear in PROFILE_KEYS.
     */
    static final Set<String> NOT_COPIED = new HashSet<>(Arrays.asList(
            "recent_channels", "last_channel", "viewing_behavior"));
    /**
     * Per-profile values, mirrored from live prefs into the active profile's settings by
     * buildState() and translated through the channel map by apply(); lineup_order and
     * lineup_numbers are also in SOURCE_KEYS.
     */
    static final String[] PROFILE_KEYS = {
            "selected_channels", "favorites", "recent_channels", "last_channel", "viewing_behavior",
            "lineup_order", "lineup_numbers"
    };
    /**
     * Per-provider values archived under "values"; apply() writes them back only when the archive
     * is the target provider's own.
     */
    static final String[] SOURCE_KEYS = {
            "smart_names", "smart_backups", "guide_mappings", "manual_guide_mapping_ids", "xmltv_updated",
            "xmltv_requested_stations", "xmltv_status", "epg_updated", "epg_stations", "epg_cache",
            "source_health", "custom_lineup", "smart_market", "home_zip", "lineup_order", "lineup_numbers"
    };
    /**
     * Holds the application context rather than the caller's context; it is used to open the
     * credential vault.
     */
    private final Context context;
    /**
     * Live app preferences: the source of every archived value and of the user_profiles_v1 JSON
     * that apply() rewrites.
     */
    private final SharedPreferences prefs;
    /**
     * Private file mapping each provider identity to the JSON string of its last saved state.
     */
    private final SharedPreferences archive;

    ProviderPreferenceArchive(Context context, SharedPreferences prefs) {
        this.context = context.getApplicationContext();
        this.prefs = prefs;
        archive = context.getSharedPreferences("mgtv_provider_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Derived only from base and user, joined by a newline, so a changed password keeps the same
     * archive and vault entry.
     */
    static String identity(CredentialStore.Credentials credentials) throws Exception {
        return VodCatalog.hash(credentials.base + "\n" + credentials.user);
    }

    /**
     * Opens a credential store on its own preference file and initializes it on every call. Its
     * current "base" field holds a JSON object mapping identity to {base, user, password}; user
     * and password are stored empty.
     */
    private CredentialStore vault() throws Exception {
        CredentialStore vault = ProviderCredentials.open(context,
                context.getSharedPreferences("mgtv_provider_archive_vault", Context.MODE_PRIVATE),
                ".provider-archive");
        vault.initialize();
        return vault;
    }

    // Source values longer than 100000 characters seen by the most recent buildState() — never
    // persisted.
    static volatile String lastBiggest = "";
    // Per-step timings of the most recent save (vodMs/stateMs/vaultMs/encodeMs/commitMs) — never
    // persisted.
    static volatile String lastTimings = "";

    /**
     * Returns the length of the committed state string, or 0 when the credentials are empty, in
     * which case nothing is migrated or written. The steps run in a fixed order: VOD migration,
     * state build, vault update, encoding, durable commit. Each gap is timed into lastTimings.
     */
    synchronized int save(CredentialStore.Credentials credentials,
            List<MainActivity.Channel> xmltvChannels,
            List<MainActivity.Channel> lineup) throws Exception {
        if (credentials.isEmpty()) return 0;
        long t0 = android.os.SystemClock.elapsedRealtime();
        VodLibrary.migrateAccount(context, credentials);
        long t1 = android.os.SystemClock.elapsedRealtime();
        String archiveId = identity(credentials);
        JSONObject current = buildState(xmltvChannels, lineup);
        long t2 = android.os.SystemClock.elapsedRealtime();
        CredentialStore vault = vault();
        // An empty vault starts a new object; otherwise the parsed object keeps the entries of
        // every other provider.
        JSONObject stored = vault.current().base.isEmpty()
                ? new JSONObject() : new JSONObject(vault.current().base);
        // put() replaces any entry with the same identity, so saving again records the current
        // password.
        stored.put(archiveId, new JSONObject()
                .put("base", credentials.base)
                .put("user", credentials.user)
                .put("password", credentials.password));
        // The whole provider map is stored as the base field, with user and password left empty.
        vault.save(new CredentialStore.Credentials(stored.toString(), "", ""));
        long t3 = android.os.SystemClock.elapsedRealtime();

        String state = current.toString();
        long t4 = android.os.SystemClock.elapsedRealtime();
        // A failed durable write fails the provider save.
        if (!archive.edit().putString(archiveId, state).commit()) {
            throw new IllegalStateException("Provider preferences could not be archived.");
        }
        lastTimings = "vodMs=" + (t1 - t0) + " stateMs=" + (t2 - t1)
                + " vaultMs=" + (t3 - t2) + " encodeMs=" + (t4 - t3)
                + " commitMs=" + (android.os.SystemClock.elapsedRealtime() - t4);
        return state.length();
    }

    /**
     * Returns {values, profiles, channels, order, contentSource}. The profiles and lineup keys are
     * brought up to date, every channel id they or the channel-keyed source maps mention is
     * collected, and the catalog keeps only those channels plus tuner-scoped ones. Reads prefs
     * only and never writes them.
     */
    synchronized JSONObject buildState(List<MainActivity.Channel> xmltvChannels,
            List<MainActivity.Channel> lineup) throws Exception {
        JSONObject state = new JSONObject();
        JSONObject values = new JSONObject();
        // A parsed copy; the fills below change only this copy, never the stored user_profiles_v1.
        JSONObject profiles = new JSONObject(prefs.getString("user_profiles_v1", "{}"));
        String activeId = prefs.getString("active_profile_id", "default");
        // One snapshot of all prefs, so every key below is read from the same moment.
        Map<String, ?> live = prefs.getAll();
        JSONObject activeWrapper = profiles.optJSONObject(activeId);
        // When the active id has no profile entry, no live values are mirrored into any profile.
        if (activeWrapper != null) {
            JSONObject settings = activeWrapper.optJSONObject("settings");
            if (settings == null) {
                settings = new JSONObject();
                activeWrapper.put("settings", settings);
            }
            // Present keys are wrapped with their type; absent ones are removed, so the active
            // profile's settings match live prefs exactly for these keys.
            for (String key : PROFILE_KEYS) {
                Object value = live.get(key);
                if (value != null) settings.put(key, typed(value));
                else settings.remove(key);
            }
        }
        // Profiles without their own lineup keys get them filled from their channel selection
        // (or approved channels for a child profile on the current content source).
        Iterator<String> profileIds = profiles.keys();
        // Runs for every profile, the active one included, after its settings were refreshed
        // above.
        while (profileIds.hasNext()) {
            String profileId = profileIds.next();
            JSONObject wrapper = profiles.getJSONObject(profileId);
            JSONObject settings = wrapper.optJSONObject("settings");
            if (settings == null) {
                settings = new JSONObject();
                wrapper.put("settings", settings);
            }
            boolean missingOrder = !settings.has("lineup_order");
            boolean missingNumbers = !settings.has("lineup_numbers");
            // Profiles that already have both lineup keys keep them unchanged.
            if (!missingOrder && !missingNumbers) continue;

            Set<String> channelIds = new HashSet<>();
            // The test compares the profile's approval source with the current content source,
            // using "" for either when missing. A child profile with no recorded approval source
            // therefore counts as matching while no content source is set.
            if (wrapper.optBoolean("child") && wrapper.optString("approval_source_channels")
                    .equals(prefs.getString("profile_content_source", ""))) {
                JSONArray approved = wrapper.optJSONArray("approved_channels");
                if (approved != null) for (int i = 0; i < approved.length(); i++) channelIds.add(approved.optString(i));
            } else {
                // selected_channels is a typed wrapper; collect() takes each element of a set, or
                // a single string value.
                JSONObject selection = settings.optJSONObject("selected_channels");
                if (selection != null) collect(channelIds, selection);
            }
            List<MainActivity.Channel> fallback = new ArrayList<>();
            // The active profile's channels keep the order of the current lineup; other profiles
            // follow the order of xmltvChannels. Selection order is not used.
            for (MainActivity.Channel channel : profileId.equals(activeId) ? lineup : xmltvChannels) {
                if (channelIds.contains(channel.id)) fallback.add(channel);
            }
            JSONArray order = new JSONArray();
            JSONObject numbers = new JSONObject();
            // The returned numbers are read by index, paired with the channel at the same position
            // in fallback.
            List<String> fallbackNumbers = ChannelNumbers.forLineup(numbers(fallback), names(fallback));
            for (int i = 0; i < fallback.size(); i++) {
                String channelId = fallback.get(i).id;
                order.put(channelId);
                numbers.put(channelId, fallbackNumbers.get(i));
            }
            // Stored as a typed string holding JSON text, the same shape collectKey() and
            // projectKey() parse.
            if (missingOrder) settings.put("lineup_order", typed(order.toString()));
            if (missingNumbers) settings.put("lineup_numbers", typed(numbers.toString()));
        }
        // Ids mentioned by any profile setting or approval; a catalog channel that is never
        // referenced is dropped unless it has a tuner scope.
        Set<String> referenced = new HashSet<>();
        Iterator<String> profileKeys = profiles.keys();
        while (profileKeys.hasNext()) {
            JSONObject wrapper = profiles.getJSONObject(profileKeys.next());
            JSONObject settings = wrapper.optJSONObject("settings");
            if (settings != null) for (String key : PROFILE_KEYS) collectKey(referenced, key, settings.optJSONObject(key));
            JSONArray approved = wrapper.optJSONArray("approved_channels");
            if (approved != null) for (int i = 0; i < approved.length(); i++) referenced.add(approved.optString(i));
        }
        StringBuilder aboveThreshold = new StringBuilder();
        for (String key : SOURCE_KEYS) {
            Object value = live.get(key);
            if (value != null) {
                values.put(key, typed(value));
                if (value instanceof String && ((String) value).length() > 100_000) {
                    aboveThreshold.append(aboveThreshold.length() == 0 ? "" : ",")
                            .append(key).append('=').append(((String) value).length());
                }
            }
        }
        lastBiggest = aboveThreshold.toString();
        // Channels keyed by the channel-keyed source maps are referenced too.
        for (String key : new String[] {"smart_names", "guide_mappings", "source_health", "smart_backups"}) {
            // Read straight from prefs, defaulting to "{}"; each key of these maps is a channel
            // id.
            JSONObject rows = new JSONObject(prefs.getString(key, "{}"));
            Iterator<String> ids = rows.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                referenced.add(id);
                // Backup rows are arrays of channel ids, so their entries are referenced as well.
                if (key.equals("smart_backups")) {
                    JSONArray backups = rows.optJSONArray(id);
                    if (backups != null) for (int i = 0; i < backups.length(); i++) referenced.add(backups.optString(i));
                }
            }
        }
        // Each kept channel records id, provider name, EPG id and number; prepareState() later
        // matches on the name and EPG id.
        JSONObject catalog = new JSONObject();
        for (MainActivity.Channel channel : xmltvChannels) {
            if (!referenced.contains(channel.id) && channel.tunerScope.isEmpty()) continue;
            catalog.put(channel.id, new JSONObject()
                    .put("id", channel.id)
                    .put("name", channel.providerName)
                    .put("epg", channel.epgId)
                    .put("number", channel.number));
        }
        JSONArray order = new JSONArray();
        // Lineup numbers are recomputed for the whole lineup and overwrite the catalog number of
        // each lineup channel that is in the catalog. Lineup channels outside the catalog appear
        // only in the order.
        List<String> finalNumbers = ChannelNumbers.forLineup(numbers(lineup), names(lineup));
        for (int i = 0; i < lineup.size(); i++) {
            MainActivity.Channel channel = lineup.get(i);
            order.put(channel.id);
            JSONObject saved = catalog.optJSONObject(channel.id);
            if (saved != null) saved.put("number", finalNumbers.get(i));
        }
        state.put("values", values).put("profiles", profiles).put("channels", catalog)
                .put("order", order)
                .put("contentSource", prefs.getString("profile_content_source", ""));
        return state;
    }

    // Settings carried to another device: the transferable source keys, the profiles without
    // browsing history (NOT_COPIED), the referenced channels and the transferable globals.
    JSONObject transferPayload(CredentialStore.Credentials credentials,
            List<MainActivity.Channel> xmltvChannels,
            List<MainActivity.Channel> lineup,
            String sourceName) throws Exception {
        // Builds the full state first, then trims values, profiles and the channel catalog down to
        // what another device needs.
        JSONObject state = buildState(xmltvChannels, lineup);
        JSONObject values = state.getJSONObject("values");
        JSONObject trimmed = new JSONObject();
        // Only transferable keys that actually hold a value are copied.
        for (String key : TRANSFER_SOURCE_KEYS) {
            if (values.has(key)) trimmed.put(key, values.get(key));
        }
        state.put("values", trimmed);
        // Referenced ids are gathered again after history is removed, so channels known only from
        // history are dropped from the catalog.
        JSONObject profiles = state.getJSONObject("profiles");
        Set<String> referenced = new HashSet<>();
        Iterator<String> ids = profiles.keys();
        while (ids.hasNext()) {
            JSONObject profile = profiles.getJSONObject(ids.next());
            JSONObject settings = profile.optJSONObject("settings");
            if (settings != null) {
                for (String key : NOT_COPIED) settings.remove(key);
                for (String key : PROFILE_KEYS) collectKey(referenced, key, settings.optJSONObject(key));
            }
            JSONArray approved = profile.optJSONArray("approved_channels");
            if (approved != null) for (int i = 0; i < approved.length(); i++) referenced.add(approved.optString(i));
        }
        // Each value here is a typed wrapper whose "value" is JSON text keyed by channel id;
        // arrays are followed only for smart_backups.
        for (String key : new String[] {"smart_names", "guide_mappings", "smart_backups", "lineup_numbers"}) {
            JSONObject value = trimmed.optJSONObject(key);
            if (value == null) continue;
            JSONObject rows = new JSONObject(value.optString("value", "{}"));
            Iterator<String> rowIds = rows.keys();
            while (rowIds.hasNext()) {
                String id = rowIds.next();
                referenced.add(id);
                JSONArray backups = rows.optJSONArray(id);
                if (backups != null && key.equals("smart_backups")) {
                    for (int i = 0; i < backups.length(); i++) referenced.add(backups.optString(i));
                }
            }
        }
        // The provider-level lineup order, as opposed to the per-profile copies gathered above.
        JSONObject lineupOrder = trimmed.optJSONObject("lineup_order");
        if (lineupOrder != null) collectKey(referenced, "lineup_order", lineupOrder);
        JSONObject manualSet = trimmed.optJSONObject("manual_guide_mapping_ids");
        if (manualSet != null) collect(referenced, manualSet);
        // Every channel in the saved lineup order stays referenced.
        JSONArray stateOrder = state.optJSONArray("order");
        if (stateOrder != null) for (int i = 0; i < stateOrder.length(); i++) referenced.add(stateOrder.optString(i));
        JSONObject channels = state.getJSONObject("channels");
        JSONObject compact = new JSONObject();
        Iterator<String> channelIds = channels.keys();
        while (channelIds.hasNext()) {
            String id = channelIds.next();
            // Channels with a "tuner:" id are kept even when unreferenced.
            if (referenced.contains(id) || id.startsWith("tuner:")) compact.put(id, channels.get(id));
        }
        state.put("channels", compact);
        JSONObject globals = new JSONObject();
        // A fresh snapshot of live prefs; globals are copied only when set.
        Map<String, ?> live = prefs.getAll();
        for (String key : TRANSFER_GLOBAL_KEYS) {
            Object value = live.get(key);
            if (value != null) globals.put(key, typed(value));
        }
        // The provider field is the sender's identity, or "" when credentials are null or empty;
        // prepare() treats the state as the target's own only when this matches the target
        // identity.
        return new JSONObject()
                .put("format", "mgmedia-settings").put("v", 1)
                .put("from", sourceName == null ? "" : sourceName)
                .put("provider", credentials != null && !credentials.isEmpty() ? identity(credentials) : "")
                .put("state", state).put("globals", globals);
    }

    /**
     * Accepts only format "mgmedia-settings" with v equal to 1. It returns the state object, or
     * throws JSONException when the format check fails or profiles, channels or values is missing.
     */
    static JSONObject validTransfer(JSONObject transfer) throws JSONException {
        if (!"mgmedia-settings".equals(transfer.optString("format")) || transfer.optInt("v") != 1) {
            throw new JSONException("Not an MG Media settings copy");
        }
        JSONObject state = transfer.getJSONObject("state");
        // These calls are made only for the exception they throw when an object is missing.
        state.getJSONObject("profiles"); state.getJSONObject("channels"); state.getJSONObject("values");
        return state;
    }

    /**
     * Returns null when nothing is waiting or when the stored text is not a JSON object.
     */
    JSONObject incomingTransfer() {
        try {
            String raw = prefs.getString(INCOMING, "");
            return raw.isEmpty() ? null : new JSONObject(raw);
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Writes only the TRANSFER_GLOBAL_KEYS entries that are typed objects; the caller commits the
     * editor.
     */
    static void applyGlobals(JSONObject transfer, SharedPreferences.Editor editor) throws Exception {
        JSONObject globals = transfer.optJSONObject("globals");
        if (globals == null) return;
        for (String key : TRANSFER_GLOBAL_KEYS) {
            JSONObject typed = globals.optJSONObject(key);
            if (typed != null) write(editor, key, typed);
        }
    }

    /**
     * Removes the provider from the vault first, then from the archive file. Empty credentials do
     * nothing, and an identity that was never saved just rewrites the vault unchanged.
     */
    synchronized void forget(CredentialStore.Credentials credentials) throws Exception {
        if (credentials.isEmpty()) return;
        String id = identity(credentials);
        CredentialStore vault = vault();
        JSONObject stored = vault.current().base.isEmpty()
                ? new JSONObject() : new JSONObject(vault.current().base);
        stored.remove(id);
        vault.save(new CredentialStore.Credentials(stored.toString(), "", ""));
        if (!archive.edit().remove(id).commit()) {
            throw new IllegalStateException("Saved source preferences could not be removed.");
        }
    }

    /**
     * Returns one Credentials per vault entry, or an empty list when the vault holds nothing;
     * getString throws if an entry lacks base, user or password.
     */
    List<CredentialStore.Credentials> providers() throws Exception {
        CredentialStore vault = vault();
        List<CredentialStore.Credentials> all = new ArrayList<>();
        if (vault.current().base.isEmpty()) return all;
        JSONObject stored = new JSONObject(vault.current().base);
        Iterator<String> ids = stored.keys();
        while (ids.hasNext()) {
            JSONObject credentials = stored.getJSONObject(ids.next());
            all.add(new CredentialStore.Credentials(credentials.getString("base"),
                    credentials.getString("user"), credentials.getString("password")));
        }
        return all;
    }

    /**
     * The returned object is empty when no state is found; otherwise it is the result of
     * prepareState(), plus "transfer": true when an incoming transfer supplied the state.
     */
    JSONObject prepare(CredentialStore.Credentials fromCredentials,
            CredentialStore.Credentials toCredentials,
            List<MainActivity.Channel> toChannels) throws Exception {
        // Both identities need non-null credentials, because identity() reads their fields.
        String to = identity(toCredentials), from = identity(fromCredentials);
        // saved decides both which archive is read and how channels are matched: by id for the
        // target's own archive, by stable keys otherwise.
        boolean saved = archive.contains(to);
        // An incoming transfer takes precedence over the archives on disk; it counts as the
        // target's own state only when it names the target provider.
        JSONObject incoming = incomingTransfer(), archived;
        boolean transfer = false;
        if (incoming != null && incoming.optJSONObject("state") != null) {
            archived = incoming.getJSONObject("state");
            saved = to.equals(incoming.optString("provider"));
            transfer = true;
        } else {
            // With no archive for the target, the source provider's archive is read with saved
            // false. When that is also missing, "{}" leads to an empty prepared object.
            archived = new JSONObject(archive.getString(saved ? to : from, "{}"));
        }
        JSONObject prepared = prepareState(archived, saved, toChannels);
        // An empty prepared object stays empty, so apply() still treats it as nothing to do.
        if (transfer && prepared.length() > 0) prepared.put("transfer", true);
        return prepared;
    }

    /**
     * Returns {own, state, map, pending}, where map takes each matched old channel id to exactly
     * one new id, and pending holds the old catalog entries that stayed unmatched or ambiguous.
     * Empty input gives an empty object.
     */
    JSONObject prepareState(JSONObject archived, boolean saved,
                                    List<MainActivity.Channel> toChannels) throws Exception {
        if (archived.length() == 0) return new JSONObject();
        JSONObject oldCatalog = archived.getJSONObject("channels");
        JSONObject map = new JSONObject();
        JSONObject pending = new JSONObject();
        Map<String, List<MainActivity.Channel>> byId = new HashMap<>();
        Map<String, List<MainActivity.Channel>> byStable = new HashMap<>();
        // Channels are indexed by exact id and by lowercase EPG id and call identity. Channels
        // whose EPG id or call identity is empty are not indexed under that key, so an old entry
        // with an empty value finds nothing there.
        for (MainActivity.Channel channel : toChannels) {
            add(byId, channel.id, channel);
            if (!channel.epgId.isEmpty()) {
                add(byStable, "epg:" + channel.epgId.toLowerCase(Locale.US), channel);
            }
            String call = GuideMatcher.identity(channel.providerName);
            if (!call.isEmpty()) add(byStable, "call:" + call, channel);
        }
        Iterator<String> oldIds = oldCatalog.keys();
        while (oldIds.hasNext()) {
            String oldId = oldIds.next();
            JSONObject old = oldCatalog.getJSONObject(oldId);
            String found = "";
            Set<MainActivity.Channel> candidates = new LinkedHashSet<>();
            // Own archives look for the same id; foreign ones take the union of EPG and call
            // matches, and the LinkedHashSet counts a channel found both ways once.
            if (saved) candidates.addAll(get(byId, oldId));
            else {
                candidates.addAll(get(byStable, "epg:" + old.optString("epg").toLowerCase(Locale.US)));
                candidates.addAll(get(byStable, "call:" + GuideMatcher.identity(old.optString("name"))));
            }
            // A channel maps only when exactly one candidate is accepted.
            for (MainActivity.Channel channel : candidates) {
                // For own archives the id must match, the feed must not conflict, and either the
                // normalized names or the non-empty call identities must agree. Foreign archives
                // go through equivalent(). When saved is true but the id differs, the second
                // branch yields false.
                boolean accepted = saved && oldId.equals(channel.id)
                        ? !StationFeedIdentity.conflict(old.optString("name"), channel.providerName)
                        && (GuideMatcher.normalizeName(old.optString("name"))
                        .equals(GuideMatcher.normalizeName(channel.providerName)) || !GuideMatcher.identity(old.optString("name")).isEmpty()
                        && GuideMatcher.identity(old.optString("name"))
                        .equals(GuideMatcher.identity(channel.providerName)))
                        : !saved && equivalent(old, channel);
                // Example: if two new channels both accept old id X, found is reset to "" and X
                // goes to pending instead of being mapped to either.
                if (accepted) {
                    if (found.isEmpty()) found = channel.id;
                    else { found = ""; break; }
                }
            }
            if (found.isEmpty()) pending.put(oldId, old);
            else map.put(oldId, found);
        }
        return new JSONObject().put("own", saved).put("state", archived)
                .put("map", map).put("pending", pending);
    }

    /**
     * Matches an archived catalog entry to a channel of another provider. The first test accepts
     * an equal non-empty call identity with no feed conflict and the same feed. The second
     * requires the same metadata and equal normalized names, plus an equal non-numeric EPG id
     * (ignoring case) or an equal call identity.
     */
    static boolean equivalent(JSONObject old, MainActivity.Channel channel) {
        String oldName = old.optString("name");
        String oldCall = GuideMatcher.identity(oldName);
        String newCall = GuideMatcher.identity(channel.providerName);
        if (!oldCall.isEmpty() && oldCall.equals(newCall)
                && !StationFeedIdentity.conflict(oldName, channel.providerName)
                && StationFeedIdentity.feed(oldName).equals(StationFeedIdentity.feed(channel.providerName))) {
            return true;
        }
        if (!StationFeedIdentity.sameMetadata(oldName, channel.providerName)) return false;
        String oldStable = old.optString("epg");
        String newStable = channel.epgId;
        // EPG ids made only of digits, such as "101", never count as a stable match on their own.
        return ((!oldStable.isEmpty() && !oldStable.matches("[0-9]+")
                && oldStable.equalsIgnoreCase(newStable))
                || (!oldCall.isEmpty() && oldCall.equals(newCall)))
                && GuideMatcher.normalizeName(old.optString("name"))
                .equals(GuideMatcher.normalizeName(channel.providerName));
    }

    // Whether the prepared state carries a saved channel selection for the profile.
    boolean hasSavedSelection(JSONObject prepared, String profileId) {
        // Each step tolerates a missing level, so an empty prepared object or an unknown profile
        // gives false.
        JSONObject source = prepared.optJSONObject("state");
        JSONObject profile = source == null ? null : source.optJSONObject("profiles");
        JSONObject wrapper = profile == null ? null : profile.optJSONObject(profileId);
        JSONObject settings = wrapper == null ? null : wrapper.optJSONObject("settings");
        return settings != null && settings.has("selected_channels");
    }

    /**
     * Returns the new ids of the active profile's archived selection, keeping only mapped ids.
     * Unlike project(), unmapped "tuner:" ids are dropped too. An empty prepared object gives an
     * empty set.
     */
    Set<String> reviewSelection(JSONObject prepared, String activeProfileId) throws Exception {
        Set<String> selected = new HashSet<>();
        if (prepared.length() == 0) return selected;
        JSONObject profileWrapper = prepared.getJSONObject("state").getJSONObject("profiles")
                .optJSONObject(activeProfileId);
        JSONObject settings = profileWrapper == null ? null : profileWrapper.optJSONObject("settings");
        JSONObject selectedValue = settings == null ? null : settings.optJSONObject("selected_channels");
        JSONObject map = prepared.getJSONObject("map");
        // Only a set-typed selection has an array value; any other shape yields an empty result.
        JSONArray ids = selectedValue == null ? null : selectedValue.optJSONArray("value");
        if (ids != null) for (int i = 0; i < ids.length(); i++) {
            String oldId = ids.optString(i);
            if (map.has(oldId)) selected.add(map.getString(oldId));
        }
        return selected;
    }

    /**
     * Passing null keeps the active profile's mapped selection instead of a reviewed one.
     */
    void apply(JSONObject prepared, SharedPreferences.Editor editor,
                       String contentSource) throws Exception {
        apply(prepared, editor, contentSource, null);
    }

    /**
     * Stages the prepared state into the editor without committing. The order is: profiles merged
     * from a transfer, profile keys and approvals translated, foreign-provider cleanup or own
     * source values, then lineup order and numbers, and finally the pending entries. Local
     * profiles are read from live prefs, not from the archive.
     */
    void apply(JSONObject prepared, SharedPreferences.Editor editor,
                       String contentSource, Set<String> activeSelection) throws Exception {
        if (prepared.length() == 0) return;
        // True when the archive is the target provider's own; it gates source values, foreign
        // cleanup and the keeping of movie and series approvals.
        boolean own = prepared.getBoolean("own");
        // A transfer from another device carries the profiles and their settings, but not
        // browsing history (NOT_COPIED).
        boolean transfer = prepared.optBoolean("transfer");
        JSONObject state = prepared.getJSONObject("state");
        JSONObject map = prepared.getJSONObject("map");
        JSONObject oldProfiles = state.getJSONObject("profiles");
        JSONObject profiles = new JSONObject(prefs.getString("user_profiles_v1", "{}"));
        String active = prefs.getString("active_profile_id", "default");
        // A transfer brings its profiles to this device; new ones are added while fewer than 12
        // profiles exist, and imported fields replace the local ones.
        if (transfer) {
            Iterator<String> ids = oldProfiles.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject imported = oldProfiles.getJSONObject(id);
                JSONObject target = profiles.optJSONObject(id);
                if (target == null) {
                    // The count grows as profiles are added, so new imported ids stop being added
                    // once 12 exist; existing ids are still updated.
                    if (profiles.length() >= 12) continue;
                    target = new JSONObject();
                    profiles.put(id, target);
                }
                // A missing imported avatar, child flag or pin clears the local one; a missing
                // name keeps the local name.
                for (String field : new String[] {"name", "avatar", "child", "pin"}) {
                    if (imported.has(field)) target.put(field, imported.get(field));
                    else if (!field.equals("name")) target.remove(field);
                }
                JSONObject settings = target.optJSONObject("settings");
                if (settings == null) { settings = new JSONObject(); target.put("settings", settings); }
                JSONObject importedSettings = imported.optJSONObject("settings");
                if (importedSettings != null) {
                    Iterator<String> keys = importedSettings.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Profile keys are translated through the channel map below.
                        if (Arrays.asList(PROFILE_KEYS).contains(key) || NOT_COPIED.contains(key)) continue;
                        // Only typed wrappers are copied, and the active profile's copies also go
                        // to live prefs.
                        JSONObject typed = importedSettings.optJSONObject(key);
                        if (typed == null) continue;
                        settings.put(key, typed);
                        if (id.equals(active)) write(editor, key, typed);
                    }
                }
            }
            // Staged on the same editor, so the waiting transfer is cleared only when the caller
            // commits.
            editor.remove(INCOMING);
        }
        // Walks the local profiles, including those just imported; profiles with no archived
        // counterpart are left untouched.
        Iterator<String> ids = profiles.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject target = profiles.getJSONObject(id);
            JSONObject source = oldProfiles.optJSONObject(id);
            if (source == null) continue;
            JSONObject settings = target.optJSONObject("settings");
            if (settings == null) { settings = new JSONObject(); target.put("settings", settings); }
            JSONObject sourceSettings = source.optJSONObject("settings");
            for (String key : PROFILE_KEYS) {
                JSONObject typed = sourceSettings == null ? null : sourceSettings.optJSONObject(key);
                // A key missing from the archive is removed from the profile, and from live prefs
                // for the active profile.
                if (typed == null) {
                    // A transfer leaves this device's own browsing history untouched.
                    if (transfer && NOT_COPIED.contains(key)) continue;
                    settings.remove(key);
                    if (id.equals(active)) editor.remove(key);
                    continue;
                }
                // The reviewed selection, when given, replaces the active profile's mapped one.
                JSONObject value = id.equals(active) && key.equals("selected_channels")
                        && activeSelection != null
                        ? typed(activeSelection) : projectKey(key, typed, map);
                // An empty mapped selection from a foreign archive does not replace the active one.
                if (!own && id.equals(active)
                        && key.equals("selected_channels")
                        && value.optJSONArray("value") != null
                        && value.getJSONArray("value").length() == 0) continue;
                settings.put(key, value);
                // Only the active profile's values reach live prefs; the others live in
                // user_profiles_v1.
                if (id.equals(active)) write(editor, key, value);
            }
            // Approvals from the archived content source are carried over (channels through the
            // map); others are cleared. All are re-anchored to the new content source.
            for (String kind : new String[] {"channels", "movies", "series"}) {
                JSONArray old = source.optJSONArray("approved_" + kind);
                if (old == null) continue;
                // An approval list counts as current only when it was recorded against the
                // archived state's content source.
                boolean sameSource = source.optString("approval_source_" + kind)
                        .equals(state.optString("contentSource"));
                JSONArray value = new JSONArray();
                // Channel approvals are translated through the map, keeping unmapped "tuner:" ids
                // and dropping the rest.
                if (sameSource && kind.equals("channels")) for (int i = 0; i < old.length(); i++) {
                    String ref = old.optString(i);
                    if (map.has(ref)) value.put(map.getString(ref));
                    else if (ref.startsWith("tuner:")) value.put(ref);
                }
                else if (sameSource && own) value = old;
                // Every kept or cleared list is re-anchored to the contentSource passed in by the
                // caller.
                target.put("approved_" + kind, value)
                        .put("approval_source_" + kind, contentSource);
            }
        }
        editor.putString("user_profiles_v1", profiles.toString());
        if (!own) {
            // Only tuner entries of the manual guide mappings survive a provider change.
            Set<String> preservedTuners = new HashSet<>();
            // Built as a new set from live prefs; the set returned by getStringSet is not
            // modified.
            for (String id : prefs.getStringSet("manual_guide_mapping_ids", Collections.emptySet())) {
                if (id.startsWith("tuner:")) preservedTuners.add(id);
            }
            editor.putStringSet("manual_guide_mapping_ids", preservedTuners);
            // Only mapped ids carry their names across, "tuner:" ids included; without archived
            // smart_names the current value is left as it is.
            JSONObject names = state.getJSONObject("values").optJSONObject("smart_names");
            if (names != null) {
                JSONObject old = new JSONObject(names.optString("value", "{}"));
                JSONObject translated = new JSONObject();
                Iterator<String> keys = old.keys();
                while (keys.hasNext()) {
                    String id = keys.next();
                    if (map.has(id)) translated.put(map.getString(id), old.getString(id));
                }
                editor.putString("smart_names", translated.toString());
            }
        }
        if (own) {
            JSONObject values = state.getJSONObject("values");
            // Keys absent from the archive are not touched, so current values stay. The
            // lineup_order and lineup_numbers written here are replaced further down, because the
            // later put on the same editor wins.
            for (String key : SOURCE_KEYS) {
                JSONObject typed = values.optJSONObject(key);
                if (typed != null) write(editor, key, projectSourceKey(key, typed, map));
            }
        }
        // A fallback lineup built from the archived order, taking each mapped channel's archived
        // catalog number when it has one.
        JSONArray order = new JSONArray();
        JSONArray oldOrder = state.optJSONArray("order");
        JSONObject numbers = new JSONObject();
        JSONObject oldCatalog = state.getJSONObject("channels");
        if (oldOrder != null) for (int i = 0; i < oldOrder.length(); i++) {
            String oldId = oldOrder.optString(i);
            if (!map.has(oldId)) continue;
            String id = map.getString(oldId);
            order.put(id);
            JSONObject channel = oldCatalog.optJSONObject(oldId);
            if (channel != null && !channel.optString("number").isEmpty()) numbers.put(id, channel.optString("number"));
        }
        JSONObject oldProfile = oldProfiles.optJSONObject(active);
        JSONObject oldSettings = oldProfile == null ? null : oldProfile.optJSONObject("settings");
        // States built by buildState() carry both lineup keys in every profile, so the derived
        // order is used only when the active profile is missing from the archive or has no such
        // key.
        if (oldSettings != null && oldSettings.has("lineup_order")) {
            write(editor, "lineup_order", projectKey("lineup_order", oldSettings.getJSONObject("lineup_order"), map));
        } else {
            editor.putString("lineup_order", order.toString());
        }
        if (oldSettings != null && oldSettings.has("lineup_numbers")) {
            write(editor, "lineup_numbers", projectKey("lineup_numbers", oldSettings.getJSONObject("lineup_numbers"), map));
        } else {
            editor.putString("lineup_numbers", numbers.toString());
        }
        // Unmatched old channels are kept as JSON text for later handling, replacing any earlier
        // pending value.
        editor.putString("provider_preference_pending", prepared.getJSONObject("pending").toString());
    }

    // Translate a channel-keyed source value from the archived channel ids to the new ones.
    // Ids with no match are dropped unless they are "tuner:" entries (or, for the epg cache,
    // "station:" entries).
    private static JSONObject projectSourceKey(String key, JSONObject typed,
            JSONObject map) throws Exception {
        // The manual mapping ids are a set, projected element by element.
        if (key.equals("manual_guide_mapping_ids")) return project(typed, map);
        if (Arrays.asList("smart_names", "guide_mappings", "source_health", "epg_updated")
                .contains(key)) {
            JSONObject old = new JSONObject(typed.optString("value", "{}"));
            JSONObject projected = new JSONObject();
            Iterator<String> ids = old.keys();
            while (ids.hasNext()) {
                String oldId = ids.next();
                // Takes the mapped id when there is one, keeps an unmapped "tuner:" id, and drops
                // anything else through "".
                String newId = map.optString(oldId, oldId.startsWith("tuner:") ? oldId : "");
                if (!newId.isEmpty()) projected.put(newId, old.get(oldId));
            }
            return typed(projected.toString());
        }
        if (key.equals("smart_backups")) {
            JSONObject old = new JSONObject(typed.optString("value", "{}"));
            JSONObject projected = new JSONObject();
            Iterator<String> ids = old.keys();
            while (ids.hasNext()) {
                String oldId = ids.next();
                // The primary channel must map, since tuner ids are not kept here. Its backups
                // keep only mapped ids, and a channel left with no backups is dropped.
                if (!map.has(oldId)) continue;
                JSONArray oldBackups = old.optJSONArray(oldId);
                JSONArray backups = new JSONArray();
                for (int i = 0; oldBackups != null && i < oldBackups.length(); i++) {
                    String backup = oldBackups.optString(i);
                    if (map.has(backup)) backups.put(map.getString(backup));
                }
                if (backups.length() > 0) projected.put(map.getString(oldId), backups);
            }
            return typed(projected.toString());
        }
        if (key.equals("epg_cache")) {
            JSONObject old = new JSONObject(typed.optString("value", "{}"));
            JSONObject projected = new JSONObject();
            Iterator<String> ids = old.keys();
            while (ids.hasNext()) {
                String oldId = ids.next();
                if (oldId.startsWith("station:") || oldId.startsWith("tuner:")) projected.put(oldId, old.get(oldId));
                else if (map.has(oldId)) projected.put(map.getString(oldId), old.get(oldId));
            }
            return typed(projected.toString());
        }
        // Other source keys, such as xmltv status, custom_lineup and home_zip, are written
        // unchanged.
        return typed;
    }

    /**
     * Adds every channel id the typed value mentions; each key has its own shape. Order and
     * history are JSON arrays, numbers are keyed objects, and viewing behavior holds id-keyed
     * sections. Transition targets inside a row are not collected.
     */
    private static void collectKey(Set<String> ids, String key,
                                           JSONObject typed) throws Exception {
        if (typed == null) return;
        if (key.equals("recent_channels") || key.equals("lineup_order")) {
            JSONArray array = new JSONArray(typed.optString("value", "[]"));
            for (int i = 0; i < array.length(); i++) ids.add(array.optString(i));
        } else if (key.equals("lineup_numbers")) {
            JSONObject numbers = new JSONObject(typed.optString("value", "{}"));
            Iterator<String> keys = numbers.keys();
            while (keys.hasNext()) ids.add(keys.next());
        } else if (key.equals("viewing_behavior")) {
            JSONObject behavior = new JSONObject(typed.optString("value", "{}"));
            for (String section : new String[]{"timeAffinity", "dwellMs", "transitions"}) {
                JSONObject rows = behavior.optJSONObject(section);
                if (rows == null) continue;
                Iterator<String> rowIds = rows.keys();
                while (rowIds.hasNext()) ids.add(rowIds.next());
            }
        } else collect(ids, typed);
    }

    /**
     * Translates one profile value through the channel map, keeping unmapped "tuner:" ids and
     * dropping other unmapped ids. The structured keys come back as typed strings holding JSON
     * text.
     */
    private static JSONObject projectKey(String key, JSONObject typed,
                                                 JSONObject map) throws Exception {
        if (key.equals("recent_channels") || key.equals("lineup_order")) {
            JSONArray old = new JSONArray(typed.optString("value", "[]"));
            JSONArray projected = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                String oldId = old.optString(i);
                if (map.has(oldId)) projected.put(map.getString(oldId));
                else if (oldId.startsWith("tuner:")) projected.put(oldId);
            }
            return new JSONObject().put("type", "string").put("value", projected.toString());
        }
        if (key.equals("lineup_numbers")) {
            JSONObject old = new JSONObject(typed.optString("value", "{}"));
            JSONObject projected = new JSONObject();
            Iterator<String> keys = old.keys();
            while (keys.hasNext()) {
                String oldId = keys.next();
                String newId = map.optString(oldId, oldId.startsWith("tuner:") ? oldId : "");
                if (!newId.isEmpty()) projected.put(newId, old.get(oldId));
            }
            return new JSONObject().put("type", "string").put("value", projected.toString());
        }
        if (key.equals("viewing_behavior")) {
            JSONObject old = new JSONObject(typed.optString("value", "{}"));
            JSONObject projected = new JSONObject();
            for (String section : new String[]{"timeAffinity", "dwellMs", "transitions"}) {
                JSONObject oldRows = old.optJSONObject(section);
                JSONObject rows = new JSONObject();
                Iterator<String> oldIds = oldRows == null ? null : oldRows.keys();
                while (oldIds != null && oldIds.hasNext()) {
                    String oldId = oldIds.next();
                    String newId = map.optString(oldId, oldId.startsWith("tuner:") ? oldId : "");
                    if (newId.isEmpty()) continue;
                    Object value = oldRows.get(oldId);
                    // Transition rows are keyed by target channel, so their keys are translated
                    // too. Example: with map {a:b}, row a {c:3, "tuner:1":2} becomes b
                    // {"tuner:1":2}.
                    if (section.equals("transitions")) {
                        JSONObject row = (JSONObject) value;
                        JSONObject projectedRow = new JSONObject();
                        Iterator<String> targets = row.keys();
                        while (targets.hasNext()) {
                            String target = targets.next();
                            String newTarget = map.optString(target, target.startsWith("tuner:") ? target : "");
                            if (!newTarget.isEmpty()) projectedRow.put(newTarget, row.get(target));
                        }
                        value = projectedRow;
                    }
                    rows.put(newId, value);
                }
                projected.put(section, rows);
            }
            return new JSONObject().put("type", "string").put("value", projected.toString());
        }
        return project(typed, map);
    }

    /**
     * Set values become a "set" wrapper with a JSON array, and Boolean, Integer and Long keep
     * their own tags. Every other value is tagged "string", which write() restores with putString.
     */
    private static JSONObject typed(Object value) throws Exception {
        return new JSONObject()
                .put("type", value instanceof Set ? "set"
                        : value instanceof Boolean ? "boolean"
                        : value instanceof Integer ? "int"
                        : value instanceof Long ? "long" : "string")
                .put("value", value instanceof Set ? new JSONArray((Set<String>) value) : value);
    }

    /**
     * Set wrappers add each element; any other wrapper adds its value as a string, or "" when it
     * has none.
     */
    private static void collect(Set<String> ids, JSONObject typed) {
        if (typed == null) return;
        if ("set".equals(typed.optString("type"))) {
            JSONArray values = typed.optJSONArray("value");
            if (values != null) for (int i = 0; i < values.length(); i++) ids.add(values.optString(i));
        }
        else ids.add(typed.optString("value"));
    }

    /**
     * Example: map {a:b} and set [a, "tuner:1", c] give [b, "tuner:1"]; a string value of c
     * becomes "".
     */
    private static JSONObject project(JSONObject typed, JSONObject map) throws Exception {
        if ("set".equals(typed.optString("type"))) {
            JSONArray old = typed.getJSONArray("value"), values = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                String oldId = old.optString(i);
                if (map.has(oldId)) values.put(map.getString(oldId));
                // Unmapped "tuner:" ids are kept as they are.
                else if (oldId.startsWith("tuner:")) values.put(oldId);
            }
            return new JSONObject().put("type", "set").put("value", values);
        }
        String oldId = typed.optString("value");
        return new JSONObject().put("type", "string")
                .put("value", map.optString(oldId, oldId.startsWith("tuner:") ? oldId : ""));
    }

    /**
     * Reverses typed() into the editor; an unknown type tag falls through to putString.
     */
    private static void write(SharedPreferences.Editor editor, String key, JSONObject typed) throws Exception {
        switch (typed.getString("type")) {
            case "set":
                JSONArray array = typed.getJSONArray("value");
                Set<String> set = new HashSet<>();
                for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
                editor.putStringSet(key, set);
                break;
            case "boolean": editor.putBoolean(key, typed.getBoolean("value")); break;
            case "int": editor.putInt(key, typed.getInt("value")); break;
            case "long": editor.putLong(key, typed.getLong("value")); break;
            case "float": editor.putFloat(key, (float) typed.getDouble("value")); break;
            default: editor.putString(key, typed.getString("value"));
        }
    }

    private static void add(Map<String, List<MainActivity.Channel>> index, String key,
                                    MainActivity.Channel channel) {
        List<MainActivity.Channel> values = index.get(key);
        if (values == null) { values = new ArrayList<>(); index.put(key, values); }
        values.add(channel);
    }

    /**
     * Returns an empty list for an unknown key; callers only read from it.
     */
    private static List<MainActivity.Channel> get(Map<String, List<MainActivity.Channel>> index,
                                                          String key) {
        List<MainActivity.Channel> values = index.get(key);
        return values == null ? Collections.emptyList() : values;
    }

    private static List<String> numbers(List<MainActivity.Channel> channels) {
        List<String> out = new ArrayList<>();
        for (MainActivity.Channel channel : channels) out.add(channel.number);
        return out;
    }

    /**
     * Uses the channel's name, while the archived catalog stores providerName.
     */
    private static List<String> names(List<MainActivity.Channel> channels) {
        List<String> out = new ArrayList<>();
        for (MainActivity.Channel channel : channels) out.add(channel.name);
        return out;
    }
}
