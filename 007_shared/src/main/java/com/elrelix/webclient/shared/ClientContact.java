package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * The client of a project: the contact and the company it belongs to.
 */
public class ClientContact implements IsSerializable {

	private String contactID = "";
	private String contactName = "";
	private String companyID = "";
	private String companyName = "";

	public ClientContact() {
	}

	public String getContactID() {
		return contactID;
	}

	public void setContactID(String contactID) {
		this.contactID = contactID;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getCompanyID() {
		return companyID;
	}

	public void setCompanyID(String companyID) {
		this.companyID = companyID;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	@Override
	public ClientContact clone() {
		final ClientContact client = new ClientContact();
		client.setContactID(this.contactID);
		client.setContactName(this.contactName);
		client.setCompanyID(this.companyID);
		client.setCompanyName(this.companyName);
		return client;
	}

	@Override
	public String toString() {
		return contactID + "|" + contactName + "|" + companyID + "|" + companyName;
	}
}
