package com.lanmelix.mgtv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outside-the-house remote: a long-poll relay client that lets the TV be
 * driven through the account service.
 *
 * Loop: POST {answers,wait:true} to remote/next, dispatch the returned requests
 * through {@link PhoneRemoteServer#answer}, fold the replies into the next call.
 */
final class RemoteRelayClient implements Closeable {

    /** Bound on any single relay response. */
    static final int READ_LIMIT = 64 * 1024;

    /** Progress sink for the settings card. Called off the main thread. */
    interface Status {
        void changed(String words);
    }

    private final Context context;
    private final PhoneRemoteServer.Bridge bridge;
    private final Status status;
    private final Thread worker;

    /**
     * Written by close() on the caller's thread and read by the worker, hence volatile.
     */
    private volatile boolean closed;
    private volatile HttpURLConnection active;
    private volatile String words = "Starting…";

    RemoteRelayClient(Context context, PhoneRemoteServer.Bridge bridge, Status status) {
        this.context = context.getApplicationContext();
        this.bridge = bridge;
        this.status = status;
        // The worker starts in the constructor and runs until close().
        worker = new Thread(this::run, "Contoso-remote-relay");
        // A daemon thread never holds the process open.
        worker.setDaemon(true);
        worker.start();
    }

    /** The current status line. */
    String words() {
        return words;
    }

    private void say(String next) {
        // Only real changes reach the status sink, so each successful poll does not re-notify the
        // settings card.
        if (next.equals(words)) return;
        words = next;
        if (status != null) status.changed(next);
    }

    private void run() {
        // Replies from one batch ride on the next poll. They are replaced only after a call
        // returns, so a failed poll resends them.
        JSONArray answers = new JSONArray();
        int failures = 0;
        while (!closed) {
            String[] pairing;
            try {
                pairing = HouseholdClient.get(context).syncEndpoint();
            } catch (Exception e) {
                // No usable pairing: re-checked periodically rather than busy-looped.
                say("Pair this TV with your Contoso account (Settings › Account) to use the remote away from home.");
                pause(60_000);
                continue;
            }
            try {
                // With wait:true the server may hold the request; the 40 s read timeout bounds how
                // long one poll can block.
                JSONObject reply = call(pairing, "next",
                        new JSONObject().put("answers", answers).put("wait", true), 40_000);
                answers = new JSONArray();
                // Any completed round trip resets the backoff.
                failures = 0;
                say("On · away from home at contoso.example/remote");
                JSONArray requests = reply.optJSONArray("requests");
                if (requests != null) {
                    // Stops dispatching once closed; requests left in the batch get no reply.
                    for (int i = 0; i < requests.length() && !closed; i++) {
                        JSONObject request = requests.optJSONObject(i);
                        if (request == null) continue;
                        answers.put(handle(request));
                    }
                }
            } catch (Failure failure) {
                failures++;
                // 404 and 401 wait a fixed 5 minutes and 1 minute instead of using the growing
                // backoff.
                if (failure.status == 404) {
                    say("Waiting for the Contoso account service update.");
                    pause(300_000);
                } else if (failure.status == 401) {
                    say("Pair this TV with your Contoso account (Settings › Account) to use the remote away from home.");
                    pause(60_000);
                } else {
                    // Anything else: back off and keep trying.
                    pause(backoff(failures));
                }
            } catch (Exception e) {
                // After close() the aborted connection throws; exit quietly instead of reporting
                // it.
                if (closed) return;
                failures++;
                say("Can’t reach contoso.example right now. Trying again…");
                pause(backoff(failures));
            }
        }
    }

    /** 2s, 4s, 8s, … capped at 60s. */
    static long backoff(int failures) {
        // 1 failure gives 2 s, 2 gives 4 s, 5 gives 32 s, and 6 or more would be 64 s, so they are
        // capped at 60 s. 0 or less counts as 1.
        return Math.min(60_000L, 2_000L * (1L << Math.min(5, Math.max(0, failures - 1))));
    }

    /**
     * Turns one relayed request into its reply through the same handler a phone
     * on the local network uses.
     */
    private JSONObject handle(JSONObject request) throws JSONException {
        String id = request.optString("id");
        try {
            // Query values are flattened to strings through optString.
            Map<String, String> params = new HashMap<>();
            JSONObject query = request.optJSONObject("query");
            if (query != null) {
                Iterator<String> keys = query.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    params.put(k, query.optString(k));
                }
            }
            bridge.phoneSeen();
            PhoneRemoteServer.Answer answer = PhoneRemoteServer.answer(bridge,
                    request.optString("method", "GET"), request.optString("path"),
                    params, request.optString("body", ""));
            // Wrap plain-text answers in a JSON message so the body is always JSON.
            String body = answer.type.startsWith("application/json")
                    ? answer.body
                    : new JSONObject().put("message", answer.body).toString();
            // The reply carries the request's id, "" when absent, so each reply can be matched to
            // its request.
            return new JSONObject().put("id", id).put("status", answer.status).put("body", body);
        } catch (Exception e) {
            // One malformed request must not poison the batch; the reply is fixed.
            return new JSONObject().put("id", id).put("status", 400).put("body", "{\"error\":\"bad_request\"}");
        }
    }

    /**
     * Asks the server for a guest code — POST remote/guest-code. Blocking; the
     * caller must be on a background thread.
     *
     * @throws Failure when the server answers with an error status
     */
    static JSONObject guestCode(Context context) throws Exception {
        String[] pairing = HouseholdClient.get(context).syncEndpoint();
        return call(pairing, "guest-code", new JSONObject(), 15_000, null);
    }

    /**
     * The phones using the remote — POST remote/guests. Blocking; the caller must
     * be on a background thread.
     *
     * @throws Failure when the server answers with an error status
     */
    static JSONObject guests(Context context) throws Exception {
        String[] pairing = HouseholdClient.get(context).syncEndpoint();
        return call(pairing, "guests", new JSONObject(), 15_000, null);
    }

    /**
     * Removes phones — POST remote/guests/remove: {@code {id}} for one, {@code {all:true}}
     * when {@code id} is null.
     *
     * @throws Failure when the server answers with an error status
     */
    static void removeGuests(Context context, String id) throws Exception {
        String[] pairing = HouseholdClient.get(context).syncEndpoint();
        // A null id removes every phone.
        JSONObject body = id == null
                ? new JSONObject().put("all", true)
                : new JSONObject().put("id", id);
        call(pairing, "guests/remove", body, 15_000, null);
    }

    /** One round trip to a remote/* route. The instance form is tracked so close()
     *  can abort it; the static form serves one-shot calls. */
    private JSONObject call(String[] pairing, String route, JSONObject body, int readTimeout)
            throws Exception {
        // Passing this lets close() find and abort the open connection.
        return call(pairing, route, body, readTimeout, this);
    }

    private static JSONObject call(String[] pairing, String route, JSONObject body,
                                   int readTimeout, RemoteRelayClient owner) throws Exception {
        // pairing[0] is the base URL and pairing[1] the bearer token.
        HttpURLConnection connection = (HttpURLConnection)
                new URL(pairing[0] + "/api/account/device/remote/" + route).openConnection();
        if (owner != null) {
            // The connection is published before closed is checked. close() sets closed and then
            // reads active, so either close() sees this connection or this check sees closed.
            owner.active = connection;
            if (owner.closed) {
                // close() already ran and will not see this connection.
                connection.disconnect();
                throw new IOException("closed");
            }
        }
        // A redirect is not followed; it comes back as a 3xx status and ends in Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + pairing[1]);
        connection.setRequestProperty("User-Agent", "Contoso");
        try {
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int status = connection.getResponseCode();
            // Error bodies are read too, so the server's message reaches Failure.
            InputStream stream = status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            if (stream == null) throw new Failure(status, "Account service is unavailable");
            // Bounded read.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = stream) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked before writing, so at most READ_LIMIT (64 KiB) is buffered. An
                    // oversized reply throws a plain IOException, not Failure.
                    if (bytes.size() + read > READ_LIMIT) {
                        throw new IOException("Reply too large");
                    }
                    bytes.write(buffer, 0, read);
                }
            }
            JSONObject reply;
            try {
                reply = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                // A body that is not JSON fails with the HTTP status, even on 200.
                throw new Failure(status, "Unexpected reply");
            }
            // Only 200 is success; other 2xx and 3xx codes become Failure.
            if (status != 200) {
                throw new Failure(status, reply.optString("message", "Request failed"));
            }
            return reply;
        } finally {
            connection.disconnect();
            // Cleared only if still this connection, so a newer one stays visible to close().
            if (owner != null && owner.active == connection) owner.active = null;
        }
    }

    /** Sleeps in short slices so close() is honoured promptly even mid-backoff;
     *  returns early when interrupted. */
    private void pause(long millis) {
        long until = System.currentTimeMillis() + millis;
        while (!closed && System.currentTimeMillis() < until) {
            try {
                // Sleeps at most 500 ms at a time, so closed is rechecked at least that often.
                Thread.sleep(Math.min(500, until - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                // close() interrupts the worker; returning lets run() see closed.
                return;
            }
        }
    }

    @Override
    public void close() {
        // A repeated close() returns here without a second leave call.
        if (closed) return;
        closed = true;
        HttpURLConnection pending = active;
        active = null;
        worker.interrupt();
        // Best-effort: abort the open poll and tell the server, off the caller's thread.
        new Thread(() -> {
            if (pending != null) {
                try {
                    pending.disconnect();
                } catch (Throwable ignored) {
                }
            }
            try {
                call(HouseholdClient.get(context).syncEndpoint(),
                        "leave", new JSONObject(), 8_000, null);
            } catch (Exception ignored) {
                // nothing to report
            }
        }, "Contoso-remote-relay-leave").start();
    }

    /**
     * Failure carries the HTTP status. A plain IOException from call() means no usable status.
     */
    static final class Failure extends IOException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
