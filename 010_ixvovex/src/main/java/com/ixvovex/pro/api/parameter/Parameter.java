/*
 * Numeric parameter whose values are Doubles keyed by string tuples.
 */
package com.ixvovex.pro.api.parameter;

public class Parameter extends BaseParameter<Double> {

    public Parameter(int dimension) {
        super(dimension);
    }

    /**
     * Scalar form with dimension 0 and one pair whose tuple is empty, so cardinality is 1.
     */
    public Parameter(double value) {
        super(0);
        data.add(new TupleValuePair<Double>(new String[0], value));
    }

    @Override
    public IdentifierType getIdentifierType() {
        return IdentifierType.Parameter;
    }
}
