package com.elrelix.webclient.shared.user;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A currency travel expenses may be entered in; one of them is the default.
 */
public class TravelExpenseCurrency implements IsSerializable {

	private String name = "";
	private boolean isDefault;

	public TravelExpenseCurrency() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
