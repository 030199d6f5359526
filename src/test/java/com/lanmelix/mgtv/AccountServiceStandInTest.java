package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.AccountServer;
import standin.MediaServer;

/**
 * The calls HouseholdClient, HouseholdPanel, FamilyPermissions, KidsAccessController and
 * SettingsSync make, sent as they send them (Bearer identity, JSON POST or GET), against the
 * account service stand-in; and ServerConnectPage's pairing against the media server stand-in.
 * Plain HTTP: those client classes are still out of the build.
 */
public class AccountServiceStandInTest {
    private static final String TV = "tv-identity-aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
    private static final String OTHER_TV = "tv-identity-bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb";
    private static final String SOURCE = "0123456789abcdef0123456789abcdef";
    private AccountServer server;
    private String base;
    private int status;

    @Before public void start() throws Exception {
        server = new AccountServer(new InetSocketAddress("127.0.0.1", 0), "Test household").start();
        base = "http://127.0.0.1:" + server.port();
    }

    @After public void stop() { server.close(); }

    @Test public void pairingWaitsForApprovalAndNoReplyCarriesAnAccessGrant() throws Exception {
        // HouseholdPanel.pair checks the status before asking for a code, so an unknown TV is no error.
        assertEquals("unpaired", call(TV, "status", null, null).getString("status"));
        String code = call(TV, "pair", new JSONObject().put("name", "Living room"), null).getString("code");
        assertTrue(code.matches("[0-9A-Fa-f]{10}"));
        assertEquals("pending", call(TV, "status", null, null).getString("status"));
        assertEquals(401, fails(TV, "me"));

        post("/account/approve", "code=" + code.substring(0, 5) + "-" + code.substring(5));
        JSONObject approved = call(TV, "status", null, null);
        assertEquals("approved", approved.getString("status"));
        JSONObject devices = call(TV, "devices", null, null);
        assertEquals(approved.getJSONObject("account").getString("id"), devices.getString("household"));
        assertEquals(approved.getJSONObject("device").getString("id"), devices.getString("currentDevice"));

        // The licence check takes a grant only from an "entitlement" field: none is ever sent.
        for (String route : new String[] {"status", "me", "provider-connected"}) {
            JSONObject reply = call(TV, route, route.equals("provider-connected") ? new JSONObject() : null, null);
            assertFalse(route, reply.has("entitlement"));
            assertEquals("not_started", reply.getJSONObject("account").getJSONObject("trial").getString("state"));
        }
    }

    @Test public void familyApprovalsPageAtOneRevisionAndGateViewingTime() throws Exception {
        pair(TV);
        call(TV, "kids/setup-pin", new JSONObject().put("pin", "2468"), null);
        assertEquals(401, fails(TV, "family/parent/unlock", new JSONObject().put("pin", "1111")));
        String parent = call(TV, "family/parent/unlock", new JSONObject().put("pin", "2468"), null).getString("authorization");
        String kid = call(TV, "family/parent/profiles", new JSONObject().put("name", "Mia").put("kind", "kids"), parent)
                .getJSONObject("profile").getString("id");
        JSONArray allDay = new JSONArray();
        for (int i = 0; i < 7; i++) allDay.put(new JSONArray().put(new JSONArray().put(0).put(1440)));
        call(TV, "family/parent/schedule", new JSONObject().put("profile", kid).put("policy", new JSONObject()
                .put("timeZone", "UTC").put("dailyMinutes", 60).put("days", allDay)), parent);

        JSONObject movie = new JSONObject().put("source", SOURCE).put("kind", "movie").put("id", "0").put("title", "Film 0");
        JSONObject allocate = new JSONObject().put("profile", kid).put("content", movie);
        assertEquals(403, fails(TV, "family/allocate", allocate));
        for (int i = 0; i < 33; i++) {
            JSONObject content = new JSONObject(movie.toString()).put("id", String.valueOf(i));
            String request = call(TV, "family/requests", new JSONObject().put("profile", kid).put("content", content), null).getString("id");
            call(TV, "family/parent/requests/decide", new JSONObject().put("id", request).put("approve", true)
                    .put("scope", "ongoing").put("resolved", content), parent);
        }

        // FamilyPermissions.fetch: echoed identity, at most 32 a page, a cursor that advances.
        String route = "family/snapshot?profile=" + kid + "&cursor=0";
        JSONObject first = call(TV, route, null, null);
        assertEquals(call(TV, "me", null, null).getJSONObject("account").getString("id"), first.getString("household"));
        assertEquals(32, first.getJSONArray("approvals").length());
        long revision = first.getLong("revision");
        JSONObject last = call(TV, "family/snapshot?profile=" + kid + "&cursor=" + first.getInt("nextCursor") + "&revision=" + revision, null, null);
        assertEquals(1, last.getJSONArray("approvals").length());
        assertTrue(last.isNull("nextCursor"));
        assertTrue(call(TV, route + "&known=" + revision, null, null).getBoolean("unchanged"));

        // KidsAccessController.adopt: a grant for this household, profile and device, asked again the same.
        JSONObject grant = call(TV, "family/allocate", allocate, null);
        assertTrue(grant.getBoolean("allowed"));
        assertEquals(kid, grant.getString("profile"));
        assertTrue(grant.getLong("grantedMs") > 0 && grant.getLong("expiresAt") > grant.getLong("serverNowMs"));
        assertEquals(grant.getString("id"), call(TV, "family/allocate", allocate, null).getString("id"));

        call(TV, "family/parent/approvals/revoke", new JSONObject().put("profile", kid).put("content", movie), parent);
        assertEquals(409, fails(TV, "family/snapshot?profile=" + kid + "&cursor=32&revision=" + revision));
    }

