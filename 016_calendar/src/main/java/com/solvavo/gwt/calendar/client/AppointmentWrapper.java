/*
 * Extends Appointment with a type tag, a one-minute-compensation flag and two stored time values;
 * nothing is computed here, and the values are only held through getters and setters. The day and
 * month style managers read the type so that a selected SHIFT keeps its unselected CSS class name.
 */
package com.solvavo.gwt.calendar.client;

public class AppointmentWrapper extends Appointment {

    /**
     * Generated serialversionuid.
     */
    private static final long serialVersionUID = 6532002183221113489L;

    public static enum AppointmentType {EVENT, SHIFT, HOLIDAY, NOTE};
    
    private boolean oneMinuteCompensation = false;
    /**
     * Stays null until set; a null type is not SHIFT, so the style managers still add the selected
     * suffix.
     */
    private AppointmentType type;
    private double originalTimeIn;
    private double originalTimeOut;
    
    public boolean isOneMinuteCompensation() {
        return oneMinuteCompensation;
    }

    public void setOneMinuteCompensation( boolean oneMinuteCompensation ) {
        this.oneMinuteCompensation = oneMinuteCompensation;
    }

    public AppointmentType getType() {
        return type;
    }

    public void setType( AppointmentType type ) {
        this.type = type;
    }

    public double getOriginalTimeIn() {
        return originalTimeIn;
    }

    public void setOriginalTimeIn( double originalTimeIn ) {
        this.originalTimeIn = originalTimeIn;
    }

    public double getOriginalTimeOut() {
        return originalTimeOut;
    }

    public void setOriginalTimeOut( double originalTimeOut ) {
        this.originalTimeOut = originalTimeOut;
    }
    
    
}
