package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A stage a booking can be in: its number and its name.
 */
public class BookingStage implements IsSerializable {

	private Integer value;
	private String name = "";

	public BookingStage() {
	}

	public BookingStage(Integer value, String name) {
		this.value = value;
		this.name = name;
	}

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
