package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A personnel type that a booking can ask for.
 */
public class PersonnelType implements IsSerializable {

	private String name = "";
	private String number = "";

	public PersonnelType() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
