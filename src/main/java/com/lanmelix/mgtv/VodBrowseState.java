package com.lanmelix.mgtv;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the user was in the VOD browser, kept per catalog namespace and profile so that the next
 * browser restores the page. take() hands a saved state out once and removes it. A state saved
 * before the user has pressed a key in this browser (the restored page itself) is written only
 * when the browser is left, so a restored page that fails before it is used is not restored again.
 */
final class VodBrowseState {
    private final SharedPreferences prefs;
    private final String key;
    private JSONObject unwritten;
    private boolean used;

    VodBrowseState(SharedPreferences prefs, String namespace, String profileId) {
        this.prefs = prefs;
        key = namespace + ":" + profileId;
    }

    /**
     * Returns the saved state and removes it, or null when there is none. A stored value that is
     * not a JSON object is removed as well and gives null.
     */
    JSONObject take() {
        String saved = prefs.getString(key, null);
        if (saved == null) return null;
        prefs.edit().remove(key).apply();
        try { return new JSONObject(saved); } catch (JSONException broken) { return null; }
    }

    void save(JSONObject state) {
        unwritten = state;
        if (used) write();
    }

    /**
     * The user pressed a key in this browser, so the page works: states are written from now on.
     */
    void interacted() { used = true; write(); }

    /**
     * The browser is hidden, stopped or closed, so its last visible state is written.
     */
    void leave() { write(); }

    private void write() {
        if (unwritten == null) return;
        prefs.edit().putString(key, unwritten.toString()).apply();
        unwritten = null;
    }
}
