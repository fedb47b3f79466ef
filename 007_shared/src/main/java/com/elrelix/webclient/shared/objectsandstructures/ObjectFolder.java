package com.elrelix.webclient.shared.objectsandstructures;

import com.elrelix.webclient.shared.autobean.IObjectFolder;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper.FWObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * Folder node: a type, a name, member object ids, and child folders that form a tree.
 */
public class ObjectFolder implements IObjectFolder{
	
	@Override
	public void setType(final FWObjectType folderType) {
		type = folderType;
	}

	@Override
	public FWObjectType getType() {
		return type;
	}

	@Override
	public void setName(final String folderName) {
		name = folderName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setSubFolders(final List<IObjectFolder> folderSubFolders) {
		subFolders = folderSubFolders;
	}

	@Override
	public List<IObjectFolder> getSubFolders() {
		return subFolders;
	}

	@Override
	public void setMemberIDs(final List<String> folderMemberIDs) {
		memberIDs = folderMemberIDs;
	}

	@Override
	public List<String> getMemberIDs() {
		return memberIDs;
	}

	/**
	 * No default value, so the type stays null until setType is called.
	 */
	private FWObjectType type;                   // the object type (e.g. user1)
	private String name = "";                    // the folder name 
	private List<IObjectFolder> subFolders = new ArrayList<IObjectFolder>();       // the folder sub folders
	private List<String> memberIDs = new ArrayList<String>();          // the object IDs of member objects

	public String getDisplayString() {
	// get the folder name
		return name;
	}

	/**
	 * Unlike ObjectClass, the folder is represented in text by its name, not by an id.
	 */
	public String getReplacementString() {
	// get the name to represent the folder in text
		return name;
	}

}
