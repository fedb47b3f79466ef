/*
 * Holds one booking-sheet event as a GWT-serializable bag of fields, which a caller fills through
 * setters and reads back through getters. Most text fields start as empty strings, while the
 * object, project, binder and time fields start as null until set. Two methods derive values
 * instead of returning a field: isMaxTime checks whether the stored in and out times are exactly 0
 * and 24, and getEventColourAsRGBString turns the stored colour into a comma-separated integer
 * triple. toString prints only a subset of the fields.
 */
package com.elrelix.webclient.shared.booking;

import com.elrelix.webclient.shared.FWDate;
import com.elrelix.webclient.shared.Tristate;
import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * class to objectify event of booking sheet
 */
public class EventObject implements IsSerializable {

    /* Accept status values */
    public static int ACCEPT_STATUS_PENDING = -1;
    /**
     * Nothing in this class reads these codes; acceptStatus is stored exactly as passed to
     * setAcceptStatus, with no check against -1, 1 or 0, and stays null until set.
     */
    public static int ACCEPT_STATUS_ACCEPTED = 1;
    public static int ACCEPT_STATUS_DECLINED = 0;

    /**
     * No default, so getType returns null until setType is called.
     */
    private BookingType type;

    /**
     * Starts as an empty string rather than null; EventsInfo.addEvent uses this value as its
     * grouping key, so events left unset all share the "" group.
     */
    private String eventID = "";
    private String mainHeader = "";
    private String subHeader = "";
    private String involvedHeader = "";
    /**
     * Null means no colour; when set, getEventColourAsRGBString expects three numbers separated by
     * single spaces.
     */
    private String eventColour = null;
    /**
     * A Tristate instead of a boolean, so a value that was never supplied (UNDEFINED) stays
     * distinct from an explicit yes or no.
     */
    private Tristate isTimereported = Tristate.UNDEFINED;
    private Tristate isPreliminary = Tristate.UNDEFINED;
    /**
     * Kept apart from timeIn and timeOut; nothing here derives one from the other, so callers must
     * set both forms if both are read.
     */
    private String timeInAsString = "";
    private String timeOutAsString = "";
    private boolean isAlldayEvent = false;

    private String bookingName = "";
    private String company = "";
    private String contact = "";
    private String note = "";

    /**
     * Unlike the header strings, day has no default and is null until set.
     */
    private String day;

    /**
     * isMaxTime reads both of these through getTime() and compares the results with 0 and 24.
     */
    private FWDate timeIn;
    private FWDate timeOut;

    private String bookingLineID = "";

    /**
     * Defaults to true, so an event is read-only unless a caller explicitly calls
     * setReadOnly(false).
     */
    private boolean isReadOnly = true;

    /**
     * All object fields start as null; objectID is the key EventSheetsInfo.addEvent groups events
     * under.
     */
    private String objectName;
    private String objectID;
    private String objectClassName;
    private String objectActivityName;

    private String projectName;
    private String projectID;
    private String mediaOrderName;
    private String mediaOrderID;
    /**
     * A boxed Integer, so null means no position was given, as distinct from position 0.
     */
    private Integer position;

    private String projectBinderName;
    private String projectBinderNameIncludingParentName;
    private String projectBinderFrameworkID;
    private String projectBinderFrameworkName;

    private String travelExpenseSheetID;

    /**
     * A new event reports PENDING until setRequestStatus is called.
     */
    private RequestStatus requestStatus = RequestStatus.PENDING;
    /**
     * Two independent flags; their setters are named setRequestSpecial and setRequestSpecial2, not
     * setSpecialRequest.
     */
    private boolean isSpecialRequest = false;
    private boolean isSpecialRequest2 = false;

    /**
     * userIsAvailable defaults to false as a primitive; acceptStatus is boxed and defaults to
     * null.
     */
    private boolean userIsAvailable;
    private Integer acceptStatus;
    
    private boolean isNotePublic = false;
    private boolean isAdhoc = false;

    /**
     * GWT RPC needs a public no-argument constructor to rebuild the object on the receiving side;
     * every field then keeps its initializer value.
     */
    public EventObject() {
        
    }
    
