/*
 * Record pairing a connection id string with a remote message-listener object, moved to and from
 * packets by field index. The remote reference is written with insertObject and rebuilt on
 * extraction through the IMessageListenerService factory.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.StringUtils;

public class ConnectionInfo implements IRecord {
    public String id = new String();

    public IMessageListenerService remote = null;

    public void extractSelf(IPacketExtractor pe) {
        pe.enterScope(getFieldNameScope());
        id = pe.extractString(ConnectionInfoIds.Field.ID.id, null);
        // The literal 1 is the position of remote in ConnectionInfoIds.Field.Names, and the
        // extracted object is cast to the listener interface.
        remote = (IMessageListenerService)pe.extractObject(
                         1/*ConnectionInfoIds.Field.ID.remote*/,
                         null,
                         IMessageListenerService.Factory.getInstance());
        pe.leaveScope();
    }

    public void insertSelf(IPacketInserter pi) {
        pi.enterScope(getFieldNameScope());
        pi.insertString(ConnectionInfoIds.Field.ID.id, id);
        pi.insertObject(ConnectionInfoIds.Field.ID.remote,
                         remote);
        pi.leaveScope();
    }

    public String[] getFieldNameScope() {
        return ConnectionInfoIds.Field.Names;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"id\" : ");
        sb.append(StringUtils.escapeStringToJson(id));
        sb.append(", ");
        sb.append("\"remote\" : ");
        // The remote object is shown by its local object id rather than by its contents.
        sb.append((remote != null ? ("" + remote.getLocalObjectId()) : "null"));
        sb.append("}");
        return sb.toString();
    }

}
