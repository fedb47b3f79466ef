package org.mule.modules.salesforce.exception;

import com.sforce.soap.partner.StatusCode;

/**
 * A failure reported by the remote org or met while talking to it, with the org's status code.
 */
public class SalesforceException extends Exception {

    private final StatusCode statusCode;

    public SalesforceException(StatusCode statusCode, String message) {
        this(statusCode, message, null);
    }

    public SalesforceException(StatusCode statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public SalesforceException(String message) {
        this(StatusCode.UNKNOWN_EXCEPTION, message, null);
    }

    public SalesforceException(String message, Throwable cause) {
        this(StatusCode.UNKNOWN_EXCEPTION, message, cause);
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }
}
