package com.lanmelix.mgtv;

import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;

final class ProviderLoadErrorPolicy {
    private ProviderLoadErrorPolicy() {}

    /**
     * The HTTP status behind a load error, found anywhere in its cause chain, or -1 when no
     * response code is part of the error (a timeout, a refused connection, a cancel).
     */
    static int responseCode(IOException error) {
        // getCause() gives null for an exception that is its own cause, so the search ends there.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
            }
        }
        return -1;
    }
}
