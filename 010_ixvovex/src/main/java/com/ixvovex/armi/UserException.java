package com.ixvovex.armi;

/**
 * An error that the remote implementation reports to its caller, with a numeric code.
 */
public class UserException extends Exception {

    private final int code;

    public UserException(int code, String message) {
        super(message);
        this.code = code;
    }

    public UserException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
