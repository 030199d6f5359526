/*
 * Declares an empty public final class with no fields or methods.
 */
package com.lanmelix.mgtv;

public final class CaptionSyncPolicy$$ExternalSyntheticBackportWithForwarding0 {
}
