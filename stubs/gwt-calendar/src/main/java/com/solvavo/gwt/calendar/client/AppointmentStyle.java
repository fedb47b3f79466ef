// Stand-in for the GWT calendar widget library's AppointmentStyle (library not served).
package com.solvavo.gwt.calendar.client;

/**
 * The colours an appointment may be given; a theme maps each to its own style.
 */
public enum AppointmentStyle {
    BLUE, GREY, GREEN, ORANGE, RED, YELLOW, TEAL, DEFAULT
}
