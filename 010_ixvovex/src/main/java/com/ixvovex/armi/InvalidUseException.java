package com.ixvovex.armi;

/**
 * ARMI was used in a way it does not support, for example a name that no object is registered under.
 */
public class InvalidUseException extends RuntimeException {

    public InvalidUseException(String message) {
        super(message);
    }

    public InvalidUseException(String message, Throwable cause) {
        super(message, cause);
    }
}
