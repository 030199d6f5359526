/*
 * Talks to a household account service for this TV. It keeps a base address, an association state
 * and a random bearer identity in a CredentialStore, and keeps a signed access grant in a
 * HouseholdLicense. Each entry point first runs initialize() once to load the store. request()
 * then sends JSON under /api/account/device/, caps the reply size, and updates the license, the
 * association and the registered device id from the reply. authorize() and checkStatus() load the
 * saved grant before asking the service. providerConnected() reports through the single-thread io
 * executor. Calls that send account requests or change credentials synchronize on the instance,
 * apart from artwork, which locks only to read its token.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Client for the household account service: pairing, status checks, sign-out, checked start and
 * artwork requests.
 */
final class HouseholdClient {
    /**
     * Used whenever the stored base address is empty.
     */
    static final String DEFAULT_ADDRESS = "https://accounts.acmetv.example";
    /**
     * Shared instance created by get(); the namespaced constructor can still build separate
     * clients.
     */
    private static HouseholdClient instance;

    /**
     * Holds base (service origin), user (in this code "device", "approved" or "signed_out") and
     * password (the bearer identity).
     */
    private final CredentialStore vault;
    /**
     * volatile so the unlocked fast path in initialize() sees a load that finished on another
     * thread.
     */
    private volatile boolean initialized;

    /**
     * Thrown for any non-200 reply, carrying the HTTP status and the service's code string, which
     * is empty when the reply has none.
     */
    static final class RequestFailure extends IOException {
        final int status; final String code;
        RequestFailure(int status, String code, String message) {
            super(message); this.status = status; this.code = code;
        }
    }

    /** Single background thread with a small bounded queue; extra work is rejected. */
    final ExecutorService io = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(8), r -> new Thread(r, "Acme-household"),
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Separate from the instance lock, so providerConnected can decide whether to report without
     * waiting on a running request.
     */
    private final Object reportLock = new Object();
    final HouseholdLicense license;
    final SharedPreferences prefs;
    /**
     * elapsedRealtime milliseconds; 0 means never. A zero lastVerified makes authorize() ask the
     * service.
     */
    private long lastReport, lastVerified;
    private long metadataRetryAt;
    /**
     * True while a provider-connected report is queued or running.
     */
    private boolean reporting;
    private final SharedPreferences profilePrefs;

    /**
     * Keeps the application context, so the shared client holds no reference to a screen.
     */
    static synchronized HouseholdClient get(Context context) { if (instance == null) instance = new HouseholdClient(context.getApplicationContext()); return instance; }

    /** Per-account namespaces share the storage/crypto implementation without sharing entitlement or token state. */
    HouseholdClient(Context context, String namespace) {
        // The namespace suffixes every storage name: "" gives "mg_household" and
        // "mgtv_standalone", and "x" gives "mg_householdx".
        license = new HouseholdLicense(context, namespace);
        prefs = context.getSharedPreferences("mg_household" + namespace, 0);
        profilePrefs = context.getSharedPreferences("mgtv_standalone" + namespace, 0);
        vault = ProviderCredentials.open(context, prefs, ".household" + namespace);
    }
    HouseholdClient(Context context) { this(context, ""); }

    static String origin(String value) throws Exception {
        URI uri = new URI(value.trim()); String host = uri.getHost();
        boolean loopback = "127.0.0.1".equals(host) || "localhost".equals(host);
        if (host == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                || (uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().equals("/"))
                || (!"https".equals(uri.getScheme()) && (!loopback || !"http".equals(uri.getScheme()))))
            throw new IOException("Use an HTTPS account address, or localhost for the private pilot.");
        return new URI(uri.getScheme(), null, host, uri.getPort(), null, null, null).toString();
    }

    /**
     * Double-checked load, with vault as the lock, so concurrent first calls load the store once.
     * The log carries only a 12-character hash prefix of the identity.
     */
    private void initialize() throws Exception {
        if (initialized) return;
        synchronized (vault) {
            if (!initialized) {
                vault.initialize(); initialized = true;
                Log.i("AcmeTvAccount", "account_storage_loaded identityPresent="
                        + !vault.current().password.isEmpty() + " identityTag="
                        + (vault.current().password.isEmpty() ? "none"
                        : HouseholdLicense.hash(vault.current().password).substring(0, 12))
                        + " association=" + vault.current().user
                        + " registeredIdPresent=" + prefs.contains("registered_device_id"));
            }
        }
    }

