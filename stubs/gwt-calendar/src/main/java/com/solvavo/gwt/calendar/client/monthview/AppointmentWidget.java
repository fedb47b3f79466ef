// Stand-in for the GWT calendar widget library's monthview.AppointmentWidget (library not served).
package com.solvavo.gwt.calendar.client.monthview;

import com.google.gwt.user.client.ui.FlowPanel;
import com.solvavo.gwt.calendar.client.Appointment;

/**
 * The widget that draws one appointment in the monthview: a header (the time) above a body (the text).
 */
public class AppointmentWidget extends FlowPanel {

    private final Appointment appointment;
    private final FlowPanel header = new FlowPanel();
    private final FlowPanel body = new FlowPanel();

    public AppointmentWidget(Appointment appointment) {
        this.appointment = appointment;
        add(header);
        add(body);
    }

    public Appointment getAppointment() {
        return appointment;
    }

    public FlowPanel getHeader() {
        return header;
    }

    public FlowPanel getBody() {
        return body;
    }
}
