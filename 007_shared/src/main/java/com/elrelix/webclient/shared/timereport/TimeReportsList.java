/*
 * Summarises one time report or travel expense as a list entry and implements Preview so a list
 * can render it. bookingID serves as the id and replacement string, parentTitle as the display
 * string and first line, and clientCompanyName as the second line. The footers turn a date into
 * text, taking the travel expense sheet's start when isTravelExpense is true and day otherwise.
 */
package com.elrelix.webclient.shared.timereport;

import com.elrelix.webclient.shared.FWDate;
import com.elrelix.webclient.shared.Preview;
import com.elrelix.webclient.shared.ui.icons.FWIconType;
import com.elrelix.webclient.shared.util.DateUtils;
import com.elrelix.webclient.shared.util.TimeHelper;
import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * this class represents elements in the list of time reports
 *
 */
public class TimeReportsList implements IsSerializable, Preview {
    private String bookingID = "";
    private String parentTitle = "";
    private String clientCompanyName = "";
    private String day;
	private TravelExpenseSheet travelExpenseSheet = null;
	/**
	 * A Boolean object, false by default; if it is set to null, both footer methods throw
	 * NullPointerException when unboxing it in their if test.
	 */
	private Boolean isTravelExpense = false;
    
	public String getDisplayString() {
		return parentTitle;
	}
	public String getReplacementString() {
		return bookingID;
	}
	@Override
	public String getId() {
		return bookingID;
	}
    
	/**
	 * Every entry gets the same USER icon, whatever its fields hold.
	 */
	@Override
	public FWIconType getIcon() {
		return FWIconType.USER;
	}
	@Override
	public String getFirstLine() {
		return parentTitle;
	}
	@Override
	public String getSecondLine() {
		return clientCompanyName;
	}
	@Override
	public String getFooterRight() {
		// In the travel expense branch, travelExpenseSheet must be set, because its start date and
		// time is read directly. Otherwise day, which is null by default, is converted instead.
		if (isTravelExpense()) {
			return DateUtils.getFullDayShortFormatter().format(FWDate.toDate(travelExpenseSheet.getStartDateAndTime()));
		} else {
			return DateUtils.getFullDayShortFormatter().format(FWDate.toDate(getDay()));
		}
	}
	@Override
	public String getFooterLeft() {
		// Picks the date the same way as getFooterRight, but renders it with
		// TimeHelper.getRelativeTime instead of a fixed day format.
		if (isTravelExpense()) {
			return TimeHelper.getRelativeTime(FWDate.toDate(travelExpenseSheet.getStartDateAndTime()));
		} else {
			return TimeHelper.getRelativeTime(FWDate.toDate(getDay()));
		}
	}
    
    
    /**
     * @param bookingID the bookingID to set
     */
    public void setBookingID(String bookingID) {
        this.bookingID = bookingID;
    }
    /**
     * @return the bookingID
     */
    public String getBookingID() {
        return bookingID;
    }
    /**
     * @param parentTitle the parentTitle to set
     */
    public void setParentTitle(String parentTitle) {
        this.parentTitle = parentTitle;
    }
    /**
     * @return the parentTitle
     */
    public String getParentTitle() {
        return parentTitle;
    }
    /**
     * @param clientCompanyName the clientCompanyName to set
     */
    public void setClientCompanyName(String clientCompanyName) {
        this.clientCompanyName = clientCompanyName;
    }
    /**
     * @return the clientCompanyName
     */
    public String getClientCompanyName() {
        return clientCompanyName;
    }
    /**
     * @return the day
     */
    public String getDay() {
        return day;
    }
    /**
     * @param day the day to set
     */
    public void setDay(String day) {
        this.day = day;
    }
	public TravelExpenseSheet getTravelExpenseSheet() {
		return travelExpenseSheet;
	}
	public void setTravelExpenseSheet(TravelExpenseSheet travelExpenseSheet) {
		this.travelExpenseSheet = travelExpenseSheet;
	}
	public Boolean isTravelExpense() {
		return isTravelExpense;
	}
	public void setIsTravelExpense(Boolean isTravelExpense) {
		this.isTravelExpense = isTravelExpense;
	}

}
