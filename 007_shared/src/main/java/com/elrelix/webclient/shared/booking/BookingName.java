/*
 * Holds one booking, task or request name entry: its display name, id, task type, custom fields
 * and predefined objects. It travels over GWT RPC and can also be an entry in a GWT suggest box.
 * toJson builds a JSON object that nests the JSON from BookingNamePredefObject.toJsonObject, and
 * toString returns that same text. As a suggestion, the box shows the name and fills in the
 * nameID.
 */
package com.elrelix.webclient.shared.booking;

import com.elrelix.webclient.shared.CustomField;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.SuggestOracle;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class BookingName implements IsSerializable, SuggestOracle.Suggestion {
	private String name;
	private String nameID;
	private String taskType;
	private List<CustomField> customFields;
	private List<BookingNamePredefObject> predefObjects;

	/**
	 * Every field starts as empty text or an empty list rather than null, so toJson and the
	 * suggestion methods see empty values on a fresh instance.
	 */
	public BookingName() {
		name = "";
		nameID = "";
		taskType = "";
		customFields = new ArrayList<CustomField>();
		predefObjects = new ArrayList<BookingNamePredefObject>();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNameID() {
		return nameID;
	}

	public void setNameID(String nameID) {
		this.nameID = nameID;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

	public List<BookingNamePredefObject> getPredefObjects() {
		return predefObjects;
	}

	/**
	 * A null argument is replaced by a new empty list, so toJson can always walk predefObjects.
	 * The other list setter stores whatever it is given.
	 */
	public void setPredefObjects(List<BookingNamePredefObject> predefObjects) {
		if (predefObjects == null) {
			this.predefObjects = new ArrayList<BookingNamePredefObject>();
		} else {
			this.predefObjects = predefObjects;
		}
	}

	/**
	 * Builds the JSON by hand, with the three string fields as JSON strings. For example, two
	 * custom fields give a two-element customFields array of their toString results, not nested
	 * objects.
	 */
	public String toJson() {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("name", new JSONString(name));
		jsonObj.put("nameID", new JSONString(nameID));
		jsonObj.put("taskType", new JSONString(taskType));

		JSONArray cfArray = new JSONArray();
		for (int i = 0; i < customFields.size(); i++) {
			// Each custom field is written as the text of its toString, so its shape in the JSON
			// depends on CustomField.
			cfArray.set(i, new JSONString(customFields.get(i).toString()));
		}
		jsonObj.put("customFields", cfArray);

		JSONArray poArray = new JSONArray();
		for (int i = 0; i < predefObjects.size(); i++) {
			// Predefined objects go in as nested JSON objects rather than strings.
			poArray.set(i, predefObjects.get(i).toJsonObject());
		}
		jsonObj.put("predefObjects", poArray);

		return jsonObj.toString();
	}

	public String toString() {
		return toJson();
	}

	/* Suggestion interface methods */
	public String getDisplayString() {
		return name;
	}

	/**
	 * Selecting a suggestion puts nameID into the box, not the displayed name.
	 */
	public String getReplacementString() {
		return nameID;
	}

}
