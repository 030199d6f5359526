package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides WHY a provider source cannot be reached, and phrases the answer in terms
 * the person using the client understands.
 *
 * <p>This is pure: it only decides. The probes that gather the evidence live in
 * {@link ProviderCheckRunner}; the names of the checks are {@link Step}. Keeping the
 * decision separate from the network lets the mapping from "what we found" to "what
 * we tell the person" be tested without Android or a network.
 */
final class ProviderCheck {

    /** Each check, in the order they run. */
    enum Step {
        /** The home network. */
        WIFI,
        /** The wider internet. */
        INTERNET,
        /** The provider's host name, via this box's own DNS. */
        NAME_LOOKUP,
        /** The provider's server. */
        SERVER,
        /** Whether the provider's account page answers at all. */
        ACCOUNT_PAGE,
        /** The account's status. Only meaningful when the page answered. */
        ACCOUNT_STATUS,
        /** A live channel. */
        CHANNEL
    }

    /** The thing the person should do about it. */
    enum Cause {
        /** No network connection. */
        NO_WIFI,
        /** Connected, but the internet isn't reachable. */
        NO_INTERNET,
        /** The name resolves via another DNS but not via this TV's own. */
        DNS,
        /** The provider's server is not answering (or its name isn't found anywhere). */
        SERVER_DOWN,
        /** The account page didn't answer. */
        ACCOUNT_SYSTEM,
        /** The provider says the account isn't active. */
        ACCOUNT_INACTIVE,
        /** The account page reports every allowed connection in use. */
        TOO_MANY_DEVICES,
        /** The server is up and the account is in order, but the live channels are
         *  refused. */
        STREAMS_REFUSED,
        /** Everything that was checked works. */
        ALL_OK,
        /** Not enough was checked to draw a conclusion. */
        NOT_CHECKED
    }

    /** Everything the probes found, and the conclusion drawn from it. */
    static final class Result {
        /**
         * null means the check was not run; only FALSE counts as a failure. The runner stops at
         * the first failure, so later fields stay null.
         */
        Boolean wifi, internet, systemDns, otherDns, server, accountPage, accountActive,
                channel;
        /**
         * Empty rather than null, so message and lines can concatenate them directly.
         */
        String accountState = "", accountEnds = "";
        /**
         * -1 means the account page did not report the value.
         */
        int activeDevices = -1, maxDevices = -1;
        /** The channel check's HTTP status, or -1 when there was none. */
        int channelHttp = -1;
        /** The form ("HLS" or ".ts") of the channel URL whose result is reported. */
        String channelForm = "";
        /** The form that was refused when the channel was also tried in its other
         *  form; empty when only one form was tried. */
        String otherFormRefused = "";
        /** Whether this source has an account page to ask at all (an Xtream login
         *  with address, user and password). {@link #accountPage} is the answer. */
        boolean accountPageSupported = true;
        /** The account page answered but could not be read (no {@code user_info},
         *  or not valid JSON). This is not an inactive verdict. */
        boolean accountUnreadable;
        Cause cause = Cause.NOT_CHECKED;
    }

    /**
     * Interpret the evidence. Earlier checks dominate: a network that isn't up cannot
     * have a good account, and a server that isn't answering gives no valid channel
     * result. A channel that plays settles it; otherwise the account page, where the
     * source has one, is consulted before the channel's own refusal.
     */
    static Cause decide(Result r) {
        if (Boolean.FALSE.equals(r.wifi)) return Cause.NO_WIFI;
        if (Boolean.FALSE.equals(r.internet)) return Cause.NO_INTERNET;
        // A name only another resolver can find points at this TV's DNS setting;
        // a name nobody finds is treated like a server that isn't there.
        if (Boolean.FALSE.equals(r.systemDns)) {
            // otherDns is null when the public resolver gave no answer to trust. That case also
            // falls to SERVER_DOWN, not DNS.
            return Boolean.TRUE.equals(r.otherDns) ? Cause.DNS : Cause.SERVER_DOWN;
        }
        if (Boolean.FALSE.equals(r.server)) return Cause.SERVER_DOWN;
        // A proven channel play outranks anything the account page says.
        if (Boolean.TRUE.equals(r.channel)) return Cause.ALL_OK;
        if (r.accountPageSupported) {
            // An unreadable page is not evidence of a failing account system.
            if (Boolean.FALSE.equals(r.accountPage) && !r.accountUnreadable) {
                return Cause.ACCOUNT_SYSTEM;
            }
            if (Boolean.FALSE.equals(r.accountActive)) return Cause.ACCOUNT_INACTIVE;
            // maxDevices > 0 excludes the -1 "unknown" and a reported 0. Example: 2 active of 2
            // allowed gives TOO_MANY_DEVICES.
            if (r.maxDevices > 0 && r.activeDevices >= r.maxDevices
                    && !Boolean.TRUE.equals(r.channel)) return Cause.TOO_MANY_DEVICES;
        }

        // No page to lean on → the channel's own verdict, or an honest non-result.
        if (Boolean.FALSE.equals(r.channel)) return Cause.STREAMS_REFUSED;
        if (Boolean.TRUE.equals(r.channel)) return Cause.ALL_OK;
        return Cause.NOT_CHECKED;
    }