    @Test public void syncMessagesArriveWholeAndStayUntilAcknowledged() throws Exception {
        pair(TV);
        pair(OTHER_TV);
        call(TV, "sync/register", new JSONObject().put("publicKey", "key-1"), null);
        call(OTHER_TV, "sync/register", new JSONObject().put("publicKey", "key-2"), null);
        JSONObject other = call(TV, "sync/devices", new JSONObject(), null).getJSONArray("devices").getJSONObject(0);
        assertEquals("key-2", other.getString("publicKey"));
        for (int index : new int[] {1, 0})
            call(TV, "sync/send", new JSONObject().put("to", other.getString("id")).put("message", "batch")
                    .put("index", index).put("total", 2).put("senderKey", "s").put("iv", "v")
                    .put("data", index == 0 ? "sealed-" : "text"), null);

        JSONArray inbox = call(OTHER_TV, "sync/inbox", new JSONObject().put("wait", false), null).getJSONArray("messages");
        assertEquals(1, inbox.length());
        assertEquals("sealed-text", inbox.getJSONObject(0).getString("data"));
        call(OTHER_TV, "sync/ack", new JSONObject().put("messages", inbox), null);
        assertEquals(0, call(OTHER_TV, "sync/inbox", new JSONObject().put("wait", false), null).getJSONArray("messages").length());
    }

    @Test public void mediaServerPairsOnlyWithItsCurrentCodeOnce() throws Exception {
        try (MediaServer media = new MediaServer(new InetSocketAddress("127.0.0.1", 0), "Den").start()) {
            String pair = "http://127.0.0.1:" + media.port() + "/api/pair";
            String code = media.code();
            String wrong = code.equals("000000") ? "000001" : "000000";
            assertEquals("Wrong pairing code", send(pair, null, new JSONObject().put("pin", wrong).put("device", "TV"), null).getString("error"));
            assertEquals(403, status);
            JSONObject paired = send(pair, null, new JSONObject().put("pin", code).put("device", "TV"), null);
            assertEquals("Den", paired.getString("server"));
            assertFalse(paired.getString("token").isEmpty());
            send(pair, null, new JSONObject().put("pin", code).put("device", "TV"), null);
            assertEquals(403, status);
        }
    }

    private void pair(String tv) throws Exception {
        String code = call(tv, "pair", new JSONObject().put("name", tv), null).getString("code");
        post("/account/approve", "code=" + code);
    }

    private JSONObject call(String tv, String route, JSONObject body, String parent) throws Exception {
        JSONObject reply = send(base + "/api/account/device/" + route, tv, body, parent);
        assertEquals(route + ": " + reply, 200, status);
        return reply;
    }

    private int fails(String tv, String route) throws Exception { return fails(tv, route, null); }

    private int fails(String tv, String route, JSONObject body) throws Exception {
        send(base + "/api/account/device/" + route, tv, body, null);
        return status;
    }

    /** As HouseholdClient.request: Bearer identity, POST with a JSON body or GET without one. */
    private JSONObject send(String url, String tv, JSONObject body, String parent) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (tv != null) connection.setRequestProperty("Authorization", "Bearer " + tv);
        if (parent != null) connection.setRequestProperty("X-MG-Family-Parent", parent);
        if (body != null) {
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        status = connection.getResponseCode();
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, connection.getResponseCode());
    }
}
