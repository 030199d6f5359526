/*
 * Exercises the phone remote's three layers. RemoteAuth issues one-use pairing codes, counts wrong
 * tries, locks pairing and stores key fingerprints; RemoteCommand.parse accepts only known
 * commands with bounded values; PhoneRemoteServer serves listed asset files and forwards commands
 * from paired phones to a Bridge. The server test starts a real server on a loopback port and
 * speaks raw HTTP through request, one connection per call.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the phone remote rests on: the pairing code, the commands a phone may send, and what the server answers. */
public class PhoneRemoteRulesTest {

    @Test public void theCodeWorksOnceAndFiveWrongCodesLockPairingForAMinute() throws Exception {
        // Codes come out in turn (0000, 0001, ...), so a new code always differs from the last.
        RemoteAuth auth = new RemoteAuth(new SecureRandom() {
            // Returns 0, 1, 2 and so on modulo the bound, so the codes are predictable.
            int next;
            @Override public int nextInt(int bound) { return next++ % bound; }
        });
        long now = 1_000_000;
        String code = auth.code(now);
        // The name comes back without its angle brackets, as the check below shows.
        RemoteAuth.Paired paired = auth.pair(code, "Ann's <phone>", now);
        assertEquals("Ann's phone", auth.check(paired.key, now).name);
        // Using the same code again is refused, because a code works once.
        assertRefused(auth, code, now, RemoteAuth.Refusal.WRONG_CODE);

        // The spent code was the first of five wrong codes in a row; the fifth locks pairing.
        for (int i = 1; i < RemoteAuth.MAX_TRIES; i++) assertRefused(auth, code, now, RemoteAuth.Refusal.WRONG_CODE);
        // The fifth wrong try set the lock, so even a fresh code one millisecond later is refused
        // as LOCKED; once LOCK_MS has passed, pairing succeeds again.
        assertRefused(auth, auth.code(now), now + 1, RemoteAuth.Refusal.LOCKED);
        auth.pair(auth.code(now + RemoteAuth.LOCK_MS), "Ben", now + RemoteAuth.LOCK_MS);

        // Only fingerprints are kept: a saved and loaded TV still knows the key, and never holds it.
        RemoteAuth loaded = new RemoteAuth();
        // save returns text that load restores; the key itself must not appear in it.
        loaded.load(auth.save());
        assertFalse(auth.save().contains(paired.key));
        assertNotNull(loaded.check(paired.key, now));
        // Dropping the first character and appending 0 keeps the length but changes the key, so
        // the check must fail.
        assertNull(loaded.check(paired.key.substring(1) + "0", now));
    }

    @Test public void onlyKnownCommandsWithBoundedValuesPass() throws Exception {
        assertEquals(RemoteCommand.Kind.KEY, parse("key", "down").kind);
        assertNull(parse("key", "OK"));
        assertNull(parse("action", "reboot"));
        assertNull(parse("number", "123456"));
        assertNull(parse("sleep", "45"));
        // Sleep with show parses and gives -1 minutes, while 45 was refused above.
        assertEquals(-1, parse("sleep", "show").sleepMinutes());
        // Typed text loses control characters and is cut to 80 characters.
        assertEquals("ab", parse("type", "a\tb").value);
        assertEquals(80, parse("type", "x".repeat(100)).value.length());
        assertNull(parse("voice", " \n "));
        // play_vod splits the key from the start choice at the bar, and start maps to 2.
        RemoteCommand vod = parse("play_vod", "movie:42|start");
        assertEquals("movie:42", vod.vodKey());
        assertEquals(2, vod.vodStart());
        // A channel id with path segments is refused.
        assertNull(parse("play_channel", "101/../x"));
    }

    @Test public void theServerAnswersItsOwnAddressListedFilesAndPairedPhonesOnly() throws Exception {
        RemoteAuth auth = new RemoteAuth();
        JSONObject[] sent = new JSONObject[1];
        // The bridge records the last command in sent[0], so the test can see whether the server
        // forwarded one.
        PhoneRemoteServer.Bridge tv = new PhoneRemoteServer.Bridge() {
            @Override public JSONObject state() { return new JSONObject(); }
            @Override public JSONObject command(RemoteCommand c) {
                try {
                    return sent[0] = new JSONObject().put("ok", true).put("did", c.toString());
                } catch (Exception impossible) {
                    throw new IllegalStateException(impossible);
                }
            }
            @Override public JSONObject live(String q) { return new JSONObject(); }
            @Override public JSONObject vod(String k, String c, int p, String q) { return new JSONObject(); }
            @Override public JSONObject episodes(String id) { return new JSONObject(); }
            @Override public void paired(String name) { }
            @Override public void phoneSeen() { }
            @Override public String tvName() { return "Den"; }
        };
        // Port 0 picks a free port; the file loader serves only index.html and throws for any
        // other name.
        try (PhoneRemoteServer server = new PhoneRemoteServer(InetAddress.getLoopbackAddress(), 0, tv, auth, name -> {
            if (!name.equals("index.html")) throw new IOException(name);
            return "<p>remote</p>".getBytes(StandardCharsets.UTF_8);
        }, () -> { })) {
            int port = server.port();
            assertTrue(request(port, "GET / HTTP/1.1\r\nHost: 127.0.0.1:" + port, "").contains("<p>remote</p>"));
            // A Host header naming neither the loopback address nor localhost gets 421.
            assertTrue(request(port, "GET / HTTP/1.1\r\nHost: tv.example:" + port, "").startsWith("HTTP/1.1 421"));
            for (String path : new String[] {"/../index.html", "/Index.html", "/a/b.js", "/other.js"}) {
                assertTrue(path, request(port, "GET " + path + " HTTP/1.1\r\nHost: localhost:" + port, "").startsWith("HTTP/1.1 404"));
            }
            String command = "{\"do\":\"number\",\"value\":\"10\"}";
            // A well-formed 64-character key that was never paired gets 401, and nothing reaches
            // the bridge.
            assertTrue(request(port, "POST /api/command HTTP/1.1\r\nHost: localhost:" + port + "\r\nX-MG-Key: " + "a".repeat(64),
                    command).startsWith("HTTP/1.1 401"));
            assertNull(sent[0]);
            // The server shares this RemoteAuth, so a phone paired after it started is accepted at
            // once.
            String key = auth.pair(auth.code(System.currentTimeMillis()), "Ann", System.currentTimeMillis()).key;
            assertTrue(request(port, "POST /api/command HTTP/1.1\r\nHost: localhost:" + port + "\r\nX-MG-Key: " + key,
                    command).startsWith("HTTP/1.1 200"));
            // The command's text joins its kind and value with a colon.
            assertEquals("number:10", sent[0].getString("did"));
        }
    }

    private static RemoteCommand parse(String what, String value) throws Exception {
        return RemoteCommand.parse(new JSONObject().put("do", what).put("value", value));
    }

    private static void assertRefused(RemoteAuth auth, String code, long now, RemoteAuth.Refusal reason) {
        try {
            auth.pair(code, "Phone", now);
            fail("paired with " + code);
        } catch (RemoteAuth.PairingRefused refused) {
            assertEquals(reason, refused.reason);
        }
    }

    /** One request on its own connection, as the server takes them; the whole reply. */
    private static String request(int port, String head, String body) throws Exception {
        // The reply is read to end of stream, so this expects the server to close each connection
        // after one answer.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = socket.getOutputStream();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Content-Length counts UTF-8 bytes, not characters; the head and the blank line go as
            // ASCII.
            out.write((head + "\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            in.transferTo(reply);
            return reply.toString(StandardCharsets.UTF_8);
        }
    }
}
