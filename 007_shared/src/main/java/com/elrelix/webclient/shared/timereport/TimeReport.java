/*
 * Carries one day's time report across GWT RPC: booking and header data, the involved entries,
 * extras, breaks, an optional travel expense sheet, and view state such as the selected tab. Most
 * members are plain accessors. The logic sits in the involved helpers, which read and write the
 * isSelected and outTimeGoesIntoNextDay flags of each TimeReportInvolved in the shared involved
 * list. Lists are held by reference, so setters replace them and getters hand back the live lists.
 */
package com.elrelix.webclient.shared.timereport;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * this class represents the time report
 *
 */
public class TimeReport implements IsSerializable {
    private String bookingID = "";
    /**
     * Unlike the string fields around it, day has no default and stays null until setDay is
     * called.
     */
    private String day;
    private String parentTitle = "";
    private String dayNote = "";
    /**
     * Defaults to true, so a report is read-only unless setReadonly(false) is called.
     */
    private boolean isReadonly = true;
    private boolean isAdhoc = false;
    private boolean isTravelExpense = false;
    private String adhocProjectID = "";
    
    private String clientCompanyName = "";
        
    private List<TimeReportInvolved> involved = new ArrayList<TimeReportInvolved>();
    private List<TimeReportExtra> extras = new ArrayList<TimeReportExtra>();
    private List<TimeReportTimeBreak> breaks = new ArrayList<TimeReportTimeBreak>();
    
    /**
     * Has no default and stays null until setTravelExpenseSheet is called, whatever the
     * isTravelExpense flag says.
     */
    private TravelExpenseSheet travelExpenseSheet;
    
    private boolean involvedViewIsIndividualTimes = false;
    /**
     * Names the two tabs a view can show; selectedTab starts on INVOLVED.
     */
    public enum Tab {
    	INVOLVED, TRAVEL
    };
	private Tab selectedTab = Tab.INVOLVED;
    
    public String getBookingID() {
        return bookingID;
    }
    public void setBookingID(String bookingID) {
        this.bookingID = bookingID;
    }
    public String getDay() {
        return day;
    }
    public void setDay(String day) {
        this.day = day;
    }
	public String getParentTitle() {
        return parentTitle;
    }
	public void setParentTitle(String parentTitle) {
        this.parentTitle = parentTitle;
    }
	public boolean isReadonly() {
        return isReadonly;
    }
	public void setReadonly(boolean isReadonly) {
        this.isReadonly = isReadonly;
    }
    public boolean isAdhoc() {
        return isAdhoc;
    }
    public void setAdhoc(boolean isAdhoc) {
        this.isAdhoc = isAdhoc;
    }
    
    public String getClientCompanyName() {
        return clientCompanyName;
    }
    public void setClientCompanyName(String clientCompanyName) {
        this.clientCompanyName = clientCompanyName;
    }
    
    public List<TimeReportInvolved> getInvolved() {
        return involved;
    }
    public void setInvolved(List<TimeReportInvolved> involved) {
        this.involved = involved;
    }
    public void setDayNote(String dayNote) {
        this.dayNote = dayNote;
    }
    /**
     * @return the dayNote
     */
    public String getDayNote() {
        return dayNote;
    }
    /**
     * @param extras the extras to set
     */
    public void setExtras(List<TimeReportExtra> extras) {
        this.extras = extras;
    }
    /**
     * @return the extras
     */
    public List<TimeReportExtra> getExtras() {
        return extras;
    }
    /**
     * @param breaks the breaks to set
     */
    public void setBreaks(List<TimeReportTimeBreak> breaks) {
        this.breaks = breaks;
    }
    /**
     * @return the breaks
     */
    public List<TimeReportTimeBreak> getBreaks() {
        return breaks;
    }
    /**
     * @param adhocProjectID the adhocProjectID to set
     */
    public void setAdhocProjectID(String adhocProjectID) {
        this.adhocProjectID = adhocProjectID;
    }
    /**
     * @return the adhocProjectID
     */
    public String getAdhocProjectID() {
        return adhocProjectID;
    }
    public TravelExpenseSheet getTravelExpenseSheet() {
		return travelExpenseSheet;
	}
    public void setTravelExpenseSheet(TravelExpenseSheet travelExpenseSheet) {
		this.travelExpenseSheet = travelExpenseSheet;
	}
    
    /**
     * Builds a fresh list holding only the involved entries whose isSelected flag is set, in their
     * original order. For example, [A selected, B not, C selected] gives [A, C]. Changing the
     * returned list leaves involved untouched, but its entries are the same objects.
     */
    public List<TimeReportInvolved> getSelectedInvolved() {
        List<TimeReportInvolved> selectedInv = new ArrayList<TimeReportInvolved>();
        for (TimeReportInvolved tr : involved) {
            if (tr.isSelected()) {
                selectedInv.add(tr);
            }
        }
        return selectedInv;
    }
    /**
     * Returns true only when involved holds at least one entry with outTimeGoesIntoNextDay set and
     * at least one without it; the loop stops as soon as both are seen. With [true, false, true]
     * it returns true after the second entry. An empty list, or one where all flags match, gives
     * false.
     */
    public boolean isOutTimeGoesIntoNextDayMixedForInvolved() {
        boolean hasTrue = false;
        boolean hasFalse = false;
        for (TimeReportInvolved tr : involved) {
            if (tr.isOutTimeGoesIntoNextDay()) { 
                hasTrue = true;
            } else { // tr.outTimeGoesIntoNextDay = false
                hasFalse = true;
            }
            if (hasTrue && hasFalse) {
                break;
            }
        }
        return hasTrue && hasFalse;
    }
    /**
     * Returns true, if all involved have outTimeGoesIntoNextDay=true, else false
     */
    public boolean isOutTimeGoesIntoNextDayForAllInvolved() {
        boolean result = true;
        // An empty list returns false here, rather than the true the loop alone would leave in
        // result.
        if (involved.size() == 0) {
            return false;
        }
        for (TimeReportInvolved tr : involved) {
            if (!tr.isOutTimeGoesIntoNextDay()) {
                result = false;
                break;
            }
        }
        return result;
    }
    /**
     * Sets outTimeGoesIntoNextDay for all involveds
     */
    public void setOutTimeGoesIntoNextDayForAllInvolved(boolean value) {
        // Mutates each involved entry in place. On an empty list nothing changes, so
        // isOutTimeGoesIntoNextDayForAllInvolved still returns false afterwards.
        for (TimeReportInvolved tr : involved) {
            tr.setOutTimeGoesIntoNextDay(value);
        }
    }
	public boolean isInvolvedViewIsIndividualTimes() {
		return involvedViewIsIndividualTimes;
	}
	public void setInvolvedViewIsIndividualTimes(
			boolean involvedViewIsIndividualTimes) {
		this.involvedViewIsIndividualTimes = involvedViewIsIndividualTimes;
	}
	public Tab getSelectedTab() {
		return selectedTab;
	}
	public void setSelectedTab(Tab tab) {
		this.selectedTab = tab;
	}
	public boolean isTravelExpense() {
		return isTravelExpense;
	}
	public void setIsTravelExpense(boolean isTravelExpense) {
		this.isTravelExpense = isTravelExpense;
	}
	
}
