package com.ixvovex.armi;

/**
 * The connection behind a remote object is gone; a singleton retries once on a new stub.
 */
public class ConnectionException extends RuntimeException {

    public ConnectionException(String message) {
        super(message);
    }
}
