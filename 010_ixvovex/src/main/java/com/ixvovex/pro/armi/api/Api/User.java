package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.StringUtils;

/**
 * Implementation of record type User
 */
public class User implements IRecord {

    /**
     * (Public) construction
     */
    public User() {
    }

    /**
     * field entity
     */
    public int entity = 0;

    /**
     * field environment
     */
    public String environment = new String();

    /**
     * field username
     */
    public String username = new String();

    /**
     * Extracts the contents of this object from the packet extractor
     * @param pe The packet extractor, positioned previous to this field
     */
    @Override
    public void extractSelf(IPacketExtractor pe) {
        // Fields are read by position in UserIds.Field.Names order, entity at 0, environment at 1,
        // username at 2, and must stay in step with insertSelf.
        pe.enterScope(getFieldNameScope());
        entity = pe.extractInt(UserIds.Field.ID.entity,null);
        environment = pe.extractString(UserIds.Field.ID.environment, null);
        username = pe.extractString(UserIds.Field.ID.username, null);
        pe.leaveScope();
    }

    /**
     * Inserts the contents of this object into the packet inserter
     * @param pi The packet inserter, positioned previous to this field
     */
    @Override
    public void insertSelf(IPacketInserter pi) {
        // Write order and positions must mirror extractSelf exactly, or the other side decodes
        // fields into the wrong slots.
        pi.enterScope(getFieldNameScope());
        pi.insertInt(UserIds.Field.ID.entity,entity);
        pi.insertString(UserIds.Field.ID.environment,environment);
        pi.insertString(UserIds.Field.ID.username,username);
        pi.leaveScope();
    }

    /**
     * Returns the scope of names of the fields of this record
     */
    @Override
    public String[] getFieldNameScope() {
        return UserIds.Field.Names;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"entity\" : ");
        // The int is written bare while the strings are escaped, so the output is JSON-shaped, for
        // example {"entity" : 3, "environment" : "x", "username" : "y"}.
        sb.append("" + entity);
        sb.append(", ");
        sb.append("\"environment\" : ");
        sb.append(StringUtils.escapeStringToJson(environment));
        sb.append(", ");
        sb.append("\"username\" : ");
        sb.append(StringUtils.escapeStringToJson(username));
        sb.append("}");
        return sb.toString();
    }
}
