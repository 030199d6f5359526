package com.lanmelix.mgtv;

import java.util.Locale;

/**
 * Rules for the two-pane multiview screen.
 */
final class Multiview {

    private Multiview() {}

    /** Both panes are the same size. */
    static boolean symmetric() {
        // Always true, matching the equal weights below.
        return true;
    }

    /**
     * Message shown when the second pane is refused.
     */
    static String refusalMessage(SecondPaneRefusal reason) {
        // UNKNOWN falls through to the default message. A null reason throws.
        switch (reason) {
            case CONNECTION_LIMIT:
                return "Your TV service allows one channel at a time. "
                    + "Multiview needs two.";
            case SAME_CHANNEL:
                return "Pick a different channel for the second pane.";
            default:
                return "The second channel could not start. Multiview closed.";
        }
    }

    /** Why the second pane was refused. */
    enum SecondPaneRefusal {
        /** The provider refused a second stream. */
        CONNECTION_LIMIT,
        /** Same channel as the pane already open. */
        SAME_CHANNEL,
        /** Refused, and we did not recognise why. */
        UNKNOWN
    }

    /**
     * An HTTP, I/O, source, parsing or connection error within 20 seconds of launch
     * counts as the provider's connection limit; any other error, or a later one,
     * is UNKNOWN.
     */
    static SecondPaneRefusal classifyError(String codeName, long msSinceLaunch) {
        if (codeName == null || codeName.isEmpty()) return SecondPaneRefusal.UNKNOWN;
        // Errors after 20 seconds are UNKNOWN, whatever their code.
        if (msSinceLaunch > 20_000) return SecondPaneRefusal.UNKNOWN;
        // Compared in upper case, so lower-case code names classify the same way.
        String c = codeName.toUpperCase(Locale.ROOT);
        if (c.startsWith("ERROR_CODE_HTTP_")
                || c.startsWith("ERROR_CODE_IO_")
                || c.startsWith("ERROR_CODE_SOURCE_")
                || c.startsWith("ERROR_CODE_PARSING_")
                || c.contains("CONNECTION")) {
            return SecondPaneRefusal.CONNECTION_LIMIT;
        }
        return SecondPaneRefusal.UNKNOWN;
    }

    /** Message for a second-pane failure of unknown cause. */
    static String unknownFailureMessage(String codeName) {
        return "Second channel could not start ("
                + (codeName == null ? "unknown" : codeName)
                + "). Multiview closed.";
    }

    /**
     * The active side stays where it was across a swap.
     */
    static boolean leftIsActiveAfterSwap(boolean leftWasActive) {
        // Returns its input unchanged, so a swap never moves the active side.
        return leftWasActive;
    }

    /** Layout weights [left, right]; both panes get the same weight. */
    static int[] weights(boolean leftIsActive) {
        return leftIsActive ? new int[]{BIG_WEIGHT, SMALL_WEIGHT}
                            : new int[]{SMALL_WEIGHT, BIG_WEIGHT};
    }

    /**
     * Both weights are 50, so which pane is active never changes pane sizes.
     */
    static final int BIG_WEIGHT = 50;
    static final int SMALL_WEIGHT = 50;

    /**
     * Content descriptions for the active and the second pane.
     */
    static String activePaneDescription(String channelName) {
        return "Active in multiview · " + (channelName == null ? "" : channelName);
    }

    static String inactivePaneDescription(String channelName) {
        return "Second pane · " + (channelName == null ? "" : channelName);
    }

    /** Live connections multiview needs. */
    static final int REQUIRED_CONNECTIONS = 2;
}
