package com.elrelix.webclient.server;

/**
 * A holder for a string that a callback fills in, such as the auth token read from a response
 * handler. The value stays null until something is set.
 */
public class MutableStringWrapper {

	private String value = null;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
