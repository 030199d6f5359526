/*
 * A validation error whose Reason pairs each failure with the form field it belongs to and the
 * text to show. Because it extends IllegalArgumentException, constructors such as
 * SourceSetupDetails can throw it without declaring it. json() renders it as a response body with
 * submitted always false.
 */
package com.lanmelix.mgtv;

final class SourceValidationException extends IllegalArgumentException {
    enum Reason {
        /**
         * The field names the input the message attaches to: "base", "user", "pass", "zip" or
         * "connections". FORM_INVALID uses an empty field because it concerns the whole request.
         */
        ADDRESS_INVALID("base", "Enter a complete HTTP or HTTPS source address. Keep the provider's required path and query."),
        ACCESS_DETAILS_INVALID("base", "The source address contains invalid encoded access details. Copy the complete link again."),
        USERNAME_CONFLICT("user", "Username differs from the username in this link. Correct Username, or clear both login fields to use the complete link unchanged."),
        PASSWORD_CONFLICT("pass", "Password differs from the password in this link. Correct Password, or clear both login fields to use the complete link unchanged."),
        USERNAME_REQUIRED("user", "Enter the username for this provider account server."),
        PASSWORD_REQUIRED("pass", "Enter the password for this provider account server."),
        LOGIN_LOCATION_UNKNOWN("base", "This link does not identify where separate login fields belong. Clear both login fields to use the complete link unchanged, or use your account server address and login."),
        ACCOUNT_QUERY_UNSUPPORTED("base", "This account API link includes extra parameters that cannot be safely carried into account login. Use your provider server address and login, or a complete supported playlist link."),
        ZIP_INVALID("zip", "A ZIP code is 5 digits. Fix it, or leave it blank to skip."),
        CONNECTIONS_INVALID("connections", "Enter subscription connections as a whole number from 1 to 4."),
        FORM_INVALID("", "The form request was incomplete or invalid. Reload the current QR page and try again. Your saved setup is unchanged.");

        final String field;
        final String message;

        Reason(String field, String message) {
            this.field = field;
            this.message = message;
        }
    }

    final Reason reason;

    SourceValidationException(Reason reason) {
        // The Reason message also becomes the exception message, so logs and the JSON body show
        // the same text.
        super(reason.message);
        this.reason = reason;
    }

    String json() {
        // Values are joined without escaping. This still gives valid JSON because no Reason name,
        // field or message contains a double quote or backslash.
        return "{\"state\":\"VALIDATION_ERROR\",\"submitted\":false,\"code\":\""
                + reason.name() + "\",\"field\":\"" + reason.field
                + "\",\"message\":\"" + reason.message + "\"}";
    }
}
