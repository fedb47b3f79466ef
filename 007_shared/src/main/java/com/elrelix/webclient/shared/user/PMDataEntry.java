package com.elrelix.webclient.shared.user;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One line of the PM numbers: a key, its caption and its value.
 */
public class PMDataEntry implements IsSerializable {

	private String key = "";
	private String text = "";
	private String value = "";

	public PMDataEntry() {
	}

	public PMDataEntry(String key, String text, String value) {
		this.key = key;
		this.text = text;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
