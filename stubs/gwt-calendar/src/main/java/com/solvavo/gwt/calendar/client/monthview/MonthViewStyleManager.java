// Stand-in for the GWT calendar widget library's monthview.MonthViewStyleManager (library not served).
package com.solvavo.gwt.calendar.client.monthview;

import com.solvavo.gwt.calendar.client.Appointment;
import com.solvavo.gwt.calendar.client.ThemeAppointmentStyle;

/**
 * Styles the appointment widgets of the month view; a theme supplies the styles.
 */
public abstract class MonthViewStyleManager {

    public abstract void applyStyle(AppointmentWidget widget, boolean selected);

    protected abstract ThemeAppointmentStyle getViewAppointmentStyleForTheme(Appointment appointment);

    protected abstract ThemeAppointmentStyle getDefaultViewAppointmentStyleForTheme();
}
