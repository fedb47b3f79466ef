/*
 * Gathers the lookup data the client needs for bookings: booking, task and request names, status
 * strings, stages, personnel types, request users and groups, and a maximum approval time. Beyond
 * plain access, it translates between a stage's numeric value and its name by a linear search of
 * bookingStages. Setters store the given list as is, so a caller that keeps the list sees later
 * changes made through the getters.
 */
package com.elrelix.webclient.shared.booking;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class BookingStructure implements IsSerializable {
	/**
	 * All three name lists use BookingName, which also serves as a suggest-box entry.
	 */
	private List<BookingName> bookingNames;
	private List<BookingName> taskNames;
	private List<BookingName> requestNames;
	private List<String> bookingStatus;
	private List<BookingStage> bookingStages;
	private List<PersonnelType> personnelTypes;
	
	private List<RequestUser> requestUsers;
	/**
	 * Groups reuse the RequestUser type that is used for users.
	 */
	private List<RequestUser> requestGroups;
	private int maxApprovalTime;

	public BookingStructure() {
		bookingNames = new ArrayList<BookingName>();
		taskNames = new ArrayList<BookingName>();
		requestNames = new ArrayList<BookingName>();
		bookingStatus = new ArrayList<String>();
		bookingStages = new ArrayList<BookingStage>();
		personnelTypes = new ArrayList<PersonnelType>();
		
		requestUsers = new ArrayList<RequestUser>();
		requestGroups = new ArrayList<RequestUser>();
		// Stays at 0 until setMaxApprovalTime is called.
		maxApprovalTime = 0;
	}

	public List<BookingName> getBookingNames() {
		return bookingNames;
	}

	public void setBookingNames(List<BookingName> bookingNames) {
		this.bookingNames = bookingNames;
	}

	public List<BookingName> getTaskNames() {
		return taskNames;
	}

	public void setTaskNames(List<BookingName> taskNames) {
		this.taskNames = taskNames;
	}

	public List<BookingName> getRequestNames() {
		return requestNames;
	}

	public void setRequestNames(List<BookingName> requestNames) {
		this.requestNames = requestNames;
	}

	public List<String> getBookingStatus() {
		return bookingStatus;
	}

	public void setBookingStatus(List<String> bookingStatus) {
		this.bookingStatus = bookingStatus;
	}

	public List<BookingStage> getBookingStages() {
		return bookingStages;
	}

	public void setBookingStages(List<BookingStage> bookingStages) {
		this.bookingStages = bookingStages;
	}
	
	public List<PersonnelType> getPersonnelTypes() {
		return personnelTypes;
	}

	public void setPersonnelTypes(List<PersonnelType> personnelTypes) {
		this.personnelTypes = personnelTypes;
	}

	public List<RequestUser> getRequestUsers() {
		return requestUsers;
	}
	
	public List<RequestUser> getRequestGroups() {
		return requestGroups;
	}

	public void setRequestUsers(List<RequestUser> requestUsers) {
		this.requestUsers = requestUsers;
	}
	
	public void setRequestGroups(List<RequestUser> requestGroups) {
		this.requestGroups = requestGroups;
	}
	
	public void setMaxApprovalTime(int maxApprovalTime) {
		this.maxApprovalTime = maxApprovalTime;
	}
	
	public int getMaxApprovalTime() {
		return maxApprovalTime;
	}
	
	/**
	 * Returns the name of the first stage whose value equals the given number. It returns null if
	 * value is null, the list is null or nothing matches. Values are compared by intValue, so two
	 * separate Integer objects holding 3 still match, and stages with a null value are skipped.
	 */
	public String getBookingStageName(Integer value) {
		if (value == null || bookingStages == null)
			return null;
		for (BookingStage stage : bookingStages) {
			if (stage.getValue() != null && stage.getValue().intValue() == value.intValue())
				return stage.getName();
		}
		return null;
	}
	
	/**
	 * Reverse lookup that returns the value of the first stage whose name equals name exactly,
	 * case-sensitive, or null. If two stages share a name, the earlier one wins.
	 */
	public Integer getBookingStageValue(String name) {
		if (name == null || bookingStages == null)
			return null;
		for (BookingStage stage : bookingStages) {
			if (stage.getName() != null && stage.getName().equals(name))
				return stage.getValue();
		}
		return null;
	}
}
