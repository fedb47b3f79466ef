// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// turns the outcome of a connectivity test into a test result.
package org.mule.devkit._3._9._5.internal.connectivity;

import org.mule.api.ConnectionException;
import org.mule.common.DefaultTestResult;
import org.mule.common.FailureType;
import org.mule.common.Result;
import org.mule.common.TestResult;
import org.mule.devkit._3._9._5.api.exception.ConfigurationWarning;

public final class ConnectivityTestingErrorHandler {

    private ConnectivityTestingErrorHandler() {
    }

    public static TestResult buildWarningTestResult(ConfigurationWarning warning) {
        return new DefaultTestResult(Result.Status.SUCCESS, warning.getMessage());
    }

    public static TestResult buildFailureTestResult(Exception e) {
        Throwable cause = e;
        while (!(cause instanceof ConnectionException) && cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        FailureType type = FailureType.UNSPECIFIED;
        if (cause instanceof ConnectionException && ((ConnectionException) cause).getCode() != null) {
            switch (((ConnectionException) cause).getCode()) {
                case INCORRECT_CREDENTIALS: type = FailureType.INVALID_CREDENTIALS; break;
                case UNKNOWN_HOST: type = FailureType.UNKNOWN_HOST; break;
                case CANNOT_REACH: type = FailureType.CONNECTION_FAILURE; break;
                default: break;
            }
        }
        return new DefaultTestResult(Result.Status.FAILURE, cause.getMessage(), type, e);
    }
}
