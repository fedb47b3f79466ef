package com.elrelix.webclient.shared.contact;

import com.elrelix.webclient.shared.CustomField;
import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The contact list with the titles, categories and custom fields that contacts may use.
 */
public class ContactListRO implements IsSerializable {

	private List<ContactList> contacts = new ArrayList<ContactList>();
	private List<String> categories = new ArrayList<String>();
	private List<String> titles = new ArrayList<String>();
	private List<CustomField> customFields = new ArrayList<CustomField>();

	public ContactListRO() {
	}

	public List<ContactList> getContacts() {
		return contacts;
	}

	public void setContacts(List<ContactList> contacts) {
		this.contacts = contacts;
	}

	public List<String> getCategories() {
		return categories;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public List<String> getTitles() {
		return titles;
	}

	public void setTitles(List<String> titles) {
		this.titles = titles;
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}
}
