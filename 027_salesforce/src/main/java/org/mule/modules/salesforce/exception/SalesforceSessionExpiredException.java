package org.mule.modules.salesforce.exception;

import com.sforce.soap.partner.StatusCode;

/**
 * The session the call used is no longer valid; the connection has to log in again.
 */
public class SalesforceSessionExpiredException extends SalesforceException {

    public SalesforceSessionExpiredException(String message, Throwable cause) {
        super(StatusCode.INVALID_SESSION_ID, message, cause);
    }
}
