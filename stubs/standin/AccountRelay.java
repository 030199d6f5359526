/*
 * What the account service stand-in passes between TVs and phones (not part of the app): settings
 * sync (sealed messages between a household's TVs, put back together from their chunks and held
 * in each TV's inbox until acknowledged), settings transfer sessions (a TV's code, a second TV
 * joining it by the typed short code, the uploaded package the other side reads back), and the
 * remote relay (requests from a phone queued for the TV's long poll, the TV's answers handed back
 * to the waiting phone), with guest codes and the phone's side of link codes under /phone/.
 * Sealed data is carried as given; the stand-in never opens it. AccountServer calls it under its
 * lock; the long polls wait on that lock.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountRelay {
    static final long SYNC_WAIT_MS = 20_000, REMOTE_WAIT_MS = 25_000, PHONE_WAIT_MS = 30_000;
    /** A TV that has not polled for this long is treated as away. */
    static final long TV_SEEN_MS = 60_000;
    static final long GUEST_MS = 24 * 60 * 60_000L;

    private final AccountServer server;
    /** Devices (by id) with sync on, to their public key. */
    private final Map<String, String> syncKeys = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> inboxes = new HashMap<>();
    /** Chunks of messages still arriving, by sender|recipient|batch (or session|target for transfers). */
    private final Map<String, String[]> partial = new HashMap<>();
    private final Map<String, JSONObject> transfers = new HashMap<>();
    private final Map<String, String> guestCodes = new HashMap<>();    // device id -> "code|expiry"
    private final Map<String, JSONObject> guests = new LinkedHashMap<>(); // phone key -> guest
    private final Map<String, List<JSONObject>> remoteQueue = new HashMap<>();
    private final Map<String, JSONObject> remoteAnswers = new HashMap<>();
    private final Map<String, Long> tvSeen = new HashMap<>();

    AccountRelay(AccountServer server) { this.server = server; }

    JSONObject handle(AccountServer.Call call) throws Exception {
        AccountServer.Device tv = call.device;
        JSONObject in = call.body;
        switch (call.route) {
            case "sync/register": {
                String key = in.getString("publicKey");
                if (key.isEmpty() || key.length() > 1024) throw new AccountServer.Refusal(400, "BAD_KEY", "Missing public key.");
                boolean joined = !key.equals(syncKeys.put(tv.id, key));
                // The other TVs send their settings to a TV that joins.
                if (joined) for (String other : syncKeys.keySet()) if (!other.equals(tv.id))
                    deliver(other, new JSONObject().put("id", "msg_" + AccountServer.token(6)).put("kind", "joined")
                            .put("from", tv.id).put("fromName", tv.name));
                return new JSONObject().put("devices", syncDevices(tv));
            }
            case "sync/devices": return new JSONObject().put("devices", syncDevices(tv));
            case "sync/send": return send(tv, in);
            case "sync/ack": {
                List<JSONObject> box = inboxes.getOrDefault(tv.id, new ArrayList<>());
                JSONArray acked = in.getJSONArray("messages");
                int removed = 0;
                for (int i = 0; i < acked.length(); i++) {
                    String id = acked.getJSONObject(i).optString("id");
                    removed += box.removeIf(m -> m.optString("id").equals(id)) ? 1 : 0;
                }
                return new JSONObject().put("removed", removed);
            }
            case "sync/leave": syncKeys.remove(tv.id); inboxes.remove(tv.id); return new JSONObject().put("left", true);
            case "transfer/start": return transferStart(tv, in);
            case "transfer/join": return transferJoin(tv, in);
            case "transfer/upload": return transferUpload(tv, in);
            case "transfer/state": return transferState(tv, in);
            case "transfer/cancel": {
                JSONObject session = session(tv, in, false);
                end(session, "ended");
                JSONObject peer = transfers.get(session.optString("peer"));
                if (peer != null) end(peer, "ended");
                return new JSONObject().put("state", "ended");
            }
            case "remote/guest-code": {
                String code = AccountServer.typedCode(6);
                long until = System.currentTimeMillis() + AccountServer.CODE_MS;
                guestCodes.put(tv.id, code + "|" + until);
                return new JSONObject().put("code", code).put("expiresAt", until);
            }
            case "remote/guests": {
                JSONArray list = new JSONArray();
                for (JSONObject guest : guests.values())
                    if (guest.getString("device").equals(tv.id) && live(guest) && !guest.getString("kind").equals("kids"))
                        list.put(new JSONObject().put("id", guest.get("id")).put("name", guest.get("name"))
                                .put("kind", guest.get("kind")).put("until", guest.get("until")));
                return new JSONObject().put("guests", list);
            }
            case "remote/guests/remove": {
                boolean all = in.optBoolean("all");
                String id = in.optString("id");
                int before = guests.size();
                guests.values().removeIf(g -> g.optString("device").equals(tv.id) && (all || g.optString("id").equals(id)));
                return new JSONObject().put("removed", before - guests.size());
            }
            case "remote/leave": {
                tvSeen.remove(tv.id);
                // Phones still waiting on this TV are told it went away.
                for (JSONObject request : remoteQueue.getOrDefault(tv.id, new ArrayList<>()))
                    remoteAnswers.put(request.getString("id"), new JSONObject().put("status", 503)
                            .put("body", new JSONObject().put("message", "The TV stopped the remote.").toString()));
                remoteQueue.remove(tv.id);
                server.lock.notifyAll();
                return new JSONObject().put("left", true);
            }
        }
        throw new AccountServer.Refusal(404, "NOT_FOUND", "Not found");
    }

    /** Signing a TV out ends its sync, relay and guests. */
    void forget(AccountServer.Device tv) {
        syncKeys.remove(tv.id); inboxes.remove(tv.id); tvSeen.remove(tv.id); remoteQueue.remove(tv.id);
        guests.values().removeIf(g -> g.optString("device").equals(tv.id));
    }

    // --- Long polls: sync/inbox and remote/next ---

    JSONObject poll(AccountServer.Call call) throws Exception {
        boolean sync = call.route.equals("sync/inbox");
        String tv = call.device.id;
        long until = System.currentTimeMillis() + (sync ? SYNC_WAIT_MS : REMOTE_WAIT_MS);
        synchronized (server.lock) {
            if (sync && !syncKeys.containsKey(tv)) throw new AccountServer.Refusal(409, "NOT_REGISTERED", "Register this TV for sync first.");
            if (!sync) {
                // Answers to the last batch go back to the phones waiting for them.
                JSONArray answers = call.body.optJSONArray("answers");
                for (int i = 0; answers != null && i < answers.length(); i++) {
                    JSONObject answer = answers.getJSONObject(i);
                    if (remoteAnswers.containsKey(answer.optString("id")))
                        remoteAnswers.put(answer.getString("id"), answer);
                }
                server.lock.notifyAll();
            }
            while (true) {
                if (!sync) tvSeen.put(tv, System.currentTimeMillis());
                List<JSONObject> box = sync ? inboxes.get(tv) : remoteQueue.get(tv);
                if (box != null && !box.isEmpty()) {
                    JSONArray out = new JSONArray();
                    if (sync) box.forEach(out::put);               // kept until acknowledged
                    else { box.forEach(out::put); box.clear(); }  // answered on the next poll
                    return new JSONObject().put(sync ? "messages" : "requests", out);
                }
                long wait = until - System.currentTimeMillis();
                if (!call.body.optBoolean("wait") || wait <= 0) return new JSONObject().put(sync ? "messages" : "requests", new JSONArray());
                server.lock.wait(wait);
            }
        }
    }

    // --- Sync ---

    private JSONArray syncDevices(AccountServer.Device tv) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> entry : syncKeys.entrySet()) {
            AccountServer.Device other = server.byId(entry.getKey());
            if (other == null || other == tv || !other.approved()) continue;
            list.put(new JSONObject().put("id", other.id).put("name", other.name).put("publicKey", entry.getValue()));
        }
        return list;
    }

    private void deliver(String to, JSONObject message) {
        inboxes.computeIfAbsent(to, k -> new ArrayList<>()).add(message);
        server.lock.notifyAll();
    }

    /** One chunk of a sealed message; the whole message reaches the inbox once every chunk is in. */
    private JSONObject send(AccountServer.Device tv, JSONObject in) throws Exception {
        String to = in.getString("to");
        AccountServer.Device recipient = server.byId(to);
        if (recipient == null || recipient == tv || !syncKeys.containsKey(to))
            throw new AccountServer.Refusal(404, "DEVICE_UNKNOWN", "That TV does not sync with this household.");
        String data = chunk(tv.id + "|" + to + "|" + in.getString("message"), in, 48);
        if (data != null)
            deliver(to, new JSONObject().put("id", "msg_" + AccountServer.token(6)).put("from", tv.id).put("fromName", tv.name)
                    .put("senderKey", in.getString("senderKey")).put("iv", in.getString("iv")).put("data", data));
        return new JSONObject().put("received", in.getInt("index"));
    }

    /** Stores one chunk; returns the joined data once all of them arrived, else null. */
    private String chunk(String key, JSONObject in, int limit) throws Exception {
        int index = in.getInt("index"), total = in.getInt("total");
        if (total < 1 || total > limit || index < 0 || index >= total)
            throw new AccountServer.Refusal(400, "BAD_CHUNK", "Chunk " + index + " of " + total + " is out of range.");
        String[] parts = partial.get(key);
        if (parts == null || parts.length != total) partial.put(key, parts = new String[total]);
        parts[index] = in.getString("data");
        for (String part : parts) if (part == null) return null;
        partial.remove(key);
        return String.join("", parts);
    }

    // --- Transfer ---

    private JSONObject transferStart(AccountServer.Device tv, JSONObject in) throws Exception {
        String role = in.optString("role");
        boolean receives = role.equals("receive") || role.equals("restore");
        if (!receives && !role.equals("send") && !role.equals("backup"))
            throw new AccountServer.Refusal(400, "BAD_ROLE", "Unknown transfer role.");
        if (receives && in.optString("publicKey").isEmpty())
            throw new AccountServer.Refusal(400, "BAD_KEY", "Missing public key.");
        String id = "tr_" + AccountServer.token(8);
        String shortCode = AccountServer.typedCode(6);
        JSONObject session = new JSONObject().put("id", id).put("device", tv.id).put("role", role).put("state", "waiting")
                .put("code", AccountServer.typedCode(16)).put("short", shortCode.substring(0, 3) + "-" + shortCode.substring(3))
                .put("expiresAt", System.currentTimeMillis() + AccountServer.CODE_MS);
        if (receives) session.put("publicKey", in.getString("publicKey"));
        transfers.put(id, session);
        JSONObject reply = new JSONObject().put("id", id).put("code", session.get("code")).put("expiresAt", session.get("expiresAt"));
        return role.equals("receive") ? reply.put("short", session.get("short")) : reply;
    }

    private JSONObject session(AccountServer.Device tv, JSONObject in, boolean live) throws Exception {
        JSONObject session = transfers.get(in.optString("id"));
        if (session == null || !session.getString("device").equals(tv.id))
            throw new AccountServer.Refusal(404, "TRANSFER_UNKNOWN", "This transfer ended. Start again.");
        if (live && session.getString("state").equals("ended")) throw new AccountServer.Refusal(410, "TRANSFER_ENDED", "This transfer ended. Start again.");
        if (live && System.currentTimeMillis() >= session.getLong("expiresAt") && !session.getString("state").equals("done"))
            throw new AccountServer.Refusal(410, "TRANSFER_EXPIRED", "This code expired. Start again.");
        return session;
    }

    private void end(JSONObject session, String state) throws JSONException {
        session.put("state", state);
        session.remove("package");
    }

    /** The sending TV joins a receiving TV of the same household by the short code it shows. */
    private JSONObject transferJoin(AccountServer.Device tv, JSONObject in) throws Exception {
        JSONObject sender = session(tv, in, true);
        if (!sender.getString("role").equals("send")) throw new AccountServer.Refusal(400, "BAD_ROLE", "Only a sending TV joins another TV.");
        String typed = in.optString("short").replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        for (JSONObject receiver : transfers.values()) {
            if (!receiver.getString("role").equals("receive") || !receiver.getString("state").equals("waiting")
                    || !receiver.getString("short").replace("-", "").equals(typed)
                    || System.currentTimeMillis() >= receiver.getLong("expiresAt")) continue;
            AccountServer.Device other = server.byId(receiver.getString("device"));
            if (other == null || other == tv) continue;
            sender.put("peer", receiver.get("id")).put("peerPublicKey", receiver.get("publicKey"))
                    .put("peerName", other.name).put("state", "linked");
            receiver.put("peer", sender.get("id")).put("fromName", tv.name).put("state", "linked");
            return new JSONObject().put("peerName", other.name);
        }
        throw new AccountServer.Refusal(404, "CODE_UNKNOWN", "No TV is showing that code. Check the code on your new TV.");
    }

    private JSONObject transferUpload(AccountServer.Device tv, JSONObject in) throws Exception {
        JSONObject sender = session(tv, in, true);
        String target = in.optString("target");
        if (!target.equals("peer")) throw new AccountServer.Refusal(409, "NO_PHONE", "No phone joined this transfer.");
        JSONObject receiver = transfers.get(sender.optString("peer"));
        if (receiver == null) throw new AccountServer.Refusal(409, "NOT_LINKED", "No TV has joined this transfer yet.");
        String data = chunk(sender.getString("id") + "|" + target, in, 64);
        if (data != null) {
            receiver.put("package", new JSONObject().put("senderKey", in.getString("senderKey")).put("iv", in.getString("iv")).put("data", data));
            receiver.put("state", "sent");
            sender.put("state", "sent");
        }
        return new JSONObject().put("received", in.getInt("index"));
    }

    /** The receiving side reads the package once; that finishes the transfer for both TVs. */
    private JSONObject transferState(AccountServer.Device tv, JSONObject in) throws Exception {
        JSONObject session = session(tv, in, true);
        JSONObject reply = new JSONObject().put("id", session.get("id")).put("role", session.get("role"))
                .put("state", session.get("state")).put("expiresAt", session.get("expiresAt"));
        for (String field : new String[] {"peerPublicKey", "peerName", "fromName"})
            if (session.has(field)) reply.put(field, session.get(field));
        if (session.has("package")) {
            reply.put("package", session.remove("package"));
            session.put("state", "done");
            JSONObject sender = transfers.get(session.optString("peer"));
            if (sender != null) sender.put("state", "done");
        }
        return reply;
    }

    // --- Remote relay, phone side ---

    private boolean live(JSONObject guest) {
        long until = guest.optLong("until");
        return until == 0 || System.currentTimeMillis() < until;
    }

    /**
     * /phone/link {code, name}: a phone uses a TV's link code. /phone/guest {code, name}: a phone
     * uses a TV's guest code. /phone/remote {key, method, path, query, body}: a phone's request to
     * the TV, answered when the TV's next poll brings the answer.
     */
    JSONObject phone(String route, JSONObject in) throws Exception {
        synchronized (server.lock) {
            String name = in.optString("name", "Phone").trim();
            if (name.isEmpty() || name.length() > 40) name = "Phone";
            switch (route) {
                case "link": {
                    JSONObject link = server.useLink(in.optString("code"), name);
                    AccountServer.Device tv = server.byId(link.getString("device"));
                    JSONObject guest = guest(link.getString("device"), name, link.getString("scope"), 0);
                    return new JSONObject().put("scope", link.get("scope")).put("key", guest.get("key")).put("tv", tv == null ? "" : tv.name);
                }
                case "guest": {
                    String typed = in.optString("code").replaceAll("[^A-Za-z0-9]", "").toUpperCase();
                    for (Iterator<Map.Entry<String, String>> it = guestCodes.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, String> entry = it.next();
                        String[] value = entry.getValue().split("\\|");
                        if (!value[0].equals(typed) || System.currentTimeMillis() >= Long.parseLong(value[1])) continue;
                        it.remove();   // a guest code works once
                        JSONObject guest = guest(entry.getKey(), name, "guest", System.currentTimeMillis() + GUEST_MS);
                        AccountServer.Device tv = server.byId(entry.getKey());
                        return new JSONObject().put("key", guest.get("key")).put("tv", tv == null ? "" : tv.name).put("until", guest.get("until"));
                    }
                    throw new AccountServer.Refusal(410, "CODE_EXPIRED", "This guest code has expired or was already used.");
                }
                case "remote": return relay(in);
            }
        }
        throw new AccountServer.Refusal(404, "NOT_FOUND", "Not found");
    }

    private JSONObject guest(String device, String name, String kind, long until) throws JSONException {
        String key = AccountServer.token(24);
        JSONObject guest = new JSONObject().put("id", "ph_" + AccountServer.token(6)).put("key", key).put("device", device)
                .put("name", name).put("kind", kind).put("until", until);
        guests.put(key, guest);
        return guest;
    }

    private JSONObject relay(JSONObject in) throws Exception {
        JSONObject guest = guests.get(in.optString("key"));
        if (guest == null || !live(guest) || guest.getString("kind").equals("kids"))
            throw new AccountServer.Refusal(403, "PHONE_UNKNOWN", "This phone can no longer use the TV.");
        String tv = guest.getString("device");
        Long seen = tvSeen.get(tv);
        if (seen == null || System.currentTimeMillis() - seen > TV_SEEN_MS)
            throw new AccountServer.Refusal(503, "TV_AWAY", "The TV is off or its remote from away is not on.");
        String id = "rq_" + AccountServer.token(6);
        JSONObject request = new JSONObject().put("id", id).put("method", in.optString("method", "GET"))
                .put("path", in.getString("path")).put("query", in.optJSONObject("query") == null ? new JSONObject() : in.getJSONObject("query"))
                .put("body", in.optString("body", ""));
        remoteQueue.computeIfAbsent(tv, k -> new ArrayList<>()).add(request);
        remoteAnswers.put(id, new JSONObject());
        server.lock.notifyAll();
        long until = System.currentTimeMillis() + PHONE_WAIT_MS;
        try {
            while (!remoteAnswers.get(id).has("status")) {
                long wait = until - System.currentTimeMillis();
                if (wait <= 0) {
                    List<JSONObject> queue = remoteQueue.get(tv);
                    if (queue != null) queue.removeIf(r -> r.optString("id").equals(id));
                    throw new AccountServer.Refusal(504, "TV_SLOW", "The TV did not answer in time.");
                }
                server.lock.wait(wait);
            }
            JSONObject answer = remoteAnswers.get(id);
            return new JSONObject().put("status", answer.getInt("status")).put("body", answer.optString("body"));
        } finally {
            remoteAnswers.remove(id);
        }
    }
}
