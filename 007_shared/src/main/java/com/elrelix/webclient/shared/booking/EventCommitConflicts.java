/*
 * Reports the result of committing an event: a header, a status, the target event's type, id,
 * object and day, and the list of conflicting events. getHtmlDetails turns the header and
 * conflicts into an HTML fragment for display. wasEventAdded reads the status to tell whether the
 * event was added despite warnings.
 */
package com.elrelix.webclient.shared.booking;

import com.elrelix.webclient.shared.FWDate;
import com.elrelix.webclient.shared.util.DateUtils;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventCommitConflicts implements Serializable {
	private static final long serialVersionUID = 1480171280610319383L;

	private String header;
	private String status;
	private String targetEventType;
	private String targetEventID;
	private String targetObjID;
	private String targetDay;
	private List<EventConflict> conflicts;	

	public EventCommitConflicts() {
		conflicts = new ArrayList<EventConflict>();		
	}

	public String getHeader() {
		return header;
	}

	/**
	 * Builds the markup as a paragraph with the escaped header, followed by one div per conflict
	 * in list order. A null header shows as the text null, and with no conflicts only the
	 * paragraph is returned.
	 */
	public String getHtmlDetails() {
		String html = "";
		html += "<p>" + SafeHtmlUtils.htmlEscape(getHeader() == null ? "null" : getHeader()) + "</p>";
		
		List<EventConflict> conflictsDetails = getConflicts();
		for (int i = 0; i < conflictsDetails.size(); i++) {
			EventConflict eventConflict = conflictsDetails.get(i);
			// The conflict's day is converted by FWDate.toDate and printed with the long day
			// formatter from DateUtils.
			String displayDay = DateUtils
					.getNiceDayLongFormatter()
					.format(FWDate.toDate(eventConflict.getDay()));

			// String.valueOf turns a null conflict header into the text null before escaping. The
			// class names let a stylesheet style the header and the day separately.
			html += "<div class='fw_conflict_detail'>" + 
						"<span class='fw_conflict_detail_header'>" + SafeHtmlUtils.htmlEscape(String.valueOf(eventConflict.getHeader())) + "</span>, " + 
						"<span class='fw_conflict_detail_day'>" + displayDay + "</span>"  +
					"</div>";
		}

		return html;
	}
	
	public void setHeader(String header) {
		this.header = header;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTargetEventType() {
		return targetEventType;
	}

	public void setTargetEventType(String targetEventType) {
		this.targetEventType = targetEventType;
	}

	public String getTargetEventID() {
		return targetEventID;
	}

	public void setTargetEventID(String targetEventID) {
		this.targetEventID = targetEventID;
	}

	public String getTargetObjID() {
		return targetObjID;
	}

	public void setTargetObjID(String targetObjID) {
		this.targetObjID = targetObjID;
	}

	public String getTargetDay() {
		return targetDay;
	}

	public void setTargetDay(String targetDay) {
		this.targetDay = targetDay;
	}

	public List<EventConflict> getConflicts() {
		return conflicts;
	}

	public void setConflicts(List<EventConflict> conflicts) {
		this.conflicts = conflicts;
	}

	/**
	 * True only when status is exactly added_but_with_warning, compared case-sensitively.
	 */
	public boolean wasEventAdded() {
		return status.equals("added_but_with_warning");
	}

}
