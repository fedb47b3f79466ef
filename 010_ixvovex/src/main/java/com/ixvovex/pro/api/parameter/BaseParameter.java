/*
 * Holds a table of values keyed by string tuples, where dimension is the tuple length that every
 * entry must have. Subclasses fix the value type and report their kind through Identifier.
 */
package com.ixvovex.pro.api.parameter;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseParameter<T> implements Identifier {

    /**
     * Entries in the order they were added. Each tuple's length equals dimension when the entry
     * comes through add.
     */
    protected List<TupleValuePair<T>> data;

    protected int dimension;

    protected BaseParameter(int dimension) {
        this.dimension = dimension;
        data = new ArrayList<TupleValuePair<T>>();
    }

    /**
     * Rejects any tuple whose length differs from dimension. For example, dimension 2 accepts
     * {"a","b"} and throws for {"a"}.
     */
    public void add(String[] tuple, T value) {
        if (tuple.length != dimension) {
            throw new IllegalArgumentException("dimension mismatch");
        }

        data.add(new TupleValuePair<T>(tuple, value));
    }

    public int getCardinality() {
        return data.size();
    }

    public int getDimension() {
        return dimension;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers alter this parameter.
     */
    public List<TupleValuePair<T>> getData() {
        return data;
    }

    @Override
    public String toString() {
        return getClass() + "{ Cardinality = " + getCardinality() + ", Dimension = "
                + getDimension() + ", Data = " + Joiner.on(", ").join(getData()) + "}";
    }
}
