/*
 * Record holding an object's id, label, path segments, file name, type, version count and last
 * version id, moved through packets field by field. extractSelf and insertSelf use the scope names
 * and ids from ObjectInfoIds and must keep the same field order. toString renders a JSON-like
 * text.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class ObjectInfo implements IRecord
{
	public String id;
	public String label;
	public String[] path;
	public String fileName;
	public String type;
	public int versions;
	public String lastVersionID;

	/**
	 * Reads each field by its id inside the record's scope: path is a string sequence, versions an
	 * int, and the rest are strings.
	 */
	public void extractSelf(IPacketExtractor pe) 
	{
		pe.enterScope(getFieldNameScope());
		id = pe.extractString(ObjectInfoIds.Field.ID.id, null);
		label = pe.extractString(ObjectInfoIds.Field.ID.label, null);
		path = pe.extractStringSequence(ObjectInfoIds.Field.ID.path, null);
		fileName = pe.extractString(ObjectInfoIds.Field.ID.fileName, null);
		type = pe.extractString(ObjectInfoIds.Field.ID.type, null);
		versions = pe.extractInt(ObjectInfoIds.Field.ID.versions, null);
		lastVersionID = pe.extractString(ObjectInfoIds.Field.ID.lastVersionID, null);
		pe.leaveScope();
	}
		
	/**
	 * Writes the fields in the same order extractSelf reads them, so a change on one side needs
	 * the same change on the other.
	 */
	public void insertSelf(IPacketInserter pi) 
	{
		pi.enterScope(getFieldNameScope());
		pi.insertString(ObjectInfoIds.Field.ID.id, id);
		pi.insertString(ObjectInfoIds.Field.ID.label, label);
		pi.insertStringSequence(ObjectInfoIds.Field.ID.path, path);
		pi.insertString(ObjectInfoIds.Field.ID.fileName, fileName);
		pi.insertString(ObjectInfoIds.Field.ID.type, type);
		pi.insertInt(ObjectInfoIds.Field.ID.versions, versions);
		pi.insertString(ObjectInfoIds.Field.ID.lastVersionID, lastVersionID);
		pi.leaveScope();
	}
		
	public String[] getFieldNameScope() 
	{
		return ObjectInfoIds.Field.Names;
	}

	/**
	 * Defaults are empty strings, an empty path array and zero versions, so a fresh record has no
	 * null fields.
	 */
	public ObjectInfo() {
		id = new String();
		label = new String();
		path = new String[0];
		fileName = new String();
		type = new String();
		versions = 0;
		lastVersionID = new String();
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"id\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.id)).append(", ");
		sb.append("\"label\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.label)).append(", ");
		sb.append("\"path\" : ");
		// A null path prints as bare null. Otherwise ", " goes only between elements: a
		// two-element path gets one separator, and an empty array prints [].
		if(this.path == null){
			sb.append("null");
		}
		else{
			sb.append("[");
			for(int i=0;i<this.path.length;i++){
				String val = this.path[i];
				sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(val));
				if(i<this.path.length-1)
					sb.append(", ");
			}
			sb.append("]");
		}
		sb.append(", ");
		sb.append("\"fileName\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.fileName)).append(", ");
		sb.append("\"type\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.type)).append(", ");
		sb.append("\"versions\" : ");
		// Numbers are written without quotes, so versions 3 appears as "versions" : 3.
		sb.append("" + this.versions).append(", ");
		sb.append("\"lastVersionID\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.lastVersionID));
		sb.append("}");
		return sb.toString();
	}

}
