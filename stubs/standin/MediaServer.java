/*
 * Stand-in for an MG Media Server (not part of the app), pairing only: what the TV's "Pair this
 * TV" page (ServerConnectPage) collects, the server's address and its 6-digit code. The server
 * prints its current code; POST /api/pair {"pin", "device"} answers 200 {"server", "token"} for
 * that code and 403 {"error": "Wrong pairing code"} otherwise. A code works once and lasts ten
 * minutes; the next one is printed.
 *
 * Start: java standin.MediaServer [port] [name] (README: "Stand-ins").
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MediaServer implements AutoCloseable {
    static final long CODE_MS = 10 * 60_000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String name;
    private final HttpServer http;
    private String code;
    private long codeExpiresAt;
    /** Paired TVs: token to the device name the TV sent. */
    private final Map<String, String> paired = new LinkedHashMap<>();

    public MediaServer(InetSocketAddress address, String name) throws IOException {
        this.name = name;
        http = HttpServer.create(address, 0);
        http.createContext("/api/pair", this::pair);
        http.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "media-standin"); thread.setDaemon(true); return thread;
        }));
        newCode();
    }

    public MediaServer start() { http.start(); return this; }
    public int port() { return http.getAddress().getPort(); }
    /** The code this server shows now, as its Settings page would. */
    public synchronized String code() { return code; }
    @Override public void close() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
        MediaServer server = new MediaServer(new InetSocketAddress(port), args.length > 1 ? args[1] : "Home media server").start();
        System.out.println("MG Media Server stand-in \"" + server.name + "\" on http://localhost:" + server.port());
        Thread.currentThread().join();
    }

    private synchronized void newCode() {
        code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codeExpiresAt = System.currentTimeMillis() + CODE_MS;
        System.out.println("Device pairing code: " + code + " (works once, for 10 minutes)");
    }

    private void pair(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) { AccountServer.reply(exchange, 405, new JSONObject().put("error", "Use POST")); return; }
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readNBytes(8192), StandardCharsets.UTF_8));
            String pin = in.optString("pin"), device = in.optString("device").trim();
            if (device.isEmpty() || device.length() > 80) { AccountServer.reply(exchange, 400, new JSONObject().put("error", "Missing device name")); return; }
            synchronized (this) {
                if (System.currentTimeMillis() >= codeExpiresAt) newCode();
                if (!pin.equals(code)) { AccountServer.reply(exchange, 403, new JSONObject().put("error", "Wrong pairing code")); return; }
                String token = AccountServer.token(24);
                paired.put(token, device);
                System.out.println("Paired \"" + device + "\" (" + paired.size() + " TVs paired)");
                newCode();
                AccountServer.reply(exchange, 200, new JSONObject().put("server", name).put("token", token));
            }
        } catch (Exception bad) {
            try { AccountServer.reply(exchange, 400, new JSONObject().put("error", "Request could not be read")); } catch (Exception ignored) { }
        } finally {
            exchange.close();
        }
    }
}
