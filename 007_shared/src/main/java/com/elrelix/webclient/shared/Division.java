package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A division of the organisation, listed in the server settings.
 */
public class Division implements IsSerializable {

	private String ID = "";
	private String name = "";

	public Division() {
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
}
