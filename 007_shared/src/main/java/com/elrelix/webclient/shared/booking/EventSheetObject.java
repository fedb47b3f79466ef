package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * An object listed on an event sheet.
 */
public class EventSheetObject implements IsSerializable {

	private String displayName = "";
	private String objectId = "";
	private String objectType = "";
	private String type = "";

	public EventSheetObject() {
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
