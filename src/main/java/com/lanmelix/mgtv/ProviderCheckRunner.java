package com.lanmelix.mgtv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers the evidence {@link ProviderCheck} decides on. Pure observation — it never
 * changes the setup, the player, or the server.
 *
 * <p>It probes the provider source as stored: the account's base address (or the
 * stream URL when there is none) and the user's own credentials.
 */
final class ProviderCheckRunner {

    private ProviderCheckRunner() {}

    static ProviderCheck.Result run(Context context, CredentialStore.Credentials account,
            String streamUrl, String userAgent) {
        ProviderCheck.Result r = new ProviderCheck.Result();
        r.wifi = online(context);
        // Each early return runs decide on what has been gathered so far, and later fields stay
        // null. The order of checks follows ProviderCheck.Step.
        if (!r.wifi) { r.cause = ProviderCheck.decide(r); return r; }
        // The second endpoint is asked only when the first does not give its expected code (204 or
        // 200). Any failure reads as -1, which matches neither.
        r.internet = status("http://connectivitycheck.gstatic.com/generate_204", userAgent) == 204
                || status("http://spectrum.s3.amazonaws.com/kindle-wifi/wifistub.html", userAgent) == 200;
        if (!r.internet) { r.cause = ProviderCheck.decide(r); return r; }

        // Without an account address, fall back to the stream URL's host.
        String base = account == null ? "" : account.base;
        String host = "";
        int port = 80;
        try {
            // The account base wins. The stream URL is used only when base is empty. With neither,
            // the URL constructor throws and host stays "", which ends in NOT_CHECKED.
            URL u = new URL(base.isEmpty() && streamUrl != null ? streamUrl : base);
            host = u.getHost();
            // getPort is -1 when the URL names none, so the scheme's default port is used (80 for
            // http, 443 for https).
            port = u.getPort() > 0 ? u.getPort() : u.getDefaultPort();
        } catch (Exception ignored) { }
        if (host.isEmpty()) {
            r.cause = ProviderCheck.Cause.NOT_CHECKED;
            return r;
        }

        try {
            // The addresses are discarded; only whether the lookup throws matters.
            InetAddress.getAllByName(host);
            r.systemDns = true;
        } catch (Exception e) {
            r.systemDns = false;
            // Ask a public DNS-over-HTTPS resolver whether the name exists at all.
            r.otherDns = publicDnsFinds(host);
            r.cause = ProviderCheck.decide(r);
            return r;
        }

        // The server itself: a plain TCP connect.
        try (Socket s = new Socket()) {
            // Connect only, with a 5 s timeout; nothing is sent.
            s.connect(new InetSocketAddress(host, port), 5000);
            r.server = true;
        } catch (Exception e) {
            r.server = false;
            r.cause = ProviderCheck.decide(r);
            return r;
        }

        // Only an Xtream login (address, user and password) has an account page to ask.
        boolean xtream = account != null
                && !account.user.isEmpty() && !account.password.isEmpty() && !base.isEmpty();
        // When false, decide skips every account verdict and goes to the channel's result.
        r.accountPageSupported = xtream;
        if (xtream) {
            try {
                // Both credentials are URL-encoded, so characters such as & or = in them cannot
                // break the query.
                String q = "/player_api.php?username=" + URLEncoder.encode(account.user, "UTF-8")
                        + "&password=" + URLEncoder.encode(account.password, "UTF-8");
                HttpURLConnection c = ProviderApiHttp.open(base + q);
                try {
                    int code = c.getResponseCode();
                    r.accountPage = code >= 200 && code < 300;
                    if (r.accountPage) {
                        String body = read(c.getInputStream(), 65_536);
                        JSONObject u = new JSONObject(body).optJSONObject("user_info");
                        // A 2xx without an account block answered but can't be read.
                        if (u == null) {
                            r.accountPage = false;
                            r.accountUnreadable = true;
                        } else {
                            String status = u.optString("status", "");
                            r.accountState = status;
                            // Active when auth is 1 and the status is missing or "active".
                            r.accountActive = (u.optInt("auth", 1) == 1)
                                    && (status.isEmpty() || status.equalsIgnoreCase("active"));
                            // exp_date is in seconds since the epoch, hence the ×1000 for Date. A
                            // missing value or 0 leaves accountEnds empty.
                            long exp = u.optLong("exp_date", 0);
                            if (exp > 0) {
                                r.accountEnds = DateFormat.getDateInstance(DateFormat.MEDIUM)
                                        .format(new Date(exp * 1000L));
                            }
                            r.activeDevices = u.optInt("active_cons", -1);
                            r.maxDevices = u.optInt("max_connections", -1);
                        }
                    }
                } finally {
                    c.disconnect();
                }
            } catch (JSONException rejected) {
                // Answered with something that isn't valid JSON: unreadable, not down.
                r.accountPage = false;
                r.accountUnreadable = true;
            } catch (Exception e) {
                r.accountPage = false;
            }
        }

        // The channel, in its stored form; where it has a convertible other form
        // (HLS ↔ .ts), that form is tried too when the first is refused.
        if (streamUrl != null && !streamUrl.isEmpty()) {
            // A converted-HLS URL gets the .ts form, a convertible one gets the HLS form, and any
            // other URL gets no second try.
            String other = LiveHlsPreference.isConvertedHls(streamUrl)
                    ? LiveHlsPreference.toTs(streamUrl)
                    : (LiveHlsPreference.convertible(streamUrl)
                            ? LiveHlsPreference.toHls(streamUrl) : "");
            // One-element array so plays can hand the status back alongside its boolean.
            int[] http = new int[]{-1};
            r.channel = plays(streamUrl, userAgent, http);
            r.channelHttp = http[0];
            r.channelForm = form(streamUrl);
            if (!r.channel && !other.isEmpty()) {
                // Saved because the second plays call overwrites http[0].
                int firstHttp = http[0];
                if (plays(other, userAgent, http)) {
                    // The stored form was refused, the other form plays.
                    r.channel = true;
                    r.otherFormRefused = r.channelForm;
                    r.channelForm = form(other);
                    r.channelHttp = http[0];
                } else {
                    // Refused in both forms: keep the first real HTTP status.
                    r.channelHttp = firstHttp > 0 ? firstHttp : http[0];
                    r.otherFormRefused = form(other);
                }
            }
        }
        r.cause = ProviderCheck.decide(r);
        return r;
    }

