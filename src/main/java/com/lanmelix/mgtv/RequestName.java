package com.lanmelix.mgtv;

/**
 * The User-Agent chosen in Settings for the app's video requests: the app's own
 * name or a VLC one.
 */
final class RequestName {
    /**
     * Settings key for the VLC choice.
     */
    static final String PREF = "request_name_vlc";

    /** The app's own request identity. */
    static final String MG = "ContosoTV-FireTV/0.22.1";

    /** The VLC request identity. */
    static final String VLC = "VLC/3.0.21 LibVLC/3.0.21";

    /**
     * Volatile so the Settings choice is seen by request threads without locking.
     */
    private static volatile boolean vlc;

    private RequestName() {}

    static void set(boolean useVlc) {
        vlc = useVlc;
    }

    static boolean vlc() {
        return vlc;
    }

    /** The User-Agent for video requests. */
    static String video() {
        return vlc ? VLC : MG;
    }
}
