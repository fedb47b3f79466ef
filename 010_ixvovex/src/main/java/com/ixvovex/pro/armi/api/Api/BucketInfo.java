/*
 * Record describing a bucket that moves to and from packets field by field using the indexes in
 * BucketInfoIds, and prints itself as JSON-style text. extractSelf and insertSelf open the
 * record's name scope, process the fields in the same order (including the path string sequence)
 * and then close the scope.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.StringUtils;

public class BucketInfo implements IRecord {
    public String id = new String();

    public String label = new String();

    public int objects = 0;

    /**
     * Starts as an empty array; extraction replaces it with whatever the packet holds.
     */
    public String path[] = new String[0];

    public String createDate = new String();

    /**
     * Every field is replaced, in the same order insertSelf writes them.
     */
    public void extractSelf(IPacketExtractor pe) {
        pe.enterScope(getFieldNameScope());
        id = pe.extractString(BucketInfoIds.Field.ID.id, null);
        label = pe.extractString(BucketInfoIds.Field.ID.label, null);
        objects = pe.extractInt(BucketInfoIds.Field.ID.objects, null);
        path = pe.extractStringSequence(BucketInfoIds.Field.ID.path, null);
        createDate = pe.extractString(BucketInfoIds.Field.ID.createDate, null);
        pe.leaveScope();
    }

    public void insertSelf(IPacketInserter pi) {
        pi.enterScope(getFieldNameScope());
        pi.insertString(BucketInfoIds.Field.ID.id, id);
        pi.insertString(BucketInfoIds.Field.ID.label, label);
        pi.insertInt(BucketInfoIds.Field.ID.objects, objects);
        pi.insertStringSequence(BucketInfoIds.Field.ID.path, path);
        pi.insertString(BucketInfoIds.Field.ID.createDate, createDate);
        pi.leaveScope();
    }

    public String[] getFieldNameScope() {
        return BucketInfoIds.Field.Names;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"id\" : ");
        sb.append(StringUtils.escapeStringToJson(id));
        sb.append(", ");
        sb.append("\"label\" : ");
        sb.append(StringUtils.escapeStringToJson(label));
        sb.append(", ");
        sb.append("\"objects\" : ");
        sb.append("" + objects);
        sb.append(", ");
        sb.append("\"path\" : ");
        // path can be null after extraction or assignment, so it prints as null instead of
        // failing.
        if (path == null) {
            sb.append("null");
        } else {
            sb.append("[");
            // Commas go only between elements, so three paths give two separators and an empty
            // array prints [].
            for (int i = 0; i < path.length; ++i) {
                String val = path[i];
                sb.append(StringUtils.escapeStringToJson(val));
                if (i < path.length - 1) {
                    sb.append(", ");
                }
            }
            sb.append("]");
        }
        sb.append(", ");
        sb.append("\"createDate\" : ");
        sb.append(StringUtils.escapeStringToJson(createDate));
        sb.append("}");
        return sb.toString();
    }

}
