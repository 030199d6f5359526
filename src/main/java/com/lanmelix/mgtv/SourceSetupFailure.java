/*
 * Turns a setup failure into a message for the user. HTTP status failures are checked first, then
 * network and TLS exception types, and anything unmatched, including parse errors, gets the
 * unsupported-response message. Every message says that the existing setup is unchanged.
 */
package com.lanmelix.mgtv;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

final class SourceSetupFailure {
    static String message(Throwable error) {
        if (error instanceof SourceMetadataClient.HttpFailure) {
            int status = ((SourceMetadataClient.HttpFailure) error).status;
            if (status == 401 || status == 403)
                return "The source rejected access. Check the complete link or matching login. Existing setup is unchanged.";
            if (status == 404 || status == 410)
                return "This source link was not found or has expired. Check your provider's current link. Existing setup is unchanged.";
            // Any other status is shown by number, for example "The source returned HTTP 500.
            // Existing setup is unchanged."
            return "The source returned HTTP " + status + ". Existing setup is unchanged.";
        }
        if (error instanceof SocketTimeoutException)
            return "The source did not respond in time. Retry when the connection is available. Existing setup is unchanged.";
        // A failed name lookup and a refused connection share one message.
        if (error instanceof UnknownHostException || error instanceof ConnectException)
            return "Could not reach the source address. Check the address and network. Existing setup is unchanged.";
        if (error instanceof SSLException)
            return "Could not verify the source's secure connection. Existing setup is unchanged.";
        return "The response was not a supported playlist or guide. Use a complete source link or your account API server and login. Existing setup is unchanged.";
    }
}
