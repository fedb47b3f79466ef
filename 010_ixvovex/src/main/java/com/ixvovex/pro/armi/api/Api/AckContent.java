/*
 * Acknowledgement record that converts to and from packets, addressing each field by its index in
 * AckContentIds.Field.Names. extractSelf and insertSelf both open the record's name scope, handle
 * the fields in the same order and then close the scope. toString renders the same fields as
 * JSON-style text.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.StringUtils;

public class AckContent implements IRecord {
    public int reference = 0;

    public int returnValue = 0;

    public String errorMessage = new String();

    /**
     * Overwrites every field from the packet. Each enterScope must be paired with a leaveScope.
     */
    public void extractSelf(IPacketExtractor pe) {
        pe.enterScope(getFieldNameScope());
        reference = pe.extractInt(AckContentIds.Field.ID.reference, null);
        returnValue = pe.extractInt(AckContentIds.Field.ID.returnValue, null);
        errorMessage = pe.extractString(AckContentIds.Field.ID.errorMessage, null);
        pe.leaveScope();
    }

    public void insertSelf(IPacketInserter pi) {
        pi.enterScope(getFieldNameScope());
        pi.insertInt(AckContentIds.Field.ID.reference, reference);
        pi.insertInt(AckContentIds.Field.ID.returnValue, returnValue);
        pi.insertString(AckContentIds.Field.ID.errorMessage, errorMessage);
        pi.leaveScope();
    }

    public String[] getFieldNameScope() {
        return AckContentIds.Field.Names;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"reference\" : ");
        sb.append("" + reference);
        sb.append(", ");
        sb.append("\"returnValue\" : ");
        sb.append("" + returnValue);
        sb.append(", ");
        sb.append("\"errorMessage\" : ");
        // errorMessage goes through JSON escaping so quotes inside it keep the output well formed.
        // The ints are written as plain numbers.
        sb.append(StringUtils.escapeStringToJson(errorMessage));
        sb.append("}");
        return sb.toString();
    }

}
