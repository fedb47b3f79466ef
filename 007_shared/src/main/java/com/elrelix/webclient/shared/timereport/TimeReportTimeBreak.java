package com.elrelix.webclient.shared.timereport;

import com.google.gwt.user.client.rpc.IsSerializable;

public class TimeReportTimeBreak implements IsSerializable {
    private String timeBreakID = "";
    /**
     * New breaks default to 6 to 7, so a blank break already has a one-hour span.
     */
    private double timeIn = 6;
    private double timeOut = 7;
    private String header = "";
    private String note = "";
    /**
     * Three states: null means no TimeReport context, TRUE applies to all involved, FALSE applies
     * to one.
     */
    private Boolean forAll = null;
    
    /**
     * Creates new TimeReportTimeBreak object.
     */
    public TimeReportTimeBreak() {}
    
    public TimeReportTimeBreak(Boolean forAll) {
    	setForAll(forAll);
    }
    
    /**
     * Creates new TimeReportTimeBreak object with copied values from TimeReportTimeBreak tb. 
     * @param tb The TimeReportTimeBreak which is used to copy these values
     */
    public TimeReportTimeBreak(TimeReportTimeBreak tb) {
    	if (tb != null) {
	    	timeIn = tb.timeIn;
	    	timeOut = tb.timeOut;
	    	note = tb.note;
	    	header = tb.header;
    	}
    }
    
    /**
     * Creates new TimeReportTimeBreak object with copied values from TimeReportTimeBreak tb. 
     * @param tb The TimeReportTimeBreak which is used to copy these values
     * @param forAll The value to set 'forAll' in the TimeReport context
     */
    public TimeReportTimeBreak(TimeReportTimeBreak tb, Boolean forAll) {
    	if (tb != null) {
	    	timeIn = tb.timeIn;
	    	timeOut = tb.timeOut;
	    	note = tb.note;
	    	header = tb.header;
    	}
    	setForAll(forAll);
    }

    /**
     * @param timeBreakID the timeBreakID to set
     */
    public void setTimeBreakID(String timeBreakID) {
        this.timeBreakID = timeBreakID;
    }
    /**
     * @return the timeBreakID
     */
    public String getTimeBreakID() {
        return timeBreakID;
    }
    /**
     * @param timeIn the timeIn to set
     */
    public void setTimeIn(double timeIn) {
        this.timeIn = timeIn;
    }
    /**
     * @return the timeIn
     */
    public double getTimeIn() {
        return timeIn;
    }
    /**
     * @param timeOut the timeOut to set
     */
    public void setTimeOut(double timeOut) {
        this.timeOut = timeOut;
    }
    /**
     * @return the timeOut
     */
    public double getTimeOut() {
        return timeOut;
    }
    /**
     * @param header the header to set
     */
    public void setHeader(String header) {
        this.header = header;
    }
    /**
     * @return the header
     */
    public String getHeader() {
        return header;
    }
    /**
     * @param note the note to set
     */
    public void setNote(String note) {
        this.note = note;
    }
    /**
     * @return the note
     */
    public String getNote() {
        return note;
    }
    
    /**
     * @return True, if the break applies to all involved. 
     * False if the break applies only to one involved or has no TimeReport context.
     */
    public Boolean isForAll() {
		// Null is folded to false, so callers cannot tell "no context" from "single involved"
		// through this getter.
		return (forAll == null ? false : forAll);
	}
    
    /**
     * Set if the break applies to all or a single involved.
     * @param forAll if set to null, the break has no TimeReport context.
     */
    public void setForAll(Boolean forAll) {
		this.forAll = forAll;
	}

	@Override
	public String toString() {
        return header + " - " + timeIn + " - " + timeOut;
    }
}
