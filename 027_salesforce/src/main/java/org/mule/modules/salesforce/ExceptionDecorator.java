package org.mule.modules.salesforce;

import com.sforce.async.AsyncApiException;
import com.sforce.async.AsyncExceptionCode;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.fault.ExceptionCode;

import java.io.IOException;

import org.mule.modules.salesforce.exception.SalesforceException;
import org.mule.modules.salesforce.exception.SalesforceSessionExpiredException;
import org.mule.modules.salesforce.exception.SalesforceSocketConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns what the SOAP and Bulk clients throw into the connector's exceptions: an invalid session
 * becomes {@link SalesforceSessionExpiredException}, a broken socket
 * {@link SalesforceSocketConnectionException}, anything else {@link SalesforceException}.
 */
public class ExceptionDecorator {

    private static final Logger logger = LoggerFactory.getLogger(ExceptionDecorator.class);

    /**
     * Logs the failure of an operation in its decorated form; the caller rethrows the original.
     */
    public void process(Exception e) {
        SalesforceException decorated = decorate(e);
        logger.debug("Operation failed: {} ({})", decorated.getMessage(), decorated.getClass().getSimpleName());
    }

    public static SalesforceException decorateException(com.sforce.ws.ConnectionException ce) {
        return decorate(ce);
    }

    public static SalesforceException decorateException(AsyncApiException ae) {
        return decorate(ae);
    }

    private static SalesforceException decorate(Throwable e) {
        if (e instanceof SalesforceException) {
            return (SalesforceException) e;
        }
        if (e instanceof ApiFault) {
            ApiFault fault = (ApiFault) e;
            if (fault.getExceptionCode() == ExceptionCode.INVALID_SESSION_ID) {
                return new SalesforceSessionExpiredException(fault.getExceptionMessage(), e);
            }
            return new SalesforceException(statusOf(fault.getExceptionCode()), fault.getExceptionMessage(), e);
        }
        if (e instanceof AsyncApiException) {
            AsyncApiException ae = (AsyncApiException) e;
            if (ae.getExceptionCode() == AsyncExceptionCode.InvalidSessionId) {
                return new SalesforceSessionExpiredException(ae.getExceptionMessage(), e);
            }
            return new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, ae.getExceptionCode() + ": " + ae.getExceptionMessage(), e);
        }
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof IOException) {
                return new SalesforceSocketConnectionException(cause.getMessage(), e);
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, e.getMessage(), e);
    }

    private static StatusCode statusOf(ExceptionCode code) {
        if (code != null) {
            try {
                return StatusCode.valueOf(code.name());
            } catch (IllegalArgumentException e) {
                // no status code of that name
            }
        }
        return StatusCode.UNKNOWN_EXCEPTION;
    }
}
