/*
 * Runs a short-lived plain-HTTP server on a LAN address that serves a setup page to a phone and
 * accepts one form submission, passing the decoded fields to a Receiver. The constructor creates a
 * 48-hex-character token and a six-symbol short code, binds an ephemeral port and starts an accept
 * thread. serve() passes each connection to a small worker pool, where handle() reads the request
 * line and headers, checks the path against either capability and the Host header, and then
 * answers with a page, JSON status or a processed POST. Acceptance is serialized on the instance,
 * so a single POST reaches the receiver until allowRetry() clears the submitted flag. The TV
 * reports progress through progress(), and each page load, status poll or progress call pushes
 * back the expiry that active() checks.
 */
package com.lanmelix.mgtv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** LAN-scoped, single-submission setup receiver over plain HTTP. */
final class PhoneSetupServer implements Closeable {
    /**
     * Type-friendly short code alphabet. Confusable glyphs (0/1/i/l/o) are omitted;
     * 6 symbols x 31 = ~887M codes, comfortably beyond the 50-attempt lockout.
     */
    static final String CODE_LETTERS = "abcdefghjkmnpqrstuvwxyz23456789";
    /** Receives setup trace events; never exposes provider values. */
    interface Observer { void accept(String event, int code); }
    /**
     * Volatile so a listener set from the TV thread is seen by the request workers.
     */
    private volatile Observer observer;
    /**
     * Copies the field to a local so a concurrent observe(null) cannot clear it between the null
     * check and the call. A RuntimeException thrown by the observer is swallowed, so telemetry
     * cannot break a request.
     */
    private void trace(String event, int code) {
        Observer telemetry = observer;
        if (telemetry != null) { try { telemetry.accept(event, code); } catch (RuntimeException ignored) { } }
    }
    /**
     * Each constant carries the phone-facing text that status() inserts into JSON without
     * escaping, so these messages must stay free of quotes and backslashes.
     */
    enum State {
        WAITING("Enter your provider details, then send them to this TV."),
        RECEIVED("Details received on your TV. Connecting next…"),
        VERIFYING("The TV is connecting and verifying your provider."),
        PREPARING("Provider verified. The TV is preparing your channel selection."),
        READY("Provider verified. Review and import your channels on the TV."),
        COMPLETE("Setup complete. MG Media has opened Home on your TV."),
        ERROR("Setup did not finish. Your saved provider is unchanged. Correct the details and retry, or continue on the TV.");
        final String message;
        State(String message) { this.message = message; }
    }
    /**
     * Returning false refuses the submission: handle() then answers 409 and leaves submitted
     * unset, so another POST can still try.
     */
    interface Receiver { boolean received(Map<String, String> values); }
    /**
     * Only differences and comparisons of these values are used, so any time source works if
     * lifetimeNanos is given in the same unit.
     */
    interface Clock { long now(); }

