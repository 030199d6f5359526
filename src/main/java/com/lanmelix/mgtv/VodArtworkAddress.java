package com.lanmelix.mgtv;

import java.net.URI;

/** Artwork addresses from a provider's catalog. */
final class VodArtworkAddress {
    private VodArtworkAddress() {}

    /**
     * A relative value ("/images/a.jpg", "images/a.jpg", "//cdn/a.jpg") is resolved against the
     * provider base. The result must be http or https with a host and must not be a TMDB host;
     * anything else, and a blank or "null" value, gives "".
     */
    static String resolve(String providerBase, String value) {
        String raw = value == null ? "" : value.trim();
        if (raw.isEmpty() || raw.equalsIgnoreCase("null")) return "";
        try {
            // Catalogs often carry unencoded spaces in file names.
            URI artwork = new URI(raw.replace(" ", "%20"));
            if (!artwork.isAbsolute()) {
                URI base = new URI(providerBase == null ? "" : providerBase.trim());
                if (base.getHost() == null) return "";
                // The base is an address without a trailing slash; its last segment is a folder.
                String path = base.getRawPath() == null ? "" : base.getRawPath();
                if (!path.endsWith("/")) base = base.resolve(path + "/");
                artwork = base.resolve(artwork);
            }
            if (!LogoSources.http(artwork.toString())) return "";
            return TmdbGuard.allowed(artwork.toString());
        } catch (Exception e) {
            return "";
        }
    }
}
