/*
 * Themes one day-view appointment widget. It picks a CSS class name from the multi-day and
 * selection state, then writes inline colours from a palette onto the outer, header and body
 * elements. The palette comes from FWAppointmentStyle.getStyleForAppointment, and
 * FWAppointmentTheme.DEFAULT is used when that returns null. The two overridden lookups resolve
 * the theme style through FWAppointmentTheme.STYLES, so unmapped styles yield null there.
 */
package com.solvavo.gwt.calendar.theme.elrelix.client;

import com.solvavo.gwt.calendar.client.Appointment;
import com.solvavo.gwt.calendar.client.AppointmentWrapper;
import com.solvavo.gwt.calendar.client.ThemeAppointmentStyle;
import com.solvavo.gwt.calendar.client.dayview.AppointmentWidget;
import com.solvavo.gwt.calendar.client.dayview.DayViewStyleManager;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Element;

public class FWDayViewStyleManager extends DayViewStyleManager {

	private static final String APPOINTMENT_STYLE = "dv-appointment";
	private static final String APPOINTMENT_STYLE_SELECTED = "-selected";
	private static final String APPOINTMENT_STYLE_MULTIDAY = "-multiday";
	
	@Override
	public void applyStyle( AppointmentWidget widget, boolean selected ) {
		
		Appointment appointment = widget.getAppointment();
		Element elem = widget.getElement();
		Element bodyElem = widget.getBody().getElement();
		Element headerElem = widget.getHeader().getElement();
		// All-day appointments take the same multi-day styling path as appointments that span
		// several days.
		boolean multiDay = appointment.isMultiDay() || appointment.isAllDay();

		FWAppointmentStyle style = 
			FWAppointmentStyle.getStyleForAppointment(appointment);
		
		// first sets the style name
		String styleName = APPOINTMENT_STYLE;
		if(multiDay) styleName += APPOINTMENT_STYLE_MULTIDAY;
				
		// The class name is built in the order base, multi-day, selected; a selected all-day event
		// gives "dv-appointment-multiday-selected", while a SHIFT wrapper skips the selected
		// suffix and gives "dv-appointment-multiday".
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
		
		// The inline colours below still use the selected palette entries for a selected shift,
		// because only the class name checks the type.
		if(multiDay){
			// multi day view
			if(selected){
				
				DOM.setStyleAttribute( headerElem, "backgroundColor", 
						style.getSelectedBackground() );
				DOM.setStyleAttribute( headerElem, "color", 
						style.getSelectedTextMonthView() );
				
				DOM.setStyleAttribute( elem, "backgroundColor", 
						style.getSelectedBackground() );
				DOM.setStyleAttribute( elem, "borderColor", 
						style.getSelectedBackground() );
			}else{
				DOM.setStyleAttribute( headerElem, "backgroundColor", 
						style.getBackground() );
				DOM.setStyleAttribute( headerElem, "color", 
						style.getTextMonthView() );
				
				DOM.setStyleAttribute( elem, "backgroundColor", 
						style.getBackground() );
				DOM.setStyleAttribute( elem, "borderColor", 
						style.getBackground() );
			}
			
		}else{
			// day view
			// header background
			if(selected){
				
				// In the selected single-day case, header and body switch to the selected
				// backgrounds while the border keeps the unselected header background.
				DOM.setStyleAttribute( headerElem, "backgroundColor", 
						style.getSelectedBackgroundHeader() );
				
				DOM.setStyleAttribute( elem, "backgroundColor", 
						style.getSelectedBackground() );
				DOM.setStyleAttribute( elem, "borderColor", 
						style.getBackgroundHeader() );
				
			}else{
				
				DOM.setStyleAttribute( headerElem, "backgroundColor", 
						style.getBackgroundHeader() );
				
				DOM.setStyleAttribute( elem, "backgroundColor", 
						style.getBackground() );
				DOM.setStyleAttribute( elem, "borderColor", 
						style.getBackgroundHeader() );
				
			}
			
			// Header and body text colours are set the same way whether selected or not; the body
			// always uses the selected text colour.
			DOM.setStyleAttribute( headerElem, "color", style.getHeaderText());
			
			// body text
			DOM.setStyleAttribute( bodyElem, "color", style.getSelectedText());
			
			// remove appointment background image
			DOM.setStyleAttribute( elem, "backgroundImage", "none");
		}
		
		// Applied in both the multi-day and single-day branches, so body text wraps and long
		// header text ends in an ellipsis.
		DOM.setStyleAttribute( bodyElem, "whiteSpace", "normal" );
		DOM.setStyleAttribute( headerElem, "textOverflow", "ellipsis" );
	
	}

    @Override
    protected ThemeAppointmentStyle getViewAppointmentStyleForTheme( Appointment appointment ) {
       // Returns null for an AppointmentStyle that is absent from STYLES.
       return FWAppointmentTheme.STYLES.get( appointment.getStyle() );
    }


    @Override
    protected ThemeAppointmentStyle getDefaultViewAppointmentStyleForTheme() {
       return FWAppointmentTheme.DEFAULT;
    }

}
