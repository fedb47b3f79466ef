/*
 * Converts procedure arguments between API identifiers and PRO ValueArray messages in both
 * directions. Incoming arrays are accepted only as numeric parameters stored as doubles or string
 * parameters stored as strings. They are rebuilt by adding each tuple with the value at the same
 * position. Outgoing Parameter and StringParameter objects are flattened into parallel lists of
 * tuples and values, then tagged with matching type and storage codes and with their cardinality
 * and dimension. JobInteractor uses both directions for received and sent procedure calls.
 */
package com.ixvovex.pro.api.impl;

import com.ixvovex.pro.api.impl.ArgumentConstants.IdentifierType;
import com.ixvovex.pro.api.impl.ArgumentConstants.Storage;
import com.ixvovex.pro.api.parameter.BaseParameter;
import com.ixvovex.pro.api.parameter.Identifier;
import com.ixvovex.pro.api.parameter.Parameter;
import com.ixvovex.pro.api.parameter.StringParameter;
import com.ixvovex.pro.api.parameter.TupleValuePair;
import com.ixvovex.pro.armi.api.Api.Tuple;
import com.ixvovex.pro.armi.api.Api.ValueArray;

import java.util.ArrayList;
import java.util.List;

class ProcedureArgumentConvertor {

    private ProcedureArgumentConvertor() {
    }

    static Identifier convertToIdentifier(ValueArray arg) {
        // parameter
        if ((arg.dataType == IdentifierType.ParameterStrings) && (arg.dataStorage == Storage.String)) {
            return createStringArgument(arg);
        } else if ((arg.dataType == IdentifierType.ParameterNumerics) && (arg.dataStorage == Storage.Double)) {
            return createNumericArgument(arg);
        } else {
            throw new IllegalArgumentException("Unexpected values type" + arg.dataType);
        }
    }

    static ValueArray convertToPROValueArray(Identifier id) {
        // Only the two parameter kinds are converted; any other identifier type throws.
        switch (id.getIdentifierType()) {
            case Parameter:
                return convertToPROValueArray((Parameter) id);
            case StringParameter:
                return convertToPROValueArray((StringParameter) id);
            default:
                throw new IllegalArgumentException("Unsupported identifier type" + id.getIdentifierType());
        }
    }

    static ValueArray convertToPROValueArray(Parameter par) {
        ValueArray pv = new ValueArray();
        List<Double> listValues = new ArrayList<Double>();
        // Tuples and values are appended in the same order, so tuple i belongs to doubleValue[i].
        convertToPROValueArray(par, pv.tuple, listValues);
        pv.doubleValue = new double[listValues.size()];
        for (int i = 0; i < listValues.size(); i++) {
            // Unboxing into a primitive array; two tuple-value pairs give a doubleValue of length
            // 2.
            pv.doubleValue[i] = listValues.get(i).doubleValue();
        }
        pv.dataType = IdentifierType.ParameterNumerics;
        pv.dataStorage = Storage.Double;
        pv.card = par.getCardinality();
        pv.dimension = par.getDimension();
        return pv;
    }

    static ValueArray convertToPROValueArray(StringParameter sp) {
        ValueArray pv = new ValueArray();
        List<String> listValues = new ArrayList<String>();
        convertToPROValueArray(sp, pv.tuple, listValues);
        pv.stringValue = new String[listValues.size()];
        listValues.toArray(pv.stringValue);
        pv.dataType = IdentifierType.ParameterStrings;
        pv.dataStorage = Storage.String;
        pv.card = sp.getCardinality();
        pv.dimension = sp.getDimension();
        return pv;
    }

    private static StringParameter createStringArgument(ValueArray arg) {
        StringParameter sp = new StringParameter(arg.dimension);
        convertToBaseParameter(arg.tuple, arg.stringValue, sp);
        return sp;
    }

    private static Parameter createNumericArgument(ValueArray arg) {
        Parameter par = new Parameter(arg.dimension);
        // Boxed so that the generic helper can take the values as T[].
        Double[] values = new Double[arg.doubleValue.length];
        for (int i = 0; i < arg.doubleValue.length; i++) {
            values[i] = arg.doubleValue[i];
        }
        convertToBaseParameter(arg.tuple, values, par);
        return par;
    }

    private static <T> void convertToPROValueArray(BaseParameter<T> basePar, List<Tuple> tuples, List<T> values) {
        // Pairs keep the order returned by getData, which keeps the two output lists aligned.
        for (TupleValuePair<T> tv : basePar.getData()) {
            Tuple tup = new Tuple();
            tup.index = tv.getTuple();
            tuples.add(tup);
            values.add(tv.getValue());
        }
    }

    private static <T> void convertToBaseParameter(List<Tuple> tuples, T[] values, BaseParameter<T> basePar) {
        // With 3 tuples and 2 values this throws before anything is added to the parameter.
        if (tuples.size() != values.length) {
            throw new IllegalArgumentException("mismatch in tuple-value pairs");
        }
        for (int i = 0; i < tuples.size(); i++) {
            basePar.add(tuples.get(i).index, values[i]);
        }
    }

}
