/*
 * Record of a project's name, version and service name, moved through packets with the ProjectIds
 * scope and ids, with a JSON-like toString.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRecord;

public class Project implements IRecord
{
	public String name;
	public String version;
	public String serviceName;

	/**
	 * Reads the three strings in id order, name, version and serviceName, inside the scope from
	 * getFieldNameScope.
	 */
	public void extractSelf(IPacketExtractor pe) 
	{
		pe.enterScope(getFieldNameScope());
		name = pe.extractString(ProjectIds.Field.ID.name, null);
		version = pe.extractString(ProjectIds.Field.ID.version, null);
		serviceName = pe.extractString(ProjectIds.Field.ID.serviceName, null);
		pe.leaveScope();
	}
		
	/**
	 * Writes in the same order extractSelf reads, so the two methods must change together.
	 */
	public void insertSelf(IPacketInserter pi) 
	{
		pi.enterScope(getFieldNameScope());
		pi.insertString(ProjectIds.Field.ID.name, name);
		pi.insertString(ProjectIds.Field.ID.version, version);
		pi.insertString(ProjectIds.Field.ID.serviceName, serviceName);
		pi.leaveScope();
	}
		
	public String[] getFieldNameScope() 
	{
		return ProjectIds.Field.Names;
	}

	/**
	 * All three fields start as empty strings rather than null.
	 */
	public Project() {
		name = new String();
		version = new String();
		serviceName = new String();
	}

	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"name\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.name)).append(", ");
		sb.append("\"version\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.version)).append(", ");
		sb.append("\"serviceName\" : ");
		sb.append(com.ixvovex.armi.StringUtils.escapeStringToJson(this.serviceName));
		sb.append("}");
		return sb.toString();
	}

}
