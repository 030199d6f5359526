/*
 * Playback counts as resumed, letting the ring hide, only after both a minimum time and a minimum
 * count of newly drawn frames.
 */
package com.lanmelix.mgtv;

// Should the buffering ring be visible right now?
final class SpinnerPolicy {

    static final long MIN_MOVING_MS = 2000;
    static final long MIN_FRAMES = 30;  // ≈1s of video at 30 fps

    private SpinnerPolicy() {}

    // The picture counts as moving only once enough time has passed
    // AND enough new frames have actually been drawn.
    static boolean pictureMoving(long newFrames, long elapsedMs) {
        return elapsedMs >= MIN_MOVING_MS && newFrames >= MIN_FRAMES;
    }
}
