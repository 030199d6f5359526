/*
 * Downloads a profile's content approvals page by page. It returns them as a Snapshot, or null
 * when the server reports no change since a known revision. Every page must name the expected
 * household, device and profile, and must carry the same revision as the first page, so a list
 * that changes during paging fails instead of mixing revisions. Each approval is checked and
 * copied into a new row that keeps only known fields. Any bad, duplicate or oversized input throws
 * IOException, and nothing partial is returned.
 */
package com.lanmelix.mgtv;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class FamilyPermissions {
    static final class Snapshot {
        final String household;
        final String profile;
        final String device;
        final long revision;
        final JSONArray approvals;
        Snapshot(String household, String profile, String device, long revision, JSONArray approvals) {
            this.household = household;
            this.profile = profile;
            this.device = device;
            this.revision = revision;
            this.approvals = approvals;
        }
    }

    static Snapshot fetch(HouseholdClient client, String householdId, String profileId,
            String deviceId) throws Exception {
        // A known revision of -1 means no known parameter is sent, so an unchanged reply cannot
        // match and throws.
        return fetch(client, householdId, profileId, deviceId, -1L);
    }

    static Snapshot fetch(HouseholdClient client, String householdId, String profileId,
            String deviceId, long knownRevision) throws Exception {
        JSONArray all = new JSONArray();
        HashSet<String> unique = new HashSet<>();
        long activeRevision = -1L;
        List<String> validScopes = Arrays.asList("once", "ongoing");
        int cursor = 0;
        // Sixty-four pages of at most 32 entries each cap the list at 2048 approvals; a longer
        // list reaches the throw after the loop.
        for (int pages = 0; pages < 64; pages++) {
            // The revision parameter is added only after the first page, so the later pages are
            // requested against the revision the first page reported. The known parameter is sent
            // only on the first page.
            JSONObject snapshot = client.request(
                    "family/snapshot?profile=" + profileId + "&cursor=" + cursor
                            + (activeRevision < 0L ? "" : "&revision=" + activeRevision)
                            + (pages == 0 && knownRevision >= 0L
                            ? "&known=" + knownRevision : ""),
                    null);
            // A missing household or device field reads as an empty string and fails the
            // comparison, while a missing profile object throws from getJSONObject.
            if (!householdId.equals(snapshot.optString("household"))
                    || !deviceId.equals(snapshot.optString("device"))
                    || !profileId.equals(snapshot.getJSONObject("profile").optString("id"))) {
                throw new IOException("Household permission identity mismatch");
            }
            long revision = snapshot.getLong("revision");
            if (revision < 0L || (activeRevision >= 0L && activeRevision != revision))
                throw new IOException("Household permissions changed during refresh");
            activeRevision = revision;
            // An unchanged reply is honoured only on the first page and only when it echoes
            // knownRevision. For example, a known revision of 7 with a reply of unchanged and
            // revision 8 throws instead of returning null.
            if (pages == 0 && snapshot.optBoolean("unchanged")) {
                if (revision != knownRevision)
                    throw new IOException("Permission revision mismatch");
                return null;
            }
            JSONArray entries = snapshot.getJSONArray("approvals");
            if (entries.length() > 32)
                throw new IOException("Permission page is too large");
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                String source = entry.getString("source");
                String kind = entry.getString("kind");
                String id = entry.getString("id");
                String scope = entry.getString("scope");
                // The source must be 32 lowercase hex characters, and the id must be 1 to 120
                // characters from the allowed set. The source:kind:id key must be new across all
                // pages, so a repeat on a later page also throws.
                if (!source.matches("[a-f0-9]{32}")
                        || !Arrays.asList("channel", "movie", "episode", "series").contains(kind)
                        || !id.matches("[A-Za-z0-9._:-]{1,120}")
                        || !validScopes.contains(scope) || !unique.add(source + ":" + kind + ":" + id)) {
                    throw new IOException("Invalid or duplicate content permission");
                }
                JSONObject row = new JSONObject()
                        .put("source", source).put("kind", kind).put("id", id)
                        .put("scope", scope)
                        .put("title", entry.optString("title", "Approved title"));
                String seriesId = entry.optString("seriesId", "");
                // The seriesId is kept only on episodes and only when it is 1 to 20 digits; any
                // other value is dropped without an error.
                if (kind.equals("episode") && seriesId.matches("[0-9]{1,20}"))
                    row.put("seriesId", seriesId);
                all.put(row);
            }
            if (snapshot.isNull("nextCursor"))
                return new Snapshot(householdId, profileId, deviceId, activeRevision, all);
            int next = snapshot.getInt("nextCursor");
            // The cursor must strictly increase, which keeps a server that repeats or rewinds a
            // cursor from looping until the page cap.
            if (next <= cursor)
                throw new IOException("Permission paging did not advance");
            cursor = next;
        }
        throw new IOException("Household permission list exceeds the supported size");
    }
}
