package com.lanmelix.mgtv;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/** Addresses of network tuners on the home network. */
final class NetworkTunerClient {
    private NetworkTunerClient() {}

    /**
     * The tuner's base address as scheme://host[:port], lower-cased, without path, query or a
     * default port, so that it parses as a URI and its host compares with channel URLs. A typed
     * address without a scheme gets http. Returns "" for what is not an http(s) address with a
     * host.
     */
    static String base(String configured) {
        String text = configured == null ? "" : configured.trim();
        if (text.isEmpty()) return "";
        if (!text.contains("://")) text = "http://" + text;
        try {
            URI uri = new URI(text);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            // An IPv6 host keeps its brackets, as URI reports it.
            String host = uri.getHost();
            if (!scheme.equals("http") && !scheme.equals("https") || host == null || host.isEmpty()) return "";
            int port = uri.getPort();
            boolean defaultPort = port == -1 || (scheme.equals("http") && port == 80)
                    || (scheme.equals("https") && port == 443);
            return scheme + "://" + host.toLowerCase(Locale.US) + (defaultPort ? "" : ":" + port);
        } catch (URISyntaxException invalid) {
            return "";
        }
    }
}
