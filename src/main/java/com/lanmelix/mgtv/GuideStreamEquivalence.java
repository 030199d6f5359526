package com.lanmelix.mgtv;

/** Conservative equality for two metadata rows. */
final class GuideStreamEquivalence {

    /** Both rows must carry the same explicit key and the same country and feed. */
    static boolean explicitSameFeed(String leftName, String rightName,
                                    String leftKey, String rightKey) {
        // Blank keys and the literal strings "null"/"undefined" never match. Checking only the
        // left key suffices because the right key must equal it, ignoring case.
        if (leftKey == null || rightKey == null || leftKey.trim().isEmpty()
                || leftKey.equalsIgnoreCase("null") || leftKey.equalsIgnoreCase("undefined")
                || !leftKey.equalsIgnoreCase(rightKey)) return false;
        String leftCountry = StationFeedIdentity.guideCountry(leftName);
        String leftFeed = StationFeedIdentity.feed(leftName);
        // An empty country or feed never matches, even when both names give empty values.
        return !leftCountry.isEmpty() && !leftFeed.isEmpty()
                && leftCountry.equals(StationFeedIdentity.guideCountry(rightName))
                && leftFeed.equals(StationFeedIdentity.feed(rightName))
                && !StationFeedIdentity.guideConflict(leftName, rightName);
    }
}
