/*
 * Pairs a string key tuple with one value and keeps the tuple array private.
 */
package com.ixvovex.pro.api.parameter;

import java.util.Arrays;

public class TupleValuePair<T> {

    private final String[] tuple;

    private final T value;

    public TupleValuePair(String[] tuple, T value) {
        // Copies the array so later changes to the caller's array don't reach this pair. A null
        // tuple throws NullPointerException.
        this.tuple = Arrays.copyOf(tuple, tuple.length);
        this.value = value;
    }

    /**
     * Returns a fresh copy on each call, so callers cannot change the stored tuple.
     */
    public String[] getTuple() {
        return Arrays.copyOf(tuple, tuple.length);
    }

    public T getValue() {
        return value;
    }

}