    private static String form(String url) {
        return LiveHlsPreference.isConvertedHls(url) ? "HLS" : ".ts";
    }

    /** Whether the URL answers 200 or 206 and yields at least one byte. The status
     *  code, when one came back, is stored in {@code httpOut[0]}. */
    private static boolean plays(String url, String userAgent, int[] httpOut) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setConnectTimeout(6000);
                c.setReadTimeout(8000);
                // Redirects are followed here, unlike the internet probe, so a redirected stream
                // still counts as playing.
                c.setInstanceFollowRedirects(true);
                if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
                try {
                    int code = c.getResponseCode();
                    httpOut[0] = code;
                    // 206 is accepted because a server may answer with partial content.
                    if (code != 200 && code != 206) return false;
                    // A 200 that yields nothing is not a playable channel.
                    try (InputStream in = c.getInputStream()) { return in.read() >= 0; }
                } catch (Exception e) {
                    return false;
                }
            } finally {
                c.disconnect();
            }
        } catch (Exception urlError) {
            return false;
        }
    }

    static boolean online(Context context) {
        try {
            ConnectivityManager m = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo n = m == null ? null : m.getActiveNetworkInfo();
            // Any connected active network counts, not only Wi-Fi.
            return n != null && n.isConnected();
        } catch (Exception e) {
            // A failing lookup returns true, so it is never reported as NO_WIFI.
            return true; // unknown is not a known failure
        }
    }

    private static int status(String url, String userAgent) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setConnectTimeout(4000);
                c.setReadTimeout(4000);
                // A captive portal's redirect must not count as a working internet.
                c.setInstanceFollowRedirects(false);
                // Caches are off so a stored earlier answer cannot stand in for a live one.
                c.setUseCaches(false);
                if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
                return c.getResponseCode();
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /** DNS-over-HTTPS lookup at Cloudflare. Returns true/false from an actual answer,
     *  or null when there was no answer to trust. */
    private static Boolean publicDnsFinds(String host) {
        try {
            URL u = new URL("https://cloudflare-dns.com/dns-query?name="
                    + URLEncoder.encode(host, "UTF-8") + "&type=A");
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            try {
                c.setConnectTimeout(4000);
                c.setReadTimeout(4000);
                c.setRequestProperty("Accept", "application/dns-json");
                // A non-200 reply is not an answer about the name, so it gives null rather than
                // false.
                if (c.getResponseCode() != 200) return null;
                JSONArray a = new JSONObject(read(c.getInputStream(), 16_384)).optJSONArray("Answer");
                // A missing or empty Answer array means the name was looked up and not found.
                return a != null && a.length() > 0;
            } finally {
                c.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String read(InputStream in, int max) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1 && out.size() < max) out.write(b, 0, n);
        return out.toString("UTF-8");
    }
}
