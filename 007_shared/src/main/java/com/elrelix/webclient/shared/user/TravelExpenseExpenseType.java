package com.elrelix.webclient.shared.user;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A kind of expense a travel expense sheet may hold.
 */
public class TravelExpenseExpenseType implements IsSerializable {

	private String name = "";

	public TravelExpenseExpenseType() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
