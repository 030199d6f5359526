/*
 * Stand-in for the household account service (not part of the app). It serves HouseholdClient's
 * <origin>/api/account/device/<route> API with the TV's Bearer identity: pairing (pair, status,
 * approved on this server's /account/ page), me, devices, logout, provider-connected, report,
 * artwork, link/*, and through AccountFamily the kids/* and family/* routes and through
 * AccountRelay the sync/*, transfer/* and remote/* routes, plus the phone side of links, guest
 * codes and the remote relay under /phone/. Everything is kept in memory.
 *
 * As a licence server it always refuses: no reply ever carries an "entitlement" grant, the trial
 * never starts, so everything HouseholdClient gates (canStart, requireStart, cachedAccessReady)
 * stops at its check. It holds no signing key.
 *
 * Start: java standin.AccountServer [port] (README: "Stand-ins"). The TV reaches it through the
 * account page's service address, for example http://localhost:8090.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountServer implements AutoCloseable {
    /** Pairing and link codes last ten minutes, as the TV's pages say. */
    static final long CODE_MS = 10 * 60_000L;
    static final int DEVICE_LIMIT = 5;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One request to the device API, after the caller's identity has been looked up. */
    static final class Call {
        final String route, method, parentAuthorization;
        final Map<String, String> query;
        final JSONObject body;
        final Device device;
        Call(String route, String method, Map<String, String> query, JSONObject body, Device device,
                String parentAuthorization) {
            this.route = route; this.method = method; this.query = query; this.body = body;
            this.device = device; this.parentAuthorization = parentAuthorization;
        }
        String query(String name) throws Refusal {
            String value = query.get(name);
            if (value == null || value.isEmpty()) throw new Refusal(400, "BAD_REQUEST", "Missing " + name + ".");
            return value;
        }
    }

    /** An error reply: HTTP status, the service's code and a message the TV may show. */
    static final class Refusal extends Exception {
        final int status; final String code;
        Refusal(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    /** A TV known by its Bearer identity. */
    static final class Device {
        final String id = "dev_" + token(8), token;
        String name, state = "new", code = "";
        long codeExpiresAt;
        final long created = System.currentTimeMillis();
        Device(String token, String name) { this.token = token; this.name = name; }
        boolean approved() { return "approved".equals(state); }
        /** Approved and signed-out TVs both keep their slot. */
        boolean holdsSlot() { return approved() || "signed_out".equals(state); }
    }

    final Object lock = new Object();
    final String householdId = "hh_" + token(8), householdName;
    final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> links = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    final AccountFamily family = new AccountFamily(this);
    final AccountRelay relay = new AccountRelay(this);
    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "account-standin"); thread.setDaemon(true); return thread;
    });

    public AccountServer(InetSocketAddress address, String householdName) throws IOException {
        this.householdName = householdName;
        http = HttpServer.create(address, 0);
        http.createContext("/", this::serve);
        http.setExecutor(threads);
    }

    public AccountServer start() { http.start(); return this; }
    public int port() { return http.getAddress().getPort(); }
    @Override public void close() { http.stop(0); threads.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        AccountServer server = new AccountServer(new InetSocketAddress(port), "Stand-in household").start();
        System.out.println("Account service stand-in on http://localhost:" + server.port()
                + " (type this as the TV's account service address)");
        System.out.println("Approve a TV's pairing code at http://localhost:" + server.port() + "/account/");
        Thread.currentThread().join();
    }

    static String token(int bytes) {
        byte[] value = new byte[bytes]; RANDOM.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /** Letters and digits without look-alikes (no 0/O, 1/I), for codes people type. */
    static String typedCode(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }

    // --- HTTP ---

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            byte[] raw = read(exchange.getRequestBody());
            if (path.startsWith("/api/account/device/")) {
                reply(exchange, 200, device(exchange, path.substring("/api/account/device/".length()), method, query, raw));
            } else if (path.equals("/account") || path.equals("/account/")) {
                page(exchange, 200, "<h1>Approve a TV</h1><form method=post action=/account/approve>"
                        + "<label>TV code <input name=code autocomplete=off value=''></label> "
                        + "<button>Approve</button></form>"
                        + "<script>var m=/pair=([0-9A-Fa-f]{10})/.exec(location.hash);"
                        + "if(m)document.forms[0].code.value=m[1];</script>");
            } else if (path.equals("/account/approve") && "POST".equals(method)) {
                String code = query(new String(raw, StandardCharsets.UTF_8)).getOrDefault("code", "");
                try { page(exchange, 200, "<p>" + html(approve(code)) + "</p>"); }
                catch (Refusal refusal) { page(exchange, refusal.status, "<p>" + html(refusal.getMessage()) + "</p>"); }
            } else if (path.startsWith("/phone/") && "POST".equals(method)) {
                reply(exchange, 200, relay.phone(path.substring("/phone/".length()), json(raw)));
            } else {
                throw new Refusal(404, "NOT_FOUND", "Not found");
            }
        } catch (Refusal refusal) {
            reply(exchange, refusal.status, error(refusal));
        } catch (JSONException | IllegalArgumentException bad) {
            reply(exchange, 400, error(new Refusal(400, "BAD_REQUEST", "Request could not be read: " + bad.getMessage())));
        } catch (Exception failure) {
            failure.printStackTrace();
            reply(exchange, 500, error(new Refusal(500, "SERVER_ERROR", "The account service failed.")));
        } finally {
            exchange.close();
        }
    }

    private static JSONObject error(Refusal refusal) {
        try { return new JSONObject().put("code", refusal.code).put("message", refusal.getMessage()); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }

    private static byte[] read(InputStream in) throws IOException, Refusal {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            if (out.size() + read > 4 * 1024 * 1024) throw new Refusal(413, "TOO_LARGE", "Request is too large.");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static JSONObject json(byte[] raw) throws JSONException {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    private static void page(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "text/html; charset=utf-8", "<!doctype html><meta name=viewport "
                + "content='width=device-width'><title>Account stand-in</title>" + body);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // --- Device API ---

    private JSONObject device(HttpExchange exchange, String route, String method, Map<String, String> query,
            byte[] raw) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        if (!token.matches("[A-Za-z0-9_-]{20,128}"))
            throw new Refusal(401, "DEVICE_NOT_REGISTERED", "Pair this TV with your MG Media account first.");
        JSONObject body = json(raw);
        // Long polls wait outside the lock (they take it themselves while waiting).
        if (route.equals("sync/inbox") || route.equals("remote/next")) {
            Device device;
            synchronized (lock) { device = approved(token); }
            return relay.poll(new Call(route, method, query, body, device, null));
        }
        synchronized (lock) {
            Device known = devices.get(token);
            switch (route) {
                case "status": return status(known);
                case "pair": return pair(token, body);
            }
            Call call = new Call(route, method, query, body, approved(token),
                    exchange.getRequestHeaders().getFirst("X-MG-Family-Parent"));
            switch (route) {
                case "me": return summary(call.device).put("status", "approved");
                case "devices": return devices(call.device);
                case "logout": return logout(call);
                case "provider-connected":
                    // The trial would start here; this stand-in grants nothing, so it stays not_started.
                    return new JSONObject().put("account", account());
                case "problem-report": return report(call);
                case "artwork": return artwork(call);
                case "link/start": return linkStart(call);
                case "link/status": return linkStatus(call);
            }
            if (route.startsWith("family/") || route.startsWith("kids/")) return family.handle(call);
            if (route.startsWith("sync/") || route.startsWith("transfer/") || route.startsWith("remote/"))
                return relay.handle(call);
            throw new Refusal(404, "NOT_FOUND", "Not found");
        }
    }

    /** The calling TV, which must be approved; others get the reasons HouseholdClient reads. */
    private Device approved(String token) throws Refusal {
        Device device = devices.get(token);
        if (device == null || device.state.equals("new"))
            throw new Refusal(401, "DEVICE_NOT_REGISTERED", "Pair this TV with your MG Media account first.");
        if (!device.approved())
            throw new Refusal(401, "DEVICE_REAUTH_REQUIRED", "Pair this TV with your MG Media account again.");
        return device;
    }

    /**
     * Never fails for a TV the service does not know: HouseholdPanel checks the status before
     * asking for a code, so an unknown TV gets "unpaired" with the code that marks it signed out.
     */
    private JSONObject status(Device device) throws JSONException {
        if (device == null || device.state.equals("new"))
            return new JSONObject().put("status", "unpaired").put("code", "DEVICE_NOT_REGISTERED");
        if (device.approved()) return summary(device).put("status", "approved");
        if (device.state.equals("pending")) {
            if (System.currentTimeMillis() >= device.codeExpiresAt)
                return new JSONObject().put("status", "expired");
            return new JSONObject().put("status", "pending").put("expiresAt", device.codeExpiresAt);
        }
        return new JSONObject().put("status", device.state).put("code", "DEVICE_REAUTH_REQUIRED");
    }

    /** A new code for a TV that is not approved; a signed-out TV keeps its id and its slot. */
    private JSONObject pair(String token, JSONObject body) throws Exception {
        Device device = devices.get(token);
        if (device != null && device.approved()) throw new Refusal(409, "ALREADY_PAIRED", "This TV is already paired.");
        String name = body.optString("name", "").trim();
        if (name.isEmpty() || name.length() > 80) name = "TV";
        if (device == null) { device = new Device(token, name); devices.put(token, device); }
        device.name = name;
        device.state = "pending";
        device.code = token(5).toUpperCase();
        device.codeExpiresAt = System.currentTimeMillis() + CODE_MS;
        System.out.println("TV \"" + name + "\" asks to pair: code " + device.code.substring(0, 5) + "-"
                + device.code.substring(5) + ". Approve it at /account/ on this server.");
        return new JSONObject().put("status", "pending").put("code", device.code).put("expiresAt", device.codeExpiresAt);
    }

    /** The approval step: the household member enters the TV's code. */
    String approve(String typed) throws Refusal {
        String code = typed.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        synchronized (lock) {
            for (Device device : devices.values()) {
                if (!device.state.equals("pending") || !device.code.equals(code) || code.isEmpty()) continue;
                if (System.currentTimeMillis() >= device.codeExpiresAt)
                    throw new Refusal(410, "CODE_EXPIRED", "This TV code has expired. Generate a new one on the TV.");
                long used = devices.values().stream().filter(d -> d != device && d.holdsSlot()).count();
                if (used >= DEVICE_LIMIT)
                    throw new Refusal(409, "DEVICE_LIMIT", "All " + DEVICE_LIMIT + " device slots are in use. Remove a TV first.");
                device.state = "approved"; device.code = "";
                System.out.println("Approved TV \"" + device.name + "\" (" + device.id + ").");
                return "Approved " + device.name + ". The TV updates on its own.";
            }
        }
        throw new Refusal(404, "CODE_UNKNOWN", "No TV is waiting with that code.");
    }

    JSONObject account() throws JSONException {
        return new JSONObject().put("id", householdId).put("name", householdName).put("deviceLimit", DEVICE_LIMIT)
                .put("trial", new JSONObject().put("state", "not_started"));
    }

    private JSONObject summary(Device device) throws JSONException {
        long slots = devices.values().stream().filter(Device::holdsSlot).count();
        return new JSONObject().put("account", account())
                .put("device", new JSONObject().put("id", device.id).put("name", device.name))
                .put("deviceCount", slots);
    }

    private JSONObject devices(Device caller) throws JSONException {
        JSONArray list = new JSONArray();
        for (Device device : devices.values()) {
            if (!device.holdsSlot()) continue;
            list.put(new JSONObject().put("id", device.id).put("name", device.name).put("state", device.state)
                    .put("created", device.created));
        }
        return new JSONObject().put("household", householdId).put("currentDevice", caller.id).put("devices", list);
    }

    /** Signing out ends this TV's parent unlocks, sync and relay; retainRegistration keeps its slot. */
    private JSONObject logout(Call call) throws JSONException {
        family.forget(call.device);
        relay.forget(call.device);
        if (call.body.optBoolean("retainRegistration")) call.device.state = "signed_out";
        else devices.remove(call.device.token);
        return new JSONObject().put("status", "signed_out");
    }

    private JSONObject report(Call call) throws Exception {
        if (call.body.length() == 0) throw new Refusal(400, "BAD_REQUEST", "The report is empty.");
        String id = "rep_" + token(6);
        reports.add(new JSONObject().put("id", id).put("device", call.device.id)
                .put("received", System.currentTimeMillis()).put("report", call.body));
        System.out.println("Problem report " + id + " from \"" + call.device.name + "\": "
                + call.body.toString().length() + " characters");
        return new JSONObject().put("id", id).put("status", "received");
    }

    /** This stand-in has no artwork catalogue: a valid lookup is answered as switched off. */
    private JSONObject artwork(Call call) throws Exception {
        String kind = call.body.optString("kind");
        if (kind.isEmpty()) throw new Refusal(400, "BAD_REQUEST", "Missing kind.");
        return new JSONObject().put("status", "disabled");
    }

    /** A one-time code a phone uses to open this TV's kids management or its remote. */
    private JSONObject linkStart(Call call) throws Exception {
        String scope = call.body.optString("scope");
        if (!scope.equals("kids") && !scope.equals("remote")) throw new Refusal(400, "BAD_REQUEST", "Unknown link scope.");
        if (scope.equals("kids")) family.parent(call);
        String code = typedCode(12);
        long expiresAt = System.currentTimeMillis() + CODE_MS;
        links.put(code, new JSONObject().put("device", call.device.id).put("scope", scope)
                .put("expiresAt", expiresAt).put("state", "waiting"));
        return new JSONObject().put("code", code).put("expiresAt", expiresAt);
    }

    private JSONObject linkStatus(Call call) throws Exception {
        JSONObject link = links.get(call.query("code"));
        if (link == null || !link.getString("device").equals(call.device.id))
            throw new Refusal(404, "CODE_UNKNOWN", "Unknown code.");
        String state = link.getString("state");
        if (state.equals("waiting") && System.currentTimeMillis() >= link.getLong("expiresAt")) state = "expired";
        return new JSONObject().put("state", state).put("phone", link.optString("phone"));
    }

    /** The phone's side of a link code: works once, before it expires. */
    JSONObject useLink(String code, String phone) throws Exception {
        JSONObject link = links.get(code);
        if (link == null || !link.getString("state").equals("waiting")
                || System.currentTimeMillis() >= link.getLong("expiresAt"))
            throw new Refusal(410, "CODE_EXPIRED", "This code has expired or was already used.");
        link.put("state", "connected").put("phone", phone);
        return link;
    }

    Device byId(String id) {
        for (Device device : devices.values()) if (device.id.equals(id)) return device;
        return null;
    }
}
