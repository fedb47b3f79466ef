package com.ixvovex.armi;

/**
 * The remote object's interface version differs from the one the stub was generated for.
 */
public class VersionMismatchException extends InvalidUseException {

    public VersionMismatchException(String message) {
        super(message);
    }

    public VersionMismatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