    /**
     * An empty stored base falls back to DEFAULT_ADDRESS.
     */
    String address() throws Exception { initialize(); return vault.current().base.isEmpty() ? DEFAULT_ADDRESS : vault.current().base; }

    /**
     * Saves the origin, keeping an existing identity or creating one from 32 random bytes (43
     * URL-safe Base64 characters without padding). It refuses to switch from a saved origin to a
     * different one; replaceService does that. An empty user becomes "device".
     */
    synchronized void configure(String address) throws Exception {
        initialize(); String next = origin(address);
        if (!vault.current().base.isEmpty() && !vault.current().base.equals(next)) throw new IOException("Sign out before changing the account service.");
        byte[] random = new byte[32]; new SecureRandom().nextBytes(random);
        String identity = vault.current().password.isEmpty() ? Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) : vault.current().password;
        vault.save(new CredentialStore.Credentials(next, vault.current().user.isEmpty() ? "device" : vault.current().user, identity));
    }

    /** Moves this device to another account service and starts a clean identity. */
    synchronized void replaceService(String address) throws Exception {
        initialize(); String next = origin(address);
        if (next.equals(vault.current().base)) { configure(next); return; }
        byte[] random = new byte[32]; new SecureRandom().nextBytes(random);
        String identity = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        vault.save(new CredentialStore.Credentials(next, "device", identity));
        license.clear(); lastVerified = 0; prefs.edit().remove("trial_reported").apply();
    }

    synchronized JSONObject request(String route, JSONObject body) throws Exception { return request(route, body, null); }

    /**
     * A non-null body is sent as a JSON POST, and a null body leaves the default GET. Redirects
     * are not followed, both timeouts are 5 seconds, and a saved identity is required.
     */
    synchronized JSONObject request(String route, JSONObject body, String familyAuthorization) throws Exception {
        initialize();
        if (vault.current().password.isEmpty()) throw new IOException("Choose Pair this TV first.");
        // The address is run through origin() on every call, so a bad stored base fails here
        // before any connection.
        HttpURLConnection connection = (HttpURLConnection) new URL(origin(address()) + "/api/account/device/" + route).openConnection();
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
        connection.setRequestProperty("Authorization", "Bearer " + vault.current().password);
        if (familyAuthorization != null) connection.setRequestProperty("X-MG-Family-Parent", familyAuthorization);
        try {
            if (body != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes("UTF-8")); }
            }
            int status = connection.getResponseCode();
            // Error replies are read too, so the service's JSON code and message reach
            // RequestFailure.
            InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input == null) throw new IOException("Account service is unavailable.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = input) {
                byte[] bytes = new byte[2048]; int read;
                // The size is checked before each write, so the body never exceeds its limit: 32 KiB, or
                // a sync message's for transfer/state, which brings a settings copy's package whole.
                int limit = route.equals("transfer/state") ? SettingsSync.READ_LIMIT : 32 * 1024;
                while ((read = in.read(bytes)) != -1) { if (out.size() + read > limit) throw new IOException("Account response is too large."); out.write(bytes, 0, read); }
            }
            // A body that is not JSON throws out of request before any state changes.
            JSONObject data = new JSONObject(out.toString("UTF-8"));
            Log.i("AcmeTvAccount", "account_response route=" + route + " http=" + status
                    + " state=" + AccountDiagnosticPolicy.state(data.optString("status"))
                    + " code=" + AccountDiagnosticPolicy.code(data.optString("code")));
            // Only the two codes in authenticationRequired() drop the association to "device"; any
            // other 401 clears the grant but keeps the pairing.
            if (status != 200) {
                // A Family-PIN rejection belongs to the entered PIN, not to this TV's signed-in account.
                if (status == 401 && (!route.startsWith("family/parent/")
                        || !data.optString("code").equals("FAMILY_PARENT_REQUIRED"))) {
                    license.clear();
                    if (authenticationRequired(data)) rememberAssociation(false);
                }
                throw new RequestFailure(status, data.optString("code", ""), data.optString("message", "Account request failed."));
            }
            // The grant is checked against this origin and a hash of the current identity, tying
            // it to this pairing.
            if (data.has("entitlement")) {
                // A grant that can't be accepted is cleared and the request fails.
                try { license.accept(data.getJSONObject("entitlement"), origin(address()), HouseholdLicense.hash(vault.current().password)); lastVerified = SystemClock.elapsedRealtime(); }
                catch (Exception storage) { license.clear(); throw storage; }
            }
            // A status or me response carrying the account and device marks this TV as paired.
            boolean deviceVerified = ("status".equals(route) || "me".equals(route))
                    && data.has("account") && data.has("device");
            if (deviceVerified) {
                rememberAssociation(true);
                // The device id is stored only when the reply gives a non-empty one.
                String deviceId = data.getJSONObject("device").optString("id");
                if (!deviceId.isEmpty()) {
                    prefs.edit().putString("registered_device_id", deviceId).apply();
                    Log.i("AcmeTvAccount", "Verified registration=" + deviceId
                            + "; slots=" + data.optInt("deviceCount", -1));
                }
                // Make sure the household owner has the primary profile.
                JSONObject account = data.getJSONObject("account");
                String householdId = account.optString("id");
                if (!householdId.isEmpty()) {
                    // A false result is only logged; the request still returns its data.
                    if (!new UserProfiles(profilePrefs).ensurePrimaryOwner(householdId, account.optString("name"))) {
                        Log.w("AcmeTvAccount", "primary_profile_household_review_required");
                    }
                }
            } else if ("status".equals(route) && !"approved".equals(data.optString("status"))) {
                license.clear();
                if (authenticationRequired(data)) rememberAssociation(false);
            }
            return data;
        } finally { connection.disconnect(); }
    }

    /**
     * Only these two codes count as a lost registration.
     */
    private boolean authenticationRequired(JSONObject data) {
        return Arrays.asList("DEVICE_REAUTH_REQUIRED", "DEVICE_NOT_REGISTERED")
                .contains(data.optString("code"));
    }

    /** Records in the saved credentials whether this TV is paired. */
    private void rememberAssociation(boolean approved) throws Exception {
        prefs.edit().putBoolean("family_signed_out", !approved).apply();
        CredentialStore.Credentials current = vault.current();
        String next = approved ? "approved" : "device";
        if (!current.user.equals(next)) vault.save(new CredentialStore.Credentials(current.base, next, current.password));
    }

    synchronized boolean rememberedPairing() throws Exception {
        initialize(); return "approved".equals(vault.current().user);
    }

    /** Returns the account service origin and this TV's bearer credential. */
    synchronized String[] syncEndpoint() throws Exception {
        initialize(); CredentialStore.Credentials current = vault.current();
        if (current.password.isEmpty() || !"approved".equals(current.user))
            throw new IOException("This TV is not paired with an Acme TV account.");
        return new String[] { origin(address()), current.password };
    }

    /**
     * With no identity, it answers "unpaired" locally without using the network. The saved grant
     * is loaded first, so it stays usable when the request fails, and checkpoint runs only after a
     * successful status reply. Failures are logged and rethrown.
     */
    synchronized JSONObject checkStatus() throws Exception {
        initialize(); if (vault.current().password.isEmpty()) return new JSONObject().put("status", "unpaired");
        loadSavedLicense();
        try {
            JSONObject status = request("status", null);
            license.checkpoint();
            return status;
        }
        catch (Exception unavailable) {
            Log.w("AcmeTvAccount", "account_status_unavailable"
                    + " type=" + unavailable.getClass().getSimpleName()
                    + " registrationRetained=" + rememberedPairing()
                    + " registeredIdPresent=" + prefs.contains("registered_device_id")); throw unavailable;
        }
    }

    /**
     * A load failure is only logged, so callers go on with whatever the license already holds.
     */
    private void loadSavedLicense() throws Exception {
        try {
            license.load(origin(address()), HouseholdLicense.hash(vault.current().password));
        } catch (Exception e) {
            // A missing or stale signed grant may block playback, but must never make a valid device forget its account.
            Log.w("AcmeTvAccount", "Cached access grant unavailable; checking service without replacing device identity.");
        }
    }

    /** Metadata lookups are disabled in this client. */
    synchronized JSONObject metadata(VodCatalog.Item item) throws Exception {
        return new JSONObject().put("status", "disabled");
    }

    /**
     * The service call must succeed first; if it throws, no local state changes. The identity is
     * kept (retainRegistration) while user becomes "signed_out", so rememberedPairing() then
     * returns false.
     */
    synchronized void logout() throws Exception {
        request("logout", new JSONObject().put("retainRegistration", true));
        // commit() writes the signed-out flag synchronously.
        prefs.edit().putBoolean("family_signed_out", true).commit();
        license.clear();
        CredentialStore.Credentials current = vault.current();
        vault.save(new CredentialStore.Credentials(current.base, "signed_out", current.password));
        lastVerified = 0; prefs.edit().remove("trial_reported").apply();
    }

    /**
     * Uses only the current license, with no load or network call.
     */
    boolean canStart() { return license.allowed(); }

    /** Posts an artwork request with this TV's bearer credential. */
    JSONObject artwork(JSONObject body) throws Exception {
        String token;
        String base;
        synchronized (this) {
            initialize(); token = vault.current().password; base = origin(address());
        }
        if (token.isEmpty()) throw new IOException("This TV is not paired.");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/api/account/device/artwork").openConnection();
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(15000);
        try {
            connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes("UTF-8")); }
            int status = connection.getResponseCode();
            if (status != 200) return new JSONObject().put("status", status == 404 ? "disabled" : "unavailable");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] bytes = new byte[4096]; int read;
                while ((read = in.read(bytes)) != -1) {
                    if (out.size() + read > 32 * 1024) throw new IOException("Artwork response is too large.");
                    out.write(bytes, 0, read);
                }
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }

    /**
     * Loads the saved grant without using the network; any failure in initialize() gives false.
     */
    synchronized boolean cachedAccessReady() {
        try { initialize(); loadSavedLicense(); } catch (Exception e) { return false; }
        return license.allowed();
    }

    /** User-facing access state after the latest account check. */
    String accessMessage() { return license.message(); }

    /**
     * Asks the service when it has never verified, when at least 300,000 ms have passed, or when
     * access is not allowed. Example: verified at 1,000,000 with now at 1,200,000 is 200,000 ms,
     * so no request is made while allowed; at 1,300,000 it asks again. Errors are swallowed, so
     * the result falls back to the loaded grant.
     */
    synchronized boolean authorize() {
        try {
            initialize(); loadSavedLicense();
            // Re-check with the service every 5 minutes, or sooner when access isn't allowed.
            long now = SystemClock.elapsedRealtime();
            if (lastVerified == 0 || now - lastVerified >= 300_000 || !license.allowed()) request("me", null);
            license.checkpoint();
        } catch (Exception ignored) { }
        return license.allowed();
    }

    /**
     * Turns a refusal into an IOException carrying the license's user-facing message.
     */
    void requireStart() throws IOException {
        if (!authorize()) throw new IOException(accessMessage());
    }

    /**
     * Skips while a report is in flight, once trial_reported is set, or within 60,000 ms of the
     * last attempt. lastReport is set before sending, so failed attempts are throttled too. Any
     * trial state other than "not_started" sets trial_reported. reporting is cleared in finally,
     * or when the 8-slot queue rejects the task.
     */
    void providerConnected() {
        synchronized (reportLock) {
            long now = SystemClock.elapsedRealtime();
            if (reporting || prefs.getBoolean("trial_reported", false) || (lastReport != 0 && now - lastReport < 60_000)) return;
            reporting = true; lastReport = now;
        }
        try {
            io.execute(() -> {
                try {
                    JSONObject response = request("provider-connected", new JSONObject()); JSONObject trial = response.getJSONObject("account").getJSONObject("trial");
                    if (!trial.getString("state").equals("not_started")) prefs.edit().putBoolean("trial_reported", true).apply();
                } catch (Exception ignored) {
                } finally { synchronized (reportLock) { reporting = false; } }
            });
        } catch (RejectedExecutionException busy) { synchronized (reportLock) { reporting = false; } }
    }
}
