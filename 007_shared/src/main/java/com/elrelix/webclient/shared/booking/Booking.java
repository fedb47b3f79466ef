/*
 * Holds one booking as a GWT-RPC serializable value object: its times, day, type, contact, project
 * binder, request-approval data and the objects involved in it. Most members are plain accessors.
 * The rest derive values from that state: the start and end of a request come from the ordered
 * requestDays list, and setting either one rebuilds that list. createNew builds a fresh booking
 * from a user and optional start, end, object, object class and activity. clone and hashCode each
 * walk a fixed set of fields.
 */
package com.elrelix.webclient.shared.booking;

import com.elrelix.webclient.shared.CustomField;
import com.elrelix.webclient.shared.FWDate;
import com.elrelix.webclient.shared.Tristate;
import com.elrelix.webclient.shared.autobean.IObjectClass;
import com.elrelix.webclient.shared.objectsandstructures.Activity;
import com.elrelix.webclient.shared.objectsandstructures.FWObject;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.elrelix.webclient.shared.user.User;
import com.elrelix.webclient.shared.util.CustomDateTimeFormat;
import com.elrelix.webclient.shared.util.DateUtils;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A Cloneable value object sent over GWT-RPC; clone is overridden below to copy fields through the
 * setters rather than through Object.clone.
 */
public class Booking implements IsSerializable, Cloneable {
    /**
     * Starts true; clone and hashCode both carry this flag.
     */
    private boolean timereportActive = true;
    /**
     * Tristate flags start UNDEFINED rather than null, so their string form in hashCode is always
     * a named value.
     */
    private Tristate isTimereported = Tristate.UNDEFINED;
    private String bookingLineID = "";
    private String bookingID = "";
    /**
     * Day string in the format of CustomDateTimeFormat.getDayFormat(), as createNew sets it;
     * unlike most strings here it starts null.
     */
    private String day;
    private String moveToDay = null;
    private String name = "";
    private String note = "";
    private String binderNote = "";
    private String createdByID = "";
    private String createdByName = "";
    /**
     * Time values as doubles; createNew turns an end of 0 into 24, and isMixedTimes compares
     * involved objects against this pair exactly.
     */
    private double timeIn = 0;
    private double timeOut = 0;
    private String nameID = "";
    private Tristate isPreliminary = Tristate.UNDEFINED;
    /**
     * Defaults to one day.
     */
    private int amountOfDays = 1;
    private String status = "";
    private Integer stageValue;
    private String stageName;
    /**
     * Exposed through getType and setType rather than under its own name.
     */
    private BookingType parentType;
    private String parentID = "";
    private String parentName = "";
    private boolean hasContact = true;
    private String contactID = "";
    private String contactName = "";
    private String contactCompanyName = "";
    private String contactCompanyID = "";
    private String projectBinderID = "";
    private String projectBinderFullPathName = "";
    /**
     * Starts true, so userCanEditBooking refuses edits until setReadOnly(false) is called or the
     * request rule applies.
     */
    private boolean isReadOnly = true;
    private boolean isAllDayEvent = false;
    private List<CustomField> customFields = new ArrayList<CustomField>();
    private List<CustomField> binderCustomFields = new ArrayList<CustomField>();
    /**
     * Each entry carries its own times; createNew adds one entry here for booking types other than
     * REQUEST and PERSONNEL.
     */
    private List<BookingInvolved> involvedObjects = new ArrayList<BookingInvolved>();
    /**
     * New bookings start as PENDING requests.
     */
    private RequestStatus requestStatus = RequestStatus.PENDING;
    private boolean isSpecialRequest = false;
    private boolean isSpecialRequest2 = false;
    private String requestUserID = null;
    private String requestUserName = null;
    /**
     * Ordered day strings: the first is the request start and the last is the request end, and
     * calculateRequestDays rebuilds the list in ascending order.
     */
    private java.util.List<String> requestDays = new ArrayList<String>();
    private String responseByID = "";
    private String responseByName = "";
    private String responseNote = "";
    private String personnelTypeName;
    private String personnelTypeNumber;
    private boolean isAdhoc = false;
    /**
     * Approver lists; getApprovers joins them, users first, then groups.
     */
    private java.util.List<RequestUser> requestUsers = new ArrayList<RequestUser>();
    private java.util.List<RequestUser> requestGroups = new ArrayList<RequestUser>();
    /**
     * Zero unless set; createNew fills it from the server's pending-request reminder hours for
     * REQUEST bookings.
     */
    private int maxApprovalTime = 0;

