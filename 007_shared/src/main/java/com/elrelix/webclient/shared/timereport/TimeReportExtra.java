package com.elrelix.webclient.shared.timereport;

import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * An extra (material, mileage and the like) reported on a time report, with its quantity.
 */
public class TimeReportExtra implements IsSerializable {

	private String extraID = "";
	private String activityID = "";
	private String objectID = "";
	private String name = "";
	private String note = "";
	private double quantity;
	private FWObjectTypeHelper.FWObjectType type;

	public TimeReportExtra() {
	}

	public String getExtraID() {
		return extraID;
	}

	public void setExtraID(String extraID) {
		this.extraID = extraID;
	}

	public String getActivityID() {
		return activityID;
	}

	public void setActivityID(String activityID) {
		this.activityID = activityID;
	}

	public String getObjectID() {
		return objectID;
	}

	public void setObjectID(String objectID) {
		this.objectID = objectID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public FWObjectTypeHelper.FWObjectType getType() {
		return type;
	}

	public void setType(FWObjectTypeHelper.FWObjectType type) {
		this.type = type;
	}
}
