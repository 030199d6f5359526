/*
 * Builds the phone-side HTML form for sending a server address and a six-digit pairing code to the
 * TV, and checks the submitted values. content places the given token in a hidden form field so
 * that it is posted back with the form. valid accepts only a map whose keys are exactly base and
 * code, with a six-digit code and an http or https address that has a host and no user info, query
 * or fragment.
 */
package com.lanmelix.mgtv;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

final class ServerPairingPhonePage {
    private ServerPairingPhonePage() {}

    static String content(String token) {
        return "<p class=brand>MG MEDIA</p><h1>Pair your TV with MG Media Server</h1>"
                + "<p>On your MG Media Server, open Settings and generate a device pairing code. "
                + "Enter it here with the server's address. Phone and TV must be on the same home network.</p>"
                + "<form method=post autocomplete=off><input type=hidden name=token value='" + token + "'>"
                + "<label>Server address<input name=base type=url required maxlength=512 "
                + "autocapitalize=none spellcheck=false placeholder='http://192.168.1.20:8080'></label>"
                + "<label>6-digit pairing code<input name=code inputmode=numeric pattern='[0-9]{6}' "
                + "maxlength=6 required autocomplete=one-time-code></label>"
                + "<button>Send to TV</button></form><p class=hint>"
                + "This page talks only to your TV on your home network. The code works once and expires on your server.</p>";
    }

    static boolean valid(Map<String, String> values) {
        // Any extra or missing key fails, so a map that still holds "token" returns false.
        if (values == null || !values.keySet().equals(new HashSet<String>(Arrays.asList("base", "code")))) return false;
        String code = values.get("code");
        // The code is trimmed first, so " 123456 " passes while "12345" or "12a456" fail.
        if (code == null || !code.trim().matches("\\d{6}")) return false;
        try {
            // A null base fails on trim, and a malformed or unknown-protocol address makes the
            // constructor throw; both end in the catch below.
            URL url = new URL(values.get("base").trim());
            return Arrays.asList("http", "https").contains(url.getProtocol())
                    && !url.getHost().isEmpty() && url.getUserInfo() == null
                    && url.getQuery() == null && url.getRef() == null
                    && url.getPort() <= 65535;
        } catch (Exception notAUrl) {
            return false;
        }
    }
}
