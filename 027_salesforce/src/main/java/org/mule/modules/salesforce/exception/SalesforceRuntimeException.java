package org.mule.modules.salesforce.exception;

/**
 * An unchecked failure, for misuse such as calling before the connection exists.
 */
public class SalesforceRuntimeException extends RuntimeException {

    public SalesforceRuntimeException(String message) {
        super(message);
    }

    public SalesforceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
