/*
 * Carries a batch of day plans together with the notes for their days, kept in two separate lists.
 */
package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class DayPlansInfo implements IsSerializable {
	private List<DayPlanObject> dayPlans;
	private List<DayNote> dayNotes;
	
	public DayPlansInfo() {
		dayPlans = new ArrayList<DayPlanObject>();
		dayNotes = new ArrayList<DayNote>();
	}
	
	public List<DayPlanObject> getDayPlans() {
		return dayPlans;
	}
	
	public void setDayPlans(List<DayPlanObject> dayPlans) {
		this.dayPlans = dayPlans;
	}
	
	public void addDayPlan(DayPlanObject dayPlan) {
		dayPlans.add(dayPlan);
	}

	public List<DayNote> getDayNotes() {
		return dayNotes;
	}

	public void setDayNotes(List<DayNote> dayNotes) {
		this.dayNotes = dayNotes;
	}

	/**
	 * Wraps the pair in a new DayNote; nothing here stops two notes for the same day.
	 */
	public void addDayNote(String day, String note) {
		dayNotes.add(new DayNote(day, note));
	}

	/**
	 * Returns the first note whose day equals the argument, or null when the list is empty or no
	 * day matches. With duplicates, the earliest added note wins.
	 */
	public DayNote getDayNoteForDay(String day) {
		if(dayNotes.isEmpty()){
			return null;
		}
		
		for(DayNote dn : dayNotes){
			if(dn.getDay().equals(day))
				return dn;
		}
		return null;
	}
}
