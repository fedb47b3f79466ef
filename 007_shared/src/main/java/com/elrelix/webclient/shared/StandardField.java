package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A built-in field of a record, shown by name with its value.
 */
public class StandardField implements IsSerializable {

	private String name = "";
	private String value = "";

	public StandardField() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
