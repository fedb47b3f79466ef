package com.ixvovex.armi;

/**
 * A remote invocation got no reply within its timeout.
 */
public class TimeOutException extends Exception {

    public TimeOutException(String message) {
        super(message);
    }
}
