/*
 * Turns a user-entered source address and optional username and password fields into a checked
 * connection. The result is either an account login, kept as a bare base address with separate
 * credentials, or a concrete URL with any needed credentials placed in it. The constructor parses
 * the address through SourceInput.http and merges the entered credentials with those in the query.
 * It then picks the account or URL form, and throws SourceValidationException with a specific
 * reason when the pieces conflict or cannot be placed. guideHint and guideAddress build on the
 * finished fields to derive or complete an XMLTV guide address for the same server.
 */
package com.lanmelix.mgtv;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

final class SourceConnection {
    /**
     * address is the base URL for accounts and the full resolved URL otherwise; user and password
     * are the effective credentials, with entered values winning over query values and empty when
     * neither supplies one.
     */
    final String address, user, password;
    /**
     * True when the source is used as an account login (base address plus separate credentials)
     * rather than fetched as a URL.
     */
    final boolean account;

    SourceConnection(String input, String usernameInput, String passwordInput) {
        URI source;
        // Any parse or shape error from SourceInput.http is reported as an invalid address instead
        // of being passed on.
        try { source = SourceInput.http(input); }
        catch (IllegalArgumentException e) { throw new SourceValidationException(SourceValidationException.Reason.ADDRESS_INVALID); }
        Map<String,String> parameters = new HashMap<>();
        try {
            // Query pairs are decoded into a map. A key without '=' maps to an empty string, and a
            // repeated key keeps its last value, e.g. a=1&a=2 gives a -> 2. A malformed escape
            // makes the decoder throw, which is reported as ACCESS_DETAILS_INVALID.
            if (source.getRawQuery() != null) for (String pair : source.getRawQuery().split("&")) {
                String[] p = pair.split("=", 2);
                parameters.put(URLDecoder.decode(p[0], "UTF-8"), p.length == 2 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
        } catch (Exception e) { throw new SourceValidationException(SourceValidationException.Reason.ACCESS_DETAILS_INVALID); }
        String enteredUsername = usernameInput.trim(), enteredPassword = passwordInput.trim();
        // An entered value conflicts with the query only when both are non-empty and differ; a
        // blank field defers to the query.
        if (parameters.containsKey("username") && !enteredUsername.isEmpty() && !enteredUsername.equals(parameters.get("username")))
            throw new SourceValidationException(SourceValidationException.Reason.USERNAME_CONFLICT);
        if (parameters.containsKey("password") && !enteredPassword.isEmpty() && !enteredPassword.equals(parameters.get("password")))
            throw new SourceValidationException(SourceValidationException.Reason.PASSWORD_CONFLICT);
        user = enteredUsername.isEmpty() ? PlaylistImporter.value(parameters, "username", "") : enteredUsername;
        password = enteredPassword.isEmpty() ? PlaylistImporter.value(parameters, "password", "") : enteredPassword;
        String path = source.getPath()==null ? "" : source.getPath();
        SourceInput.Kind kind = SourceInput.address(input);
        // && binds tighter than ||, so a player_api.php path is an account on its own. An
        // unclassified path counts only when it is folder-like, has no query, and at least one
        // credential is known.
        account = kind == SourceInput.Kind.ACCOUNT
                || kind == SourceInput.Kind.UNKNOWN && (path.isEmpty() || path.endsWith("/") || ProviderLoginPolicy.serverFolder(path)) && source.getRawQuery() == null
                && (!user.isEmpty() || !password.isEmpty());
        if (account) {
            // Account requests are rebuilt from the base address, so a query key other than the
            // credentials or ProviderLoginPolicy.API_REQUEST_KEYS would be lost and is rejected.
            if (kind == SourceInput.Kind.ACCOUNT) for (String parameter : parameters.keySet()) {
                if (parameter.equals("username") || parameter.equals("password") || ProviderLoginPolicy.API_REQUEST_KEYS.contains(parameter)) continue;
                throw new SourceValidationException(SourceValidationException.Reason.ACCOUNT_QUERY_UNSUPPORTED);
            }
            if (user.isEmpty()) throw new SourceValidationException(SourceValidationException.Reason.USERNAME_REQUIRED);
            if (password.isEmpty()) throw new SourceValidationException(SourceValidationException.Reason.PASSWORD_REQUIRED);
            int folder = path.lastIndexOf('/');
            address = source.getScheme()+"://"+source.getRawAuthority()+
                    (path.endsWith("player_api.php") ? path.substring(0,folder) : path.replaceAll("/+$",""));
            return;
        }
        String resolved = source.toString();
        boolean xtream = (path.endsWith("/get.php") || path.endsWith("/xmltv.php")) && !user.isEmpty() && !password.isEmpty();
        if (xtream) try {
            StringBuilder added = new StringBuilder();
            if (!parameters.containsKey("username")) added.append("username=").append(URLEncoder.encode(user, "UTF-8"));
            if (!parameters.containsKey("password")) {
                if (added.length() > 0) added.append('&');
                added.append("password=").append(URLEncoder.encode(password, "UTF-8"));
            }
            // No query needs '?', an empty query left by a bare trailing '?' needs no separator,
            // and any other query needs '&'.
            if (added.length() > 0) resolved += (source.getRawQuery() == null ? "?" : source.getRawQuery().isEmpty() ? "" : "&") + added;
        } catch (UnsupportedEncodingException impossible) {
            // UTF-8 is a charset every Java platform must support, so this cannot be reached.
            throw new IllegalStateException(impossible);
        }
        // Typed credentials must end up somewhere in the address; if neither the query nor the
        // path carries them, the source is rejected rather than the credentials being dropped.
        if (!enteredUsername.isEmpty() || !enteredPassword.isEmpty()) {
            boolean encoded = xtream || parameters.containsKey("username") || parameters.containsKey("password");
            // Paths of the form .../playlist/<username>/<password> carry the login themselves.
            String[] segments = source.getRawPath().split("/");
            // A rooted raw path splits with a leading empty segment, so /playlist/a/b gives four
            // segments, with a and b as the last two.
            if (!encoded && segments.length >= 4 && "playlist".equalsIgnoreCase(segments[segments.length-3])) {
                try {
                    // '+' is escaped first because URLDecoder turns it into a space, while in a
                    // path it is a literal plus.
                    String embeddedUsername = URLDecoder.decode(segments[segments.length-2].replace("+","%2B"), "UTF-8");
                    String embeddedPassword = URLDecoder.decode(segments[segments.length-1].replace("+","%2B"), "UTF-8");
                    if (!enteredUsername.isEmpty() && !enteredUsername.equals(embeddedUsername))
                        throw new SourceValidationException(SourceValidationException.Reason.USERNAME_CONFLICT);
                    if (!enteredPassword.isEmpty() && !enteredPassword.equals(embeddedPassword))
                        throw new SourceValidationException(SourceValidationException.Reason.PASSWORD_CONFLICT);
                } catch (UnsupportedEncodingException impossible) { throw new IllegalStateException(impossible); }
                encoded = true;
            }
            if (!encoded) throw new SourceValidationException(SourceValidationException.Reason.LOGIN_LOCATION_UNKNOWN);
        }
        address = resolved;
    }

    String guideHint() {
        try {
            URI source = SourceInput.http(address);
            if (!source.getPath().endsWith("/get.php") || user.isEmpty() || password.isEmpty()) return "";
            String path = source.getPath();
            return source.getScheme()+"://"+source.getRawAuthority()+path.substring(0,path.lastIndexOf('/'))+
                    "/xmltv.php?username="+URLEncoder.encode(user, "UTF-8")+
                    "&password="+URLEncoder.encode(password, "UTF-8");
        } catch (Exception ignored) { return ""; }
    }

    /**
     * The guide gets the playlist's login only on the same scheme, host and effective port (80 or
     * 443 by default), and only when it has no password or different username of its own.
     * Otherwise it is returned unchanged.
     */
    static String guideAddress(String playlist, String entered) {
        // With no entered credentials, the playlist's own query supplies user and password; an
        // invalid playlist throws from here.
        SourceConnection source = new SourceConnection(playlist, "", "");
        URI playlistUri = SourceInput.http(playlist), guide = SourceInput.http(entered);
        int sourcePort = playlistUri.getPort() < 0 ? ("https".equalsIgnoreCase(playlistUri.getScheme()) ? 443 : 80) : playlistUri.getPort();
        int guidePort = guide.getPort() < 0 ? ("https".equalsIgnoreCase(guide.getScheme()) ? 443 : 80) : guide.getPort();
        String guideUser = PhoneRemoteServer.params(guide.getRawQuery()).get("username"), sourceUser = source.user.trim();
        boolean same = playlistUri.getScheme().equalsIgnoreCase(guide.getScheme())
                && playlistUri.getHost().equalsIgnoreCase(guide.getHost())
                && sourcePort == guidePort && !source.user.isEmpty() && !source.password.isEmpty()
                && guide.getPath().endsWith("/xmltv.php") && (guide.getRawQuery() == null || !guide.getRawQuery().contains("password="))
                && (guideUser == null || sourceUser.isEmpty() || guideUser.equals(sourceUser));
        // Rebuilding the guide with the playlist credentials appends whichever of username and
        // password its query lacks.
        return same ? new SourceConnection(entered, source.user, source.password).address : entered;
    }
}
