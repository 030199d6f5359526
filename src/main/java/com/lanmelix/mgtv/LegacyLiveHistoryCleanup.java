/*
 * Deletes stored local viewing-history data: a preference key, segment and state files in
 * timeshift session folders, history segments in the cache folder, and matching shared-preference
 * files. Folders that end up empty are removed. Every file is matched by a name pattern before
 * deletion, and the timeshift and cache entries must also pass directChild.
 */
package com.lanmelix.mgtv;

import android.content.Context;

import java.io.File;
import java.io.IOException;

final class LegacyLiveHistoryCleanup {
    static void run(Context context) {
        SplitPreferences.of(context).edit().remove("local_history_enabled").commit();
        File root = new File(context.getFilesDir(), "timeshift");
        File[] sessions = root.listFiles();
        if (sessions != null) for (File session : sessions) {
            if (!session.getName().matches("[a-f0-9-]{36}") || !session.isDirectory()
                    || !directChild(root, session)) continue;
            File[] files = session.listFiles();
            if (files != null) for (File file : files) {
                if (file.isFile() && directChild(session, file) && file.getName().matches("[0-9]+\\.ts|state(?:\\.part)?")) {
                    file.delete();
                }
            }
            File[] remaining = session.listFiles();
            // A session folder is removed only when nothing else is left in it, so unrecognised
            // files keep it in place.
            if (remaining != null && remaining.length == 0) session.delete();
        }
        File[] remainingRoot = root.listFiles();
        if (remainingRoot != null && remainingRoot.length == 0) root.delete();
        File[] cache = context.getCacheDir().listFiles();
        if (cache != null) for (File file : cache) if (file.isFile()
                && directChild(context.getCacheDir(), file) && file.getName().matches("history-[a-f0-9-]+\\.ts")) file.delete();
        File prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        File[] files = prefs.listFiles();
        if (files != null) for (File file : files) {
            // Each preference file is first cleared and committed through SharedPreferences under
            // its name without .xml, and the file is deleted only when that commit succeeds.
            if (file.getName().matches("mgtv_history_(?:resume(?:_[a-f0-9]+)?|saved_[a-f0-9-]{36}|bookmarks)\\.xml")
                    && context.getSharedPreferences(file.getName().replace(".xml", ""), Context.MODE_PRIVATE)
                    .edit().clear().commit()) file.delete();
        }
    }

    /**
     * Returns true only when the canonical parent equals the parent's canonical path and the
     * canonical name equals the listed name. A symbolic link leading elsewhere or to another name
     * is therefore skipped, and an I/O error also counts as false.
     */
    private static boolean directChild(File parent, File child) {
        try {
            return child.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile())
                    && child.getCanonicalFile().getName().equals(child.getName());
        } catch (IOException e) {
            return false;
        }
    }
}
