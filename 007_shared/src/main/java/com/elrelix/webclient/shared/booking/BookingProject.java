package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The project a booking belongs to, with its client contact and its binders.
 */
public class BookingProject implements IsSerializable {

	private String name = "";
	private Integer number;
	private String contactID = "";
	private String contactName = "";
	private String contactCompanyID = "";
	private String contactCompanyName = "";
	private ArrayList<Binder> binders = new ArrayList<Binder>();

	public BookingProject() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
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

	public String getContactCompanyID() {
		return contactCompanyID;
	}

	public void setContactCompanyID(String contactCompanyID) {
		this.contactCompanyID = contactCompanyID;
	}

	public String getContactCompanyName() {
		return contactCompanyName;
	}

	public void setContactCompanyName(String contactCompanyName) {
		this.contactCompanyName = contactCompanyName;
	}

	public ArrayList<Binder> getBinders() {
		return binders;
	}

	public void setBinders(ArrayList<Binder> binders) {
		this.binders = binders;
	}
}
