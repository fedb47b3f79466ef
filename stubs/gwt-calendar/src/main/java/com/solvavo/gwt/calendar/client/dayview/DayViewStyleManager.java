// Stand-in for the GWT calendar widget library's dayview.DayViewStyleManager (library not served).
package com.solvavo.gwt.calendar.client.dayview;

import com.solvavo.gwt.calendar.client.Appointment;
import com.solvavo.gwt.calendar.client.ThemeAppointmentStyle;

/**
 * Styles the appointment widgets of the day view; a theme supplies the styles.
 */
public abstract class DayViewStyleManager {

    public abstract void applyStyle(AppointmentWidget widget, boolean selected);

    protected abstract ThemeAppointmentStyle getViewAppointmentStyleForTheme(Appointment appointment);

    protected abstract ThemeAppointmentStyle getDefaultViewAppointmentStyleForTheme();
}
