package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * An event that clashes with a booking being committed.
 */
public class EventConflict implements IsSerializable {

	private String day = "";
	private String header = "";
	private String eventID = "";
	private String eventType = "";

	public EventConflict() {
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getEventID() {
		return eventID;
	}

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
}
