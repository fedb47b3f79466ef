package com.telbetix.kokos.sdk.util;

/**
 * Helpers for exceptions shown to the user.
 */
public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The messages of the exception and of all its causes, outermost first, joined by " -> "; a
     * cause without message gives its class name.
     */
    public static String concatenateAllCause(Throwable e) {
        StringBuilder sb = new StringBuilder();
        Throwable current = e;
        while (current != null) {
            if (sb.length() > 0) {
                sb.append(" -> ");
            }
            sb.append(current.getMessage() != null ? current.getMessage() : current.getClass().getName());
            current = current.getCause() == current ? null : current.getCause();
        }
        return sb.toString();
    }
}
