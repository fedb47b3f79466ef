/*
 * Themes one month-view appointment widget. It sets the widget's CSS class name from the multi-day
 * and selection state, then sets inline text and background colours on the single widget element.
 * The palette comes from FWAppointmentStyle.getStyleForAppointment, with
 * FWAppointmentTheme.DEFAULT used when that returns null. Unlike the day view, no header, body or
 * border colour is set.
 */
package com.solvavo.gwt.calendar.theme.elrelix.client;

import com.solvavo.gwt.calendar.client.Appointment;
import com.solvavo.gwt.calendar.client.AppointmentWrapper;
import com.solvavo.gwt.calendar.client.ThemeAppointmentStyle;
import com.solvavo.gwt.calendar.client.monthview.AppointmentWidget;
import com.solvavo.gwt.calendar.client.monthview.MonthViewStyleManager;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;

public class FWMonthViewStyleManager extends MonthViewStyleManager {

    /**
     * Base class name; a selected, non-shift multi-day appointment gives
     * "appointment-multiday-selected".
     */
    private static final String APPOINTMENT_STYLE = "appointment";
    private static final String APPOINTMENT_STYLE_SELECTED = "-selected";
    private static final String APPOINTMENT_STYLE_MULTIDAY = "-multiday";
    
    @Override
    public void applyStyle( AppointmentWidget widget, boolean selected ) {
        Appointment appointment = widget.getAppointment();
        Element elem = widget.getElement();
        boolean multiDay = appointment.isMultiDay() || appointment.isAllDay();

        FWAppointmentStyle style = 
            FWAppointmentStyle.getStyleForAppointment( appointment );
        
        // first sets the style name
        String styleName = APPOINTMENT_STYLE;
        if(multiDay) 
            styleName += APPOINTMENT_STYLE_MULTIDAY;
                
        // A SHIFT wrapper keeps its unselected class name, but the inline colours below still
        // follow the selected flag.
        if(selected){
            boolean applySelected = true;
            if ( widget.getAppointment() instanceof AppointmentWrapper ) {
                AppointmentWrapper wrapper = (AppointmentWrapper) widget.getAppointment();
                applySelected = wrapper.getType() != AppointmentWrapper.AppointmentType.SHIFT;
            }
            
            if ( applySelected ) {
                styleName += APPOINTMENT_STYLE_SELECTED;                
            }
        }
        
        widget.setStylePrimaryName( styleName );

        // then sets inline style
        if(style == null) style = FWAppointmentTheme.DEFAULT;
        
        // Selected appointments use the selected month-view text colour and the selected
        // background, whether or not they are all-day.
        if(selected){
            DOM.setStyleAttribute( elem, "color", 
                    style.getSelectedTextMonthView() );
            DOM.setStyleAttribute( elem, "backgroundColor", 
                    style.getSelectedBackground() );
            
        }else{
            // Both branches set the same unselected text and background colours; only the order of
            // the two calls differs.
            if ( widget.getAppointment().isAllDay() ) {
                DOM.setStyleAttribute( elem, "color", 
                        style.getTextMonthView() );
                DOM.setStyleAttribute( elem, "backgroundColor", 
                        style.getBackground() );
            }else{
                DOM.setStyleAttribute( elem, "backgroundColor", 
                                        style.getBackground() );
                DOM.setStyleAttribute( elem, "color", 
                        style.getTextMonthView() );
            }
        }
        
        // Requests an ellipsis for text that overflows the element.
        DOM.setStyleAttribute( elem, "textOverflow", "ellipsis" );
    }

    @Override
    protected ThemeAppointmentStyle getViewAppointmentStyleForTheme( Appointment appointment ) {
       // Returns null for any AppointmentStyle that was not put into STYLES.
       return FWAppointmentTheme.STYLES.get( appointment.getStyle() );
    }

    @Override
    protected ThemeAppointmentStyle getDefaultViewAppointmentStyleForTheme() {
       return FWAppointmentTheme.DEFAULT;
    }

}
