package org.mule.modules.salesforce.exception;

/**
 * The socket to the org failed (refused, reset or timed out); the connection has to be opened again.
 */
public class SalesforceSocketConnectionException extends SalesforceException {

    public SalesforceSocketConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
