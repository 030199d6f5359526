package com.lanmelix.mgtv;

/**
 * Lets any object stop playback if it implements this interface; other objects are ignored.
 */
interface PlaybackCancellation {
  void cancelPlayback();

  static void cancel(Object source) {
    if (source instanceof PlaybackCancellation) {
      ((PlaybackCancellation) source).cancelPlayback();
    }
  }
}
