/*
 * Downloads a provider's movie and series catalog through its player_api endpoint and streams the
 * JSON arrays into per-account JSON-lines cache files. It then answers category pages, searches,
 * saved-item lookups, collections and recommendations from those files. Each download goes through
 * open(), which caps the response at 24 MB and publishes the connection, so close() or a thread
 * interrupt aborts any loop that polls check(). Cache files are reused for six hours, rewritten
 * through a temporary part file that is renamed into place, after which evict trims every
 * account's cache folders to the size cap. Detail calls fetch one item's info, merge it in with
 * enrich and fill remaining gaps through the optional Metadata lookup. page needs ensure to have
 * written its category file first, while search, withPerson, collection and resolveSaved call
 * ensure themselves.
 */
package com.lanmelix.mgtv;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns one account's catalog cache folder and at most one live provider connection at a time;
 * close() may be called from another thread to cancel whatever request or file scan is running.
 */
final class VodCatalog implements Closeable {
    /**
     * Number of items per page in page, search and collection.
     */
    static final int PAGE_SIZE = 50;
    /**
     * 24 MiB, that is 25,165,824 bytes; the same figure caps a single download stream, a single
     * written category file, and the combined size of every account's cache folders in evict.
     */
    static final long MAX_DISK = 24L * 1024 * 1024;
    /**
     * Six hours in milliseconds (21,600,000); a cache file whose last-modified time is younger
     * than this is reused instead of downloaded again.
     */
    static final long TTL = 6L * 60 * 60 * 1000;
    /**
     * The returned object's "status", "kind", "poster", "background", "description", "genre",
     * "year", "tagline", "duration" and "people" fields are read by fillMetadata, which also
     * catches anything this throws.
     */
    interface Metadata { org.json.JSONObject lookup(Item item) throws Exception; }
    final CredentialStore.Credentials credentials;
    /**
     * 32 hex characters derived from the base address and user, so each account on each provider
     * gets its own cache folder without putting the user name in the path.
     */
    final String namespace;
    private final File folder;
    /**
     * Optional and set from outside; while it is null fillMetadata does nothing.
     */
    Metadata metadata;
    /**
     * The most recently opened connection, published so close() on another thread can disconnect
     * it; the stream wrapper clears it on close only if no newer connection replaced it.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean closed;

    VodCatalog(File cache, CredentialStore.Credentials credentials) throws Exception {
        this.credentials = credentials;
        namespace = hash(credentials.base + "\n" + credentials.user);
        folder = new File(cache, "vod-" + namespace);
        // Construction fails early when the cache folder cannot be created, so later file
        // operations can assume the folder exists.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Catalog cache unavailable");
    }
    /**
     * Mutable record shared by categories, movies, series and episodes; empty strings mean "not
     * known", so the merge code tests isEmpty rather than null.
     */
    static final class Item {
        String id = "", name = "", extension = "mp4", description = "", season = "", poster = "", year = "", rating = "", genre = "", cast = "", director = "", background = "", trailer = "", duration = "", categoryId = "", tmdbId = "", tagline = "", age = "", seriesId = "", seriesName = "", metadataSource = "", metadataMessage = "";
        final ArrayList<CastMember> people = new ArrayList<>();
        /**
         * Integer.MAX_VALUE marks an unknown episode number; episode naming prints "Episode" for
         * it and the episode sort places it after every numbered episode of its season.
         */
        int episodeNumber = Integer.MAX_VALUE;
        boolean isSeries, isEpisode, unavailable;
        /**
         * Playback progress supplied by the caller; resolveSaved copies it onto the matched
         * catalog entry.
         */
        long resumePosition, resumeDuration;
        @Override public String toString() { return name; }
        /**
         * Builds a one-line summary from year, star rating, age, genre and length in that fixed
         * order, leaving out every part that comes back empty and joining the rest with " · ".
         */
        String brief() {
            java.util.ArrayList<String> parts = new java.util.ArrayList<>();
            if (!year.isEmpty()) parts.add(year);
            String score = MetadataMatch.stars(rating);
            if (!score.isEmpty()) parts.add(score);
            if (!age.isEmpty()) parts.add(age);
            if (!genre.isEmpty()) parts.add(genre);
            String length = MetadataMatch.length(MetadataMatch.minutes(duration));
            if (!length.isEmpty()) parts.add(length);
            return TextUtils.join(" · ", parts);
        }
    }
    static final class CastMember { String name = "", character = "", image = "", detail = ""; }
    /**
     * more is set only when a further matching entry exists after the page's last item.
     */
    static final class Page { final ArrayList<Item> items = new ArrayList<>(); boolean more; }
    /**
     * Hex-encodes the first 16 bytes of the SHA-256 digest, giving 32 lowercase characters; the &
     * 15 masks undo sign extension, so a byte of -93 (0xA3) becomes "a" then "3".
     */
    static String hash(String value) throws Exception { byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); char[] out = new char[32]; for (int i = 0; i < 16; i++) { out[i*2] = "0123456789abcdef".charAt((bytes[i] >> 4) & 15); out[i*2+1] = "0123456789abcdef".charAt(bytes[i] & 15); } return new String(out); }
    /**
     * User, password and the optional parameter value are URL-encoded, while action and key are
     * inserted as given, so callers pass fixed names; an empty key adds no extra parameter.
     */
    private String api(String action, String key, String value) throws Exception { return credentials.base + "/player_api.php?username=" + encode(credentials.user) + "&password=" + encode(credentials.password) + "&action=" + action + (key.isEmpty() ? "" : "&" + key + "=" + encode(value)); }
    private static String encode(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }
    /**
     * Polled inside every download and file-scan loop, so close() or an interrupt of the calling
     * thread stops work with InterruptedIOException.
     */
    private void check() throws IOException { if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Catalog request cancelled"); }
    /**
     * The connection is stored before closed is read again: if close() ran after check() but
     * before the store, the second test disconnects it here, and if close() runs later it sees and
     * disconnects this connection. Redirects are not followed, so any non-200 status, 3xx
     * included, fails.
     */
    private InputStream open(String url) throws IOException { check(); HttpURLConnection next = ProviderApiHttp.open(url); next.setInstanceFollowRedirects(false); connection = next; if (closed) { next.disconnect(); throw new InterruptedIOException("Catalog request cancelled"); } int code = next.getResponseCode(); if (code != 200) { next.disconnect(); throw new IOException("Provider catalog unavailable (HTTP " + code + ")"); }
        // Wraps the body to count bytes read, keep honouring cancellation on each read, and
        // disconnect when the caller closes the stream.
        return new FilterInputStream(next.getInputStream()) {
            long size;
            // The identity test keeps a newer connection opened meanwhile from being forgotten by
            // close().
            @Override public void close() throws IOException { try { super.close(); } finally { next.disconnect(); if (connection == next) connection = null; } }
            @Override public int read() throws IOException { check(); int value = super.read(); if (value >= 0 && ++size > MAX_DISK) throw new IOException("Provider category exceeds the 24 MB metadata limit"); return value; }
            // Both read overloads add to the same running count, so the cap applies to the whole
            // response; a 30 MB body fails once just over 24 MB has been read.
            @Override public int read(byte[] b, int o, int l) throws IOException { check(); int n = super.read(b,o,l); if (n > 0) { size += n; if (size > MAX_DISK) throw new IOException("Provider category exceeds the 24 MB metadata limit"); } return n; }
        }; }

    ArrayList<Item> categories(boolean series) throws Exception { return categories(series, false); }
    /**
     * Returns category entries with only id and name filled, taken from a six-hour cache file or
     * from a fresh download.
     */
    ArrayList<Item> categories(boolean series, boolean refresh) throws Exception {
        File local = new File(folder, series ? "series-categories.jsonl" : "movie-categories.jsonl"); ArrayList<Item> items = new ArrayList<>();
        // Cache hit path: each line is a JSON object with the "id" and "name" written below, and a
        // file of more than 4096 lines is refused.
        if (!refresh && local.exists() && System.currentTimeMillis() - local.lastModified() < TTL) { try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(local), StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) { check(); JSONObject row = new JSONObject(line); Item item = new Item(); item.id = row.getString("id"); item.name = limited(row.getString("name")); items.add(item); if (items.size() > 4096) throw new IOException("Too many cached categories"); } } return items; }
        // The download goes to a uniquely named ".part" file in the same folder, which evict
        // ignores, so a partial file never replaces the cache or counts toward its size.
        File pending = File.createTempFile(local.getName() + ".", ".part", folder);
        try {
            // JsonReader streams the top-level array, so entries are parsed and written one by one
            // instead of the whole response being held in memory.
            try (JsonReader reader = new JsonReader(new InputStreamReader(open(api(series?"get_series_categories":"get_vod_categories","","")), StandardCharsets.UTF_8)); BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pending), StandardCharsets.UTF_8))) {
                // "category_id" is the id key here, so readItem puts it into id; entries whose id
                // was not 1 to 20 digits come back empty and are dropped, and at most 4096
                // categories are kept.
                reader.beginArray(); while (reader.hasNext()) { check(); Item item = readItem(reader, "category_id"); if (item.id.isEmpty()) continue; if (items.size() >= 4096) throw new IOException("Provider returned too many categories"); items.add(item); out.write(new JSONObject().put("id", item.id).put("name", item.name).toString()); out.newLine(); } reader.endArray();
            }
            // A last cancellation test before the rename, so a request cancelled after the array
            // ended still leaves the earlier cache file untouched.
            check();
            // Renaming publishes the complete file; evict then trims the cache while sparing the
            // file just written.
            if (!pending.renameTo(local)) throw new IOException("Could not save category metadata"); evict(local); return items;
        } finally { if (pending.exists()) pending.delete(); }
    }
    /**
     * Reads one provider JSON object into an Item, accepting several alternative key names; idKey
     * says which key holds the id ("category_id", "stream_id" or "series_id"). A value that is not
     * an object is skipped and yields an empty id, which callers drop.
     */
    private Item readItem(JsonReader reader, String idKey) throws IOException {
        Item item = new Item(); if (reader.peek() != JsonToken.BEGIN_OBJECT) { reader.skipValue(); return item; }
        reader.beginObject(); while (reader.hasNext()) { check(); String name = reader.nextName(); switch (name) {
            // For category lists "category_id" is the entry's own id; for stream lists it is the
            // category the item belongs to.
            case "category_id": String value = scalar(reader); if (idKey.equals(name)) item.id = value; else item.categoryId = value; break;
            // These keys share one field, so the last one present in the object wins.
            case "name": case "category_name": case "title": item.name = limited(scalar(reader)); break;
            case "plot": item.description = limited(scalar(reader)); break;
            // Later non-empty image keys replace earlier ones; poster() resolves them against the
            // provider base address.
            case "stream_icon": case "cover": case "movie_image":
                String poster = poster(scalar(reader)); if (!poster.isEmpty()) item.poster = poster; break;
            case "backdrop_path": case "backdrop": case "background":
                // For an array, only the first non-empty entry is taken, and only if no earlier
                // key set a background; a non-empty scalar value always replaces it.
                if (reader.peek()==JsonToken.BEGIN_ARRAY) { reader.beginArray(); while (reader.hasNext()) { String source = poster(scalar(reader)); if (item.background.isEmpty()) item.background = source; } reader.endArray(); }
                else { String source = poster(scalar(reader)); if (!source.isEmpty()) item.background = source; } break;
            // year() keeps the first four characters when the text starts with a year from 1000 to
            // 2999, so "2019-05-01" becomes "2019" and "05/01/2019" becomes empty; the last of
            // these keys read decides.
            case "year": case "releaseDate": case "release_date": case "releasedate": item.year = year(scalar(reader)); break;
            // "rating" takes precedence because "rating_5based" fills the field only while it is
            // empty, so either key order ends with the "rating" value when both exist.
            case "rating": case "rating_5based": String rate = scalar(reader); if (item.rating.isEmpty() || name.equals("rating")) item.rating = limited(rate); break;
            case "genre": item.genre = limited(scalar(reader)); break;
            case "director": item.director = limited(scalar(reader)); break;
            case "cast":
                // An array of person objects goes to the structured list; a plain value is kept as
                // the free-text cast string.
                if (reader.peek() == JsonToken.BEGIN_ARRAY) readPeople(reader,item,false); else item.cast = limited(scalar(reader)); break;
            case "actors": readPeople(reader,item,false); break;
            case "crew": readPeople(reader,item,true); break;
            // Inside credits only the "cast" and "crew" arrays are read, and crew entries take job
            // and department in place of character and description.
            case "credits": if (reader.peek() == JsonToken.BEGIN_OBJECT) { reader.beginObject(); while (reader.hasNext()) { String credit = reader.nextName(); if (credit.equals("cast") || credit.equals("crew")) readPeople(reader,item,credit.equals("crew")); else reader.skipValue(); } reader.endObject(); } else reader.skipValue(); break;
            case "container_extension": item.extension = scalar(reader); break;
            case "duration": case "duration_secs": item.duration = limited(scalar(reader)); break;
            // Only a positive whole number of up to ten digits with no leading zero is accepted,
            // so "603" passes but "0603" and "60.3" do not.
            case "tmdb_id": case "tmdb": case "tmdbId": String tmdb = scalar(reader); if (tmdb.matches("[1-9][0-9]{0,9}")) item.tmdbId = TmdbGuard.id(tmdb); break;
            // Keys not listed above are compared with idKey here, so "stream_id" or "series_id"
            // becomes the id; every other value is skipped whole.
            default: if (name.equals(idKey)) item.id = scalar(reader); else reader.skipValue(); } } reader.endObject();
        // Ids must be 1 to 20 digits, since they are later placed directly into request and
        // playback URLs; anything else empties the id so the entry is dropped.
        if (!item.id.matches("[0-9]{1,20}")) item.id = ""; if (item.name.isEmpty()) item.name = "Untitled";
        // The extension also goes unencoded into the playback URL, so only 1 to 8 letters or
        // digits pass; otherwise "mp4" is assumed.
        if (!item.extension.matches("[a-zA-Z0-9]{1,8}")) item.extension = "mp4"; return item;
    }
    /**
     * Provider text is cleaned for display, then cut to 4096 characters.
     */
    private static String limited(String value) { String clean = VodDisplayText.clean(value); return clean.length() > 4096 ? clean.substring(0, 4096) : clean; }
    private static String year(String value) { return value.matches("[12][0-9]{3}.*") ? value.substring(0, 4) : ""; }
    String poster(String value) { return VodArtworkAddress.resolve(credentials.base, value); }
    /**
     * Serializes an item as one cache line; page, cachedItem and restorePeople read these key
     * names back. Tagline, age, trailer, resume progress and metadata status are not written, so
     * they are not kept in the cache.
     */
    static JSONObject itemJson(Item item) throws JSONException { JSONArray people = new JSONArray(); for (CastMember member : item.people) people.put(new JSONObject().put("name", member.name).put("character", member.character).put("image", member.image).put("description", member.detail)); return new JSONObject().put("id", item.id).put("name", item.name).put("ext", item.extension).put("plot", item.description).put("poster", item.poster).put("background", item.background).put("year", item.year).put("rating", item.rating).put("genre", item.genre).put("cast", item.cast).put("director", item.director).put("category", item.categoryId).put("people", people).put("tmdb_id", item.tmdbId).put("duration", item.duration).put("series", item.isSeries).put("episode", item.isEpisode).put("season", item.season).put("episodeNumber", item.episodeNumber).put("seriesId", item.seriesId).put("seriesName", item.seriesName); }
    /**
     * Reads an array of person objects, keeping only the listed keys as cleaned text; non-object
     * entries and any entry arriving once 40 people are stored are skipped, and a non-array value
     * is skipped whole.
     */
    private void readPeople(JsonReader reader, Item item, boolean crew) throws IOException { if (reader.peek()!=JsonToken.BEGIN_ARRAY) { reader.skipValue(); return; } reader.beginArray(); while (reader.hasNext()) { check(); if (reader.peek()!=JsonToken.BEGIN_OBJECT || item.people.size() >= 40) { reader.skipValue(); continue; } JSONObject row = new JSONObject(); reader.beginObject(); while (reader.hasNext()) { String key = reader.nextName(); if (Arrays.asList(
                "name", "character", "role", "job", "department", "description", "profile_image", "image", "photo", "portrait", "profile_path", "profile_url", "image_url", "headshot", "picture"
        ).contains(key)) try { row.put(key, limited(scalar(reader))); } catch (JSONException ignored) {} else reader.skipValue(); } reader.endObject(); addPerson(item,row,crew); } reader.endArray(); }
    /**
     * Adds one person unless the name is empty or the literal "null"; cast rows take "character"
     * and crew rows take "job", both falling back to "role".
     */
    private void addPerson(Item item, JSONObject row, boolean crew) {
        CastMember person = new CastMember(); person.name = limited(row.optString("name")); if (person.name.isEmpty() || person.name.equals("null")) return;
        person.character = limited(row.optString(crew ? "job" : "character", row.optString("role", ""))); person.image = personImage(row); person.detail = limited(row.optString(crew ? "department" : "description"));
        // The same name ignoring case, with equal characters or with either character empty,
        // counts as one person: "Ann Lee" with no role followed by "ann lee" as "Mia" merges into
        // one entry with character "Mia". The newer image and detail replace older ones when
        // non-empty.
        for (CastMember known : item.people) if (known.name.equalsIgnoreCase(person.name) && (known.character.equals(person.character) || known.character.isEmpty() || person.character.isEmpty())) { if (known.character.isEmpty() && !person.character.isEmpty()) known.character = person.character; if (!person.image.isEmpty()) known.image = person.image; if (!person.detail.isEmpty()) known.detail = person.detail; return; }
        // Caps stored people at 40.
        if (item.people.size() < 40) item.people.add(person);
    }
    /**
     * Rebuilds tmdb id, duration and people from a cache row; people go back in as cast rows,
     * which matches itemJson writing crew jobs and departments under "character" and
     * "description".
     */
    private void restorePeople(Item item, JSONObject row) { item.tmdbId = TmdbGuard.id(row.optString("tmdb_id", item.tmdbId)); item.duration = row.optString("duration", item.duration); JSONArray people = row.optJSONArray("people"); if (people == null) return; for (int i=0; i<people.length() && item.people.size() < 40; i++) { JSONObject value = people.optJSONObject(i); if (value != null) addPerson(item, value, false); } }
    /**
     * Builds the list shown to users: structured people first, then names from the free-text cast
     * and director fields split on comma, semicolon or bar, unless already listed. With people
     * [Ann], cast "Ann, Bo" and director "Cy" the result is Ann, Bo ("Role not supplied"), Cy
     * ("Director"), with at most 40 entries.
     */
    static List<CastMember> displayPeople(Item item) { List<CastMember> values = new ArrayList<>(item.people); String[] fallback = {item.cast, item.director}; for (int k=0; k<fallback.length; k++) for (String part : fallback[k].split("[,;|]")) { String name = part.trim(); if (name.isEmpty() || name.equals("null")) continue; boolean known = false; for (CastMember value : values) if (value.name.equalsIgnoreCase(name)) { known = true; break; } if (!known && values.size() < 40) { CastMember member = new CastMember(); member.name = name; member.character = k == 1 ? "Director" : "Role not supplied"; values.add(member); } } return values; }
    /**
     * Merges one provider detail object into an item; a value replaces the current one only when
     * it is non-empty after parsing, so calling this with several objects lets later ones override
     * earlier ones field by field.
     */
    private void enrich(Item item, JSONObject info) {
        // The first of "tmdb_id", "tmdb" and "tmdbId" that is present is used, under the same
        // format rule as readItem.
        if (info == null) return; String raw = info.optString("tmdb_id", info.optString("tmdb", info.optString("tmdbId", ""))); if (raw.matches("[1-9][0-9]{0,9}")) item.tmdbId = TmdbGuard.id(raw);
        String value = limited(info.optString("tagline")); if (!value.isEmpty()) item.tagline = value; value = limited(info.optString("age_rating", info.optString("certification", ""))); if (!value.isEmpty()) item.age = value;
        // A plain number is read as seconds, so "45" becomes "45 sec" and "5400" becomes "90 min"
        // by integer division; clock text such as "1:30:00" is kept, and any other form leaves the
        // duration unchanged.
        value = info.optString("duration", info.optString("duration_secs", "")); if (value.matches("[0-9]{1,6}")) item.duration = Long.parseLong(value) < 60 ? value + " sec" : Long.parseLong(value) / 60 + " min"; else if (value.matches("[0-9]{1,3}:[0-9]{2}(:[0-9]{2})?")) item.duration = value;
        // The backdrop may be an array, whose first entry is used, or a single string.
        Object backdrop = info.opt("backdrop_path"); value = backdrop instanceof JSONArray && ((JSONArray) backdrop).length() > 0 ? poster(((JSONArray) backdrop).optString(0)) : backdrop instanceof String ? poster((String) backdrop) : ""; if (!value.isEmpty()) item.background = value;
        value = trailer(info.optString("trailer", info.optString("youtube_trailer", ""))); if (!value.isEmpty()) item.trailer = value;
        // Cast comes from "cast" when that is a non-empty array, else from credits.cast, else from
        // "actors"; at most 40 rows are read, and each goes through addPerson's merge.
        JSONObject credits = info.optJSONObject("credits"); JSONArray cast = info.optJSONArray("cast"); if ((cast==null || cast.length() == 0) && credits != null) cast = credits.optJSONArray("cast"); if (cast==null || cast.length() == 0) cast = info.optJSONArray("actors"); if (cast != null) for (int i=0; i<Math.min(40,cast.length()); i++) { JSONObject row = cast.optJSONObject(i); if (row != null) addPerson(item,row,false); }
        JSONArray crew = info.optJSONArray("crew"); if ((crew == null || crew.length() == 0) && credits != null) crew = credits.optJSONArray("crew"); if (crew != null) for (int i=0; i<Math.min(40,crew.length()); i++) { JSONObject row = crew.optJSONObject(i); if (row != null) addPerson(item,row,true); }
        // For the remaining plain fields, when several keys exist the first listed key that is
        // present wins, so "releasedate" beats "year" and "movie_image" beats "cover", which beats
        // "stream_icon". A "cast" value counts as text only when it is a string, since an array
        // was handled above.
        value = info.optString("plot", ""); if (!value.isEmpty()) item.description = limited(value); value = info.opt("cast") instanceof String ? info.optString("cast", "") : ""; if (!value.isEmpty()) item.cast = limited(value); value = info.optString("director", ""); if (!value.isEmpty()) item.director = limited(value); value = info.optString("genre", ""); if (!value.isEmpty()) item.genre = limited(value); value = info.optString("rating", ""); if (!value.isEmpty()) item.rating = limited(value); value = year(info.optString("releasedate", info.optString("release_date", info.optString("releaseDate", info.optString("year", ""))))); if (!value.isEmpty()) item.year = value; value = poster(info.optString("movie_image", info.optString("cover", info.optString("stream_icon", "")))); if (!value.isEmpty()) item.poster = value;
    }
    /**
     * Fills gaps from the external Metadata lookup for movies and series, never for episodes; it
     * only fills empty fields and sets metadataMessage to say why nothing was added.
     */
    private void fillMetadata(Item item) {
        if (metadata == null || item.isEpisode) return;
        // A lookup happens only when some basic field is empty, there are no structured people, or
        // any displayed person, including names from the cast text, lacks an image.
        boolean incomplete = item.poster.isEmpty() || item.background.isEmpty() || item.description.isEmpty() || item.genre.isEmpty() || item.year.isEmpty() || item.people.isEmpty(); for (CastMember person : displayPeople(item)) incomplete |= person.image.isEmpty();
        // Every status other than "matched" leaves the item unchanged apart from a message; any
        // exception, a cancellation through check() included, is caught below and recorded as
        // unavailable metadata.
        if (!incomplete) return; try { check(); JSONObject match = metadata.lookup(item); check(); String status = match.optString("status"); if (!status.equals("matched")) { item.metadataMessage = status.equals("ambiguous") ? "Additional metadata match is ambiguous." : status.equals("unmatched") ? "No exact additional metadata match." : "Additional metadata unavailable."; return; }
        // A match of the other kind ("tv" for a movie, "movie" for a series) is ignored without
        // changing the message.
        if (!match.optString("kind").equals(item.isSeries?"tv":"movie")) return; if (item.poster.isEmpty()) item.poster = poster(match.optString("poster")); if (item.background.isEmpty()) item.background = poster(match.optString("background")); if (item.description.isEmpty()) item.description = limited(match.optString("description")); if (item.genre.isEmpty()) item.genre = limited(match.optString("genre")); if (item.year.isEmpty()) item.year = year(match.optString("year")); if (item.tagline.isEmpty()) item.tagline = limited(match.optString("tagline")); if (item.duration.isEmpty()) item.duration = limited(match.optString("duration"));
        // People matched by name only fill their own empty image, character and detail; unmatched
        // names go through addPerson, which also keeps the 40 limit.
        JSONArray people = match.optJSONArray("people"); if (people != null) for (int i=0; i<Math.min(40,people.length()); i++) { JSONObject row = people.optJSONObject(i); if (row == null) continue; String name = row.optString("name"); String image = personImage(row); boolean merged = false; for (CastMember existing : item.people) if (existing.name.equalsIgnoreCase(name)) { merged = true; if (existing.image.isEmpty()) existing.image = image; if (existing.character.isEmpty()) existing.character = limited(row.optString("character")); if (existing.detail.isEmpty()) existing.detail = limited(row.optString("description")); } if (!merged) addPerson(item,row,false); }
        // The source is marked only after a successful merge, and any earlier message is cleared.
        item.metadataSource = "TMDB"; item.metadataMessage = ""; } catch (Exception ignored) { item.metadataMessage = "Additional metadata unavailable."; }
    }
    /**
     * Returns the first usable image among these keys in this order; a "profile_path" that is a
     * bare path starting with a single "/" is skipped, while a "//" address is allowed. Each value
     * is resolved through poster(), and an empty result moves on to the next key.
     */
    private String personImage(JSONObject row) { for (String key : new String[]{"profile_image","image","photo","portrait","profile_path","profile_url","image_url","headshot","picture"}) { String value = row.optString(key, "").trim(); if (!value.isEmpty() && !value.equals("null") && (!key.equals("profile_path") || (!value.startsWith("/") || value.startsWith("//")))) { value = poster(value); if (!value.isEmpty()) return value; } } return ""; }
    /**
     * Strings and numbers come back as text; null, booleans, objects and arrays are consumed whole
     * and give "", so the reader stays positioned after the value.
     */
    private static String scalar(JsonReader reader) throws IOException { JsonToken token = reader.peek(); if (token == JsonToken.STRING || token == JsonToken.NUMBER) return reader.nextString(); reader.skipValue(); return ""; }
    /**
     * One file per type and category, named by the hash of the category id; the empty category ""
     * is the full catalog used by search, collection, withPerson and resolveSaved.
     */
    private File file(boolean series, String category) throws Exception { return new File(folder, (series ? "series-v4-" : "movies-v4-") + hash(category) + ".jsonl"); }
    /**
     * Sums the sizes of all finished files in every "vod-" folder beside this one, then deletes
     * oldest-first until the total is at most MAX_DISK, never deleting keep. A 30 MB total whose
     * oldest files are 4 MB and 3 MB loses both and stops at 23 MB. A file that fails to delete
     * does not lower the total, so the next oldest is tried.
     */
    private void evict(File keep) { File[] peers = folder.getParentFile().listFiles((dir,name)->name.startsWith("vod-")); if (peers==null) return; ArrayList<File> files = new ArrayList<>(); long used=0; for (File peer : peers) { File[] children = peer.listFiles(); if (children!=null) for(File child:children) if(!child.getName().endsWith(".part")) { files.add(child); used+=child.length(); } } Collections.sort(files,(a,b)->Long.compare(a.lastModified(),b.lastModified())); for (File file : files) if (used>MAX_DISK&&!file.equals(keep)) { long size=file.length(); if(file.delete()) used-=size; } }
    /**
     * Makes sure the stream list for a category is cached, downloading it when missing, older than
     * TTL, or when refresh is set; it uses the same part-file and rename steps as categories.
     */
    void ensure(boolean series, String category, boolean refresh) throws Exception {
        File local = file(series, category); if (!refresh && local.exists() && System.currentTimeMillis() - local.lastModified() < TTL) return;
        File pending = File.createTempFile(local.getName() + ".", ".part", folder);
        try {
            try (JsonReader reader = new JsonReader(new InputStreamReader(open(api(series?"get_series":"get_vod_streams","category_id",category)), StandardCharsets.UTF_8)); BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pending), StandardCharsets.UTF_8))) {
                // Each row counts its UTF-8 bytes plus one for the newline, so the written file
                // cannot pass MAX_DISK; entries without a category of their own take the requested
                // one, except in the full list ("").
                reader.beginArray(); long written=0; while (reader.hasNext()) { Item item = readItem(reader, series?"series_id":"stream_id"); if (item.id.isEmpty()) continue; if (item.categoryId.isEmpty() && !category.isEmpty()) item.categoryId = category; String row = itemJson(item).toString(); written += row.getBytes(StandardCharsets.UTF_8).length + 1; if (written > MAX_DISK) throw new IOException("Provider category exceeds the 24 MB metadata limit"); out.write(row); out.newLine(); } reader.endArray();
            }
            check();
            if (!pending.renameTo(local)) throw new IOException("Could not save VOD metadata"); evict(local);
        } finally { if (pending.exists()) pending.delete(); }
    }
    /**
     * Reads one page of a cached category, which ensure must already have written. offset is a
     * page number: offset 2 skips the first 100 titles that pass the TitleMatch filter, takes the
     * next 50, and a 51st match only sets more.
     */
    Page page(boolean series, String category, int offset, String search) throws Exception { Page page = new Page(); File data = file(series, category); if (!data.exists()) throw new IOException("Category cache unavailable. Refresh to retry."); String needle = TitleMatch.normalize(search); int seen = 0, start = offset * PAGE_SIZE; try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8))) { String line; while ((line=reader.readLine())!=null) { check(); JSONObject row=new JSONObject(line); String name=limited(row.optString("name")); if (!TitleMatch.matches(name,needle)) continue; if (seen++ < start) continue; if (page.items.size() == PAGE_SIZE) { page.more=true; break; } Item item=new Item(); item.id=row.getString("id"); item.name=name; item.extension=row.optString("ext","mp4"); item.description=VodDisplayText.clean(row.optString("plot")); item.poster=poster(row.optString("poster")); item.background=poster(row.optString("background")); item.year=row.optString("year"); item.rating=row.optString("rating"); item.genre=row.optString("genre"); item.cast=row.optString("cast"); item.director=row.optString("director"); item.categoryId=row.optString("category"); if (item.categoryId.isEmpty()&&!category.isEmpty()) item.categoryId=category; item.isSeries=series; restorePeople(item,row); page.items.add(item); } } return page; }
    /**
     * Rebuilds an item from a cache row for search, collection, withPerson and resolveSaved;
     * unlike page it neither truncates the name nor fills in a missing category.
     */
    private Item cachedItem(JSONObject row, boolean series) {
        Item item = new Item(); item.id = row.optString("id"); item.name = VodDisplayText.clean(row.optString("name")); item.extension = row.optString("ext", "mp4");
        item.description = VodDisplayText.clean(row.optString("plot")); item.poster = poster(row.optString("poster")); item.background = poster(row.optString("background"));
        item.year = row.optString("year"); item.rating = row.optString("rating"); item.genre = row.optString("genre"); item.cast = row.optString("cast");
        item.director = row.optString("director"); item.categoryId = row.optString("category"); item.isSeries = series; restorePeople(item, row); return item;
    }
    /**
     * Maps saved movies and series onto entries of the current full catalog and returns one item
     * per saved item, in the same order.
     */
    ArrayList<Item> resolveSaved(List<Item> saved) throws Exception {
        // Both maps and the set use object identity, so equal-looking saved items stay distinct; a
        // saved item matched by more than one catalog row goes into duplicate and is treated as
        // unmatched.
        ArrayList<Item> resolved = new ArrayList<>(); IdentityHashMap<Item, Item> exact = new IdentityHashMap<>(); Set<Item> duplicate = Collections.newSetFromMap(new IdentityHashMap<>());
        for (boolean series : new boolean[]{false,true}) {
            // The full list of a type is ensured only when at least one saved non-episode item of
            // that type exists.
            boolean present = false; for (Item item : saved) if (item.isSeries == series && !item.isEpisode) present = true; if (!present) continue;
            // Saved items with a tmdb id are bucketed only by that id, the rest by normalized
            // title, so each catalog row needs at most two map lookups instead of a comparison
            // with every saved item.
            ensure(series, "", false); Map<String, ArrayList<Item>> buckets = new HashMap<>(); for (Item item : saved) if (item.isSeries == series && !item.isEpisode) { String key = (!item.tmdbId.isEmpty() ? "tmdb:" + item.tmdbId : "name:" + TitleMatch.normalize(item.name)); ArrayList<Item> values = buckets.get(key); if (values == null) { values = new ArrayList<>(); buckets.put(key, values); } values.add(item); }
            // Every row of the full list is scanned once, and VodIdentity.equivalent makes the
            // final decision among the candidates found by tmdb id or title.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file(series, "")), StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) { check(); Item current = cachedItem(new JSONObject(line), series); Set<Item> candidates = new HashSet<>(); List<Item> byTmdb = buckets.get("tmdb:" + current.tmdbId), byName = buckets.get("name:" + TitleMatch.normalize(current.name)); if (byTmdb != null) candidates.addAll(byTmdb); if (byName != null) candidates.addAll(byName); for (Item old : candidates) if (VodIdentity.equivalent(old, current)) { if (exact.containsKey(old)) duplicate.add(old); else exact.put(old, current); } } }
        }
        // A match is accepted when the saved item has no progress, or when VodIdentity allows the
        // progress to move to the new entry, which then carries the old progress; otherwise the
        // old item is returned with unavailable set.
        for (Item old : saved) { Item current = duplicate.contains(old) ? null : exact.get(old); if (current != null && (old.resumePosition <= 0 || VodIdentity.transferableProgress(old, current))) { current.resumePosition = old.resumePosition; current.resumeDuration = old.resumeDuration; resolved.add(current); } else { old.unavailable = true; resolved.add(old); } }
        return resolved;
    }

    /**
     * Searches without forcing a refresh.
     */
    Page search(int type, int offset, String term) throws Exception { return search(type, offset, term, false); }
    /**
     * Pages through search results over the full catalogs, movies before series; type 2 searches
     * both, 1 searches only series, and any other value searches only movies.
     */
    Page search(int type, int offset, String term, boolean refresh) throws Exception {
        // remaining counts results to skip across both types: with offset 1 and 30 movie hits, all
        // 30 movies and the first 20 series hits are skipped.
        Page page = new Page(); int remaining = Math.max(0, offset) * PAGE_SIZE, seen = 0;
        for (boolean series : new boolean[]{false,true}) {
            // VodSearchIndex is obtained for the full file and yields row positions, so only
            // matching rows are read back.
            if (type!=2 && type==1 != series) continue; ensure(series,"",refresh); File data=file(series,""); VodSearchIndex index=VodSearchIndex.of(data); check();
            // As in page, the page ends as soon as a 51st result exists, returning at once with
            // more set.
            try (RandomAccessFile raw=new RandomAccessFile(data,"r")) { for (long position : index.find(term)) { check(); int number = seen++; if (number < remaining) continue; if (page.items.size() == PAGE_SIZE) { page.more=true; return page; } page.items.add(cachedItem(new JSONObject(VodSearchIndex.row(raw,position)), series)); } }
        }
        return page;
    }
    /**
     * Collects up to limit entries involving the named person, movies first, then series, using
     * the search index over the full catalogs; each type's list is ensured before its index is
     * used.
     */
    ArrayList<Item> withPerson(String name, int limit) throws Exception {
        ArrayList<Item> items = new ArrayList<>();
        for (boolean series : new boolean[]{false,true}) {
            ensure(series,"",false); File data = file(series,""); VodSearchIndex index = VodSearchIndex.of(data);
            try (RandomAccessFile raw = new RandomAccessFile(data,"r")) {
                for (long position : index.withPerson(name)) { check(); if (items.size() >= limit) return items; items.add(cachedItem(new JSONObject(VodSearchIndex.row(raw,position)), series)); }
            }
        } return items;
    }
    /**
     * Obtains the search index for each full catalog file already on disk, without downloading;
     * failures are ignored, and search calls VodSearchIndex.of itself.
     */
    void prepareSearch() { for (boolean series : new boolean[]{false,true}) try { File data = file(series,""); if (data.exists()) VodSearchIndex.of(data); } catch (Exception ignored) {} }
    /**
     * Pages through the saved items that still exist in the full catalog, in catalog order rather
     * than saved order; ids are compared as strings, and a saved id of either type counts.
     */
    Page collection(boolean series, List<Item> saved, int offset) throws Exception { ensure(series,"",false); Set<String> ids=new HashSet<>(); for(Item item:saved) ids.add(item.id); Page page=new Page(); int seen=0,start=Math.max(0,offset)*PAGE_SIZE; try(BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(file(series,"")),StandardCharsets.UTF_8))){ String line; while((line=reader.readLine())!=null){ check(); JSONObject row=new JSONObject(line); if(!ids.contains(row.optString("id"))) continue; int number=seen++; if(number<start) continue; if(page.items.size()==PAGE_SIZE){page.more=true;break;} page.items.add(cachedItem(row,series)); } } return page; }
    /**
     * Suggests up to eight related entries from one cached category file, returning nothing when
     * that file has not been downloaded.
     */
    ArrayList<Item> recommendations(boolean series, String category, Item current, int limit) throws Exception {
        // The current item's genres are split on comma, slash or bar, lowercased and trimmed, so
        // "Action, Drama" gives {action, drama}.
        ArrayList<Item> out=new ArrayList<>(); IdentityHashMap<Item,Integer> scores=new IdentityHashMap<>(); File data=file(series,category); if(!data.isFile()) return out; HashSet<String> genres=new HashSet<>(); for(String genre:current.genre.toLowerCase(Locale.ROOT).split("[,/|]")) if(!genre.trim().isEmpty()) genres.add(genre.trim());
        // Scoring gives 3 per shared genre, 2 for the same director ignoring case and 1 for the
        // same category, so genre "Action / Thriller" with the same director scores 5. Zero scores
        // are skipped. The list is re-sorted after each addition, and once it exceeds max(1,
        // min(8, limit)) the lowest is dropped, with ties keeping earlier rows because the sort is
        // stable.
        try(BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(data),StandardCharsets.UTF_8))){ String line; while((line=reader.readLine())!=null){ check(); JSONObject row=new JSONObject(line); if(current.id.equals(row.optString("id"))) continue; Item item=new Item(); item.id=row.optString("id"); item.name=VodDisplayText.clean(row.optString("name")); item.extension=row.optString("ext","mp4"); item.poster=poster(row.optString("poster")); item.background=poster(row.optString("background")); item.genre=row.optString("genre"); item.year=row.optString("year"); item.rating=row.optString("rating"); item.categoryId=row.optString("category"); item.isSeries=series; int score=0; for(String genre:item.genre.toLowerCase(Locale.ROOT).split("[,/|]")) if(genres.contains(genre.trim())) score+=3; if(!current.director.isEmpty()&&current.director.equalsIgnoreCase(row.optString("director"))) score+=2; if(!current.categoryId.isEmpty()&&current.categoryId.equals(item.categoryId)) score++; if(score==0) continue; scores.put(item,score); out.add(item); Collections.sort(out,(a,b)->Integer.compare(scores.get(b),scores.get(a))); if(out.size()>Math.max(1,Math.min(8,limit))) scores.remove(out.remove(out.size()-1)); } }
        return out;
    }
    /**
     * Loads a whole detail response into memory, refusing more than 4 MB, and parses it as one
     * JSON object; try-with-resources closes the stream and so releases the connection on every
     * path.
     */
    private JSONObject info(String action, String key, String value) throws Exception { try (InputStream in=open(api(action,key,value)); ByteArrayOutputStream out=new ByteArrayOutputStream()) { byte[] buffer=new byte[8192]; int n; while((n=in.read(buffer))!=-1) { if(out.size()+n>4*1024*1024) throw new IOException("Provider details exceed the 4 MB limit"); out.write(buffer,0,n); } return new JSONObject(new String(out.toByteArray(),StandardCharsets.UTF_8)); } }
    String movieDescription(Item item) throws Exception { movieDetails(item); return item.description; }
    /**
     * Refuses details whose movie_data names another stream id, while a missing stream_id passes.
     * The top level, movie_data and info objects are merged in that order, so info values win, and
     * the metadata lookup then fills what is still missing.
     */
    void movieDetails(Item item) throws Exception { JSONObject result=info("get_vod_info","vod_id",item.id); JSONObject data=result.optJSONObject("movie_data"); if(data!=null&&!data.optString("stream_id",item.id).equals(item.id)) throw new IOException("Provider details identify a different movie"); enrich(item,result); enrich(item,result.optJSONObject("movie_data")); enrich(item,result.optJSONObject("info")); fillMetadata(item); }
    /**
     * Loads series details and returns its episodes; a series id at the top level or in info must
     * match unless it is empty or "null". Season keys are compared numerically when both parse as
     * numbers.
     */
    ArrayList<Item> episodes(Item series) throws Exception { JSONObject result=info("get_series_info","series_id",series.id); JSONObject serie=result.optJSONObject("info"); String id=result.optString("series_id",serie==null?"":serie.optString("series_id","")); if(!id.isEmpty()&&!id.equals("null")&&!id.equals(series.id)) throw new IOException("Provider details identify a different series"); enrich(series,result); enrich(series,result.optJSONObject("info")); fillMetadata(series); JSONObject seasons=result.optJSONObject("episodes"); ArrayList<Item> items=new ArrayList<>(); if(seasons==null) return items; ArrayList<String> seasonNames=new ArrayList<>(); Iterator<String> keys=seasons.keys(); while(keys.hasNext()) seasonNames.add(keys.next()); Collections.sort(seasonNames,(a,b)->{try{return Integer.compare(Integer.parseInt(a),Integer.parseInt(b));}catch(Exception notNumeric){return a.compareTo(b);}});
        // Episodes need an id of 1 to 20 digits. Season "2", episode_num "5" and title "Pilot"
        // give the name "S2 · E5 · Pilot"; season "0" gives "Special", and an unusable number
        // gives "Episode". Missing posters fall back to the series poster, and more than 5000
        // episodes fails.
        for(String season:seasonNames){ JSONArray rows=seasons.optJSONArray(season); if(rows==null) continue; for(int i=0;i<rows.length();i++){ check(); JSONObject row=rows.optJSONObject(i); if(row==null) continue; String episodeId=row.optString("id"); if(!episodeId.matches("[0-9]{1,20}")) continue; Item episode=new Item(); episode.id=episodeId; episode.isEpisode=true; episode.categoryId=series.categoryId; episode.seriesId=series.id; episode.seriesName=series.name; episode.season=row.optString("season",season); if(!episode.season.matches("[0-9]{1,4}")) episode.season=season; String number=row.optString("episode_num",""); if(number.matches("[0-9]{1,5}")) episode.episodeNumber=Integer.parseInt(number); episode.name=(("0".equals(episode.season)?"Special":"S"+episode.season)+(episode.episodeNumber==Integer.MAX_VALUE?" · Episode":" · E"+number)+" · "+row.optString("title",series.name)); episode.extension=row.optString("container_extension","mp4"); if(!episode.extension.matches("[a-zA-Z0-9]{1,8}")) episode.extension="mp4"; JSONObject details=row.optJSONObject("info"); enrich(episode,details); if(episode.poster.isEmpty()) episode.poster=series.poster; items.add(episode); if(items.size()>5000) throw new IOException("Series exceeds 5,000 episodes"); } }
        // Final order is by season as a number, falling back to text order, then by episode
        // number, with unknown numbers last.
        Collections.sort(items,(a,b)->{int season; try{season=Integer.compare(Integer.parseInt(a.season),Integer.parseInt(b.season));}catch(Exception notNumeric){season=a.season.compareTo(b.season);} return season!=0?season:Integer.compare(a.episodeNumber,b.episodeNumber);}); return items;
    }
    /**
     * Returns the playback address. A trailer pseudo-item (id ending "_trailer") needs a direct
     * MP4 or M3U8 address, so a YouTube page link, which trailer() accepts, fails here. Otherwise
     * id and extension are checked again because they go straight into the path: id "123" with
     * extension "mkv" gives base/movie/user/password/123.mkv, with user and password URL-encoded.
     */
    String stream(Item item, boolean series) throws Exception {
        if (!item.trailer.isEmpty() && item.id.endsWith("_trailer")) { String url=trailer(item.trailer); if(!url.matches("(?i).*\\.(mp4|m3u8)(\\?.*)?")) throw new IOException("Trailer requires a supported video app"); return url; }
        if (!item.id.matches("[0-9]{1,20}")||!item.extension.matches("[a-zA-Z0-9]{1,8}")) throw new IOException("Invalid provider item"); return credentials.base + (series ? "/series/" : "/movie/") + encode(credentials.user) + "/" + encode(credentials.password) + "/" + item.id + "." + item.extension;
    }
    /**
     * Accepts only https addresses that have a host and no user info, and among those only direct
     * .mp4/.m3u8 files or YouTube hosts; anything else, or text that does not parse as a URI,
     * becomes "".
     */
    static String trailer(String value) { try { URI uri=new URI(value); return !"https".equalsIgnoreCase(uri.getScheme())||uri.getHost()==null||uri.getUserInfo()!=null?"":value.matches("(?i).*\\.(mp4|m3u8)(\\?.*)?")||Arrays.asList("www.youtube.com","youtube.com","youtu.be").contains(uri.getHost().toLowerCase(Locale.ROOT))?value:""; } catch(Exception ignored){return "";} }
    /**
     * closed is set before disconnecting, so check() fails from then on and open() drops any
     * connection it publishes afterwards; both fields are volatile, so this works when called from
     * another thread.
     */
    @Override public void close() { closed=true; HttpURLConnection active = connection; if (active != null) active.disconnect(); }
}
