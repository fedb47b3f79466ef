/*
 * Record of a session id and its client and worker queue ids, moved through packets with the
 * SessionIds scope and ids, with a JSON-like toString.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class Session implements IRecord
{
	public String sessionID;
	public String clientQueueID;
	public String workerQueueID;

	/**
	 * Reads the three strings in id order inside the scope from getFieldNameScope.
	 */
	public void extractSelf(IPacketExtractor pe) 
	{
		pe.enterScope(getFieldNameScope());
		sessionID = pe.extractString(SessionIds.Field.ID.sessionID, null);
		clientQueueID = pe.extractString(SessionIds.Field.ID.clientQueueID, null);
		workerQueueID = pe.extractString(SessionIds.Field.ID.workerQueueID, null);
		pe.leaveScope();
	}
		
	/**
	 * Writes in the same order extractSelf reads, so the two methods must change together.
	 */
	public void insertSelf(IPacketInserter pi) 
	{
		pi.enterScope(getFieldNameScope());
		pi.insertString(SessionIds.Field.ID.sessionID, sessionID);
		pi.insertString(SessionIds.Field.ID.clientQueueID, clientQueueID);
		pi.insertString(SessionIds.Field.ID.workerQueueID, workerQueueID);
		pi.leaveScope();
	}
		
	public String[] getFieldNameScope() 
	{
		return SessionIds.Field.Names;
	}

	/**
	 * All fields start as empty strings rather than null.
	 */
	public Session() {
		sessionID = new String();
		clientQueueID = new String();
		workerQueueID = new String();
	}

	/**
	 * The last field, workerQueueID, is written without a trailing separator before the closing
	 * brace.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"sessionID\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.sessionID)).append(", ");
		sb.append("\"clientQueueID\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.clientQueueID)).append(", ");
		sb.append("\"workerQueueID\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.workerQueueID));
		sb.append("}");
		return sb.toString();
	}

}
