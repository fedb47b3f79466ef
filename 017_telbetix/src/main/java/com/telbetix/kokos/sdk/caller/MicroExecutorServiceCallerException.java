package com.telbetix.kokos.sdk.caller;

/**
 * A remote call that could not be made for a known reason (for example an unknown handler); the
 * caller reports it as an error message in the response.
 */
public class MicroExecutorServiceCallerException extends Exception {

    private static final long serialVersionUID = 1L;

    public MicroExecutorServiceCallerException(String message) {
        super(message);
    }
}
