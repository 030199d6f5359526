/*
 * Decides whether playback may start, using an account state and three timestamps, and picks the
 * message shown to the user when it may not.
 */
package com.lanmelix.mgtv;

final class EntitlementPolicy {
    static final long PAID_OFFLINE_MS = 72L * 60L * 60L * 1000L;
    static boolean allowed(String state, long now, long issued, long accessExpires, long offlineExpires) {
        boolean access = "trial_active".equals(state) || "subscription_active".equals(state);
        // The state must be an active trial or subscription, and now must fall in [issued,
        // min(accessExpires, offlineExpires)). For example, with issued 0, accessExpires 100 and
        // offlineExpires 50, now 49 passes but now 50 does not.
        return access && now >= issued && now < accessExpires && now < offlineExpires;
    }
    static String message(String state) {
        if ("trial_expired".equals(state))
            return "Your trial has expired. Subscribe to start playback or recordings. Your saved setup is retained.";
        if ("subscription_expired".equals(state))
            return "Your subscription has expired. Renew to start playback or recordings. Your saved setup is retained.";
        if ("not_started".equals(state))
            return "Your trial has not started. Connect your provider from Household account to begin.";
        return "Account verification is needed. Check your account connection, then refresh. Your saved setup is retained.";
    }
}
