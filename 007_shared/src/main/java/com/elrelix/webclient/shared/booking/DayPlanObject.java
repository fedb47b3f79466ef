/*
 * Holds one day's plan: the day string, its ordered list of plan nodes and an optional note.
 */
package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class DayPlanObject implements IsSerializable {
	private String day;
	private List<DayPlanNode> dayPlanNodes;
	private DayNote dayNote;
	
	/**
	 * Only the node list is created here, so addDayPlanNode works on a new instance, while day and
	 * dayNote stay null until set.
	 */
	public DayPlanObject() {
		dayPlanNodes = new ArrayList<DayPlanNode>();
	}
	
	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public List<DayPlanNode> getDayPlanNodes() {
		return dayPlanNodes;
	}

	public void setDayPlanNodes(List<DayPlanNode> dayPlanNodes) {
		this.dayPlanNodes = dayPlanNodes;
	}

	public void addDayPlanNode(DayPlanNode dayPlanNode) {
		dayPlanNodes.add(dayPlanNode);
	}

	public DayNote getDayNote() {
		return dayNote;
	}

	public void setDayNote(DayNote dayNote) {
		this.dayNote = dayNote;
	}	
}
