package com.ixvovex.armi.core;

/**
 * An error inside the ARMI core that a caller cannot mend, such as a malformed internal URI.
 */
class InternalException extends RuntimeException {

    InternalException(String message) {
        super(message);
    }

    InternalException(String message, Throwable cause) {
        super(message, cause);
    }
}
