package com.elrelix.webclient.shared.contact;

import com.elrelix.webclient.shared.CustomField;
import com.elrelix.webclient.shared.StandardField;
import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A company record with its contacts, standard fields and custom fields.
 */
public class Company implements IsSerializable {

	private String ID = "";
	private String name = "";
	private List<ContactList> contacts = new ArrayList<ContactList>();
	private List<CustomField> customFields = new ArrayList<CustomField>();
	private List<StandardField> standardFields = new ArrayList<StandardField>();

	public Company() {
	}

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ContactList> getContacts() {
		return contacts;
	}

	public void setContacts(List<ContactList> contacts) {
		this.contacts = contacts;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

	public List<StandardField> getStandardFields() {
		return standardFields;
	}

	public void setStandardFields(List<StandardField> standardFields) {
		this.standardFields = standardFields;
	}
}
