package com.lanmelix.mgtv;

/** Tells whether a dialog surface tag manages its own bounds. */
final class DialogSurfacePolicy {
    private DialogSurfacePolicy() {}

    /**
     * Any other tag, null included, returns false.
     */
    static boolean ownsBounds(Object tag) {
        return "mg_centered_backdrop".equals(tag) || "mg_fullscreen_page".equals(tag) || "mg_search_panel".equals(tag);
    }
}
