package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of record type ValueArray: the values of one procedure argument, one per tuple,
 * held in the value array that dataStorage names.
 */
public class ValueArray implements IRecord {

    public int dataType = 0;

    public int dataStorage = 0;

    public int dimension = 0;

    public String[] domainSet = new String[0];

    public int card = 0;

    public List<Tuple> tuple = new ArrayList<Tuple>();

    public int[] intValue = new int[0];

    public double[] doubleValue = new double[0];

    public String[] stringValue = new String[0];

    public void extractSelf(IPacketExtractor pe) {
        pe.enterScope(getFieldNameScope());
        dataType = pe.extractInt(ValueArrayIds.Field.ID.dataType, null);
        dataStorage = pe.extractInt(ValueArrayIds.Field.ID.dataStorage, null);
        dimension = pe.extractInt(ValueArrayIds.Field.ID.dimension, null);
        domainSet = pe.extractStringSequence(ValueArrayIds.Field.ID.domainSet, null);
        card = pe.extractInt(ValueArrayIds.Field.ID.card, null);
        tuple = pe.extractRecordSequence(ValueArrayIds.Field.ID.tuple, null, Tuple.class);
        intValue = pe.extractIntSequence(ValueArrayIds.Field.ID.intValue, null);
        doubleValue = pe.extractDoubleSequence(ValueArrayIds.Field.ID.doubleValue, null);
        stringValue = pe.extractStringSequence(ValueArrayIds.Field.ID.stringValue, null);
        pe.leaveScope();
    }

    public void insertSelf(IPacketInserter pi) {
        pi.enterScope(getFieldNameScope());
        pi.insertInt(ValueArrayIds.Field.ID.dataType, dataType);
        pi.insertInt(ValueArrayIds.Field.ID.dataStorage, dataStorage);
        pi.insertInt(ValueArrayIds.Field.ID.dimension, dimension);
        pi.insertStringSequence(ValueArrayIds.Field.ID.domainSet, domainSet);
        pi.insertInt(ValueArrayIds.Field.ID.card, card);
        pi.insertRecordSequence(ValueArrayIds.Field.ID.tuple, tuple);
        pi.insertIntSequence(ValueArrayIds.Field.ID.intValue, intValue);
        pi.insertDoubleSequence(ValueArrayIds.Field.ID.doubleValue, doubleValue);
        pi.insertStringSequence(ValueArrayIds.Field.ID.stringValue, stringValue);
        pi.leaveScope();
    }

    public String[] getFieldNameScope() {
        return ValueArrayIds.Field.Names;
    }

    private static String strings(String[] values) {
        if (values == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.length; ++i) {
            sb.append(StringUtils.escapeStringToJson(values[i]));
            if (i < values.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }

    @Override
    public String toString() {
        return "{\"dataType\" : " + dataType
                + ", \"dataStorage\" : " + dataStorage
                + ", \"dimension\" : " + dimension
                + ", \"domainSet\" : " + strings(domainSet)
                + ", \"card\" : " + card
                + ", \"tuple\" : " + tuple
                + ", \"intValue\" : " + Arrays.toString(intValue)
                + ", \"doubleValue\" : " + Arrays.toString(doubleValue)
                + ", \"stringValue\" : " + strings(stringValue)
                + "}";
    }
}