    public void setTimereportActive(boolean timereportActive) {
        this.timereportActive = timereportActive;
    }

    public boolean isTimereportActive() {
        return this.timereportActive;
    }

    public void setTimereported(Tristate isTimereported) {
        this.isTimereported = isTimereported;
    }

    public Tristate isTimereported() {
        return this.isTimereported;
    }

    public void setBookingLineID(String bookingLineID) {
        this.bookingLineID = bookingLineID;
    }

    public String getBookingLineID() {
        return this.bookingLineID;
    }

    public void setBookingID(String bookingID) {
        this.bookingID = bookingID;
    }

    public String getBookingID() {
        return this.bookingID;
    }

    public String getDay() {
        return this.day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setCreatedByID(String createdByID) {
        this.createdByID = createdByID;
    }

    public String getCreatedByID() {
        return this.createdByID;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public String getCreatedByName() {
        return this.createdByName;
    }

    public void setTimeIn(double timeIn) {
        this.timeIn = timeIn;
    }

    public double getTimeIn() {
        return this.timeIn;
    }

    public void setTimeOut(double timeOut) {
        this.timeOut = timeOut;
    }

    public double getTimeOut() {
        return this.timeOut;
    }

    public void setNameID(String nameID) {
        this.nameID = nameID;
    }

    public String getNameID() {
        return this.nameID;
    }

    public void setPreliminary(Tristate isPreliminary) {
        this.isPreliminary = isPreliminary;
    }

    public Tristate isPreliminary() {
        return this.isPreliminary;
    }

    public void setAmountOfDays(int amountOfDays) {
        this.amountOfDays = amountOfDays;
    }

    public int getAmountOfDays() {
        return this.amountOfDays;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }

    public Integer getStageValue() {
        return stageValue;
    }

    public void setStageValue(Integer stageValue) {
        this.stageValue = stageValue;
    }

    public String getStageName() {
        return stageName;
    }

    public void setStageName(String stageName) {
        this.stageName = stageName;
    }

    public void setType(BookingType parentType) {
        this.parentType = parentType;
    }

    public BookingType getType() {
        return this.parentType;
    }

    public void setParentID(String parentID) {
        this.parentID = parentID;
    }

    public String getParentID() {
        return this.parentID;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getParentName() {
        return this.parentName;
    }

    public void setHasContact(boolean hasContact) {
        this.hasContact = hasContact;
    }

    public boolean isHasContact() {
        return this.hasContact;
    }

    public void setContactID(String contactID) {
        this.contactID = contactID;
    }

    public String getContactID() {
        return this.contactID;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactName() {
        return this.contactName;
    }

    public void setContactCompanyName(String contactCompanyName) {
        this.contactCompanyName = contactCompanyName;
    }

    public String getContactCompanyName() {
        return this.contactCompanyName;
    }

    public void setContactCompanyID(String contactCompanyID) {
        this.contactCompanyID = contactCompanyID;
    }

    public String getContactCompanyID() {
        return this.contactCompanyID;
    }

    public void setProjectBinderID(String projectBinderID) {
        this.projectBinderID = projectBinderID;
    }

    public String getProjectBinderID() {
        return this.projectBinderID;
    }

    public void setProjectBinderFullPathName(String projectBinderFullPathName) {
        this.projectBinderFullPathName = projectBinderFullPathName;
    }

    public String getProjectBinderFullPathName() {
        return this.projectBinderFullPathName;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public boolean isReadOnly() {
        return this.isReadOnly;
    }

    public boolean isAllDayEvent() {
        return isAllDayEvent;
    }

    public void setAllDayEvent(boolean isAllDayEvent) {
        this.isAllDayEvent = isAllDayEvent;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public List<CustomField> getCustomFields() {
        return this.customFields;
    }

    public void setBinderCustomFields(List<CustomField> binderCustomFields) {
        this.binderCustomFields = binderCustomFields;
    }

    /**
     * Builds a new list each call: a TEXT field labelled "Note" holding binderNote comes first,
     * followed by the stored binder fields. Changes to the returned list do not reach the booking.
     * Passing this result back to setBinderCustomFields would store the note field as well, and
     * the next call would then show two note fields.
     */
    public List<CustomField> getBinderCustomFields() {
        CustomField noteField = new CustomField();
        noteField.setType(CustomField.FieldType.TEXT);
        noteField.setValue(binderNote);
        noteField.setLabel("Note");
        java.util.List<CustomField> copy = new ArrayList<CustomField>();
        copy.add(noteField);
        copy.addAll(binderCustomFields);
        return copy;
    }

    public void setInvolvedObjects(List<BookingInvolved> involvedObjects) {
        this.involvedObjects = involvedObjects;
    }

    public List<BookingInvolved> getInvolvedObjects() {
        return this.involvedObjects;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return this.note;
    }

    public void setBinderNote(String note) {
        this.binderNote = note;
    }

    public String getBinderNote() {
        return this.binderNote;
    }

    public String getMoveToDay() {
        return this.moveToDay;
    }

    public void setMoveToDay(String moveToDay) {
        this.moveToDay = moveToDay;
    }

    public void setRequestStatus(RequestStatus status) {
        this.requestStatus = status;
    }

    public RequestStatus getRequestStatus() {
        return this.requestStatus;
    }

    public void setRequestSpecial(boolean isRequestSpecial) {
        this.isSpecialRequest = isRequestSpecial;
    }

    public boolean isSpecialRequest() {
        return isSpecialRequest;
    }

    public void setRequestSpecial2(boolean isRequestSpecial2) {
        this.isSpecialRequest2 = isRequestSpecial2;
    }

    public boolean isSpecialRequest2() {
        return isSpecialRequest2;
    }

    public String getRequestUserID() {
        return this.requestUserID;
    }

    public void setRequestUserID(String userObjectID) {
        requestUserID = userObjectID;
    }

    public void setRequestUsers(List<RequestUser> users) {
        this.requestUsers = users;
    }

    public List<RequestUser> getRequestUsers() {
        return this.requestUsers;
    }

    public void setRequestGroups(List<RequestUser> groups) {
        this.requestGroups = groups;
    }

    public List<RequestUser> getRequestGroups() {
        return this.requestGroups;
    }

    /**
     * Returns a new list, so adding to it leaves requestUsers and requestGroups unchanged.
     * Example: two users and one group give three entries, with the two users first.
     */
    public List<RequestUser> getApprovers() {
        List<RequestUser> approvers = new ArrayList<RequestUser>(requestUsers);
        approvers.addAll(requestGroups);
        return approvers;
    }

    public String getRequestUserName() {
        return this.requestUserName;
    }

    public void setRequestUserName(String userName) {
        this.requestUserName = userName;
    }

    public void setRequestDays(List<String> requestDays) {
        this.requestDays = requestDays;
    }

    public List<String> getRequestDays() {
        return this.requestDays;
    }

    /**
     * Returns null on an empty list; otherwise returns the first entry, which is the earliest day
     * because calculateRequestDays builds the list in ascending order.
     */
    public String getRequestStartDay() {
        if (requestDays.size() == 0) {
            return null;
        }
        return requestDays.get(0);
    }

    /**
     * Returns null on an empty list; otherwise returns the last entry. A single-day list gives the
     * same day as getRequestStartDay.
     */
    public String getRequestEndDay() {
        if (requestDays.size() == 0) {
            return null;
        }
        return requestDays.get(requestDays.size() - 1);
    }

    public void setRequestStartDay(String requestStart) {
        // The current end is read before the list is replaced. If the list holds at most one day,
        // calculateRequestDays discards it and makes the range a single day.
        calculateRequestDays(requestStart, getRequestEndDay(), true);
    }

    public void setRequestEndDay(String requestEnd) {
        // Keeps the current start and moves the end; an end before the start collapses the range
        // to the new end day.
        calculateRequestDays(getRequestStartDay(), requestEnd, false);
    }

    /**
     * Rebuilds requestDays as a new list of consecutive days. If the start changed and the list
     * held at most one day, the end follows the start. If the start then lies after the end, the
     * side that did not change is clamped to the changed one. Example: the list is [D, D+1, D+2,
     * D+3] and the start is set to D+5. D+5 is after D+3, so the end becomes D+5 and one day
     * remains. Because the list object is replaced, lists that callers or clones still hold stop
     * tracking this booking.
     */
    private void calculateRequestDays(String requestStart, String requestEnd, boolean changedStart) {
        // With zero or one day the stored end only mirrors the old start, so a new start carries
        // the end along with it rather than opening a range back to the old day.
        if ((requestDays.size() <= 1) && changedStart) {
            requestEnd = requestStart;
        }

        FWDate reqStart = FWDate.wrap(requestStart);
        FWDate reqEnd = FWDate.wrap(requestEnd);

        if (DateUtils.compareDates(reqStart.toClientDate(), reqEnd.toClientDate(),
                DateUtils.COMPARE_PRECISION.DAY) > 0) {
            if (changedStart) {
                // Clone the date rather than share the instance, so reqStart and reqEnd stay
                // separate objects.
                reqEnd = (FWDate) reqStart.clone();
            }
            else {
                reqStart = (FWDate) reqEnd.clone();
            }
        }

        // The loop below emits one day string per count returned here, starting at reqStart and
        // stepping with DateUtils.nextDay.
        int totalDays = DateUtils.daysInPeriod(reqStart.toClientDate(), reqEnd.toClientDate());

        requestDays = new ArrayList<String>();

        FWDate day = reqStart;
        for (int i = 0; i < totalDays; i++) {
            requestDays.add(day.getDay());
            day = DateUtils.nextDay(day);
        }
    }

    public void setResponseByID(String id) {
        responseByID = id;
    }

    public String getResponseByID() {
        return responseByID;
    }

    public void setResponseByName(String name) {
        responseByName = name;
    }

    public String getResponseByName() {
        return responseByName;
    }

    public void setResponseNote(String note) {
        responseNote = note;
    }

    public void setMaxApprovalTime(int hours) {
        this.maxApprovalTime = hours;
    }

    public int getMaxApprovalTime() {
        return this.maxApprovalTime;
    }

    public String getResponseNote() {
        return responseNote;
    }

    public String getPersonnelTypeName() {
        return personnelTypeName;
    }

    public void setPersonnelTypeName(String personnelTypeName) {
        this.personnelTypeName = personnelTypeName;
    }

    public String getPersonnelTypeNumber() {
        return personnelTypeNumber;
    }

    public void setPersonnelTypeNumber(String personnelTypeNumber) {
        this.personnelTypeNumber = personnelTypeNumber;
    }

    /**
     * Never touches user when the booking is not read-only. Otherwise only an ACCEPTED request
     * whose user profile allows changes to approved requests can be edited; every other read-only
     * case returns false.
     */
    public boolean userCanEditBooking(User user) {
        // any user can edit the booking if it is not read only
        if (!isReadOnly()) {
            return true;
        }

        // if the request has been accepted then we check to see if the user can modify
        // approved requests
        if (getType() == BookingType.REQUEST) {
            if (getRequestStatus() == RequestStatus.ACCEPTED &&
                    user.getProfile().canModifyApprovedRequests()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True as soon as any involved object's timeIn or timeOut differs from the booking's own; the
     * values are compared as exact doubles. An empty involvedObjects list gives false.
     */
    public boolean isMixedTimes() {
        boolean mixed = false;

        for (BookingInvolved inv : involvedObjects) {
            if (inv.getTimeIn() != timeIn || inv.getTimeOut() != timeOut) {
                mixed = true;
                break;
            }
        }

        return mixed;
    }

    @Override
    public Booking clone() {
        Booking newBooking = new Booking();
        newBooking.setAmountOfDays(this.amountOfDays);
        newBooking.setBookingID(this.bookingID);
        newBooking.setBookingLineID(this.bookingLineID);
        newBooking.setContactCompanyID(this.contactCompanyID);
        newBooking.setContactCompanyName(this.contactCompanyName);
        newBooking.setContactID(this.contactID);
        newBooking.setContactName(this.contactName);
        newBooking.setCreatedByID(this.createdByID);
        newBooking.setCreatedByName(this.createdByName);
        newBooking.setCustomFields(this.customFields);
        newBooking.setDay(this.day);
        newBooking.setHasContact(this.hasContact);
        newBooking.setInvolvedObjects(this.involvedObjects);
        newBooking.setName(this.name);
        newBooking.setNameID(this.nameID);
        newBooking.setNote(this.note);
        newBooking.setParentID(this.parentID);
        newBooking.setParentName(this.parentName);
        newBooking.setType(this.parentType);
        newBooking.setPreliminary(this.isPreliminary);
        newBooking.setProjectBinderFullPathName(this.projectBinderFullPathName);
        newBooking.setProjectBinderID(this.projectBinderID);
        newBooking.setReadOnly(this.isReadOnly);
        newBooking.setStatus(this.status);
        newBooking.setTimeIn(this.timeIn);
        newBooking.setTimeOut(this.timeOut);
        newBooking.setTimereportActive(this.timereportActive);
        newBooking.setTimereported(this.isTimereported);
        newBooking.setRequestSpecial(this.isSpecialRequest);
        newBooking.setRequestSpecial2(this.isSpecialRequest2);
        newBooking.setRequestStatus(this.requestStatus);
        newBooking.setRequestDays(this.requestDays);
        newBooking.setResponseByID(this.responseByID);
        newBooking.setResponseByName(this.responseByName);
        newBooking.setResponseNote(this.responseNote);
        newBooking.setPersonnelTypeName(this.personnelTypeName);
        newBooking.setPersonnelTypeNumber(this.personnelTypeNumber);
        newBooking.setBinderNote(this.binderNote);
        newBooking.setAllDayEvent(this.isAllDayEvent);
        newBooking.setRequestUsers(this.requestUsers);
        newBooking.setRequestGroups(this.requestGroups);
        newBooking.setStageValue(this.stageValue);
        newBooking.setStageName(this.stageName);
        newBooking.setMaxApprovalTime(this.maxApprovalTime);
        newBooking.setIsAdhoc(this.isAdhoc);

        return newBooking;
    }

    @Override
    public int hashCode() {
        String hashCode = "";
        hashCode = hashCode + getAmountOfDays();
        hashCode = hashCode + getBookingID();
        hashCode = hashCode + getBookingLineID();
        hashCode = hashCode + getContactCompanyID();
        hashCode = hashCode + getContactCompanyName();
        hashCode = hashCode + getContactID();
        hashCode = hashCode + getContactName();
        hashCode = hashCode + getCreatedByID();
        hashCode = hashCode + getCreatedByName();
        hashCode = hashCode + getCustomFields();
        hashCode = hashCode + getDay();
        hashCode = hashCode + String.valueOf(isHasContact());
        hashCode = hashCode + getInvolvedObjects();
        hashCode = hashCode + getName();
        hashCode = hashCode + getNameID();
        hashCode = hashCode + getNote();
        hashCode = hashCode + getParentID();
        hashCode = hashCode + getParentName();
        hashCode = hashCode + getType();
        hashCode = hashCode + isPreliminary();
        hashCode = hashCode + getProjectBinderFullPathName();
        hashCode = hashCode + getProjectBinderID();
        hashCode = hashCode + String.valueOf(isReadOnly());
        hashCode = hashCode + getStatus();
        hashCode = hashCode + getTimeIn();
        hashCode = hashCode + getTimeOut();
        hashCode = hashCode + String.valueOf(isTimereportActive());
        hashCode = hashCode + isTimereported();
        hashCode = hashCode + String.valueOf(isSpecialRequest());
        hashCode = hashCode + getRequestStatus();
        hashCode = hashCode + getResponseByID();
        hashCode = hashCode + getResponseNote();
        hashCode = hashCode + getPersonnelTypeNumber();
        return hashCode.hashCode();
    }

    /**
     * start and end are optional and fall back to the DateUtils defaults. assignedObj is read for
     * PERSONNEL and, when present, for the other types except REQUEST. objectClass and activity
     * are optional, and the involved entry's fields stay "" when they are null.
     */
    public static Booking createNew(User user, FWObject assignedObj, BookingType type, java.util.Date start,
                                    java.util.Date end, IObjectClass objectClass, Activity activity) {
        Booking booking = new Booking();

        if (start != null) {
            booking.setTimeIn(DateUtils.convertToDoubleTime(start));
        }
        else {
			booking.setTimeIn(DateUtils.getDefaultTimeStart());
        }

		if (end != null) {
			booking.setTimeOut(DateUtils.convertToDoubleTime(end));
		}
		else {
			booking.setTimeOut(DateUtils.getDefaultTimeEnd());
		}

		// an end time of 0 means the end of the day
		if ( booking.getTimeOut() == 0 )
		{
			booking.setTimeOut( 24 );
		}

        booking.setType(type);

        java.util.Date day = null;
        if (start != null) {
            day = start;
        }
        else {
            day = DateUtils.getSelectedDay();
        }

        // Moves the booking back one day when timeIn plus the configured day start reaches 24.
        // Example: with a day start of 6 and a timeIn of 20 the sum is 26, so the previous day is
        // used.
        if ((booking.getTimeIn() + DateUtils.getDayStartsAt()) >= 24) {
            day = DateUtils.previousDay( day );
        }

        // The day is formatted only after the possible shift, so the stored string and the one-day
        // requestDays list below both hold the adjusted day.
        String dayAsString = CustomDateTimeFormat.getDayFormat().format(day);

        booking.setDay(dayAsString);

        booking.setCreatedByID(user.getUsersObjectID());
        booking.setCreatedByName(user.getUsersFullName());

        // Only REQUEST bookings with the server setting enabled get a maximum approval time; the
        // rest keep 0.
        if ((type == BookingType.REQUEST) && user.getServerSettings().usePendingRequestReminderHours()) {
            booking.setMaxApprovalTime(user.getServerSettings().pendingRequestReminderHours());
        }

        // request and personnel bookings keep their object in the line id,
        // other booking types list it among the involved objects
        if ((type == BookingType.REQUEST) || (type == BookingType.PERSONNEL)) {
            java.util.List<String> requestDays = new java.util.ArrayList<String>();
            requestDays.add(booking.getDay());
            booking.setRequestDays(requestDays);
            if (type == BookingType.REQUEST) {
                booking.setBookingLineID(user.getUsersObjectID());
            }
            else {
                // assignedObj is dereferenced here without a null check, so a PERSONNEL booking
                // needs a non-null object.
                booking.setBookingLineID(assignedObj.getId());
            }
        }
        else {
            // This is the booking's own list, so add already changes it; the setInvolvedObjects
            // call below stores the same list again.
            List<BookingInvolved> involvedObjects = booking.getInvolvedObjects();
            BookingInvolved involved = new BookingInvolved();
            // The first involved entry copies the booking's times, so isMixedTimes is false for a
            // new booking.
            involved.setTimeIn(booking.getTimeIn());
            involved.setTimeOut(booking.getTimeOut());
            if (assignedObj != null) {
                involved.setObjectID(assignedObj.getId());
                involved.setObjectType(assignedObj.getType());
                if (assignedObj.getType() == FWObjectTypeHelper.FWObjectType.OBJECTCLASS) {
                    // An object-class assignment gets the placeholder name "TBD" rather than the
                    // object's own name.
                    involved.setName("TBD");
                }
                else {
                    involved.setName(assignedObj.getName());
                }
            }
            else {
                // Without an assigned object, the creating user becomes the involved object.
                involved.setObjectID(user.getUsersObjectID());
                involved.setObjectType(user.getUsersObjectType());
                involved.setName(user.getUsersFullName());
            }

            if (objectClass != null) {
                involved.setObjectClassID(objectClass.getId());
                involved.setObjectClassName(objectClass.getName());
            }

            if (activity != null) {
                involved.setActivityID(activity.getId());
                involved.setActivityName(activity.getName());
            }

            involvedObjects.add(involved);

            booking.setInvolvedObjects(involvedObjects);
        }

        return booking;
    }

    public boolean isAdhoc() {
        return isAdhoc;
    }

    public void setIsAdhoc(boolean isAdhoc) {
        this.isAdhoc = isAdhoc;
    }
}
