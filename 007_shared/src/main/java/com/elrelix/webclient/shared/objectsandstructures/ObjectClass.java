package com.elrelix.webclient.shared.objectsandstructures;

import com.elrelix.webclient.shared.autobean.IActivity;
import com.elrelix.webclient.shared.autobean.IObjectClass;
import com.elrelix.webclient.shared.ui.icons.FWIconType;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * Object class holding an id, a name, the ids of member objects and the class activities, plus the
 * text shown for it in lists.
 */
public class ObjectClass  implements IsSerializable, IObjectClass{

	@Override
	public void setId(final String objectClassId) {
		id = objectClassId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setName(final String objectClassName) {
		name = objectClassName;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setMemberObjectsIDS(final List<String> objectClassIDs) {
		// The given list is stored as is, not copied, so later changes by the caller show up here.
		memberObjectIDs = objectClassIDs;
	}

	@Override
	public List<String> getMemberObjectsIDS() {
		return memberObjectIDs;
	}

	@Override
	public void setActivities(final List<IActivity> objectActivities) {
		activities = objectActivities;
	}

	@Override
	public List<IActivity> getActivities() {
		return activities;
	}

	/**
	 * Defaults are empty strings and lists, so the getters return null only after a setter was
	 * given null.
	 */
	private String id = "";                 // the id of the object class
	private String name = "";               // the name of the object class 
	private List<String> memberObjectIDs = new ArrayList<String>();           // the IDs of the objects that are members of the class
	private List<IActivity> activities = new ArrayList<IActivity>();

	public String getDisplayString() {
	// get the object class name
		return name;
	}

	/**
	 * The id is used rather than the name, so the link still resolves to the right class when two
	 * classes share a name.
	 */
	public String getReplacementString() {
	// get id to represent the objectclass in text - this ensures the name is linked to the proper object
		return id;
	}

	@Override
	public String getFirstLine() {
	// get name to represent for the objectclass
		return name;
	}
	@Override
	public String getFooterLeft() {
		// empty
		return "";
	}
	@Override
	public String getFooterRight() {
		// empty
		return "";
	}
	
	/**
	 * Callers must accept a null icon.
	 */
	@Override
	public FWIconType getIcon() {
		// no icon used
		return null;
	}
	@Override
	public String getSecondLine() {
		// empty
		return "";
	}
	
	/**
	 * Copies field by field from any IObjectClass. The member and activity lists are shared with
	 * the source, not duplicated.
	 */
	public static ObjectClass wrap(final IObjectClass i) {
		ObjectClass objClass = new ObjectClass();
		objClass.setId(i.getId());
		objClass.setName(i.getName());
		objClass.setMemberObjectsIDS(i.getMemberObjectsIDS());
		objClass.setActivities(i.getActivities());
		return objClass;
	}

}
