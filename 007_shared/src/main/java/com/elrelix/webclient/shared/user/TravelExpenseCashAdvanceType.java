package com.elrelix.webclient.shared.user;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A kind of cash advance a travel expense sheet may hold.
 */
public class TravelExpenseCashAdvanceType implements IsSerializable {

	private String name = "";

	public TravelExpenseCashAdvanceType() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
