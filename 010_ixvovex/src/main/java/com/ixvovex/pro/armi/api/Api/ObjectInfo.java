package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

/**
 * Wire record; the field indices 0 to 6 must match ObjectInfoIds and be used in the same order in
 * extractSelf and insertSelf.
 */
public class ObjectInfo implements IRecord
{
	public String id;
	public String label;
	public String[] path;
	public String fileName;
	public String type;
	public int versions;
	public String lastVersionID;

	public void extractSelf(IPacketExtractor pe) 
	{
		pe.enterScope(getFieldNameScope());
		id = pe.extractString(0, null);
		label = pe.extractString(1, null);
		path = pe.extractStringSequence(2, null);
		fileName = pe.extractString(3, null);
		type = pe.extractString(4, null);
		versions = pe.extractInt(5, null);
		lastVersionID = pe.extractString(6, null);
		pe.leaveScope();
	}
		
	public void insertSelf(IPacketInserter pi) 
	{
		pi.enterScope(getFieldNameScope());
		pi.insertString(0, id);
		pi.insertString(1, label);
		pi.insertStringSequence(2, path);
		pi.insertString(3, fileName);
		pi.insertString(4, type);
		pi.insertInt(5, versions);
		pi.insertString(6, lastVersionID);
		pi.leaveScope();
	}
		
	public String[] getFieldNameScope() 
	{
		return ObjectInfoIds.Field.Names;
	}

	/**
	 * Starts every field empty rather than null, so insertSelf on a new record writes no null
	 * strings.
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
		// A path received from outside may be null and is then printed as JSON null.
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
		// Numbers are printed without quotes so the output stays valid JSON.
		sb.append("" + this.versions).append(", ");
		sb.append("\"lastVersionID\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.lastVersionID));
		sb.append("}");
		return sb.toString();
	}

}
