package com.solvavo.gwt.calendar.theme.elrelix.client;

import com.solvavo.gwt.calendar.client.Appointment;
import com.solvavo.gwt.calendar.client.ThemeAppointmentStyle;

/**
 * The colours of one appointment style of this theme: backgrounds of the body and the header,
 * plain and selected, the text colours of the day view and those of the month view.
 */
public class FWAppointmentStyle implements ThemeAppointmentStyle
{
	private final String background;
	private final String backgroundHeader;
	private final String selectedBackground;
	private final String selectedBackgroundHeader;
	private final String selectedText;
	private final String headerText;
	private final String textMonthView;
	private final String selectedTextMonthView;

	public FWAppointmentStyle( String background, String backgroundHeader, String selectedBackground,
			String selectedBackgroundHeader, String selectedText, String headerText, String textMonthView,
			String selectedTextMonthView )
	{
		this.background = background;
		this.backgroundHeader = backgroundHeader;
		this.selectedBackground = selectedBackground;
		this.selectedBackgroundHeader = selectedBackgroundHeader;
		this.selectedText = selectedText;
		this.headerText = headerText;
		this.textMonthView = textMonthView;
		this.selectedTextMonthView = selectedTextMonthView;
	}

	/**
	 * The theme's style for the appointment's style, or null when the theme has none for it.
	 */
	public static FWAppointmentStyle getStyleForAppointment( Appointment appointment )
	{
		return FWAppointmentTheme.STYLES.get( appointment.getStyle() );
	}

	public String getBackground()
	{
		return background;
	}

	public String getBackgroundHeader()
	{
		return backgroundHeader;
	}

	public String getSelectedBackground()
	{
		return selectedBackground;
	}

	public String getSelectedBackgroundHeader()
	{
		return selectedBackgroundHeader;
	}

	public String getSelectedText()
	{
		return selectedText;
	}

	public String getHeaderText()
	{
		return headerText;
	}

	public String getTextMonthView()
	{
		return textMonthView;
	}

	public String getSelectedTextMonthView()
	{
		return selectedTextMonthView;
	}
}
