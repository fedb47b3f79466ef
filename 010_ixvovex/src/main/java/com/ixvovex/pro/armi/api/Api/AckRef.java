package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.StringUtils;

/**
 * Implementation of record type AckRef: the procedure call an acknowledgement answers, and the
 * queue that it is sent to. No AckRefIds class exists, so the field names are kept here.
 */
public class AckRef implements IRecord {

    private static final String[] Names = {"reference", "ackQueue"};

    public int reference = 0;

    public String ackQueue = new String();

    public void extractSelf(IPacketExtractor pe) {
        pe.enterScope(getFieldNameScope());
        reference = pe.extractInt(0, null);
        ackQueue = pe.extractString(1, null);
        pe.leaveScope();
    }

    public void insertSelf(IPacketInserter pi) {
        pi.enterScope(getFieldNameScope());
        pi.insertInt(0, reference);
        pi.insertString(1, ackQueue);
        pi.leaveScope();
    }

    public String[] getFieldNameScope() {
        return Names;
    }

    @Override
    public String toString() {
        return "{\"reference\" : " + reference + ", \"ackQueue\" : " + StringUtils.escapeStringToJson(ackQueue) + "}";
    }
}
