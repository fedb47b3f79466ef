package com.telbetix.kokos.sdk.caller;

/**
 * A remote call that failed in transport or answered with an error status.
 */
public class MicroExecutorServiceCallerUnhandledException extends Exception {

    private static final long serialVersionUID = 1L;

    public MicroExecutorServiceCallerUnhandledException(String message) {
        super(message);
    }

    public MicroExecutorServiceCallerUnhandledException(String message, Throwable cause) {
        super(message, cause);
    }
}