    public void setType(BookingType type) {
        this.type = type;
    }

    public BookingType getType() {
        return type;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getEventID() {
        return eventID;
    }

    public void setMainHeader(String mainHeader) {
        this.mainHeader = mainHeader;
    }

    public String getMainHeader() {
        return mainHeader;
    }

    public void setSubHeader(String subHeader) {
        this.subHeader = subHeader;
    }

    public String getSubHeader() {
        return subHeader;
    }

    public void setTimereported(Tristate isTimereported) {
        this.isTimereported = isTimereported;
    }

    /**
     * Returns the Tristate itself, not a boolean, so callers must handle UNDEFINED as well as the
     * two definite states.
     */
    public Tristate isTimereported() {
        return isTimereported;
    }

    public void setPreliminary(Tristate isPreliminary) {
        this.isPreliminary = isPreliminary;
    }

    public Tristate isPreliminary() {
        return isPreliminary;
    }

    public void setTimeInAsString(String timeInAsString) {
        this.timeInAsString = timeInAsString;
    }

    public String getTimeInAsString() {
        return timeInAsString;
    }

    public void setTimeOutAsString(String timeOutAsString) {
        this.timeOutAsString = timeOutAsString;
    }

    public String getTimeOutAsString() {
        return timeOutAsString;
    }

    public void setAlldayEvent(boolean isAlldayEvent) {
        this.isAlldayEvent = isAlldayEvent;
    }

    public boolean isAlldayEvent() {
        return isAlldayEvent;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDay() {
        return day;
    }

    public FWDate getTimeIn() {
        return timeIn;
    }

    public void setTimeIn(FWDate timeIn) {
        this.timeIn = timeIn;
    }

    public FWDate getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(FWDate timeOut) {
        this.timeOut = timeOut;
    }

    public void setBookingName(String name) {
        this.bookingName = name;
    }

    public String getBookingName() {
        return bookingName;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompany() {
        return company;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getContact() {
        return contact;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public void setBookingLineID(String bookingLineID) {
        this.bookingLineID = bookingLineID;
    }

    public String getBookingLineID() {
        return bookingLineID;
    }

    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setInvolvedHeader(String involvedHeader) {
        this.involvedHeader = involvedHeader;
    }

    public String getInvolvedHeader() {
        return involvedHeader;
    }
    
    public String getEventColour() {
        return eventColour;
    }
    
    public void setEventColour(String eventColour) {
        this.eventColour = eventColour;
    }
    
    public String getObjectID() {
        return objectID;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectClassName() {
        return objectClassName;
    }

    public void setObjectClassName(String objectClassName) {
        this.objectClassName = objectClassName;
    }

    public String getObjectActivityName() {
        return objectActivityName;
    }

    public void setObjectActivityName(String objectActivityName) {
        this.objectActivityName = objectActivityName;
    }

    
    public String getProjectID() {
        return projectID;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getMediaOrderID() {
        return mediaOrderID;
    }

    public void setMediaOrderID(String mediaOrderID) {
        this.mediaOrderID = mediaOrderID;
    }

    public String getMediaOrderName() {
        return mediaOrderName;
    }

    public void setMediaOrderName(String mediaOrderName) {
        this.mediaOrderName = mediaOrderName;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getProjectBinderName() {
        return projectBinderName;
    }

    public void setProjectBinderName(String projectBinderName) {
        this.projectBinderName = projectBinderName;
    }

    public String getProjectBinderNameIncludingParentName() {
        return projectBinderNameIncludingParentName;
    }

    public void setProjectBinderNameIncludingParentName(
            String projectBinderNameIncludingParentName) {
        this.projectBinderNameIncludingParentName = projectBinderNameIncludingParentName;
    }

    public String getProjectBinderFrameworkID() {
        return projectBinderFrameworkID;
    }

    public void setProjectBinderFrameworkID(String projectBinderFrameworkID) {
        this.projectBinderFrameworkID = projectBinderFrameworkID;
    }

    public String getProjectBinderFrameworkName() {
        return projectBinderFrameworkName;
    }

    public void setProjectBinderFrameworkName(String projectBinderFrameworkName) {
        this.projectBinderFrameworkName = projectBinderFrameworkName;
    }

    public void setRequestStatus(RequestStatus status) {
        this.requestStatus = status;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /**
     * Sets the isSpecialRequest flag read by isSpecialRequest.
     */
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

    public boolean isUserIsAvailable() {
        return this.userIsAvailable;
    }

    public void setUserIsAvailable(boolean available) {
        this.userIsAvailable = available;
    }

    public Integer getAcceptStatus() {
        return acceptStatus;
    }

    public void setAcceptStatus(Integer acceptStatus) {
        this.acceptStatus = acceptStatus;
    }

    /**
     * True only when both times and both getTime() values are non-null, with in exactly 0 and out
     * exactly 24; for example in 0 and out 23.5 gives false, and a null at any step gives false.
     * The && order makes each null check run before the value behind it is read.
     */
    public boolean isMaxTime() {
        return timeIn != null && timeIn.getTime() != null
                && timeIn.getTime().doubleValue() == 0 && timeOut != null
                && timeOut.getTime() != null
                && timeOut.getTime().doubleValue() == 24;
    }

    /**
     * Converts a colour such as "1 0.5 0" into "255,128,0". It returns null when the colour is
     * null, empty or does not split into exactly three parts. A part that Float.parseFloat cannot
     * read throws NumberFormatException.
     */
    public String getEventColourAsRGBString() {
        if (eventColour != null && !eventColour.isEmpty()) {
            // Splits on a single space, so "1  0.5 0" with a double space yields four parts, one
            // of them empty, and the method returns null.
            String[] parts = eventColour.split(" ");
            if (parts.length != 3) {
                return null;
            }
            String result = "";
            int index = 0;
            for (String part : parts) {
                float f = Float.parseFloat(part);
                // A value of exactly 1 is special-cased to 255 because 1 * 256 would give 256; 0.5
                // gives floor(128.0) = 128, and 0.999 gives floor(255.74) = 255. Values outside
                // 0..1 are not clamped, so 2 gives 512.
                int rgb = (int)Math.floor(f == 1 ? 255 : f * 256);
                result += rgb;
                // The pre-increment counts the parts written so far, so a comma follows every part
                // except the last.
                if (++index < parts.length) {
                    result += ",";
                }
            }
            return result;
        }
        return null;
    }

    public String getTravelExpenseSheetID() {
        return travelExpenseSheetID;
    }

    public void setTravelExpenseSheetID(String travelExpenseSheetID) {
        this.travelExpenseSheetID = travelExpenseSheetID;
    }

    public boolean isNotePublic() {
        return isNotePublic;
    }

    public void setNotePublic(boolean isNotePublic) {
        this.isNotePublic = isNotePublic;
    }
    
    public boolean isAdhoc() {
        return isAdhoc;
    }

    /**
     * The setter is named setIsAdhoc, while the getter is isAdhoc.
     */
    public void setIsAdhoc(boolean isAdhoc) {
        this.isAdhoc = isAdhoc;
    }
    
    @Override
    public String toString() {
        // Covers identity, header, contact, object, project and time fields only; the colour,
        // flags, statuses, position, media order and binder fields are left out, and unset fields
        // print as "null".
        return "{bookingLineID=" + bookingLineID + "}" + ", {bookingName=" + bookingName + "}"
                + ", {company=" + company + "}" + ", {contact=" + contact + "}" + ", {eventID="
                + eventID + "}" + ", {involvedHeader=" + involvedHeader + "}" + ", {mainHeader="
                + mainHeader + "}" + ", {note=" + note + "}" + ", {objectClassName="
                + objectClassName + "}" + ", {objectActivityName=" + objectActivityName + "}"
                + ", {objectID=" + objectID + "}" + ", {objectName=" + objectName + "}"
                + ", {projectID=" + projectID + "}" + ", {projectName=" + projectName + "}"
                + ", {subHeader=" + subHeader + "}" + ", {timeIn=" + timeIn + "}"
                + ", {timeInAsString=" + timeInAsString + "}" + ", {timeOut=" + timeOut + "}"
                + ", {timeOutAsString=" + timeOutAsString + "}";

    }
}