    /**
     * Bound to an ephemeral port. Its address and port form both URLs and the exact Host value
     * that handle() requires.
     */
    private final ServerSocket server;
    /**
     * Serves as the long path segment, the hidden form field checked on POST, the CSP script nonce
     * and the 303 Location target.
     */
    private final String token;
    /** Second path accepted by the SAME single-use session — the read-aloud capability. */
    private final String shortCode;
    /**
     * Called at most once per accepted submission, inside the instance lock.
     */
    private final Receiver receiver;
    /**
     * Ignored whenever serverForm is set, because that flag is tested first for both page choice
     * and validation.
     */
    private final boolean sourceForm;
    private final Clock clock;
    /**
     * In clock units. The two-argument constructors pass 300_000_000_000 ns, which is five minutes
     * with System::nanoTime.
     */
    private final long lifetime;
    /**
     * Holds sockets accepted but not yet finished, so close() can force them shut and unblock
     * workers stuck in reads. It is synchronized because the accept thread adds and workers remove
     * at the same time.
     */
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());
    /** Bounded: excess connections are rejected instead of creating unbounded connection threads. */
    private final ThreadPoolExecutor requests = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8), r -> {
        // With four fixed threads and a queue of eight, at most twelve connections are running or
        // waiting. The next one makes execute() throw, and serve() answers it with 503. Threads
        // are daemons so an unclosed server does not keep the process alive.
        Thread worker = new Thread(r, "MG-phone-request");
        worker.setDaemon(true);
        return worker;
    });
    /**
     * Written by the TV through progress() and by handle() on acceptance, and read by status polls
     * on workers.
     */
    private volatile State state = State.WAITING;
    /** A wrong 6-char code can be guessing: after 50 misses the short code stops working and only
     *  the long QR path opens the form. */
    private int wrongCodes;
    /**
     * Both counts are clamped to zero or more by progress() and shown by the page only while the
     * state is PREPARING.
     */
    private volatile int convertedRows;
    private volatile int totalRows;
    /**
     * Set by serverPairing(). When true, handle() serves the pairing page and validates with its
     * checker, even if sourceForm is also set.
     */
    private volatile boolean serverForm;
    /**
     * An absolute clock value. active() compares against it, and renew() moves it to now plus the
     * lifetime.
     */
    private volatile long expires;
    private volatile boolean closed;
    /**
     * Set only inside the synchronized acceptance block after the receiver returns true. It is
     * read without the lock elsewhere, so it is volatile.
     */
    private volatile boolean submitted;
    /**
     * Read once into a local before running, so a concurrent change does not cause a null call.
     */
    private volatile Runnable afterSubmission;

    void observe(Observer listener) { observer = listener; }
    State state() { return state; }
    /** TV-side import progress. Counts contain no provider data. */
    void progress(State state, int convertedRows, int totalRows) {
        // Negative counts become 0; for example, progress(PREPARING, -3, 1200) stores 0 of 1200.
        // Each call also renews the session, so a long import keeps the phone's polling from
        // hitting 410.
        this.state = state; this.convertedRows = Math.max(0, convertedRows);
        this.totalRows = Math.max(0, totalRows); renew();
    }
    /** Optional TV callback after a submission is accepted. Runs on this server's request worker. */
    void afterSubmission(Runnable callback) { afterSubmission = callback; }
    /** Lets the TV accept one more submission. */
    synchronized void allowRetry() { submitted = false; }
    /** Small fixed JSON; provider data never appears here. */
    String status() {
        // Produces, for example,
        // {"state":"PREPARING","message":"…","convertedRows":300,"totalRows":1200,"submitted":true}.
        // The page script reads exactly these keys.
        return "{\"state\":\"" + state.name() + "\",\"message\":\"" + state.message + "\"," +
                "\"convertedRows\":" + convertedRows + ",\"totalRows\":" + totalRows +
                ",\"submitted\":" + submitted + "}";
    }

    PhoneSetupServer(InetAddress address, Receiver receiver) throws IOException {
        // 300_000_000_000 ns is 300 s, so an untouched session lapses five minutes after the last
        // renew().
        this(address, receiver, System::nanoTime, 300_000_000_000L);
    }

    /** Pass {@code sourceForm=true} to serve the source form instead of the provider form. */
    PhoneSetupServer(InetAddress address, Receiver receiver, boolean sourceForm) throws IOException {
        this(address, receiver, System::nanoTime, 300_000_000_000L, sourceForm);
    }

    PhoneSetupServer(InetAddress address, Receiver receiver, Clock clock, long lifetimeNanos) throws IOException {
        this(address, receiver, clock, lifetimeNanos, false);
    }

    /** Collects a companion server's address and six-digit pairing code for server-side intake. */
    PhoneSetupServer serverPairing() { serverForm = true; return this; }

    /** Starts a one-submission session on the given address. */
    PhoneSetupServer(InetAddress address, Receiver receiver, Clock clock, long lifetimeNanos, boolean sourceForm) throws IOException {
        // renew() reads clock and lifetime, so those two must be assigned before it runs.
        this.receiver = receiver;
        this.sourceForm = sourceForm;
        this.clock = clock;
        this.lifetime = lifetimeNanos;
        renew();
        // 24 random bytes are each masked to 0–255 and printed as two hex digits, giving 48
        // lowercase characters.
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder encoded = new StringBuilder();
        for (byte b : bytes) encoded.append(String.format(Locale.US, "%02x", b & 0xff));
        token = encoded.toString();
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder();
        // Six independent draws, each indexed in [0, 31) by nextInt's bound, so every character
        // comes from CODE_LETTERS.
        for (int i = 0; i < 6; i++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        shortCode = code.toString();
        server = new ServerSocket();
        // Port 0 lets the system pick a free port, and the backlog of 4 limits pending connections
        // before accept().
        server.bind(new InetSocketAddress(address, 0), 4);
        // accept() wakes at least once a second, so serve() can notice closed even when no client
        // connects.
        server.setSoTimeout(1_000);
        // Started last, after every final field is assigned, because the accept thread reads
        // server, token and the pool.
        Thread worker = new Thread(this::serve, "MG-phone-setup");
        worker.setDaemon(true);
        worker.start();
    }

    String url() { return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/" + token; }
    /** The capability a person reads aloud / types. Routes identically to {@link #url()}. */
    String typedUrl() { return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/" + shortCode; }
    /**
     * Matches one of the two equivalent paths: the token exactly, the short code in any case.
     * Only six-character paths count as wrong codes, so requests such as a favicon fetch
     * don't burn a typed-code attempt.
     */
    private synchronized String session(String path) {
        // Removes a trailing /status so status polls use the same capability check; for example,
        // "/ab3k9z/status" becomes "/ab3k9z".
        String clean = path.endsWith("/status")
                ? path.substring(0, path.length() - "/status".length()) : path;
        // The token must match exactly, including case. The returned path is 49 characters long,
        // against 7 for the short code, which handle() uses to tag traces.
        if (clean.equals("/" + token)) return clean;
        // Once locked out, the 6-char code is dead; the long QR capability still works from a rescan.
        if (wrongCodes < 50 && clean.equalsIgnoreCase("/" + shortCode)) return clean;
        // Any other slash plus six letters or digits counts as a miss. Longer paths such as
        // "/favicon.ico" do not. The method is synchronized because several workers may count at
        // once.
        if (clean.matches("/[A-Za-z0-9]{6}")) wrongCodes++;
        return null;
    }
    InetAddress address() { return server.getInetAddress(); }
    /**
     * Uses a strict comparison, so the session is already inactive at the exact expiry instant.
     * Once closed, it stays inactive whatever the clock says.
     */
    boolean active() { return !closed && clock.now() < expires; }
    void renew() { expires = clock.now() + lifetime; }
    boolean submitted() { return submitted; }

    /** Selects the TV's site-local IPv4 address, avoiding VPN/Tailscale-style interfaces. */
    static InetAddress lanAddress() throws IOException {
        // Skips interfaces that are down, loopback, point-to-point or named with tunnel-style
        // prefixes. The first site-local IPv4 address (10/8, 172.16/12 or 192.168/16) on a wlan,
        // eth or en interface is returned at once. The first site-local address found on any other
        // interface is kept as a fallback.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        InetAddress fallback = null;
        while (interfaces.hasMoreElements()) {
            NetworkInterface face = interfaces.nextElement();
            String name = face.getName().toLowerCase(Locale.US);
            if (!face.isUp() || face.isLoopback() || face.isPointToPoint() || name.startsWith("tun")
                    || name.startsWith("tap") || name.startsWith("wg") || name.startsWith("tailscale")) continue;
            Enumeration<InetAddress> addresses = face.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress candidate = addresses.nextElement();
                if (candidate instanceof Inet4Address && candidate.isSiteLocalAddress()) {
                    // The result depends on enumeration order: the first matching wired or
                    // wireless interface wins, even if a later one also qualifies.
                    if (name.startsWith("wlan") || name.startsWith("eth") || name.startsWith("en")) return candidate;
                    if (fallback == null) fallback = candidate;
                }
            }
        }
        // Reached only when no remaining interface has a site-local IPv4 address.
        if (fallback == null) throw new IOException("Connect the TV to your home network first.");
        return fallback;
    }

    /**
     * Runs on the accept thread until closed. The finally block tears everything down even if the
     * loop ends through an unexpected exception.
     */
    private void serve() {
        try {
            while (!closed) {
                try {
                    Socket client = server.accept();
                    // A five-second read timeout stops a silent client from holding one of the
                    // four workers indefinitely. The timeout surfaces as an IOException in
                    // handle().
                    client.setSoTimeout(5_000);
                    // Registered before execute() so close() can also shut sockets still waiting
                    // in the queue.
                    clients.add(client);
                    // execute() rejects when four tasks are running and eight are queued, and
                    // after close() has shut the pool down.
                    try { requests.execute(() -> serveClient(client)); }
                    catch (RejectedExecutionException rejected) {
                        clients.remove(client);
                        // try-with-resources closes the socket after the 503. A failure while
                        // writing falls to the IOException catch below, and the loop continues
                        // unless closed.
                        try (client) { reply(client, 503, "Phone setup is busy. Reload this page in a moment."); }
                    }
                } catch (SocketTimeoutException ignored) {
                    // Bounded wake-up lets the loop notice close().
                } catch (IOException failure) {
                    // accept() throws once close() has closed the server socket, which ends the
                    // loop. Other accept failures are retried.
                    if (closed) return;
                }
            }
        } finally {
            close();
        }
    }

    /**
     * Runs on a pool worker and owns the socket: it is closed and unregistered whatever handle()
     * does.
     */
    private void serveClient(Socket client) {
        try (client) {
            try {
                handle(client);
            } catch (IOException ignored) {
                // A read failure that arrives after acceptance does not undo the submission. The
                // receiver has already been called, so no error page is sent.
                if (submitted) {
                    // Some browsers reset the connection after reading the success response. The
                    // submission already reached the receiver, so just close rather than writing
                    // a second response on this socket.
                    trace("phone_response_closed", 0);
                    return;
                }
                // After close() the socket is probably already shut, so no 400 is attempted.
                if (!closed) try { reply(client, 400, "The request was incomplete. Reload this HTTP page, or choose New QR code on the TV."); }
                catch (IOException ignoredAgain) { }
            }
        } catch (IOException ignored) {
            // Closing the connection failed; nothing left to do.
        } finally {
            // Runs on every path so the clients set does not keep finished sockets.
            clients.remove(client);
        }
    }

    /**
     * Reads one byte at a time up to LF and trims, which also drops the CR of a CRLF ending. A
     * line over 8,192 bytes fails with an IOException, and end of stream before LF throws
     * EOFException. Both reach serveClient's 400 path.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            if (c == '\n') return new String(out.toByteArray(), StandardCharsets.US_ASCII).trim();
            if (out.size() >= 8_192) throw new IOException("Header too long");
            out.write(c);
        }
        throw new EOFException();
    }

    private void handle(Socket client) throws IOException {
        // The same buffered stream must later be used for the body, because bytes after the
        // headers may already sit in its buffer.
        InputStream in = new BufferedInputStream(client.getInputStream());
        in.mark(1);
        int first = in.read();
        in.reset();
        // Returning here closes the socket without any reply. A first read of -1 at end of stream
        // falls through, and line() then throws EOFException.
        if (first == 0x16) {
            // A TLS handshake means the browser tried HTTPS; this server only speaks plain HTTP,
            // so just record the attempt and close.
            trace("phone_https_attempt", 0);
            return;
        }
        // Only a request line with exactly three space-separated parts (method, target, version)
        // is checked for a session. Anything else counts as a wrong link.
        String[] request = line(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        // Allows up to 63 header lines, and a 64th non-blank line fails. A colon at position 0 or
        // missing also fails. Names are lowercased, and a repeated header keeps its last value.
        for (int lines = 0; lines < 64; lines++) {
            String header = line(in);
            if (header.isEmpty()) break;
            int colon = header.indexOf(':');
            if (colon < 1 || lines == 63) throw new IOException("Bad header");
            headers.put(header.substring(0, colon).toLowerCase(Locale.US), header.substring(colon + 1).trim());
        }

        // The Host header must equal this exact ip:port string. A hostname, or an address without
        // the port, gets 403.
        String expectedHost = server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
        // session() runs before the Host check, so a six-character miss is counted even when the
        // Host is wrong.
        String asked = request.length == 3 ? session(request[1]) : null;
        if (asked == null || !expectedHost.equals(headers.get("host"))) {
            trace(asked == null ? "phone_wrong_link" : "phone_wrong_host", 403);
            reply(client, 403, "Setup link invalid. Scan the code currently shown on the TV, or type the address shown under it.");
            return;
        }

        // asked has length 7 only for "/" plus the short code, which tags the trace as typed. The
        // token path is tagged as QR.
        if (!request[1].endsWith("/status")) {
            trace("phone_" + request[0].toLowerCase(java.util.Locale.US)
                    + (asked.length() == 7 ? "_typed" : "_qr"), 200);
        }
        // Checked after the link and Host checks, so a wrong link still gets 403 rather than 410
        // after expiry.
        if (!active()) { reply(client, 410, "This setup session expired. Choose New QR code on the TV and scan again. Your saved provider and lineup are unchanged."); return; }
        if (request[1].endsWith("/status")) {
            if (!"GET".equals(request[0])) { reply(client, 405, "Use the setup form to submit details."); return; }
            // Each poll renews the session, so an open page with the status script running keeps
            // the session alive.
            renew();
            reply(client, 200, status(), "application/json");
            return;
        }
        // Picks the page from serverForm first, then sourceForm, then the provider form. Once
        // submitted, every GET shows the matching confirmation instead of the form.
        if ("GET".equals(request[0])) {
            renew();
            reply(client, 200, serverForm
                    ? (submitted ? serverConfirmation()
                            : page(ServerPairingPhonePage.content(token)))
                    : sourceForm ? (submitted ? sourceConfirmation() : sourceForm())
                            : submitted ? confirmation() : form());
            return;
        }
        // The body is read by Content-Length alone, so chunked requests and content types other
        // than urlencoded forms are refused.
        if (!"POST".equals(request[0]) || headers.containsKey("transfer-encoding")
                || !headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
            reply(client, 400, "Invalid submission."); return;
        }
        String origin = headers.get("origin");
        if (origin != null && !origin.equals("http://" + expectedHost)) { reply(client, 403, "Invalid origin."); return; }
        int contentLength = 0;
        // A missing or unparsable length becomes 0 and is refused below. The accepted range is 1
        // to 8,192 bytes.
        try { contentLength = Integer.parseInt(headers.getOrDefault("content-length", "0")); }
        catch (NumberFormatException ignored) { }
        if (contentLength < 1 || contentLength > 8_192) { reply(client, 413, "Form too large."); return; }
        byte[] body = new byte[contentLength];
        // Loops because read() may return fewer bytes than asked. An early end throws
        // EOFException, which serveClient turns into a 400.
        for (int read = 0; read < contentLength;) {
            int count = in.read(body, read, contentLength - read);
            if (count < 0) throw new EOFException();
            read += count;
        }
        Map<String, String> values = new HashMap<>();
        try {
            // Splits on & and then on the first =. A pair without = gets an empty value, and a
            // repeated key keeps its last value. A malformed % escape throws
            // IllegalArgumentException, which the generic catch reports as 400.
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] item = pair.split("=", 2);
                String key = URLDecoder.decode(item[0], "UTF-8");
                values.put(key, item.length == 2 ? URLDecoder.decode(item[1], "UTF-8") : "");
            }
            // Removing the token means the key-set checks below see only form fields, and the
            // receiver never gets it. A missing or different token gets 403.
            if (!token.equals(values.remove("token"))) {
                reply(client, 403, "This QR session is invalid. Generate a new QR code on the TV.");
                return;
            }
            if (serverForm) {
                if (!ServerPairingPhonePage.valid(values)) throw new IllegalArgumentException();
            } else if (sourceForm) {
                // Requires exactly these five keys. An extra or missing field fails as
                // FORM_INVALID.
                if (!values.keySet().equals(new HashSet<>(Arrays.asList("base", "user", "pass", "zip", "connections")))) throw new SourceValidationException(SourceValidationException.Reason.FORM_INVALID);
                // The normalized base replaces the submitted one, so the receiver gets the
                // normalized value. The constructed objects are discarded; anything they throw
                // falls to the catches below.
                values.put("base", SourceAddress.normalize(values.get("base")));
                new SourceConnection(values.get("base"), values.get("user"), values.get("pass"));
                new SourceSetupDetails(values.get("zip"), values.get("connections"));
            } else {
                if (!values.keySet().equals(new HashSet<>(Arrays.asList("base", "user", "pass", "zip", "connections")))) throw new SourceValidationException(SourceValidationException.Reason.FORM_INVALID);
                // A non-numeric count throws NumberFormatException, caught below as a 400. After
                // trimming, the ZIP must be empty or exactly five digits: "12345" and "" pass,
                // while "1234" fails.
                int connectionCount = Integer.parseInt(values.get("connections"));
                if (connectionCount < 1 || connectionCount > 4 || !values.get("zip").trim().matches("(\\d{5})?")) {
                    throw new IllegalArgumentException();
                }
                String sanitized = SourceAddress.normalize(values.get("base"));
                SourceConnection connection = new SourceConnection(
                        sanitized, values.get("user"), values.get("pass"));
                // A bare host without an account needs the separate username; links with a path
                // are left to the TV to resolve.
                String path = new URI(sanitized).getPath();
                // For example, "server.com:8080" normalizes to a URI with an empty path. Unless
                // the SourceConnection account field is set, that becomes USERNAME_REQUIRED, while
                // a base with a real path passes here.
                if (!connection.account && (path == null || path.isEmpty() || path.equals("/"))) {
                    throw new SourceValidationException(SourceValidationException.Reason.USERNAME_REQUIRED);
                }
            }
        } catch (SourceValidationException invalid) {
            trace("phone_validation_" + invalid.reason.name(), 400);
            // The page script sends Accept: application/json and gets the JSON form of the error.
            // A plain form post gets the message as text.
            boolean json = headers.getOrDefault("accept", "").contains("application/json");
            reply(client, 400, json ? invalid.json() : invalid.getMessage(),
                    json ? "application/json" : "text/plain; charset=utf-8");
            return;
        } catch (Exception invalid) {
            // For the source form, any other failure is reported exactly like FORM_INVALID, so the
            // phone sees one consistent error shape.
            if (sourceForm) {
                SourceValidationException fallback = new SourceValidationException(SourceValidationException.Reason.FORM_INVALID);
                trace("phone_validation_FORM_INVALID", 400);
                boolean json = headers.getOrDefault("accept", "").contains("application/json");
                reply(client, 400, json ? fallback.json() : fallback.getMessage(),
                        json ? "application/json" : "text/plain; charset=utf-8");
            } else {
                reply(client, 400, serverForm
                        ? "Check the server address (it starts with http:// or https://) and "
                                + "the 6-digit pairing code, then send again."
                        : sourceForm
                        ? "Check the source URL, matching login, ZIP (5 digits, or blank) and connection count (1\u20134). Complete access links can leave login fields empty. Go back to retry."
                        : "Check the provider address, login, ZIP (5 digits, or blank), and connection count. Go back to retry.");
            }
            return;
        }
        // Checked again because reading and validating the body can take up to the socket timeout
        // after the first check.
        if (!active()) { reply(client, 410, "This QR session expired. Generate a new QR code on the TV."); return; }
        synchronized (this) {
            // submitted is tested and set under the same lock that allowRetry() takes, so a single
            // POST wins. The receiver runs while the lock is held, gets a read-only view of
            // values, and blocks any other submission until it returns.
            if (submitted) { reply(client, 409, "Details already reached the TV. Review and connect there; do not submit twice."); return; }
            // expiry can arrive between parsing and the one-winner reservation. Once it does, the
            // receiver is not called at all and the provider remains unchanged.
            if (!active() || !receiver.received(Collections.unmodifiableMap(values))) {
                reply(client, 409, "The TV is no longer accepting this session. Choose New QR code on the TV. Your saved provider and lineup are unchanged.");
                return;
            }
            // Set only after the receiver accepts. The state moves to RECEIVED and the session is
            // renewed so the phone can keep polling.
            submitted = true;
            state = State.RECEIVED;
            renew();
            trace("phone_received", 200);
        }
        try {
            // The page script asks for JSON and gets status(). A plain form post gets the pairing
            // confirmation, the source confirmation with 200, or a 303 to the token path carrying
            // the provider confirmation.
            if (headers.getOrDefault("accept", "").contains("application/json")) reply(client, 200, status(), "application/json");
            else if (serverForm) reply(client, 200, serverConfirmation());
            else reply(client, sourceForm ? 200 : 303, sourceForm ? sourceConfirmation() : confirmation());
        } finally {
            // Runs in finally so the TV is notified even when writing the response fails. It runs
            // on this worker, outside the lock.
            Runnable callback = afterSubmission;
            if (callback != null) callback.run();
        }
    }

    /**
     * Static text with no submitted values, served after a pairing submission and on later GETs.
     */
    private String serverConfirmation() {
        return page("<h2>Sent to your TV</h2>"
                + "<p class=status>Your TV is pairing with your MG Media Server now. "
                + "Look at the TV to see when it is done.</p>"
                + "<p>You can close this page.</p>");
    }

    private String sourceConfirmation() {
        return page("<h2>Details received on your TV</h2><p class=status>Select Connect on the TV to check your source and review its channels. Your saved setup is unchanged.</p><p>You can close this page. Your credentials are not included in this page or its address.</p>");
    }

    /**
     * Its markup comes from SourcePhonePage, given the token, and is wrapped in the shared page
     * shell.
     */
    private String sourceForm() {
        return page(SourcePhonePage.content(token));
    }

    /**
     * Each page shares this shell. The script tag carries the token as its nonce, matching the
     * script-src nonce that reply() puts in the CSP header, and inline styles are allowed by
     * style-src.
     */
    private String page(String content) {
        return "<!doctype html><html lang='en'><head><meta name=viewport content='width=device-width,initial-scale=1'>"
                + "<title>MG Media TV setup</title>"
                + "<style>*{box-sizing:border-box}body{font:17px system-ui;margin:0;padding:24px 14px;background:#0b1630;color:#f5f2ea;line-height:1.5}"
                + "main{max-width:520px;margin:0 auto;padding:24px;background:#14223a;border:1px solid #344767;border-radius:18px}"
                + "h1,h2{color:#d5b46a;font-size:26px;margin:0 0 12px}.brand{color:#d5b46a;font-size:12px;letter-spacing:.12em;font-weight:700}input,button{width:100%;padding:13px;margin:6px 0 16px;font:inherit;border-radius:10px;border:1px solid #425373}"
                + "input{background:#0b1630;color:white}input:focus,button:focus{outline:3px solid #d5b46a}input[aria-invalid=true]{border:2px solid #ffbdad}"
                + "button{background:#d5b46a;color:#0b1630;font-weight:700;min-height:50px}button:disabled{opacity:.65}label{display:block;font-weight:600}p{color:#becbe0}"
                + ".password-row{display:flex;gap:8px;align-items:center}.password-row input{flex:1;min-width:0}.password-row button{width:auto;display:flex;gap:6px;align-items:center}.hint{font-size:14px}"
                + ".status{padding:12px;border-radius:10px;background:#0b1630;overflow-wrap:anywhere}.optional{font-weight:400;color:#5f6b85}</style></head><body><main>"
                + "<p class=brand>MG MEDIA · CONNECT YOUR TV</p>"
                + content
                + "<script nonce='" + token + "'>" + PasswordControls.script() + "</script></main></body></html>";
    }

    /**
     * Reuses the form's script. With no form on this page, f is null, so only poll() runs: it
     * fetches /status every 1.5 s and updates the text until the state is COMPLETE.
     */
    private String confirmation() {
        return page("<h2>Details received on your TV</h2><p id=status class=status role=status aria-live=polite>Connecting and verifying your provider…</p>"
                + "<p class=hint>The TV will open channel selection when verification completes. Choose and import your channels there. Your existing provider remains unchanged until import.</p>"
                + "<script nonce='" + token + "'>"
                + "const f=document.querySelector('form'),b=f&&f.querySelector('button:not([type=button])'),s=document.getElementById('status');let polling=false,done=false,sending=false,localError=false;\n"
                + "function update(v){if(sending||localError&&v.state==='WAITING')return v;s.textContent=v.message+(v.state==='PREPARING'&&v.totalRows?' '+v.convertedRows.toLocaleString()+' / '+v.totalRows.toLocaleString()+' catalog entries.':'');done=v.state==='COMPLETE';if(b){b.disabled=v.submitted||done;b.textContent=v.state==='ERROR'?'Retry sending details':done?'Setup complete':'Send to TV & connect';}return v;}\n"
                + "async function poll(){if(done||polling)return;polling=true;try{const r=await fetch(location.pathname+'/status',{cache:'no-store'});if(!r.ok)throw new Error();update(await r.json());}catch(e){s.textContent='The TV connection ended or the network changed. Your typed details remain here. Keep the phone and TV on the same home network, generate a fresh QR code on the TV, and scan again.';if(b)b.disabled=false;}finally{polling=false;if(!done)setTimeout(poll,1500);}}\n"
                + "if(f)f.addEventListener('submit',async e=>{e.preventDefault();if(sending)return;sending=true;localError=false;b.disabled=true;b.textContent='Sending details…';s.textContent='Sending to the TV setup session. Keep this page open.';"
                + "try{const r=await fetch(location.pathname,{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded','Accept':'application/json'},body:new URLSearchParams(new FormData(f)).toString(),cache:'no-store'});if(!r.ok){localError=true;s.textContent=r.status===400?'Check the provider address, login, ZIP and connection count. Your entries are kept.':r.status===410?'This QR session expired. Generate a new QR code on the TV. Your entries are kept.':'The TV is busy or this session has ended. Continue on the TV or generate a new QR code.';b.disabled=false;b.textContent='Retry sending details';return;}sending=false;update(await r.json());poll();}"
                + "catch(error){localError=true;s.textContent='Could not reach the TV. Check the same-network connection. Your entries are kept; retry or generate a new QR code on the TV.';b.disabled=false;b.textContent='Retry sending details';}finally{sending=false;}});"
                + "poll();</script>");
    }

    /**
     * The script intercepts submit and POSTs with Accept: application/json, so the server answers
     * with status JSON instead of a 303. A 400, a 410 or any other failure each shows its own
     * message, leaves the typed values in place and re-enables the button.
     */
    private String form() {
        return page("<h1>Connect your TV provider</h1><p>Phone and TV must use the same trusted home network. Keep the QR screen open until you send your details. Guest Wi-Fi or device isolation may block this local connection.</p>"
                + "<form method=post autocomplete=off><input type=hidden name=token value='" + token + "'>"
                + "<label>Server address or M3U link<input name=base type=text inputmode=url autocapitalize=off autocorrect=off spellcheck=false placeholder='server.com:8080 or your M3U link' required maxlength=2048></label>"
                + "<p class=hint>Paste whatever your provider sent: a server address, an M3U link or a channel link. Leave username and password empty if they are already inside the link.</p>"
                + "<label>Username<input name=user maxlength=256 autocapitalize=off autocorrect=off spellcheck=false></label>"
                + PasswordControls.field("Password", 256)
                + "<label>Home ZIP code <span class=optional>· optional, US only</span><input name=zip inputmode=numeric pattern='([0-9]{5})?' maxlength=5></label>"
                + "<p class=hint>Puts your local channels first. Leave it blank if you're outside the US. You can set it later on the TV in Settings → Local area.</p>"
                + "<label>Subscription connections<input name=connections type=number min=1 max=4 value=1 required></label>"
                + "<button>Send to TV &amp; connect</button><p id=status class=status role=status aria-live=polite>Next: the TV verifies your provider and prepares channel selection. Your saved provider stays unchanged until import.</p></form>"
                + "<script nonce='" + token + "'>"
                + "const f=document.querySelector('form'),b=f&&f.querySelector('button:not([type=button])'),s=document.getElementById('status');let polling=false,done=false,sending=false,localError=false;\n"
                + "function update(v){if(sending||localError&&v.state==='WAITING')return v;s.textContent=v.message+(v.state==='PREPARING'&&v.totalRows?' '+v.convertedRows.toLocaleString()+' / '+v.totalRows.toLocaleString()+' catalog entries.':'');done=v.state==='COMPLETE';if(b){b.disabled=v.submitted||done;b.textContent=v.state==='ERROR'?'Retry sending details':done?'Setup complete':'Send to TV & connect';}return v;}\n"
                + "async function poll(){if(done||polling)return;polling=true;try{const r=await fetch(location.pathname+'/status',{cache:'no-store'});if(!r.ok)throw new Error();update(await r.json());}catch(e){s.textContent='The TV connection ended or the network changed. Your typed details remain here. Keep the phone and TV on the same home network, generate a fresh QR code on the TV, and scan again.';if(b)b.disabled=false;}finally{polling=false;if(!done)setTimeout(poll,1500);}}\n"
                + "if(f)f.addEventListener('submit',async e=>{e.preventDefault();if(sending)return;sending=true;localError=false;b.disabled=true;b.textContent='Sending details…';s.textContent='Sending to the TV setup session. Keep this page open.';"
                + "try{const r=await fetch(location.pathname,{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded','Accept':'application/json'},body:new URLSearchParams(new FormData(f)).toString(),cache:'no-store'});if(!r.ok){localError=true;s.textContent=r.status===400?'Check the provider address, login, ZIP and connection count. Your entries are kept.':r.status===410?'This QR session expired. Generate a new QR code on the TV. Your entries are kept.':'The TV is busy or this session has ended. Continue on the TV or generate a new QR code.';b.disabled=false;b.textContent='Retry sending details';return;}sending=false;update(await r.json());poll();}"
                + "catch(error){localError=true;s.textContent='Could not reach the TV. Check the same-network connection. Your entries are kept; retry or generate a new QR code on the TV.';b.disabled=false;b.textContent='Retry sending details';}finally{sending=false;}});"
                + "poll();</script>");
    }

    private void reply(Socket client, int code, String body) throws IOException {
        reply(client, code, body, "text/html; charset=utf-8");
    }

    /**
     * The reason phrase is OK for 200, See Other for 303 and Rejected for everything else, and
     * only 303 adds a Location header. Connection: close matches one request per socket.
     * Content-Length counts UTF-8 bytes, not characters, so "…" counts as 3.
     */
    private void reply(Socket client, int code, String body, String contentType) throws IOException {
        if (code >= 400) trace("phone_rejected", code);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String response = "HTTP/1.1 " + code + " " + (code == 200 ? "OK" : (code == 303 ? "See Other" : "Rejected")) + "\r\n"
                + (code == 303 ? "Location: /" + token + "\r\n" : "")
                + "Content-Type: " + contentType + "\r\nCache-Control: no-store\r\nReferrer-Policy: same-origin\r\nX-Content-Type-Options: nosniff\r\n"
                + "Content-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; script-src 'nonce-" + token + "'; connect-src 'self'; form-action 'self'; frame-ancestors 'none'\r\n"
                + "Connection: close\r\nContent-Length: " + bytes.length + "\r\n\r\n";
        OutputStream out = client.getOutputStream();
        // The headers are pure ASCII, while the body was encoded as UTF-8 above.
        out.write(response.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /**
     * May run twice, from a caller and from serve()'s finally block. Each step tolerates a repeat.
     */
    @Override public void close() {
        // Set first so the accept loop and any failing worker see closed before the sockets go
        // down.
        closed = true;
        try { server.close(); } catch (IOException ignored) { }
        // Interrupts running workers and drops queued tasks. Their sockets are still closed below.
        requests.shutdownNow();
        // Iterating a synchronized set requires holding its lock, or a worker's concurrent remove
        // could break the loop.
        synchronized (clients) {
            for (Socket client : clients) try { client.close(); } catch (IOException ignored) { }
            clients.clear();
        }
    }
}
