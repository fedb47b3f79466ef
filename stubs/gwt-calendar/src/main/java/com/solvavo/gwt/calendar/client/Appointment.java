// Stand-in for the GWT calendar widget library's Appointment (the library is not served by any
// registry); only what the 016 theme and its callers use.
package com.solvavo.gwt.calendar.client;

import java.io.Serializable;
import java.util.Date;

/**
 * An entry of the calendar: a start and an end, an all-day flag and the style it is drawn in.
 */
public class Appointment implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date start;
    private Date end;
    private boolean allDay = false;
    private AppointmentStyle style = AppointmentStyle.DEFAULT;

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public AppointmentStyle getStyle() {
        return style;
    }

    public void setStyle(AppointmentStyle style) {
        this.style = style;
    }

    /**
     * True when start and end fall on different calendar days.
     */
    @SuppressWarnings("deprecation")
    public boolean isMultiDay() {
        if (start == null || end == null) {
            return false;
        }
        return start.getYear() != end.getYear() || start.getMonth() != end.getMonth()
                || start.getDate() != end.getDate();
    }
}
