/*
 * Builds a fixed set of colour palettes for appointments and maps AppointmentStyle values to them
 * in a static initializer, so lookups work once the class loads. The day and month view style
 * managers read STYLES to resolve an appointment's theme style. They use DEFAULT as the fallback
 * palette.
 */
package com.solvavo.gwt.calendar.theme.elrelix.client;

import com.solvavo.gwt.calendar.client.AppointmentStyle;

import java.util.HashMap;
import java.util.Map;

public final class FWAppointmentTheme 
{
    
	private static final FWAppointmentStyle BLUE = new FWAppointmentStyle(
        "#AFCEF8",
        "#3473D9",
        "#83abe1",
        "#3473D9",
        "#000000",
        "#FFFFFF",
        "#3473D9",
        "#FFF"
	);
	
	private static final FWAppointmentStyle GREY = 
		new FWAppointmentStyle("#CCC", "#AAA", "#BBB", "#AAA", "#AAA", "#000000",
				"#222222", "#222222");
	
	private static final FWAppointmentStyle GREEN = 
		new FWAppointmentStyle("#92e391", "#AAA", "#6bd16a", "#AAA", "#AAA", "#000000",
				"#222222", "#222222");
	
	private static final FWAppointmentStyle ORANGE = 
		new FWAppointmentStyle("#FECFA2", "#FF9840", "#FECFA2", "#FF9840", "#000000", "#000000", "#cc6600", "#333");
	
	private static final FWAppointmentStyle BANK_HOLIDAYS = 
			new FWAppointmentStyle("#FF4040", "#FF2222", "#FF4444", "#FF4040", "#000000", "#FFF", "#FFF", "#FFF");
	
	private static final FWAppointmentStyle YELLOW = 
		new FWAppointmentStyle("#EEEE33", "#EEEE33", "#E5E533", "#EEEE33", "#EEEE33", "#EEEE33",
				"#222222", "#000000");
	
	private static final FWAppointmentStyle UNDISCLOSED = 
		new FWAppointmentStyle("#B6B6B6", "#B6B6B6", "#B6B6B6", "#B6B6B6", "#000000", "#000000", "#B6B6B6", "#FFF");
	
	/**
	 * DEFAULT is the same instance as BLUE, so it needs no palette of its own.
	 */
	public static final FWAppointmentStyle DEFAULT = BLUE;

	// Maps Appointment styles to theme styles
	public static final Map< AppointmentStyle, FWAppointmentStyle > STYLES =
		new HashMap< AppointmentStyle, FWAppointmentStyle >();
	

	static {
		STYLES.put( AppointmentStyle.BLUE, BLUE );
		STYLES.put( AppointmentStyle.GREY, GREY );
		STYLES.put( AppointmentStyle.GREEN, GREEN );
		STYLES.put( AppointmentStyle.ORANGE, ORANGE );
		// RED and TEAL map to palettes named for bank holidays and undisclosed entries; for any
		// AppointmentStyle not put here, STYLES.get returns null.
		STYLES.put( AppointmentStyle.RED, BANK_HOLIDAYS );
		STYLES.put( AppointmentStyle.YELLOW, YELLOW );
		STYLES.put( AppointmentStyle.TEAL, UNDISCLOSED );
		STYLES.put( AppointmentStyle.DEFAULT, DEFAULT );
	}
	

	/**
	 * The private constructor blocks instances, since the class only holds static constants.
	 */
	private FWAppointmentTheme() {}
	
}
