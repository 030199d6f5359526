/*
 * Runs a loopback socket server that answers one request per connection from a scripted list, to
 * test how a recording feed reconnects. Each "break" answer sends 40 TS packets under a far larger
 * Content-Length and closes, so the reader sees the stream end early. Each "404" answer refuses
 * the request. RecordingAwareDataSource.record opens the feed for a session and retries after
 * breaks following the session's reconnect policy. Once the source refuses, the session stops with
 * an error, while a refused first connection makes record throw instead.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingAwareDataSourceTest {
    @Rule public final FreshApp fresh = new FreshApp();
    /**
     * The scope is shared by the source limit and the session key, and setSourceLimit caps it at
     * one.
     */
    private static final String SCOPE = "tuner:FEED0001";
    private ServerSocket server;
    /**
     * Counts requests across both tests' sessions; the server thread increments it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /** One answer per request, in order: "break" sends TS and drops the line, "404" refuses. */
    private volatile String[] answers;

    @Before public void serve() throws IOException {
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    byte[] head = new byte[4096];
                    // The request head is read only to consume it; the answer depends solely on
                    // the request count.
                    socket.getInputStream().read(head);
                    // Past the end of the list the last answer repeats, so any later request also
                    // gets 404.
                    String answer = answers[Math.min(requests.getAndIncrement(), answers.length - 1)];
                    OutputStream out = socket.getOutputStream();
                    if (answer.equals("404")) {
                        out.write("HTTP/1.1 404 Not Found\r\nConnection: close\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    } else {
                        // Promises more than it sends, so the reader sees a broken stream.
                        out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Type: video/mp2t\r\n"
                                + "Content-Length: 10000000\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        // 40 packets of 188 bytes, each starting with the 0x47 sync byte and zero
                        // elsewhere.
                        byte[] packets = new byte[188 * 40];
                        for (int i = 0; i < packets.length; i += 188) packets[i] = 0x47;
                        out.write(packets);
                    }
                    out.flush();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if accept is still blocked.
        thread.setDaemon(true);
        thread.start();
        SingleConnectionDataSource.setSourceLimit(SCOPE, 1);
    }

    @After public void stop() throws IOException {
        server.close();
    }

    private String url() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/live/7.ts";
    }

    private RecordingService.Session session(Context context) {
        RecordingService.Session session = new RecordingService.Session(context, SCOPE + ":7", url());
        session.preparing = true;
        session.recording = true;
        return session;
    }

    @Test public void feedReconnectsByThePolicyUntilTheSourceRefuses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        answers = new String[]{"break", "break", "404"};
        RecordingService.Session session = session(context);
        RecordingAwareDataSource.Connection connection =
                RecordingAwareDataSource.record(context, url(), SCOPE, session);
        // record attaches the connection it returns to the session.
        assertSame(connection, session.connection);
        // Retries wait 1 s, then 2 s; the 404 ends the feed.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!session.stopped && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(session.stopped);
        // Three requests: two breaks, then the 404.
        assertEquals(3, requests.get());
        // Two reconnect attempts were counted, one after each break.
        assertEquals(2, session.reception.totalAttempts());
        assertEquals("The recording source stopped receiving. Available footage was retained.", session.error);

        // A refused first connection fails the start itself.
        RecordingService.Session refused = session(context);
        try {
            RecordingAwareDataSource.record(context, url(), SCOPE, refused);
            fail("expected the start to fail");
        } catch (IOException expected) {
            assertEquals(404, ProviderLoadErrorPolicy.responseCode(expected));
        }
        // The refused start took exactly one more request, with no retry.
        assertEquals(4, requests.get());
    }
}
