/*
 * String-valued counterpart of Parameter, tagged with IdentifierType.StringParameter.
 */
package com.ixvovex.pro.api.parameter;

public class StringParameter extends BaseParameter<String> {

    /**
     * Scalar form with dimension 0 and a single entry whose tuple is empty, giving cardinality 1.
     */
    public StringParameter(String value) {
        super(0);
        data.add(new TupleValuePair<String>(new String[0], value));
    }

    public StringParameter(int dimension) {
        super(dimension);
    }

    @Override
    public IdentifierType getIdentifierType() {
        return IdentifierType.StringParameter;
    }
}
