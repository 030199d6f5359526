/*
 * Runs a small HTTP/1.1 server on one bound address. A daemon accept loop hands each local-network
 * connection to a four-thread pool. The pool thread reads the request line and headers, checks the
 * Host header, and routes the request. OPTIONS preflights, static files, hello, ping and POST pair
 * need no key; every other request needs a key that RemoteAuth accepts. The events path keeps its
 * socket open on a thread of its own and pushes state as server-sent events, and the shared
 * streams set caps how many phones follow. close stops the accept loop, the pool and every open
 * stream.
 */
package com.lanmelix.mgtv;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Small HTTP API for the MG Media phone remote. */
final class PhoneRemoteServer implements Closeable {
    /**
     * LIVE_LIMIT sizes both the request pool and the cap on open event streams.
     */
    static final int PORT = 47610, LIVE_LIMIT = 4;
    private final Bridge bridge; private final RemoteAuth auth; private final Assets assets; private final ServerSocket server;
    /**
     * With all four workers busy and the 16-slot queue full, execute throws and serve closes the
     * socket rather than blocking the accept loop.
     */
    private final ThreadPoolExecutor requests = new ThreadPoolExecutor(LIVE_LIMIT, LIVE_LIMIT, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), r -> { Thread t = new Thread(r, "MG-remote-request"); t.setDaemon(true); return t; });
    /**
     * Sockets now following /api/events. stream checks the size and adds under this set's lock,
     * and close iterates it under the same lock.
     */
    private final Set<Socket> streams = Collections.synchronizedSet(new HashSet<>());
    /**
     * lastSaveAt limits authenticated-request saves to one a minute. authority is the host:port
     * that the Host header must match.
     */
    private volatile boolean closed; private volatile long lastSaveAt; private final String authority; private final Runnable save;
    PhoneRemoteServer(InetAddress a, int port, Bridge b, RemoteAuth r, Assets assets, Runnable save) throws IOException {
        // The one-second accept timeout lets serve wake up and re-check closed. authority takes
        // the port from the bound socket, so a requested port of 0 still yields the real port.
        bridge = b; auth = r; this.assets = assets; this.save = save; server = new ServerSocket(); server.setReuseAddress(true); server.bind(new InetSocketAddress(a, port), 8); server.setSoTimeout(1000);
        authority = a.getHostAddress() + ":" + server.getLocalPort();
        Thread t = new Thread(this::serve, "MG-phone-remote"); t.setDaemon(true); t.start();
    }
    String url() { return "http://" + authority + "/"; } String host() { return server.getInetAddress().getHostAddress(); }
    int port() { return server.getLocalPort(); } int following() { return streams.size(); }
    /**
     * Accept timeouts are swallowed so the loop re-checks closed; other IO errors end the loop
     * only once close has run.
     */
    private void serve() { while (!closed) try {
        Socket s = server.accept();
        // Non-local peers are dropped before any byte is read.
        if (!localPeer(s.getInetAddress())) { s.close(); continue; }
        // The ten-second read timeout bounds how long a pool worker waits on a slow client.
        s.setSoTimeout(10000);
        try { s.setKeepAlive(true); s.setTcpNoDelay(true); } catch (IOException ignored) {}
        try { requests.execute(() -> serveClient(s)); } catch (RejectedExecutionException tooMany) { try { s.close(); } catch (IOException ignored) {} }
    } catch (SocketTimeoutException ignored) {} catch (IOException e) { if (closed) return; } }

    /** Accepts only private, link-local and loopback peers. */
    static boolean localPeer(InetAddress a) {
        return a != null && (a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isLoopbackAddress());
    }
    private void serveClient(Socket socket) {
        boolean keepOpen = false;
        try {
            // line throws EOFException on a connection that sends nothing, and the catch turns
            // that into a 400 reply.
            InputStream in = socket.getInputStream(); String first = line(in), parts[] = first.split(" ");
            // At most 48 header lines are read. Names are lower-cased, a repeated header
            // overwrites the earlier one, and lines with no colon after the first character are
            // skipped.
            Map<String, String> h = new HashMap<>(); for (int i = 0; i < 48; i++) { String l = line(in); if (l.isEmpty()) break; int c = l.indexOf(':'); if (c >= 1) h.put(l.substring(0, c).toLowerCase(Locale.US), l.substring(c + 1).trim()); }
            if (parts.length != 3) { reply(socket, 400, "text/plain", "Bad request"); return; }
            String host = h.get("host");
            if (host == null || !(host.equals(authority) || host.equals("127.0.0.1:" + port()) || host.equals("localhost:" + port()))) { reply(socket, 421, "text/plain", "Wrong address"); return; }
            String method = parts[0], target = parts[1], path = target, query = ""; int q = target.indexOf('?'); if (q >= 0) { path = target.substring(0, q); query = target.substring(q + 1); }
            // Every POST body is read before routing, so an oversized or truncated body fails with
            // 400 even on an unknown path.
            Map<String, String> p = params(query); String body = "POST".equals(method) ? body(in, h) : "";
            if ("OPTIONS".equals(method)) { reply(socket, 204, "text/plain", ""); return; }
            if ("GET".equals(method) && !path.startsWith("/api/")) { serveAsset(socket, path); return; }
            if (path.equals("/api/hello")) { reply(socket, 200, "application/json", new JSONObject().put("app", "MG Media").put("tv", bridge.tvName()).put("port", port()).toString()); return; }
            if (path.equals("/api/ping")) { reply(socket, 200, "application/json", "{\"ok\":true}"); return; }
            if (path.equals("/api/pair") && "POST".equals(method)) { pair(socket, body); return; }
            // The header wins whenever it is present, even if empty; otherwise the k query
            // parameter is used.
            String key = h.containsKey("x-mg-key") ? h.get("x-mg-key") : p.get("k"); RemoteAuth.Phone phone = auth.check(key, System.currentTimeMillis());
            if (phone == null) { reply(socket, 401, "application/json", "{\"error\":\"not_paired\",\"message\":\"This phone is not paired with this TV. Pair again with the code on the TV.\"}"); return; }
            // lastSaveAt starts at 0, so the first authenticated request saves.
            if (System.currentTimeMillis() - lastSaveAt > 60000L) { lastSaveAt = System.currentTimeMillis(); save.run(); } bridge.phoneSeen();
            // keepOpen hands the socket to the stream thread, so finally must not close it.
            if (path.equals("/api/events")) { keepOpen = stream(socket); return; }
            if (path.equals("/api/unpair")) { auth.remove(phone.id); save.run(); reply(socket, 200, "application/json", "{\"ok\":true}"); return; }
            Answer a = answer(bridge, method, path, p, body); reply(socket, a.status, a.type, a.body);
        } catch (Exception ignored) { try { reply(socket, 400, "application/json", "{\"error\":\"bad_request\"}"); } catch (IOException ignored2) {} }
        finally { if (!keepOpen) try { socket.close(); } catch (IOException ignored) {} }
    }
    /**
     * The result depends only on the arguments, with no socket involved. serveClient writes the
     * returned Answer as is.
     */
    static Answer answer(Bridge b, String method, String path, Map<String, String> p, String body) throws Exception {
        switch (path) {
            case "/api/state": return new Answer(200, "application/json", b.state().toString());
            // Only POST is allowed, and an empty body parses as {}. A null result from the bridge
            // counts as ok false, and ok false yields 409.
            case "/api/command": { if (!"POST".equals(method)) return new Answer(405, "text/plain", "POST"); RemoteCommand c = RemoteCommand.parse(new JSONObject(body == null || body.isEmpty() ? "{}" : body)); if (c == null) return new Answer(400, "application/json", "{\"error\":\"unknown_command\"}"); JSONObject r = b.command(c); if (r == null) r = new JSONObject().put("ok", false); return new Answer(r.optBoolean("ok") ? 200 : 409, "application/json", r.toString()); }
            case "/api/live": return new Answer(200, "application/json", b.live(get(p, "q", "")).toString());
            // intParam clamps the page to the range 0 to 500.
            case "/api/vod": return new Answer(200, "application/json", b.vod(get(p, "what", "movies"), get(p, "category", ""), intParam(p.get("page")), get(p, "q", "")).toString());
            case "/api/episodes": return new Answer(200, "application/json", b.episodes(get(p, "series", "")).toString());
            default: return new Answer(404, "text/plain", "Not found");
        }
    }
    /**
     * Malformed JSON throws before the try and reaches serveClient's 400 handler. A refusal
     * becomes 403, with the reason name lower-cased. On success, the state is saved before the
     * bridge hears of the new phone.
     */
    private void pair(Socket socket, String body) throws Exception { JSONObject in = new JSONObject(body); try { RemoteAuth.Paired pr = auth.pair(in.optString("code"), in.optString("name"), System.currentTimeMillis()); save.run(); bridge.paired(RemoteAuth.cleanName(in.optString("name"))); reply(socket, 200, "application/json", new JSONObject().put("key", pr.key).put("phone", pr.phoneId).put("tv", bridge.tvName()).put("host", host()).put("port", port()).toString()); } catch (RemoteAuth.PairingRefused e) { reply(socket, 403, "application/json", new JSONObject().put("error", e.reason.name().toLowerCase(Locale.US)).put("message", e.words()).toString()); } }
    /**
     * Under the set's lock, a follower beyond LIVE_LIMIT gets 429. The thread clears the read
     * timeout, sends headers with no Content-Length, and then polls state every 500 ms. It writes
     * an event only when the JSON has changed, and a comment line after 15 s of silence. Any write
     * error ends the loop, and finally drops the socket from the set.
     */
    private boolean stream(Socket socket) throws IOException { synchronized (streams) { if (streams.size() >= LIVE_LIMIT) { reply(socket, 429, "application/json", "{\"error\":\"too_many_phones\",\"message\":\"4 phones already follow this TV.\"}"); return false; } streams.add(socket); } Thread t = new Thread(() -> { try (Socket s = socket) { s.setSoTimeout(0); OutputStream out = s.getOutputStream(); out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-store\r\nConnection: keep-alive\r\n" + cors() + "\r\n").getBytes(StandardCharsets.US_ASCII)); out.flush(); String last = ""; long lastWrite = 0; while (!closed && !s.isClosed()) { String json = bridge.state().toString(); long now = System.currentTimeMillis(); if (!json.equals(last)) { out.write(("event: state\ndata: " + json + "\n\n").getBytes(StandardCharsets.UTF_8)); out.flush(); last = json; lastWrite = now; } else if (now - lastWrite >= 15000) { out.write(": still here\n\n".getBytes(StandardCharsets.US_ASCII)); out.flush(); lastWrite = now; } Thread.sleep(500); } } catch (Exception ignored) {} finally { streams.remove(socket); } }, "MG-remote-follow"); t.setDaemon(true); t.start(); return true; }
    /** Serves only allow-listed app-shell files by name; accepts no filesystem paths. */
    private void serveAsset(Socket socket, String path) throws IOException {
        // "/app.js" becomes "app.js" and passes. "/a/b.js", "/../x.js" and upper-case names fail
        // the pattern.
        String name = path.equals("/") || path.isEmpty() ? "index.html" : path.substring(1);
        if (!name.matches("[a-z0-9-]+\\.(html|js|css|png|webmanifest|svg)")) { reply(socket, 404, "text/plain", "Not found"); return; }
        byte[] data; try { data = assets.read(name); } catch (IOException e) { reply(socket, 404, "text/plain", "Not found"); return; }
        // The pattern allows only these extensions, so the final branch serves .webmanifest.
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".js") ? "text/javascript; charset=utf-8" : name.endsWith(".css") ? "text/css; charset=utf-8" : name.endsWith(".png") ? "image/png" : name.endsWith(".svg") ? "image/svg+xml" : "application/manifest+json";
        reply(socket, 200, type, data);
    }
    private static String cors() { return "Access-Control-Allow-Origin: *\r\nAccess-Control-Allow-Headers: Content-Type, X-MG-Key\r\nAccess-Control-Allow-Methods: GET, POST, OPTIONS\r\nAccess-Control-Allow-Private-Network: true\r\n"; }
    private static void reply(Socket socket, int status, String type, String body) throws IOException { reply(socket, status, type, body.getBytes(StandardCharsets.UTF_8)); }
    /**
     * The status text is only OK or Error. Connection: close matches serveClient closing every
     * socket except a stream's.
     */
    private static void reply(Socket socket, int status, String type, byte[] bytes) throws IOException { String head = "HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Error") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length + "\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nReferrer-Policy: no-referrer\r\nConnection: close\r\n" + cors() + "\r\n"; OutputStream out = socket.getOutputStream(); out.write(head.getBytes(StandardCharsets.US_ASCII)); out.write(bytes); out.flush(); }
    /**
     * Reads byte by byte up to '\n', and trim drops the '\r'. A line over 8192 bytes throws. EOF
     * after some bytes returns them, and EOF with none throws EOFException.
     */
    private static String line(InputStream in) throws IOException { ByteArrayOutputStream b = new ByteArrayOutputStream(); for (int c; (c = in.read()) != -1; ) { if (c == '\n') return new String(b.toByteArray(), StandardCharsets.US_ASCII).trim(); if (b.size() >= 8192) throw new IOException("Line too long"); b.write(c); } if (b.size() == 0) throw new EOFException(); return new String(b.toByteArray(), StandardCharsets.US_ASCII).trim(); }
    /**
     * A missing or unparsable Content-Length means 0. Above 4096 or below 0 throws. The loop
     * repeats because read may return fewer bytes than asked.
     */
    private static String body(InputStream in, Map<String,String> h) throws IOException { int n = 0; try { n = Integer.parseInt(get(h, "content-length", "0")); } catch (NumberFormatException ignored) {} if (n < 0 || n > 4096) throw new IOException("Body too large"); byte[] b = new byte[n]; for (int i = 0; i < n; ) { int r = in.read(b, i, n - i); if (r < 0) throw new EOFException(); i += r; } return new String(b, StandardCharsets.UTF_8); }
    private static String get(Map<String,String>m,String k,String d) { String v=m.get(k); return v==null?d:v; }
    /**
     * "a=1&b&a=2" yields a=2 and b="". A pair that fails to decode is skipped.
     */
    static Map<String,String> params(String query) { Map<String,String>m=new HashMap<>(); if(query==null||query.isEmpty())return m; for(String p:query.split("&")){String[]x=p.split("=",2);try{m.put(URLDecoder.decode(x[0],"UTF-8"),x.length==2?URLDecoder.decode(x[1],"UTF-8"):"");}catch(Exception ignored){}} return m; }
    /**
     * "900" gives 500, "-3" gives 0, and null or non-numeric gives 0.
     */
    private static int intParam(String v){try{return Math.max(0,Math.min(500,Integer.parseInt(v)));}catch(Exception e){return 0;}}
    /**
     * closed is set first so serve and the stream loops stop. shutdownNow interrupts the pool
     * workers, and each closed stream socket ends its follower thread.
     */
    @Override public void close() { closed = true; try { server.close(); } catch (IOException ignored) {} requests.shutdownNow(); synchronized (streams) { for (Socket s : streams) try { s.close(); } catch (IOException ignored) {} streams.clear(); } }
    /**
     * Callbacks into the TV side that supply state, run commands and list catalog data.
     */
    interface Bridge { JSONObject state(); JSONObject command(RemoteCommand c); JSONObject live(String q); JSONObject vod(String k,String c,int p,String q); JSONObject episodes(String id); void paired(String name); void phoneSeen(); String tvName(); }
    /** Reads a bundled app-shell file by name. */
    interface Assets { byte[] read(String name) throws IOException; }
    /**
     * Status, content type and body, as later written by reply.
     */
    static final class Answer { final int status; final String type, body; Answer(int s,String t,String b){status=s;type=t;body=b;}}
}
