// Stand-in for the GWT calendar widget library's ThemeAppointmentStyle (library not served).
package com.solvavo.gwt.calendar.client;

/**
 * The look a theme gives to one AppointmentStyle.
 */
public interface ThemeAppointmentStyle {
}
