/*
 * Describes one involved entry on a time report for GWT RPC transfer: identity and type, activity
 * and class, booked and reported in and out times, time-unit quantities, a note and several flags.
 * TimeReport reads isSelected for getSelectedInvolved, and reads and bulk-sets
 * outTimeGoesIntoNextDay in its all-involved helpers. isTimeUnit is the only derived value,
 * computed from timeunitUnitsName.
 */
package com.elrelix.webclient.shared.timereport;

import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * this class represents the involved people in the time report
 *
 */
public class TimeReportInvolved implements IsSerializable {
    private String involvedID = "";
    private String objectID = "";
    /**
     * Has no default and stays null until setType is called, unlike the string fields, which start
     * empty.
     */
    private FWObjectTypeHelper.FWObjectType type;
    private String name = "";
    private String activityName = "";
    private String className = "";
    /**
     * Starts read-only, like TimeReport, until setReadOnly(false) is called.
     */
    private boolean isReadOnly = true;
    /**
     * Booked and reported in and out times are separate doubles, each 0.0 until set, so a reported
     * time can differ from the booked one while both are kept.
     */
    private double timeInBooked = 0.0;
    private double timeOutBooked = 0.0;
    private double timeInReported = 0.0;
    private double timeOutReported = 0.0;
    /**
     * Booked and reported quantities are whole numbers, both zero until set; they sit beside the
     * unit name and units-per-hour value below.
     */
    private int timeunitQuantityBooked = 0;
    private int timeunitQuantityReported = 0;
    /**
     * The empty default makes isTimeUnit return false; any non-empty name makes it true.
     */
    private String timeunitUnitsName = "";
    private double timeunitUnitsPerHour = 0.0;
    private String noteReported = "";
    private boolean isReported = false;
    /**
     * TimeReport's outTimeGoesIntoNextDay helpers read this flag and set it in bulk; it is false
     * by default.
     */
    private boolean outTimeGoesIntoNextDay = false;

    private String activityID = "";
    private String classID = "";  	

    /**
     * Starts as an empty list. setProjectTodos stores the caller's list itself, so later changes
     * to that list show through getProjectTodos.
     */
    private List<ProjectTodos> projectTodos = new ArrayList<ProjectTodos>();

    /**
     * TimeReport.getSelectedInvolved filters on this flag. It is false by default, so a fresh
     * entry is not selected.
     */
    private boolean isSelected = false;
    /**
     * No time setter in this class touches the flag; it changes only through setTimeChanged.
     */
    private boolean timeChanged = false; // this is used to identify if a time has been changed

    public void setInvolvedID(String involvedID) {
        this.involvedID = involvedID;
    }
    public String getInvolvedID() {
        return involvedID;
    }
    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }
    public String getObjectID() {
        return objectID;
    }
    public void setType(FWObjectTypeHelper.FWObjectType type) {
        this.type = type;
    }
    public FWObjectTypeHelper.FWObjectType getType() {
        return type;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }
    public String getActivityName() {
        return activityName;
    }
    public void setClassName(String className) {
        this.className = className;
    }
    public String getClassName() {
        return className;
    }
    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }
    public boolean isReadOnly() {
        return isReadOnly;
    }
    public void setTimeInBooked(double timeInBooked) {
        this.timeInBooked = timeInBooked;
    }
    public double getTimeInBooked() {
        return timeInBooked;
    }
    public double getTimeOutBooked() {
        return timeOutBooked;
    }
    public void setTimeOutBooked(double timeOutBooked) {
        this.timeOutBooked = timeOutBooked;
    }
    public double getTimeInReported() {
        return timeInReported;
    }
    public void setTimeInReported(double timeInReported) {
        this.timeInReported = timeInReported;
    }
    public double getTimeOutReported() {
        return timeOutReported;
    }
    public void setTimeOutReported(double timeOutReported) {
        this.timeOutReported = timeOutReported;
    }
    public int getTimeunitQuantityBooked() {
        return timeunitQuantityBooked;
    }
    public void setTimeunitQuantityBooked(int timeunitQuantityBooked) {
        this.timeunitQuantityBooked = timeunitQuantityBooked;
    }
    public int getTimeunitQuantityReported() {
        return timeunitQuantityReported;
    }
    public void setTimeunitQuantityReported(int timeunitQuantityReported) {
        this.timeunitQuantityReported = timeunitQuantityReported;
    }
    public String getTimeunitUnitsName() {
        return timeunitUnitsName;
    }
    public void setTimeunitUnitsName(String timeunitUnitsName) {
        this.timeunitUnitsName = timeunitUnitsName;
    }
    public double getTimeunitUnitsPerHour() {
        return timeunitUnitsPerHour;
    }
    public void setTimeunitUnitsPerHour(double timeunitUnitsPerHour) {
        this.timeunitUnitsPerHour = timeunitUnitsPerHour;
    }
    public String getNoteReported() {
        return noteReported;
    }
    public void setNoteReported(String noteReported) {
        this.noteReported = noteReported;
    }
    public boolean isReported() {
        return isReported;
    }
    public void setReported(boolean isReported) {
        this.isReported = isReported;
    }
    public boolean isOutTimeGoesIntoNextDay() {
        return outTimeGoesIntoNextDay;
    }
    public void setOutTimeGoesIntoNextDay(boolean outTimeGoesIntoNextDay) {
        this.outTimeGoesIntoNextDay = outTimeGoesIntoNextDay;
    }
    /**
     * @param activityID the activityID to set
     */
    public void setActivityID(String activityID) {
        this.activityID = activityID;
    }
    /**
     * @return the activityID
     */
    public String getActivityID() {
        return activityID;
    }
    /**
     * @param classID the classID to set
     */
    public void setClassID(String classID) {
        this.classID = classID;
    }
    /**
     * @return the classID
     */
    public String getClassID() {
        return classID;
    }
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
    public boolean isSelected() {
        return isSelected;
    }
	public boolean isTimeChanged() {
		return timeChanged;
	}
	public void setTimeChanged(boolean timeChanged) {
		this.timeChanged = timeChanged;
	}
	public void setProjectTodos(List<ProjectTodos> projectTodos) {
		this.projectTodos = projectTodos;
	}
	public List<ProjectTodos> getProjectTodos() {
		return projectTodos;
	}
	/**
	 * Returns true whenever timeunitUnitsName is non-empty: a name set to "x" gives true, and the
	 * default empty name gives false. The name must not be null, because isEmpty is called on it
	 * directly and a null passed to setTimeunitUnitsName makes this throw NullPointerException.
	 */
	public boolean isTimeUnit() {
		return !timeunitUnitsName.isEmpty();
	}


}
