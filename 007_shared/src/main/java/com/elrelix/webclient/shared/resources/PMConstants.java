/*
 * Turns report keys into display labels. The constructor fills a per-instance map from the
 * generated MessageConstants messages and passes extraTypeName into the two extra-type labels.
 * getText then looks a key up and falls back to a string the caller supplies. The map is filled
 * only in the constructor, so an instance's labels are fixed once built, and a different extra
 * type name needs a new instance.
 */
package com.elrelix.webclient.shared.resources;

import com.google.gwt.core.client.GWT;

import java.util.HashMap;
import java.util.Map;

public class PMConstants {

	/**
	 * Created once, when the class loads, and shared by every instance; GWT.create supplies the
	 * generated MessageConstants implementation.
	 */
	private static MessageConstants constants =  GWT.create(MessageConstants.class);

	/**
	 * Filled by the constructor; each instance keeps its own map built from its extraTypeName.
	 */
	private Map<String, String> map;

	public PMConstants(String extraTypeName) {

		map = new HashMap<String, String>();

	    map.put("worked_h_month", constants.pmWorkedHoursInMonth());
	    map.put("worked_h_in_period", constants.pmWorkedHoursInPeriod());
	    map.put("difference_from_norm", constants.pmDifferenceFromNorm());
	    map.put("diff_from_norm_month_only_tr", constants.pmDiffFromNormMonthOnlyTr());
	    map.put("period_booking_h_1", constants.pmPeriodBookingHours1());
	    map.put("normal_wh_total_in_period", constants.pmNormalWhTotalInPeriod());
	    map.put("hil_at_ps", constants.pmHilAtPs());
	    map.put("normal_wh_month", constants.pmNormalWhMonth());
	    map.put("hours_worked_until_day", constants.pmHoursWorkedUntilDay());
	    map.put("hil_used_in_period", constants.pmHilUsedInPeriod());
	    map.put("worked_h_month_only_tr", constants.pmWorkedHoursMonthOnlyTr());
	    map.put("sab_used_in_period", constants.pmSabUsedInPeriod());
	    map.put("sab_usable_at_ps", constants.pmSabUsableAtPs());
	    map.put("normal_wh_until_day", constants.pmNormalWhUntilDay());
	    map.put("date_for_next_freeweek", constants.pmDateForNextFreeweek());
	    map.put("date_for_next_sab", constants.pmDateForNextSab());
	    map.put("vac_used_in_period", constants.pmVacUsedInPeriod());
	    map.put("worked_h_month_only_planned", constants.pmWorkedHoursMonthOnlyPlanned());
	    map.put("vac_usable_at_ps", constants.pmVacUsableAtPs());
	    map.put("training_used_in_period", constants.pmTrainingUsedInPeriod());
	    // Only the two extra_* entries depend on the constructor argument; every other label is
	    // the same for all instances.
	    map.put("extra_used_in_period", constants.pmExtraUsedInPeriod(extraTypeName));
	    map.put("diff_from_norm_month", constants.pmDiffFromNormMonth());
	    map.put("training_usable_at_ps", constants.pmTrainingUsableAtPs());
	    map.put("extra_usable_at_ps", constants.pmExtraUsableAtPs(extraTypeName));
	    map.put("freeweek_used_in_period", constants.pmFreeweekUsedInPeriod());
	    map.put("freeweek_usable_at_ps", constants.pmFreeweekUsableAtPs());
	    map.put("hours_surplus_on_day", constants.pmHoursSurplusOnDay());
	    map.put("diff_from_norm_month_only_plan", constants.pmDiffFromNormMonthOnlyPlan());

	}

	/**
	 * Any key not put in the constructor, null included since HashMap accepts a null lookup,
	 * yields defaultString; e.g. getText("unknown", "Hours") returns "Hours", while
	 * getText("vac_used_in_period", "Hours") returns the message text.
	 */
	public String getText(String id, String defaultString) {
		if (map.containsKey(id)) {
			return map.get(id);
		}

		return defaultString;
	}
}
