package com.lanmelix.mgtv;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TV-service logins saved on this household's TVs (the provider_list_v1 preference), which
 * settings sync shares so a TV can offer "Copy login from &lt;TV&gt;". It holds no passwords: the login
 * itself is only ever copied through ProviderShare.
 *
 * <p>Stored as {"&lt;provider id&gt;": {"name": …, "time": …, "present": …}}. A removed login stays
 * as present false, so its removal outlives older copies on other TVs.
 */
final class ProviderList {
    private ProviderList() {}

    /** One login of the list. */
    static final class Row {
        /** VodCatalog.hash(base + "\n" + user), as ProviderPreferenceArchive.identity gives it. */
        final String id;
        /** What the list shows for the service. */
        final String name;
        /** Wall-clock milliseconds of the last change, the stamp SyncMerge compares. */
        final long time;
        final boolean present;

        Row(String id, String name, long time, boolean present) {
            this.id = id;
            this.name = name;
            this.time = time;
            this.present = present;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("name", name).put("time", time).put("present", present);
        }

        /** Null for an invalid id or an item without a time stamp. */
        static Row of(String id, JSONObject item) {
            if (!validId(id) || item == null || !(item.opt("time") instanceof Number)) return null;
            long time = item.optLong("time");
            if (time < 0) return null;
            return new Row(id, item.optString("name"), time, item.optBoolean("present", false));
        }
    }

    /** 32 lowercase hex characters, the form of VodCatalog.hash. */
    static boolean validId(String id) {
        return id != null && id.matches("[0-9a-f]{32}");
    }

    /**
     * The saved preference, keeping only valid rows. Empty, unreadable or foreign text gives an
     * empty list, so a damaged value never stops sync.
     */
    static JSONObject parse(String raw) {
        JSONObject out = new JSONObject();
        if (raw == null || raw.trim().isEmpty()) return out;
        try {
            JSONObject saved = new JSONObject(raw);
            for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                String id = keys.next();
                Row row = Row.of(id, saved.optJSONObject(id));
                if (row != null) out.put(id, row.json());
            }
        } catch (JSONException ignored) {
            return new JSONObject();
        }
        return out;
    }

    /**
     * Takes each valid incoming row that SyncMerge lets win: one this TV has never seen, or one
     * stamped strictly later. Ties keep the local row. True when local changed.
     */
    static boolean merge(JSONObject local, JSONObject incoming) {
        boolean changed = false;
        for (Iterator<String> keys = incoming.keys(); keys.hasNext(); ) {
            String id = keys.next();
            Row theirs = Row.of(id, incoming.optJSONObject(id));
            if (theirs == null) continue;
            Row mine = Row.of(id, local.optJSONObject(id));
            if (!SyncMerge.incomingWins(theirs.time, mine == null ? null : mine.time)) continue;
            try {
                local.put(id, theirs.json());
                changed = true;
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return changed;
    }
}
