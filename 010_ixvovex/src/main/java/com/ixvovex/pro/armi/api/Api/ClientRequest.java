/*
 * Request record carrying a method ID, an identifier, a list of ValueArray arguments, numeric
 * settings and two nested acknowledgement records. It converts to and from packets with the
 * indexes in ClientRequestIds, handing nested records and the record list to the extractor and
 * inserter. It prints JSON-style text in which nested records use their own toString.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ClientRequest implements IRecord {
    public int methodId = 0;

    public String identifier = new String();

    /**
     * Starts as an empty list rather than null; extraction replaces it.
     */
    public List<ValueArray> arguments = new ArrayList<ValueArray>();

    public int type = 0;

    public int timeOut = 0;

    /**
     * Nested records default to fresh instances rather than null.
     */
    public AckRef ack = new AckRef();

    public AckContent content = new AckContent();

    /**
     * Fields are read in index order 0 through 6, the same order insertSelf writes them.
     */
    public void extractSelf(IPacketExtractor pe) {
        pe.enterScope(getFieldNameScope());
        methodId = pe.extractInt(ClientRequestIds.Field.ID.methodId, null);
        identifier = pe.extractString(ClientRequestIds.Field.ID.identifier, null);
        // The class argument tells the extractor which record type to build for each element.
        arguments = pe.extractRecordSequence(ClientRequestIds.Field.ID.arguments, null, ValueArray.class);
        type = pe.extractInt(ClientRequestIds.Field.ID.type, null);
        timeOut = pe.extractInt(ClientRequestIds.Field.ID.timeOut, null);
        ack = pe.extractRecord(ClientRequestIds.Field.ID.ack, null, AckRef.class);
        content = pe.extractRecord(ClientRequestIds.Field.ID.content, null, AckContent.class);
        pe.leaveScope();
    }

    public void insertSelf(IPacketInserter pi) {
        pi.enterScope(getFieldNameScope());
        pi.insertInt(ClientRequestIds.Field.ID.methodId, methodId);
        pi.insertString(ClientRequestIds.Field.ID.identifier, identifier);
        pi.insertRecordSequence(ClientRequestIds.Field.ID.arguments, arguments);
        pi.insertInt(ClientRequestIds.Field.ID.type, type);
        pi.insertInt(ClientRequestIds.Field.ID.timeOut, timeOut);
        pi.insertRecord(ClientRequestIds.Field.ID.ack, ack);
        pi.insertRecord(ClientRequestIds.Field.ID.content, content);
        pi.leaveScope();
    }

    public String[] getFieldNameScope() {
        return ClientRequestIds.Field.Names;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"methodId\" : ");
        sb.append("" + methodId);
        sb.append(", ");
        sb.append("\"identifier\" : ");
        sb.append(StringUtils.escapeStringToJson(identifier));
        sb.append(", ");
        sb.append("\"arguments\" : ");
        // Each element prints with its own toString, and null elements print as null. Commas go
        // only between elements, so a two-element list gives one separator.
        if (arguments == null) {
            sb.append("null");
        } else {
            sb.append("[");
            for (int i = 0; i < arguments.size(); ++i) {
                Object listElem = arguments.get(i);
                sb.append(listElem != null ? listElem.toString() : "null");
                if (i < arguments.size() - 1) {
                    sb.append(", ");
                }
            }
            sb.append("]");
        }
        sb.append(", ");
        sb.append("\"type\" : ");
        sb.append("" + type);
        sb.append(", ");
        sb.append("\"timeOut\" : ");
        sb.append("" + timeOut);
        sb.append(", ");
        sb.append("\"ack\" : ");
        // Nested records may be null after extraction, so both cases are handled.
        sb.append(ack != null ? ack.toString() : "null");
        sb.append(", ");
        sb.append("\"content\" : ");
        sb.append(content != null ? content.toString() : "null");
        sb.append("}");
        return sb.toString();
    }

}
