package com.solvavo.gwt.calendar.theme.elrelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solvavo.gwt.calendar.client.AppointmentStyle;
import com.solvavo.gwt.calendar.client.AppointmentWrapper;

import org.junit.jupiter.api.Test;

class FWAppointmentStyleTest {

    private static FWAppointmentStyle styleOf(AppointmentStyle style) {
        AppointmentWrapper appointment = new AppointmentWrapper();
        appointment.setType(AppointmentWrapper.AppointmentType.HOLIDAY);
        appointment.setStyle(style);
        return FWAppointmentStyle.getStyleForAppointment(appointment);
    }

    @Test
    void eachAppointmentStyleGetsItsThemeColoursInConstructorOrder() {
        FWAppointmentStyle red = styleOf(AppointmentStyle.RED);
        assertEquals("#FF4040", red.getBackground());
        assertEquals("#FF2222", red.getBackgroundHeader());
        assertEquals("#FF4444", red.getSelectedBackground());
        assertEquals("#FF4040", red.getSelectedBackgroundHeader());
        assertEquals("#000000", red.getSelectedText());
        assertEquals("#FFF", red.getHeaderText());
        assertEquals("#FFF", red.getTextMonthView());
        assertEquals("#FFF", red.getSelectedTextMonthView());

        assertSame(styleOf(AppointmentStyle.BLUE), styleOf(AppointmentStyle.DEFAULT));
        assertNull(styleOf(null), "no theme entry: the style managers fall back to DEFAULT");
    }
}
