package com.elrelix.webclient.shared;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ToDo implements IsSerializable , Cloneable {

	/**
	 * The three CONTACT types are the only ones for which getRelatedTo returns the linked name.
	 * isForMe splits all six types by whether the item is for me.
	 */
	public enum TodoType {
		FORME	,
		FORMEBYANOTHER ,
		FORANOTHERBYME,
		CONTACTFORME	,
		CONTACTFORMEBYANOTHER ,
		CONTACTFORANOTHERBYME
		}

	/**
	 * Matching ignores case, so "FORME" and "forMe" both give FORME. Any other text gives null,
	 * and a null argument throws NullPointerException at the first equalsIgnoreCase call.
	 */
	public static TodoType convertType(String type)	{
		TodoType result = null;
		if (type.equalsIgnoreCase("forMe"))         result = TodoType.FORME;
		else if(type.equalsIgnoreCase("forMeByAnother"))        result = TodoType.FORMEBYANOTHER;
		else if(type.equalsIgnoreCase("forAnotherByMe"))        result = TodoType.FORANOTHERBYME;
		else if(type.equalsIgnoreCase("contactForMe"))          result = TodoType.CONTACTFORME;
		else if(type.equalsIgnoreCase("contactForMeByAnother")) result = TodoType.CONTACTFORMEBYANOTHER;
		else if(type.equalsIgnoreCase("contactForAnotherByMe")) result = TodoType.CONTACTFORANOTHERBYME;
		return result;
	}
	
	/**
	 * Inverse of convertType, giving the camel-case spelling such as "forAnotherByMe". Switching
	 * on a null type throws NullPointerException.
	 */
	public static String parse(TodoType type) {
		String result = null;
		switch (type) {
		case FORME:	result = "forMe";         break;
		case FORMEBYANOTHER     :	result = "forMeByAnother";        break;
		case FORANOTHERBYME     :	result = "forAnotherByMe";        break;
		case CONTACTFORME       :	result = "contactForMe";          break;
		case CONTACTFORMEBYANOTHER:	result = "contactForMeByAnother"; break;
		case CONTACTFORANOTHERBYME:	result = "contactForAnotherByMe"; break;
		}
		return result;
	}

	
	/**
	 * Stays null until setType is called. getFor and getRelatedTo then return both the assigner
	 * name and the linked names.
	 */
	private TodoType type;
	private String todoID      = ""    , title        = ""    ;
	private Date    creationDate     = null  ;
	private String assignedByName  = ""    , assignedByID = ""   ;
	private boolean isRecent          = false ;	
	private String linkedToID            = "", linkedToName        = "", linkedToCompanyName = "";
	private String assignedToName        = "", assignedToID        = "";
	private String note             = ""    ;
	private boolean isDone             = false , isDeclined      = false ;
	private String replyNote        = ""    ;
	private boolean isPriority         = false ;
	private String projectName      = ""    , projectID = "" ;
	/**
	 * Both start null, and the two setters keep at most one of them non-null.
	 */
	private String forDateAndTime   = null  ,forDate = null  ;
	private int alarmMinutesBefore  = -1 ;
	/**
	 * Starts true, so a new item reports read-only until setReadOnly(false) is called.
	 */
	private boolean isReadOnly         = true ;
	
	/**
	 * The two "was" IDs and hide are copied by clone but left out of hashCode, so items that
	 * differ only in them hash alike.
	 */
	private String wasAssignedToID = "";
	private String wasLinkedToID  = "";
	private boolean hide = false;

	public ToDo() {
	}

	public void setType(TodoType type) {
		this.type = type;
	}
	public TodoType getType() {
		return this.type;
	}
	public void setId(String id) {
		this.todoID = id;
	}
	public String getId() {
		return this.todoID;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return this.title;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getNote() {
		return this.note;
	}
	public void setCreationDate(Date sortDate) {
		this.creationDate = sortDate;
	}
	public Date getCreationDate() {
		return this.creationDate;
	}
	public void setAssignedByName(String assignedByName) {
		this.assignedByName = assignedByName;
	}
	public String getAssignedByName() {
		return this.assignedByName;
	}
	public void setAddedByUserID(String addedByUserID) {
		this.assignedByID = addedByUserID;
	}
	public String getAddedByUserID() {
		return this.assignedByID;
	}
	public void setLinkedToID(String linkedToID) {
		this.linkedToID = linkedToID;
	}
	public String getLinkedToID() {
		return this.linkedToID;
	}
	public void setLinkedToCompanyName(String linkedToCompanyName) {
		this.linkedToCompanyName = linkedToCompanyName;
	}
	public String getLinkedToCompanyName() {
		return this.linkedToCompanyName;
	}
	public void setLinkedToName(String linkedToName) {
		this.linkedToName = linkedToName;
	}
	public String getLinkedToName() {
		return this.linkedToName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public String getProjectName() {
		return this.projectName;
	}
	public void setProjectID(String id) {
		this.projectID = id;
	}
	public String getProjectID() {
		return this.projectID;
	}
	
	public void setAssignedToName(String assignedToName) {
		this.assignedToName = assignedToName;
	}
	public String getAssignedToName() {
		return this.assignedToName;
	}
	public void setAssignedToID(String assignedToID) {
		this.assignedToID = assignedToID;
	}
	public String getAssignedToID() {
		return this.assignedToID;
	}
	public void setDone(boolean isDone) {
		this.isDone = isDone;
	}
	public boolean isDone() {
		return this.isDone;
	}
	
	
	/**
	 * Returns assignedByName only for the two FORANOTHERBYME types or a null type. The four for-me
	 * types give an empty string.
	 */
	public String getFor() {
		String forUser = "";
		if (null == this.type)
			forUser = assignedByName;
		else
		switch (this.type) {
			case FORANOTHERBYME:
			case CONTACTFORANOTHERBYME:
				forUser = assignedByName;
				break;
			case FORME:
			case FORMEBYANOTHER:
			case CONTACTFORME:
			case CONTACTFORMEBYANOTHER:
				break;
			default:
				Log.warn("Not Supported TODO Type");
				break;
		}
		return forUser;
	}

	/**
	 * For the three CONTACT types or a null type, returns linkedToName, followed by " • " and the
	 * company name when that name is non-empty. So linked name "A" with company "B" gives "A • B",
	 * and an empty company gives just "A". The other types give an empty string.
	 */
	public String getRelatedTo() {
		String relatedTo = "";
		if (null == this.type) {
			if (linkedToCompanyName.isEmpty())
				relatedTo = linkedToName;
			else
				relatedTo = linkedToName + " \u2022 " + linkedToCompanyName;
		} else
		switch (this.type) {
			case FORANOTHERBYME:
			case FORME:
			case FORMEBYANOTHER:
				break;
			case CONTACTFORANOTHERBYME:
			case CONTACTFORME:
			case CONTACTFORMEBYANOTHER:
				if (linkedToCompanyName.isEmpty())
					relatedTo = linkedToName;
				else
					relatedTo = linkedToName + " \u2022 " + linkedToCompanyName;
				break;
			default:
				Log.warn("Not Supported TODO Type");
				break;
		}
		return relatedTo;
	}
	public void setRecent(boolean isRecent) {
		this.isRecent = isRecent;
	}
	public boolean isRecent() {
		return this.isRecent;
	}
	public void setDeclined(boolean isDeclined) {
		this.isDeclined = isDeclined;
	}
	
	
	public boolean isDeclined() {
		return this.isDeclined;
	}
	public void setReplyNote(String replyNote) {
		this.replyNote = replyNote;
	}
	public String getReplyNote() {
		return this.replyNote;
	}
	public void setPriority(boolean isPriority) {
		this.isPriority = isPriority;
	}
	public boolean isPriority() {
		return this.isPriority;
	}
	public void setForDateAndTime(String forDateAndTime) {
		// A non-null value clears forDate. Passing null only clears this field and leaves forDate
		// as it was.
		if(null != forDateAndTime)
			this.forDate = null;
		this.forDateAndTime = forDateAndTime;
	}
	public String getForDateAndTime() {
		return this.forDateAndTime;
	}
	public void setForDate(String forDate) {
		// Mirror of setForDateAndTime: a non-null date clears the date-and-time value.
		if(null != forDate)
			this.forDateAndTime = null;
		this.forDate = forDate;
	}
	public String getForDate() {
		return this.forDate;
	}
	public void setAlarmMinutesBefore(int alarmMinutesBefore) {
		this.alarmMinutesBefore = alarmMinutesBefore;
	}
	public int getAlarmMinutesBefore() {
		return this.alarmMinutesBefore;
	}
	
	public boolean isForMe() {
		return isForMe(getType());
	}
	
	/**
	 * True for the FORME and FORMEBYANOTHER types, plain or CONTACT. False for the two
	 * FORANOTHERBYME types and for null. The list is rebuilt on every call.
	 */
	public static boolean isForMe (TodoType todoType) {
		List<TodoType> forMeType = new ArrayList<ToDo.TodoType>();
		forMeType.add(TodoType.CONTACTFORME);
		forMeType.add(TodoType.CONTACTFORMEBYANOTHER);
		forMeType.add(TodoType.FORME);
		forMeType.add(TodoType.FORMEBYANOTHER);
		return forMeType.contains(todoType);
		}
	
	
	
	
	public void setReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}
	public boolean isReadOnly() {
		return this.isReadOnly;
	}
	public void setWasAssignedToID(String wasAssignedToID) {
		this.wasAssignedToID = wasAssignedToID;
	}
	public String getWasAssignedToID() {
		return this.wasAssignedToID;
	}
	public void setWasLinkedToID(String wasLinkedToID) {
		this.wasLinkedToID = wasLinkedToID;
	}
	public String getWasLinkedToID() {
		return this.wasLinkedToID;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public boolean isHide() {
		return this.hide;
	}

	/**
	 * Prefers the date-and-time text and falls back to the plain date. Returns null when neither
	 * is set.
	 */
	public String getSortDate() {
		String sortDate = getForDateAndTime();
		if(null == sortDate) sortDate = getForDate();
		return sortDate;
	}

	/**
	 * Builds the copy through the setters rather than Object.clone, so Cloneable plays no part
	 * here. The Date object is shared with the original, not duplicated.
	 */
	public ToDo clone() {
		ToDo newTodo = new ToDo();
		newTodo.setAddedByUserID(assignedByID);
		newTodo.setAssignedByName(assignedByName);
		newTodo.setAssignedToID(assignedToID);
		newTodo.setAssignedToName(assignedToName);
		newTodo.setAlarmMinutesBefore(alarmMinutesBefore);
		newTodo.setLinkedToCompanyName(linkedToCompanyName);
		newTodo.setLinkedToID(linkedToID);
		newTodo.setLinkedToName(linkedToName);
		newTodo.setDeclined(isDeclined);
		newTodo.setDone(isDone);
		// Calling setForDate before setForDateAndTime still keeps whichever value is non-null. The
		// call that passes null never clears its partner, since each setter only clears the other
		// when given a non-null value.
		newTodo.setForDate(forDate);
		newTodo.setForDateAndTime(forDateAndTime);
		newTodo.setId(todoID);
		newTodo.setNote(note);
		newTodo.setPriority(isPriority);
		newTodo.setProjectName(projectName);
		newTodo.setProjectID(projectID);
		newTodo.setRecent(isRecent);
		newTodo.setReplyNote(replyNote);
		newTodo.setCreationDate(creationDate);
		newTodo.setTitle(title);
		newTodo.setType(type);
		newTodo.setReadOnly(isReadOnly);
		newTodo.setWasAssignedToID(wasAssignedToID);
		newTodo.setWasLinkedToID(wasLinkedToID);
		newTodo.setHide(hide);
		return newTodo;

	}

	/**
	 * Concatenates the string form of each included field and hashes that text. Nulls appear as
	 * "null" and booleans as "true" or "false". Changing any of these fields changes the hash, so
	 * an item should not be mutated while it sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		String hashCode = "";
		hashCode = hashCode + this.getAddedByUserID();
		hashCode = hashCode + this.getAssignedByName();
		hashCode = hashCode + this.getAssignedToID();
		hashCode = hashCode + this.getAssignedToName();
		hashCode = hashCode + this.getAlarmMinutesBefore();
		hashCode = hashCode + this.getLinkedToCompanyName();
		hashCode = hashCode + this.getLinkedToID();
		hashCode = hashCode + this.getLinkedToName();
		hashCode = hashCode + this.isDeclined();
		hashCode = hashCode + this.isDone();
		hashCode = hashCode + this.getForDate();
		hashCode = hashCode + this.getForDateAndTime();
		hashCode = hashCode + this.getId();
		hashCode = hashCode + this.getNote();
		hashCode = hashCode + this.isPriority();
		hashCode = hashCode + this.getProjectName();
		hashCode = hashCode + this.getProjectID();
		hashCode = hashCode + this.isRecent();
		hashCode = hashCode + this.getReplyNote();
		hashCode = hashCode + this.getCreationDate();
		hashCode = hashCode + this.getTitle();
		hashCode = hashCode + this.getType();
		hashCode = hashCode + this.isReadOnly();
		return hashCode.hashCode();
	}

	
}
