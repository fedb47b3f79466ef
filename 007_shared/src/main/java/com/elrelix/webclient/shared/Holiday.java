package com.elrelix.webclient.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A public holiday sent with the login reply; day is the server day string (yyyy-MM-dd).
 */
public class Holiday implements IsSerializable {

	private String day = "";
	private String name = "";
	private boolean halfDay;

	public Holiday() {
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isHalfDay() {
		return halfDay;
	}

	public void setHalfDay(boolean halfDay) {
		this.halfDay = halfDay;
	}
}
