// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// thrown when a connection key can't be built.
package org.mule.devkit._3._9._5.internal.connection.management;

public class UnableToAcquireConnectionException extends Exception {

    public UnableToAcquireConnectionException(String message) {
        super(message);
    }
}
