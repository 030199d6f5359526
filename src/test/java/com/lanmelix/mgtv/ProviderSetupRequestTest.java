/*
 * Runs ProviderSetupRequest against a loopback HTTP server that logs each request's User-Agent, to
 * check how player_api requests fall back between agents. Paths under /refusing/ return 403 to
 * every agent but VLC, and paths under /html/ send other agents a web page; every other request
 * gets a small JSON body. The static ProviderApiHttp.acceptedAgent is reset to MG before and after
 * each test, because a fallback stores the accepted agent there and the next test would otherwise
 * start from it.
 */
package com.lanmelix.mgtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** player_api requests fall back through ProviderLoginPolicy's agents and remember the one accepted. */
public class ProviderSetupRequestTest {
    private HttpServer server;
    /**
     * Copy-on-write because the server's handler thread appends while the test thread reads and
     * clears it.
     */
    private final List<String> agents = new CopyOnWriteArrayList<>();
    private String base;

    @Before public void start() throws Exception {
        ProviderApiHttp.acceptedAgent = RequestName.MG;
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // /refusing/ turns away every agent but VLC; /html/ answers others with a web page.
        server.createContext("/", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            agents.add(agent);
            boolean vlc = RequestName.VLC.equals(agent);
            String path = exchange.getRequestURI().getPath();
            int status = path.startsWith("/refusing/") && !vlc ? 403 : 200;
            byte[] body = (vlc || !path.startsWith("/html/") ? "{\"user_info\":{}}" : "<html></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stop() {
        server.stop(0);
        ProviderApiHttp.acceptedAgent = RequestName.MG;
    }

    private String get(String path) throws Exception {
        // Each call uses a new request object and ignores progress reports.
        return new ProviderSetupRequest(10_000).get(base + path, (done, total) -> { });
    }

    @Test public void refusedAgentFallsBackAndIsRemembered() throws Exception {
        assertEquals("{\"user_info\":{}}", get("/refusing/player_api.php?username=u"));
        // MG was tried first and refused, then VLC succeeded.
        assertEquals(List.of(RequestName.MG, RequestName.VLC), agents);
        assertEquals(RequestName.VLC, ProviderApiHttp.acceptedAgent);
        agents.clear();
        get("/refusing/player_api.php?username=u");
        assertEquals(List.of(RequestName.VLC), agents);
    }

    @Test public void pageInsteadOfJsonIsRetried() throws Exception {
        assertEquals("{\"user_info\":{}}", get("/html/player_api.php"));
        assertEquals(RequestName.VLC, ProviderApiHttp.acceptedAgent);
    }

    @Test public void otherAddressesAreNotRetried() throws Exception {
        try {
            get("/refusing/get.php");
            fail();
        } catch (ProviderSetupRequest.HttpFailure e) {
            assertEquals(403, e.status);
        }
        assertEquals(List.of(RequestName.MG), agents);
        assertEquals(RequestName.MG, ProviderApiHttp.acceptedAgent);
    }

    @Test public void loginPolicyRules() {
        // 403 counts as a refused agent, while 404 does not.
        assertTrue(ProviderLoginPolicy.agentRefused(403));
        assertFalse(ProviderLoginPolicy.agentRefused(404));
        assertTrue(ProviderLoginPolicy.serverFolder("/iptv"));
        assertTrue(ProviderLoginPolicy.serverFolder("/panel/c"));
        // serverFolder accepts the short folder paths above and rejects a script path and a live
        // stream path ending in an id.
        assertFalse(ProviderLoginPolicy.serverFolder("/index.php"));
        assertFalse(ProviderLoginPolicy.serverFolder("/live/u/p/123"));
        assertTrue(ProviderLoginPolicy.API_REQUEST_KEYS.contains("action"));
    }
}
