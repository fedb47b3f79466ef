/*
 * Describes a typed folder that lists its member objects by ID and carries no ID of its own.
 */
package com.elrelix.webclient.shared.autobean;

import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper.FWObjectType;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.SuggestOracle.Suggestion;

import java.util.List;

public interface IObjectFolder extends IsSerializable, Suggestion {

	FWObjectType getType();

	void setType(FWObjectType type);

	String getName();

	void setName(String name);

	/**
	 * Each sub-folder is itself an IObjectFolder, so folders form a tree of any depth.
	 */
	List<IObjectFolder> getSubFolders();

	void setSubFolders(List<IObjectFolder> subFolders);

	List<String> getMemberIDs();

	void setMemberIDs(List<String> members);

}
