/*
 * Keeps every imported source, with its channel rows and guide settings, as one JSON document in
 * the credential vault's base field. read returns that document, or an empty sources array when
 * nothing is saved. write stores the whole document and refreshes the cached source count. save
 * and guide update the document by reading it, changing it and writing it back. Every method that
 * touches the document is synchronized on the instance, so updates through one instance do not
 * interleave.
 */
package com.lanmelix.mgtv;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saved copies of imported sources and their channels. */
final class ImportedSources {
    private final CredentialStore vault;
    /**
     * Cached size of the sources array, set at construction and after each write, so hasSources
     * does not reparse the vault.
     */
    private int sourceCount;

    ImportedSources(Context context) throws Exception {
        this(context, "mgtv_imported_sources", ".imports");
    }

    ImportedSources(Context context, String preferences, String keyAlias) throws Exception {
        vault = ProviderCredentials.open(context,
                context.getSharedPreferences(preferences, Context.MODE_PRIVATE),
                keyAlias, true);
        vault.initialize();
        sourceCount = read().getJSONArray("sources").length();
    }

    synchronized boolean hasSources() { return sourceCount > 0; }

    synchronized JSONObject read() throws Exception {
        String raw = vault.current().base;
        return raw.isEmpty() ? new JSONObject().put("sources", new JSONArray())
                : new JSONObject(raw);
    }

    synchronized void write(JSONObject data) throws Exception {
        String raw = data.toString();
        // The limit counts UTF-8 bytes, 8,388,608 in all. An oversize document throws before
        // anything is saved.
        if (raw.getBytes(StandardCharsets.UTF_8).length > 8 * 1024 * 1024)
            throw new IllegalArgumentException("Saved source metadata exceeds the supported 8 MiB limit.");
        // Only base carries data; user and password are stored empty.
        vault.save(new CredentialStore.Credentials(raw, "", ""));
        sourceCount = data.getJSONArray("sources").length();
    }

    /**
     * Turns a channel into a saved row. Empty headers are left out, since org.json drops a key
     * that is put with a null value.
     */
    static JSONObject entry(PlaylistImporter.Entry channel) throws Exception {
        return new JSONObject().put("id", channel.id).put("name", channel.name)
                .put("guideName", channel.guideName).put("hls", channel.hls)
                .put("url", channel.url).put("epgId", channel.epgId).put("logo", channel.logo)
                .put("group", channel.group).put("number", channel.number)
                .put("region", channel.region).put("feed", channel.feed)
                .put("country", channel.country).put("language", channel.language)
                .put("headers", channel.headers.isEmpty() ? null : new JSONObject(channel.headers));
    }

    synchronized JSONObject save(String id, String name, String display, String format,
                                 List<PlaylistImporter.Entry> entries, String guideHint) throws Exception {
        return save(id, name, display, format, entries, guideHint, "");
    }

    synchronized JSONObject save(String id, String name, String display, String format,
                                 List<PlaylistImporter.Entry> entries, String guideHint,
                                 String guideAddress) throws Exception {
        return save(id, name, display, format, entries, guideHint, guideAddress, null);
    }

    synchronized JSONObject save(String id, String name, String display, String format,
                                 List<PlaylistImporter.Entry> entries, String guideHint,
                                 String guideAddress, SourceSetupDetails details) throws Exception {
        JSONObject all = read();
        JSONArray old = all.optJSONArray("sources");
        JSONArray next = new JSONArray();
        if (old == null) old = new JSONArray();
        // Copies every other source and drops any with the same id, so this save replaces that
        // source instead of adding a duplicate.
        for (int i = 0; i < old.length(); i++) if (!id.equals(old.getJSONObject(i).optString("id")))
            next.put(old.getJSONObject(i));
        // The count is taken after removing the old copy. Replacing an existing source therefore
        // works with eight saved, but a ninth new id is refused.
        if (next.length() >= 8)
            throw new IllegalArgumentException("This device supports up to eight imported sources.");

        // Rebuilds this id's previous channels with only the id, name, guide id and location
        // fields, which PlaylistImporter.reconcile then gets along with the new entries.
        List<PlaylistImporter.Entry> previous = new ArrayList<>();
        for (int i = 0; i < old.length(); i++) if (id.equals(old.getJSONObject(i).optString("id"))) {
            JSONObject source = old.getJSONObject(i); JSONArray channels = source.getJSONArray("channels");
            for (int j = 0; j < channels.length(); j++) {
                JSONObject item = channels.getJSONObject(j);
                PlaylistImporter.Entry saved = new PlaylistImporter.Entry();
                saved.id = item.getString("id"); saved.name = item.optString("name");
                saved.epgId = item.optString("epgId"); saved.country = item.optString("country");
                saved.region = item.optString("region"); saved.feed = item.optString("feed");
                previous.add(saved);
            }
        }
        PlaylistImporter.reconcile(entries, previous);
        JSONArray rows = new JSONArray();
        for (PlaylistImporter.Entry item : entries) rows.put(entry(item));
        JSONObject source = new JSONObject().put("id", id).put("name", name)
                .put("address", display).put("kind", format).put("channels", rows)
                .put("guideHint", guideHint);
        // Guide address, home ZIP and declared connections carry over from the old record. The
        // details argument and a non-empty guideAddress below override them.
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.getJSONObject(i);
            if (id.equals(item.optString("id"))) for (String key : new String[]{"guideAddress", "homeZip", "declaredConnections"})
                if (item.has(key)) source.put(key, item.get(key));
        }
        if (details != null) {
            if (!details.homeZip.isEmpty()) source.put("homeZip", details.homeZip);
            source.put("declaredConnections", details.connections);
        }
        if (!guideAddress.isEmpty()) source.put("guideAddress", guideAddress);
        // The saved source is appended last, so a replaced source moves to the end of the array.
        next.put(source); all.put("sources", next); write(all);
        return source;
    }

    /**
     * Sets the guide address on every source with this id and saves. If none matches it throws and
     * leaves the vault unchanged.
     */
    synchronized void guide(String id, String guideAddress) throws Exception {
        JSONObject all = read(); JSONArray sources = all.getJSONArray("sources");
        boolean found = false;
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.getJSONObject(i);
            if (id.equals(source.optString("id"))) { source.put("guideAddress", guideAddress); found = true; }
        }
        if (!found) throw new IllegalArgumentException("Imported source is no longer available.");
        write(all);
    }
}
