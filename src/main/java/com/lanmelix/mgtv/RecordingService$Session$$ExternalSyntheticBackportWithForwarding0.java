/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.lanmelix.mgtv;

public final class RecordingService$Session$$ExternalSyntheticBackportWithForwarding0 {
}
