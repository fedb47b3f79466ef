/*
 * Carries a three-string message identifier (connection, queue, message) across the remote-call
 * packet layer and renders it as JSON-style text. extractSelf and insertSelf both open a scope
 * named by MessageIdIds.Field.Names, move each field by its numeric index, then close the scope,
 * so reading and writing stay symmetric.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.StringUtils;

public class MessageId implements IRecord {
	/**
	 * Fields start as empty strings rather than null, so a fresh record can be inserted or printed
	 * before anything is extracted into it.
	 */
	public String connectionId 	= new String();
	public String queueId 	= new String();
	public String msgId 	= new String();

	public void extractSelf(IPacketExtractor pe) {
		pe.enterScope(getFieldNameScope());
		connectionId = pe.extractString(MessageIdIds.Field.ID.connectionId, null);
		queueId = pe.extractString(MessageIdIds.Field.ID.queueId, null);
		msgId = pe.extractString(MessageIdIds.Field.ID.msgId, null);
		pe.leaveScope();
	}
	
	public void insertSelf(IPacketInserter pi) {
		pi.enterScope(getFieldNameScope());
		pi.insertString(MessageIdIds.Field.ID.connectionId, connectionId);
		pi.insertString(MessageIdIds.Field.ID.queueId, queueId);
		pi.insertString(MessageIdIds.Field.ID.msgId, msgId);
		pi.leaveScope();
	}

	public String[] getFieldNameScope() {
		return MessageIdIds.Field.Names;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"connectionId\" : ").append(StringUtils.escapeStringToJson(connectionId)).append(", ");
		sb.append("\"queueId\" : ").append(StringUtils.escapeStringToJson(queueId)).append(", ");
		sb.append("\"msgId\" : ").append(StringUtils.escapeStringToJson(msgId));
		sb.append("}");
		return sb.toString();
	}
}
