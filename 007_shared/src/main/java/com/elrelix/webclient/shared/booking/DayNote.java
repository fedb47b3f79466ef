/*
 * Pairs a day string with a note text for standard Java serialization; both values are set only
 * through the two-argument constructor.
 */
package com.elrelix.webclient.shared.booking;

import java.io.Serializable;

public class DayNote implements Serializable {
	private static final long serialVersionUID = 4262064605927862598L;

	private String day;
	private String note;
	
	public DayNote(){		
	}
	
	public DayNote(String day, String note){
		this.day = day;
		this.note = note;
	}
	
	public String getDay() {
		return day;
	}
	
	public String getNote(){
		return note;
	}

}
