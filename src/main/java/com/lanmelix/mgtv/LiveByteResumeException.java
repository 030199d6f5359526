package com.lanmelix.mgtv;

import java.io.IOException;

/**
 * Thrown when a raw live MPEG-TS response already seen to be unbounded is asked for again at a
 * byte offset: such a stream has no bytes to resume from, only the live edge.
 */
final class LiveByteResumeException extends IOException {
    LiveByteResumeException() {
        super("An unbounded live stream cannot resume at a byte offset");
    }
}
