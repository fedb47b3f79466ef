/*
 * Describes one predefined object attached to a BookingName: a variable, object id, name, activity
 * id and icon, all kept as non-null strings. toJsonObject gives the nested form that
 * BookingName.toJson embeds, and toJson and toString render it as text.
 */
package com.elrelix.webclient.shared.booking;

import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.rpc.IsSerializable;

@SuppressWarnings("serial")
public class BookingNamePredefObject implements IsSerializable {
	private String var;
	private String objectID;
	private String name;
	private String activityID;
	private String icon;

	public BookingNamePredefObject() {
		var = "";
		objectID = "";
		name = "";
		activityID = "";
		icon = "";
	}

	public String getVar() {
		return var;
	}

	/**
	 * Each setter turns null into the empty string, so every field stays non-null and toJsonObject
	 * never writes a null value.
	 */
	public void setVar(String var) {
		this.var = (var == null) ? "" : var;
	}

	public String getObjectID() {
		return objectID;
	}

	public void setObjectID(String objectID) {
		this.objectID = (objectID == null) ? "" : objectID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = (name == null) ? "" : name;
	}

	public String getActivityID() {
		return activityID;
	}

	public void setActivityID(String activityID) {
		this.activityID = (activityID == null) ? "" : activityID;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = (icon == null) ? "" : icon;
	}

	/**
	 * The keys match the field names, and each call builds a fresh object.
	 */
	public JSONObject toJsonObject() {
		JSONObject o = new JSONObject();
		o.put("var", new JSONString(var));
		o.put("objectID", new JSONString(objectID));
		o.put("name", new JSONString(name));
		o.put("activityID", new JSONString(activityID));
		o.put("icon", new JSONString(icon));
		return o;
	}
	
	public String toJson() {
		return toJsonObject().toString();
	}

	public String toString() {
		return toJson();
	}
}
