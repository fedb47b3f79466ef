package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A message with a title that the server hands to the user.
 */
public class InfoMessage implements IsSerializable {

	private String title = "";
	private String message = "";

	public InfoMessage() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
