// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// a connectivity test that passed with a warning about the configuration.
package org.mule.devkit._3._9._5.api.exception;

import org.mule.api.ConnectionException;
import org.mule.api.ConnectionExceptionCode;

public class ConfigurationWarning extends ConnectionException {

    public ConfigurationWarning(String message) {
        super(ConnectionExceptionCode.UNKNOWN, null, message);
    }
}
