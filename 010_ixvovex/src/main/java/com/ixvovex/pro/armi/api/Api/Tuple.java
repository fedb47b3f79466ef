package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.StringUtils;

/**
 * Implementation of record type Tuple: the element names that index one value of a ValueArray.
 */
public class Tuple implements IRecord {

    public String[] index = new String[0];

    public void extractSelf(IPacketExtractor pe) {
        pe.enterScope(getFieldNameScope());
        index = pe.extractStringSequence(TupleIds.Field.ID.index, null);
        pe.leaveScope();
    }

    public void insertSelf(IPacketInserter pi) {
        pi.enterScope(getFieldNameScope());
        pi.insertStringSequence(TupleIds.Field.ID.index, index);
        pi.leaveScope();
    }

    public String[] getFieldNameScope() {
        return TupleIds.Field.Names;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"index\" : ");
        if (index == null) {
            sb.append("null");
        } else {
            sb.append("[");
            for (int i = 0; i < index.length; ++i) {
                sb.append(StringUtils.escapeStringToJson(index[i]));
                if (i < index.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append("]");
        }
        sb.append("}");
        return sb.toString();
    }
}
