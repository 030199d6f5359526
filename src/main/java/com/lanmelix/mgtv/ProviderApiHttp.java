package com.lanmelix.mgtv;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Connections to the provider's player_api, sent with the User-Agent the provider last accepted. */
final class ProviderApiHttp {
    /**
     * The agent the provider answered with JSON, remembered by ProviderSetupRequest for every later
     * request. Volatile so request threads see a change without locking.
     */
    static volatile String acceptedAgent = RequestName.MG;

    private ProviderApiHttp() {}

    static HttpURLConnection open(String url) throws IOException {
        return open(url, acceptedAgent);
    }

    /**
     * Only http and https are opened. The timeouts are defaults that callers may shorten; redirects
     * are never followed here, so a caller that wants them follows them itself.
     */
    static HttpURLConnection open(String url, String userAgent) throws IOException {
        URL target = new URL(url);
        if (!"http".equals(target.getProtocol()) && !"https".equals(target.getProtocol()))
            throw new IOException("Provider address must use HTTP or HTTPS.");
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        // Caches are off so an earlier stored answer never stands in for the provider's own.
        connection.setUseCaches(false);
        // A null agent falls back to the one already accepted.
        connection.setRequestProperty("User-Agent", userAgent == null ? acceptedAgent : userAgent);
        connection.setRequestProperty("Accept", "application/json, */*");
        return connection;
    }
}