    /** The sentence for the person, tailored to the cause. */
    static String message(Result r) {
        switch (r.cause) {
            case NO_WIFI:
                return "This TV isn't connected to your Wi-Fi. Check the TV's"
                        + " network settings.";
            case NO_INTERNET:
                return "This TV is on your Wi-Fi but can't reach the internet."
                        + " Check your router or internet service.";
            case DNS:
                return "This TV can't look up your TV service's address, although"
                        + " other lookups work. The TV's DNS setting is the likely"
                        + " cause (Settings → Network).";
            case ACCOUNT_SYSTEM:
                return "Your TV service's server is up, but its account system"
                        + (Boolean.FALSE.equals(r.channel) ? " and live channels aren't" : " isn't")
                        + " answering. This is your TV service (provider), not your"
                        + " MG Media account. MG Media will keep trying.";
            case ACCOUNT_INACTIVE:
                return "Your TV service account isn't active"
                        + (r.accountEnds.isEmpty() ? "" : " (it ended " + r.accountEnds + ")")
                        + ". Check your subscription with your TV service.";
            case TOO_MANY_DEVICES:
                // Reached only when maxDevices > 0 and activeDevices >= maxDevices, so both
                // numbers printed are non-negative.
                return "Your TV service says " + r.activeDevices + " of " + r.maxDevices
                        + " devices are watching. Stop one, and MG Media will start"
                        + " playing.";
            case STREAMS_REFUSED:
                return "Your TV service's live channels aren't working right now"
                        + (r.channelHttp > 0 ? " (it answered " + r.channelHttp + ")" : "")
                        + ". Its server and your account are fine, so movies and"
                        + " series may still play. MG Media will keep trying and start"
                        + " the channel as soon as it's back.";
            case SERVER_DOWN:
                return "Your TV service's server isn't answering. Your internet is"
                        + " working. MG Media will keep trying and start playing as"
                        + " soon as it's back.";
            case ALL_OK:
                return "Your TV service is answering. Starting the channel again.";
            case NOT_CHECKED:
            default:
                return "MG Media couldn't finish checking your TV service. It will"
                        + " keep trying.";
        }
    }

    /** The seven checks, in the order they run, in plain terms: each row is
     *  {name, glyph, detail}. */
    static List<String[]> lines(Result r) {
        // Always seven rows, in Step order, whatever was checked.
        List<String[]> out = new ArrayList<>();
        out.add(line("Home network (Wi-Fi)", r.wifi, "Connected", "Not connected"));
        out.add(line("Internet", r.internet, "Working", "Not reachable"));
        // Tells "this TV's DNS can't find it" apart from "nobody can find it".
        out.add(line("Finding your TV service", r.systemDns, "Found",
                Boolean.TRUE.equals(r.otherDns) ? "Not found by this TV's DNS "
                        + "(found by another DNS)" : "Not found"));
        out.add(line("Your TV service's server", r.server, "Answering", "Not answering"));
        // A source with no account page is not shown as a failure.
        out.add(!r.accountPageSupported
                ? new String[]{"TV service account page (provider)", "—", "Your TV service has no account page"}
                // An answer that could not be read is neither yes nor no.
                : r.accountUnreadable
                ? new String[]{"TV service account page (provider)", "?", "Answered, but MG Media couldn't read it"}
                : line("TV service account page (provider)", r.accountPage, "Answering", "Not answering"));
        out.add(r.accountPageSupported && !r.accountUnreadable
                ? line("TV service account (provider)", r.accountActive,
                        "Active" + (r.maxDevices > 0
                                ? " · " + Math.max(0, r.activeDevices) + " of " + r.maxDevices + " devices watching"
                                : ""),
                        "Not active" + (r.accountState.isEmpty() ? "" : " (" + r.accountState + ")"))
                : new String[]{"TV service account (provider)", "—", "Not checked"});
        // Names the form alongside the outcome when both forms were tried.
        out.add(line("A channel", r.channel,
                "Plays" + (r.otherFormRefused.isEmpty() ? ""
                        : " (" + r.channelForm + " form; " + r.otherFormRefused + " form refused)"),
                "Refused" + (r.channelHttp > 0 ? " (" + r.channelHttp + ")" : "")
                        + (r.otherFormRefused.isEmpty() ? "" : " in both forms")));
        return out;
    }

    private static String[] line(String what, Boolean ok, String yes, String no) {
        // null shows as "—" and "Not checked", never as a failure.
        return new String[]{what,
                ok == null ? "—" : (ok ? "✓" : "✗"),
                ok == null ? "Not checked" : (ok ? yes : no)};
    }

    /** The raw evidence, for the diagnostic trail. */
    static String evidence(Result r) {
        return "wifi=" + yn(r.wifi) + " internet=" + yn(r.internet)
                + " dns=" + yn(r.systemDns) + " otherDns=" + yn(r.otherDns)
                + " server=" + yn(r.server) + " accountPage="
                + (r.accountPageSupported ? yn(r.accountPage) : "none")
                + " active=" + yn(r.accountActive)
                + " devices=" + r.activeDevices + "/" + r.maxDevices
                + " channel=" + yn(r.channel)
                + (r.channelHttp > 0 ? " http=" + r.channelHttp : "")
                + " cause=" + r.cause
                + (r.otherFormRefused.isEmpty() ? ""
                        : " form=" + r.channelForm + " refusedForm=" + r.otherFormRefused)
                + (r.accountUnreadable ? " accountUnreadable=y" : "");
    }

    private static String yn(Boolean b) { return b == null ? "-" : (b ? "y" : "n"); }
}
