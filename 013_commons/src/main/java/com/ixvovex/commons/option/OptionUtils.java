/*
 * Supplies a fallback for a value that may be null.
 */
package com.ixvovex.commons.option;

public class OptionUtils {

    /**
     * Returns lhs unless it is null; rhs is returned as given, even if null.
     */
    public static <T> T orElse(T lhs, T rhs){
        return lhs != null ? lhs : rhs;
    }

}
