/*
 * Holds the signed account license for this TV. verify checks a grant's RSA signature and claims.
 * accept saves a newer grant, and load restores a saved one once per instance from the credential
 * vault. Time comes from a Lease, which adds elapsed monotonic time to a trusted anchor, so
 * changes to the device wall clock do not stretch access. checkpoint saves that running time for
 * the next load. allowed and message read the volatile lease without locking, while the methods
 * that change state are synchronized.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class HouseholdLicense {
    private final CredentialStore vault;
    /**
     * Decoded vault user field, holding grant, claims, wall (device time at the last save) and
     * trusted (license time at that moment).
     */
    private JSONObject saved;
    private boolean loaded;
    private volatile Lease lease;
    private long trustedAnchor;
    private long bootAnchor;

    HouseholdLicense(Context context, String signingKey) {
        vault = ProviderCredentials.open(context,
                context.getSharedPreferences("mg_entitlement" + signingKey, Context.MODE_PRIVATE),
                ".entitlement" + signingKey);
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 text as 64 lowercase hex digits, two per digest
     * byte.
     */
    static String hash(String device) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.US, "%02x", value & 0xff));
        return out.toString();
    }

    static JSONObject verify(JSONObject grant, String pinnedKey, String expectedBase, String expectedDevice)
            throws Exception {
        String publicKey = grant.getString("publicKey");
        String payload = grant.getString("payload");
        // A non-empty stored key pins the account, so a grant carrying any other key is refused
        // before its signature is checked.
        if (!pinnedKey.isEmpty() && !pinnedKey.equals(publicKey))
            throw new IOException("Account signing key changed. Contact support before pairing again.");
        // Length caps on the Base64 text bound the work done before decoding and RSA key parsing.
        if (publicKey.length() > 2048 || payload.length() > 8192
                || grant.getString("signature").length() > 1024)
            throw new IOException("Invalid account license.");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.decode(grant.getString("signature"), Base64.DEFAULT)))
            throw new IOException("Account license signature is invalid.");
        // The payload is Base64-encoded JSON, and its claims are parsed only after the signature
        // over its exact text has verified.
        JSONObject claims = new JSONObject(
                new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8));
        String state = claims.getString("state");
        long issued = claims.getLong("issuedAt");
        long access = claims.getLong("accessUntil");
        long offline = claims.getLong("offlineUntil");
        // The offline window must lie within access and may run at most 3 days (259,200,000 ms)
        // past issue. For example, issuedAt 1,000 with offlineUntil 259,201,001 gives a gap of
        // 259,200,001 and is rejected.
        if (claims.getInt("v") != 1 || !"mg-media".equals(claims.getString("aud"))
                || !expectedBase.equals(claims.getString("origin"))
                || !expectedDevice.equals(claims.getString("deviceHash"))
                || claims.getString("household").isEmpty() || issued <= 0 || access < issued
                || offline < issued || offline > access
                || offline - issued > 3L * 24 * 60 * 60 * 1000
                || !Arrays.asList("trial_active", "subscription_active", "trial_expired",
                "subscription_expired", "not_started").contains(state))
            throw new IOException("Account license does not match this TV.");
        return claims;
    }

    synchronized void load(String expectedBase, String expectedDevice) throws Exception {
        // Only the first call reads the vault. Later calls, including the one inside accept,
        // return at once.
        if (loaded) return;
        vault.initialize();
        String raw = vault.current().user;
        saved = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        loaded = true;
        if (!saved.has("grant")) return;
        // loaded is already true at this point, so if the stored grant fails here, later loads do
        // not retry it and no lease is set.
        JSONObject claims = verify(saved.getJSONObject("grant"), vault.current().password,
                expectedBase, expectedDevice);
        // wallDelta is how far device time has moved since the last save. A backward jump of more
        // than two minutes drops the grant from memory and leaves no lease. A forward jump is
        // added to the trusted time, and a small backward one adds nothing. For example, trusted
        // 5,000,000 with 60,000 ms elapsed gives an anchor of 5,060,000.
        long wallDelta = System.currentTimeMillis() - saved.getLong("wall");
        if (wallDelta < -120000) { saved.remove("grant"); return; }
        trustedAnchor = saved.getLong("trusted") + Math.max(0L, wallDelta);
        bootAnchor = SystemClock.elapsedRealtime();
        lease = new Lease(claims, trustedAnchor, bootAnchor);
    }

    synchronized void accept(JSONObject grant, String expectedBase, String expectedDevice) throws Exception {
        load(expectedBase, expectedDevice);
        JSONObject claims = verify(grant, vault.current().password, expectedBase, expectedDevice);
        // Refuses a grant issued before the saved one, so an older license cannot replace a newer
        // one.
        if (saved.has("grant") && claims.getLong("issuedAt") < saved.getJSONObject("claims").getLong("issuedAt"))
            throw new IOException("Account license is older than the saved license.");
        // The new lease's clock starts at the grant's own issue time, not at device time.
        trustedAnchor = claims.getLong("issuedAt");
        bootAnchor = SystemClock.elapsedRealtime();
        saved = new JSONObject().put("grant", grant).put("claims", claims)
                .put("wall", System.currentTimeMillis()).put("trusted", trustedAnchor);
        // The grant's public key is stored as the vault password, where later verify calls read it
        // as the pinned key.
        vault.save(new CredentialStore.Credentials(expectedBase, saved.toString(), grant.getString("publicKey")));
        lease = new Lease(claims, trustedAnchor, bootAnchor);
    }

    boolean allowed() {
        Lease item = lease;
        return item != null && EntitlementPolicy.allowed(item.state, item.now(), item.issued, item.end,
                item.offline);
    }

    private long now() {
        Lease item = lease;
        return item == null ? 0 : item.now();
    }

    /**
     * Saves the lease clock as trusted and the current device time as wall, so the next load can
     * resume from them. Does nothing before load or when no grant is held.
     */
    synchronized void checkpoint() throws Exception {
        if (!loaded || saved == null || !saved.has("grant")) return;
        saved.put("trusted", now()).put("wall", System.currentTimeMillis());
        vault.save(new CredentialStore.Credentials(vault.current().base, saved.toString(),
                vault.current().password));
    }

    synchronized void clear() throws Exception {
        // The lease is cleared first so allowed turns false before the vault write. Only the
        // license text is emptied; the stored base and pinned key stay.
        lease = null;
        vault.initialize();
        saved = new JSONObject();
        loaded = true;
        vault.save(new CredentialStore.Credentials(vault.current().base, "", vault.current().password));
    }

    String message() {
        Lease item = lease;
        String state = item == null ? "" : item.state;
        // Once past accessUntil, an active state is reported in its expired form even though the
        // signed state still says active.
        if (item != null && item.now() >= item.end) {
            if ("trial_active".equals(state)) state = "trial_expired";
            if ("subscription_active".equals(state)) state = "subscription_expired";
        }
        return EntitlementPolicy.message(state);
    }

    private static final class Lease {
        final String state;
        final long issued, end, offline, anchor, boot;
        Lease(JSONObject c, long trusted, long booted) {
            state = c.optString("state"); issued = c.optLong("issuedAt"); end = c.optLong("accessUntil");
            offline = c.optLong("offlineUntil"); anchor = trusted; boot = booted;
        }
        long now() {
            long elapsed = SystemClock.elapsedRealtime();
            // Adds the monotonic time since the lease was built to its anchor. If the clock reads
            // earlier than the recorded boot value, this returns Long.MAX_VALUE, which puts the
            // lease past every limit.
            return elapsed < boot ? Long.MAX_VALUE : anchor + elapsed - boot;
        }
    }
}
