package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A user (or user group) a booking request is sent to.
 */
public class RequestUser implements IsSerializable {

	private String userID = "";
	private String userName = "";

	public RequestUser() {
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
