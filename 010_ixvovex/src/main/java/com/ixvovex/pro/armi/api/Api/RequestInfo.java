/*
 * Record of a request: client reference, description, procedure, timeout, three data version
 * strings, and an error message, error code and status. It is moved through packets field by field
 * with the scope and ids from RequestInfoIds. extractSelf and insertSelf must keep the same field
 * order, and toString gives a JSON-like text.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class RequestInfo implements IRecord
{
	public String clientReference;
	public String description;
	public String procedure;
	public int timeOut;
	public String inputDataVersion;
	public String outputDataVersion;
	public String logFileVersion;
	public String errorMessage;
	public int errorCode;
	public int status;

	/**
	 * Reads ten fields in id order inside the record's scope; timeOut, errorCode and status are
	 * ints, the rest strings.
	 */
	public void extractSelf(IPacketExtractor pe) 
	{
		pe.enterScope(getFieldNameScope());
		clientReference = pe.extractString(RequestInfoIds.Field.ID.clientReference, null);
		description = pe.extractString(RequestInfoIds.Field.ID.description, null);
		procedure = pe.extractString(RequestInfoIds.Field.ID.procedure, null);
		timeOut = pe.extractInt(RequestInfoIds.Field.ID.timeOut, null);
		inputDataVersion = pe.extractString(RequestInfoIds.Field.ID.inputDataVersion, null);
		outputDataVersion = pe.extractString(RequestInfoIds.Field.ID.outputDataVersion, null);
		logFileVersion = pe.extractString(RequestInfoIds.Field.ID.logFileVersion, null);
		errorMessage = pe.extractString(RequestInfoIds.Field.ID.errorMessage, null);
		errorCode = pe.extractInt(RequestInfoIds.Field.ID.errorCode, null);
		status = pe.extractInt(RequestInfoIds.Field.ID.status, null);
		pe.leaveScope();
	}
		
	/**
	 * Mirrors extractSelf field for field, so adding a field means adding it to both methods, to
	 * RequestInfoIds.Field.Names and to a matching ID constant.
	 */
	public void insertSelf(IPacketInserter pi) 
	{
		pi.enterScope(getFieldNameScope());
		pi.insertString(RequestInfoIds.Field.ID.clientReference, clientReference);
		pi.insertString(RequestInfoIds.Field.ID.description, description);
		pi.insertString(RequestInfoIds.Field.ID.procedure, procedure);
		pi.insertInt(RequestInfoIds.Field.ID.timeOut, timeOut);
		pi.insertString(RequestInfoIds.Field.ID.inputDataVersion, inputDataVersion);
		pi.insertString(RequestInfoIds.Field.ID.outputDataVersion, outputDataVersion);
		pi.insertString(RequestInfoIds.Field.ID.logFileVersion, logFileVersion);
		pi.insertString(RequestInfoIds.Field.ID.errorMessage, errorMessage);
		pi.insertInt(RequestInfoIds.Field.ID.errorCode, errorCode);
		pi.insertInt(RequestInfoIds.Field.ID.status, status);
		pi.leaveScope();
	}
		
	public String[] getFieldNameScope() 
	{
		return RequestInfoIds.Field.Names;
	}

	/**
	 * Strings start empty and the three ints start at 0, so nothing is null before extraction.
	 */
	public RequestInfo() {
		clientReference = new String();
		description = new String();
		procedure = new String();
		timeOut = 0;
		inputDataVersion = new String();
		outputDataVersion = new String();
		logFileVersion = new String();
		errorMessage = new String();
		errorCode = 0;
		status = 0;
	}

	/**
	 * The three int fields are written unquoted, for example errorCode 5 gives "errorCode" : 5.
	 * Status is last and gets no trailing separator.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"clientReference\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.clientReference)).append(", ");
		sb.append("\"description\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.description)).append(", ");
		sb.append("\"procedure\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.procedure)).append(", ");
		sb.append("\"timeOut\" : ");
		sb.append("" + this.timeOut).append(", ");
		sb.append("\"inputDataVersion\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.inputDataVersion)).append(", ");
		sb.append("\"outputDataVersion\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.outputDataVersion)).append(", ");
		sb.append("\"logFileVersion\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.logFileVersion)).append(", ");
		sb.append("\"errorMessage\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.errorMessage)).append(", ");
		sb.append("\"errorCode\" : ");
		sb.append("" + this.errorCode).append(", ");
		sb.append("\"status\" : ");
		sb.append("" + this.status);
		sb.append("}");
		return sb.toString();
	}

}
