/*
 * Declares the application's user-visible text as a GWT Messages interface. Each method is one
 * message key, and its @DefaultMessage holds the English text. When the interface is passed to
 * GWT.create, GWT generates an implementation for each locale at compile time, using translated
 * text from locale property files where they exist and these defaults otherwise. Methods without
 * parameters return fixed strings. Methods with parameters fill {0} placeholders, and a
 * @PluralCount parameter picks a plural form from @AlternateMessage. The interface holds no state,
 * so messages can be looked up in any order.
 */
package com.elrelix.webclient.shared.resources;

import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;

/**
 * Immutable interface of messages used through out the application
 */
@LocalizableResource.DefaultLocale("en")
public interface MessageConstants extends Messages {
	
	// GENERAL ERROR MESSAGES
	@DefaultMessage("Welcome")
	String welcomeText();
	
	/**
	 * Generic network failure text; it names no operation, so it can stand in for any remote call
	 * that has no more specific failure message further down.
	 */
	@DefaultMessage("An error occurred while attempting to contact the server. Please check your network connection and try again.") 
	String serverError();
	
	/**
	 * The general report failure and the day plan failure below are separate keys with nearly the
	 * same English wording, so a locale can word them differently without affecting the other.
	 */
	@DefaultMessage("Could not generate the report, the server is busy; try again in a short while.") 
	String serverReportCreationError();
	/**
	 * Like the report message above, this blames a busy server rather than the network, which
	 * keeps it distinct from serverError.
	 */
	@DefaultMessage("Could not generate the Day Plan report, the server is busy; try again in a short while.") 
	String serverDayPlanCreationError();
 
	// GENERAL MESSAGES
	@DefaultMessage("Username")
	String usernameLabel();
	/**
	 * Field labels for the login form; they are plain nouns with no trailing colon, so any
	 * punctuation around them has to come from the layout that shows them.
	 */
	@DefaultMessage("Password")
	String passwordLabel();

	/**
	 * Label for the language selector; because this interface's text itself depends on the chosen
	 * locale, the label appears in whatever language is currently active.
	 */
	@DefaultMessage("Language")
	String languageLabel();
	

	// Login error messages
	@DefaultMessage("Username is mandatory")
	String loginErrorUsernameMandatory();
	/**
	 * Each mandatory-field message names its field in the fixed text rather than taking it as a
	 * parameter, so a new required field needs its own key.
	 */
	@DefaultMessage("Password is mandatory")
	String loginErrorPasswordMandatory();
	
	/**
	 * Label for the repeated password entry; the dialog texts for a failed match are declared with
	 * the other dialog messages further down.
	 */
	@DefaultMessage("Confirm password")
	String confirmPasswordLabel();

	
	/**
	 * The three loading texts differ in length so that a long message and two short ones are
	 * available; each is a complete string with no placeholder.
	 */
	@DefaultMessage("Loading graphics and resources. Please wait...")
	String loadingAppText();
	@DefaultMessage("Loading...")
	String loadLoadingText();
	@DefaultMessage("Please wait...")
	String loadPleaseWaitText();
	/**
	 * The default text contains HTML bold tags, so it renders as intended only where it is
	 * inserted as HTML; as plain text the tags would show literally, and translations should keep
	 * the same markup.
	 */
	@DefaultMessage("Logging in to farmers<b>wife</b>...")
	String loadLoggingIn();
	

	// NAVIGATION LABEL MESSAGES
	@DefaultMessage("Time reports")
	String timeReportsTitle();
	@DefaultMessage("Todos")
	String toDosTitle();
	@DefaultMessage("Overdue")
	String toDosOverdueTitle();
	@DefaultMessage("Today")
	String toDosTodayTitle();
	@DefaultMessage("Upcoming")
	String toDosUpcomingTitle();
	@DefaultMessage("Contacts")
	String contactsTitle();
	@DefaultMessage("Change password")
	String changePasswordTitle();
	@DefaultMessage("Settings")
	String settingsTitle();
	@DefaultMessage("New event")
	String newAppointmentTitle();
	
	//HTML LABELS
	@DefaultMessage("Number of")
	String timeUnitLabel();
	/**
	 * Short action words with no screen-specific prefix; changing one changes the text everywhere
	 * it is looked up.
	 */
	@DefaultMessage("Edit")
	String edit();
	@DefaultMessage("Save")
	String save();
	@DefaultMessage("Yes")
	String yes();
	@DefaultMessage("No")
	String no();
	@DefaultMessage("OK")
	String ok();
	@DefaultMessage("Cancel")
	String cancel();
	
	
	//NAVIGATION BUTTONS MESSAGES
	@DefaultMessage("Login")
	String loginButtonText();
	@DefaultMessage("Confirm")
	String confirmButtonText();
	/**
	 * The trailing " ..." is part of each button message, so every translation has to supply its
	 * own ellipsis if one is wanted.
	 */
	@DefaultMessage("Ad-hoc time report ...")
	String adhocTimeReportButtonText();
	@DefaultMessage("New todo ...")
	String newTodoButtonText();
	@DefaultMessage("New contact ...")
	String newContactButtonText();
	@DefaultMessage("Add involved ...")
	String addInvolvedButtonText();
	@DefaultMessage("Add extras ...")
	String addExtrasButtonText();
	@DefaultMessage("Add break ...")
	String addBreakButtonText();
	@DefaultMessage("Add break for all ...")
	String addBreakForAllButtonText();
	/**
	 * The break template entry and its "Add default" action share the break theme of the two
	 * buttons above, but each is a separate key.
	 */
	@DefaultMessage("Break template")
	String defaultBreakEntryText();
	@DefaultMessage("Add default")
	String addDefaultBreakText();
	
	/**
	 * Tooltip texts reuse the wording of some titles, such as "Time reports", yet stay independent
	 * keys so hover text can be localised on its own.
	 */
	@DefaultMessage("Add a new booking")
	String newBookingButtonTooltip();
	@DefaultMessage("Todos")
	String todoButtonTooltip();
	@DefaultMessage("Time reports")
	String timeReportButtonTooltip();
	@DefaultMessage("Contacts")
	String contactsButtonTooltip();
	@DefaultMessage("Log out")
	String logoutButtonTooltip();

	
	// TREE TAB PANEL MESSAGES
	@DefaultMessage("Not done")
	String notdoneTabText();
	
	
	/**
	 * Tab labels in this group are single words; a longer translation may need more tab width,
	 * because no shorter alternate form is declared.
	 */
	@DefaultMessage("Recent")
	String recentTabText();
	@DefaultMessage("Travels")
	String travelTabText();

	
	// TIME REPORTS TAB PANEL MESSAGES
	@DefaultMessage("Me")
	String meTabText();
	@DefaultMessage("Others")
	String othersTabText();
	
	
	/**
	 * The search tab label is one word; the longer search prompts with ellipses are declared under
	 * the search list messages.
	 */
	@DefaultMessage("Search")
	String searchTabText();
	
	
	// CHOOSER POPUP LIST MESSAGES
	@DefaultMessage("List")
	String listTabText();
	@DefaultMessage("Favorites")
	String favoritesTabText();
	@DefaultMessage("Categories")
	String categoriesTabText();
	
	
	// EVENT WINDOW TABS MESSAGES
	@DefaultMessage("Details")
	String detailsTabText();

	/**
	 * Event window tab names; several match window titles further down ("Extras", "Note"), but
	 * they are separate keys.
	 */
	@DefaultMessage("Involved")
	String involvedTabText();

	@DefaultMessage("Customs")
	String customsTabText();
	
	@DefaultMessage("Breaks")
	String breaksTabText();
	
	@DefaultMessage("Extras")
	String extrasTabText();
	
	@DefaultMessage("Note")
	String noteTabText();
	
	
	// CALENDAR PANEL MESSAGES
	@DefaultMessage("Events")
	String calendarEventsTabText();

	@DefaultMessage("Day")
	String calendarDayTabText();

	@DefaultMessage("Week")
	String calendarWeekTabText();

	@DefaultMessage("Month")
	String calendarMonthTabText();
	
	
	
	// WINDOW TITLES	
	@DefaultMessage("Choose event type")
	String eventTypeChooserWindowTitle();
	/**
	 * Chooser window titles mostly follow the pattern "Choose" plus a noun; the binder title does
	 * not, so a translator cannot derive one from another.
	 */
	@DefaultMessage("Choose to view")
	String objectChooserWindowTitle();
	@DefaultMessage("Choose object class")
	String objectClassChooserWindowTitle();
	@DefaultMessage("Choose activity")
	String activityChooserWindowTitle();
	@DefaultMessage("Choose project")
	String projectChooserWindowTitle();
	@DefaultMessage("Project binder")
	String binderChooserWindowTitle();
	@DefaultMessage("Choose company")
	String companyChooserWindowTitle();
	@DefaultMessage("Choose contact")
	String contactChooserWindowTitle();
	@DefaultMessage("Choose user")
	String userChooserWindowTitle();

	/**
	 * Window titles for event kinds; "Booking" and "Task" here repeat the event type names further
	 * down under different keys.
	 */
	@DefaultMessage("Edit booking object")
	String involvedObjectWindowTitle();
	@DefaultMessage("Booking")
	String bookingEventWindowTitle();
	@DefaultMessage("Status")
	String bookingStatusWindowTitle();
	@DefaultMessage("Checkpoint")
	String bookingStageWindowTitle();
	@DefaultMessage("Time report")
	String timeReportEventWindowTitle();
	@DefaultMessage("Contact")
	String contactEventWindowTitle();
	@DefaultMessage("Task")
	String taskEventWindowTitle();
	@DefaultMessage("Media order")
	String mediaOrderEventWindowTitle();
	
	/**
	 * The name and binder titles name the field being edited, while the request titles below cover
	 * both the name and the recipient of a request.
	 */
	@DefaultMessage("Booking name")
	String bookingNameWindowTitle();
	@DefaultMessage("Binder info")
	String bookingBinderInfoWindowTitle();
	@DefaultMessage("Task name")
	String taskNameWindowTitle();
	@DefaultMessage("Request name")
	String requestNameWindowTitle();
	@DefaultMessage("Send request to")
	String requestUserWindowTitle();
	@DefaultMessage("Request")
	String requestEventWindowTitle();

	@DefaultMessage("Todo")
	String todoWindowTitle();
	@DefaultMessage("Todo title")
	String todoTitleWindowTitle();
	@DefaultMessage("New todo")
	String todoNewWindowTitle();

	/**
	 * The single-event and all-events break titles pair with the two add-break buttons declared
	 * earlier.
	 */
	@DefaultMessage("Break")
	String breaksWindowTitle();
	@DefaultMessage("Break for all")
	String breaksForAllWindowTitle();
	
	@DefaultMessage("Extras")
	String extrasWindowTitle();
	
	@DefaultMessage("Note")
	String noteEventWindowTitle();
	
	@DefaultMessage("Quantity")
	String quantityWindowTitle();

	// DIALOG MESSAGES
	// Warn dialog messages
	@DefaultMessage("Save")
	String saveChangesDialogTitle();
	/**
	 * Save dialog title and text are separate keys, so the title can be a verb while the text asks
	 * a full question.
	 */
	@DefaultMessage("Do you want to save your changes?")
	String saveChangesDialogText();
	
	@DefaultMessage("Delete")
	String deleteEventDialogTitle();
	/**
	 * This is a sentence fragment with no placeholder, so the rest of the sentence has to be
	 * joined to it outside this interface, which fixes the word order for every locale.
	 */
	@DefaultMessage("Are you sure you want to delete the")
	String deleteEventDialogFirstPartText();
	
	@DefaultMessage("Custom fields do not match")
	String customFieldsMismatchDialogTitle();
	@DefaultMessage("All existing custom fields that do not match the new custom fields, will be lost.")
	String customFieldsMismatchDialogText();
	
	@DefaultMessage("Confirm change of booking")
	String confirmBookingChangedDialogTitle();
	/**
	 * The change confirmation text ends without a noun, and the "From time" and "New time" labels
	 * that follow are separate keys for the two time values it refers to.
	 */
	@DefaultMessage("Confirm change for booking")
	String confirmBookingChangedDialogText();
	@DefaultMessage("From time")
	String fromTime();
	@DefaultMessage("New time")
	String newTime();
	
	@DefaultMessage("User already connected")
	String userAlreadyConnectedDialogTitle();
	/**
	 * The session-conflict question is phrased for a yes/no answer, matching the yes and no words
	 * declared earlier.
	 */
	@DefaultMessage("Do you want to close the other session?")
	String userAlreadyConnectedDialogText();
	
	@DefaultMessage("Log out")
	String logOutDialogTitle();
	@DefaultMessage("Are you sure you want to log out?")
	String logOutDialogText();
	
	@DefaultMessage("Session expired")
	String sessionExpiredDialogTitle();
	@DefaultMessage("Your session expired. Please login again.")
	String sessionExpiredDialogText();
	
	@DefaultMessage("Passwords do not match")
	String passwordMismatchDialogTitle();
	/**
	 * The mismatch texts pair with the confirm password label; the confirmation error title below
	 * is a separate key for the same situation.
	 */
	@DefaultMessage("The passwords you introduce do not match.")
	String passwordMismatchDialogText();
	@DefaultMessage("Confirmation error")
	String confirmPasswordFailedDialogTitle();
	
	@DefaultMessage("Welcome")
	String welcomeDialogTitle();
	@DefaultMessage("Welcome to elrelix!")
	String welcomeDialogText();
	
	/**
	 * Under the message-format rules GWT applies to these patterns, a plain single quote starts a
	 * quoted section, so an edit that adds an apostrophe to any text here must write it doubled.
	 */
	@DefaultMessage("You don`t have project permission for this")
	String missingProjectPermissionsDialogTitle();
	@DefaultMessage("You don`t have permission to create bookings for this project.")
	String missingProjectPermissionsCreateBookingsDialogText();
	@DefaultMessage("You don`t have permission to create time reports for this project.")
	String missingProjectPermissionsCreateTimeReportsDialogText();
	
	@DefaultMessage("Involved required")
	String involvedRequiredDialogTitle();
	/**
	 * The involved requirement is stated as at least one, which a caller checks before saving;
	 * this text only explains the rule and enforces nothing.
	 */
	@DefaultMessage("The time report must have at least one involved added.")
	String involvedRequiredTimeReportDialogText();
	
	@DefaultMessage("No object is set")
	String noObjectSetDialogTitle();
	@DefaultMessage("You must select an object before you can choose an object class.")
	String noObjectSetDialogText();
	
	/**
	 * Renaming a method also renames its message key, so any locale property file that translates
	 * it must change in step or the default text is used.
	 */
	@DefaultMessage("Value must not be empty")
	String valueEmtpyWarnDialogTitle();
	@DefaultMessage("You must type a value!")
	String valueEmtpyWarnDialogText();
	@DefaultMessage("Only numeric values accepted")
	String nonNumericValueWarnDialogTitle();
	@DefaultMessage("The value must be a numeric value!")
	String nonNumericValueWarnDialogText();
	
	// Error dialog messages
	@DefaultMessage("Retrieving booking failed")
	String retrieveBookingFailedDialogTitle();
	@DefaultMessage("Retrieving booking time report status failed")
	String retrieveBookingTimeReportStatusFailedDialogTitle();
	@DefaultMessage("Retrieving booking structure failed")
	String retrieveBookingStructureFailedDialogTitle();
	@DefaultMessage("Retrieving booking project info failed")
	String retrieveBookingProjectInfoFailedDialogTitle();
	@DefaultMessage("Could not open time report")
	String retrieveTimeReportFailedDialogTitle();
	/**
	 * The text contains a line break tag, so like the login text it needs HTML rendering to appear
	 * on two lines.
	 */
	@DefaultMessage("The time report could not be found.<br/>It has probably been deleted on the server.")
	String retrieveTimeReportFailedDialogText();
	@DefaultMessage("Retrieving time reports failed")
	String retrieveTimeReportsFailedDialogTitle();
	@DefaultMessage("Retrieving todo failed")
	String retrieveTodoFailedDialogTitle();
	@DefaultMessage("Retrieving todos failed")
	String retrieveTodosFailedDialogTitle();
	@DefaultMessage("Retrieving todo structure failed")
	String retrieveTodoStructureFailedDialogTitle();
	@DefaultMessage("Retrieving contact failed")
	String retrieveContactFailedDialogTitle();
	@DefaultMessage("Cannot retrieve favorites")
	String retrieveFavoritesFailedDialogTitle();
	@DefaultMessage("Retrieving contact company failed")
	String retrieveContactCompanyFailedDialogTitle();
	@DefaultMessage("Error retrieving events")
	String retrieveEventsFailedDialogTitle();
	@DefaultMessage("Cannot get holidays list")
	String retrieveHolidaysFailedDialogTitle();
	@DefaultMessage("Cannot get todos totals")
	String retrieveTodosTotalFailedDialogTitle();
	@DefaultMessage("Cannot get timeReports total")
	String retrieveTimeReportsTotalFailedDialogTitle();
	
	/**
	 * The not-allowed dialog is assembled from pieces: one of the two first-part texts below, then
	 * one of the type words "View" or "Object/Resource"; no placeholder links them.
	 */
	@DefaultMessage("Unable to perform request")
	String createBookingNotAllowedDialogTitle();
	@DefaultMessage("This user cannot create bookings on the")
	String createBookingNotAllowedDialogFirstPartText();
	@DefaultMessage("This user cannot create time reports on the")
	String createTimeReportNotAllowedDialogFirstPartText();
	/**
	 * The type words complete the first-part sentences above, so a translation must read correctly
	 * when appended to them.
	 */
	@DefaultMessage("View")
	String createBookingNotAllowedDialogTypeViewText();
	@DefaultMessage("Object/Resource")
	String createBookingNotAllowedDialogTypeObjectResourceText();
	
	@DefaultMessage("Save booking failed")
	String saveBookingFailedDialogTitle();
	@DefaultMessage("Save todo failed")
	String saveTodoFailedDialogTitle();
	@DefaultMessage("Update shift availability failed")
	String updateShiftFailedDialogTitle();
	@DefaultMessage("Adding favorite failed")
	String saveFavoriteFailedDialogTitle();
	@DefaultMessage("Cannot update contacts")
	String updateContactsFailedDialogTitle();

	@DefaultMessage("Delete event failed")
	String deleteEventFailedDialogTitle();
	@DefaultMessage("Delete todo failed")
	String deleteTodoFailedDialogTitle();
	@DefaultMessage("Remove favorite failed")
	String deleteFavoriteFailedDialogTitle();
	
	@DefaultMessage("Setting todo done failed")
	String setTodoDoneFailedDialogTitle();
	@DefaultMessage("Setting todo declined failed")
	String setTodoDeclinedFailedDialogTitle();
	@DefaultMessage("Hiding todo failed")
	String setTodoHiddenFailedDialogTitle();
	
	// EVENT TYPES
	@DefaultMessage("Ad-hoc time report")
	String timeReportEventType();
	@DefaultMessage("Task")
	String taskEventType();
	@DefaultMessage("Booking")
	String bookingEventType();
	@DefaultMessage("Request")
	String requestEventType();
	/**
	 * "All" is an option in the request recipient list rather than an event type, although it sits
	 * in this group.
	 */
	@DefaultMessage("All")
	String requestUserAllOption();
	@DefaultMessage("Undisclosed Event")
	String undisclosedEventType();
	

	// SEARCH LIST MESSAGES
	@DefaultMessage("Search ...")
	String searchListBoxText();
	
	@DefaultMessage("Search contact ...")
	String searchContactListBoxText();
	
	@DefaultMessage("Search project ...")
	String searchProjectListBoxText();
	
	@DefaultMessage("Search company ...")
	String searchCompanyListBoxText();

	@DefaultMessage("Search object, project, view ...")
	String searchObjectListBoxText();

	@DefaultMessage("Type booking name ...")
	String typeBookingNameListBoxText();
	
	@DefaultMessage("Type task name ...")
	String typeTaskNameListBoxText();
	
	@DefaultMessage("Type request name ...")
	String typeRequestNameListBoxText();
	
	@DefaultMessage("Type title ...")
	String typeTitleListBoxText();
	
	@DefaultMessage("Showing all the matches")
	String showingAllMatchesText();
	/**
	 * The partial-results text is split around the count: "Showing the first", then the number,
	 * then "matches". For 50 hits it reads "Showing the first 50 matches", and translators cannot
	 * reorder the parts.
	 */
	@DefaultMessage("Showing the first")
	String showingMatchesFirstPartText();
	@DefaultMessage("matches")
	String showingMatchesSecondPartText();
	
	/**
	 * Shown instead of the match counts above when nothing is found.
	 */
	@DefaultMessage("No matches found")
	String noMatchesFoundText();
	
	// EVENT SHEET
	@DefaultMessage("Events")
	String eventSheetHeader();
	
	@DefaultMessage("Object")
	String eventSheetTableColObject();
	@DefaultMessage("Time")
	String eventSheetTableColTime();
	@DefaultMessage("Booking")
	String eventSheetTableColBooking();
	@DefaultMessage("Involved")
	String eventSheetTableColInvolved();

	
	// EVENT WINDOW MESSAGES
	@DefaultMessage("Name")
	String eventNameLabel();
	@DefaultMessage("Date")
	String eventDateLabel();
	@DefaultMessage("Start date")
	String eventStartDateLabel();
	@DefaultMessage("End date")
	String eventEndDateLabel();
	@DefaultMessage("Status")
	String eventStatusLabel();
	@DefaultMessage("Checkpoint")
	String eventStageLabel();
	@DefaultMessage("Send to")
	String eventRequestUserLabel();
	@DefaultMessage("Time report")
	String eventTimeReportLabel();
	@DefaultMessage("Project")
	String eventProjectLabel();
	@DefaultMessage("Client")
	String eventClientLabel();
	@DefaultMessage("Contact")
	String eventContactLabel();
	@DefaultMessage("Created by")
	String eventCreatedByLabel();
	@DefaultMessage("Binder")
	String eventBinderLabel();
	@DefaultMessage("Note")
	String eventNoteLabel();
	@DefaultMessage("Handled by")
	String eventResponseByLabel();
	@DefaultMessage("Response note")
	String eventResponseNoteLabel();
	
	/**
	 * Done and not done texts describe time report status for an event; the tree tab "Not done"
	 * earlier is a different key with the same English.
	 */
	@DefaultMessage("Done")
	String eventTimeReportDoneText();
	@DefaultMessage("Not done")
	String eventTimeReportNotDoneText();
	/**
	 * A full sentence, unlike the single-word labels around it.
	 */
	@DefaultMessage("The event lasts multiple days")
	String eventMultipleDaysText();
	
	
	@DefaultMessage("Project")
	String eventTypeProjectLabel();
	@DefaultMessage("Task")
	String eventTypeTaskLabel();
	@DefaultMessage("Request")
	String eventTypeRequestLabel();
	@DefaultMessage("Media order")
	String eventTypeMediaOrderLabel();
	@DefaultMessage("Personnel")
	String eventTypePersonnelLabel();
	@DefaultMessage("Maintenance")
	String eventTypeMaintenanceLabel();
	/**
	 * The event type labels here are shorter forms of the window titles, such as "Media order";
	 * "Undisclosed" also has a longer form, "Undisclosed Event", among the event types.
	 */
	@DefaultMessage("Undisclosed")
	String eventTypeUndisclosedLabel();
	@DefaultMessage("Shift")
	String eventTypeShiftLabel();

	
	// TODO MESSAGES
	@DefaultMessage("Title")
	String todoTitleLabel();
	@DefaultMessage("Note")
	String todoNoteLabel();
	@DefaultMessage("Priority")
	String todoPriorityLabel();
	@DefaultMessage("Assigned to")
	String todoAssignedToLabel();
	@DefaultMessage("Assigned by")
	String todoAssignedByLabel();
	@DefaultMessage("Date")
	String todoDateLabel();
	@DefaultMessage("Time")
	String todoTimeLabel();
	@DefaultMessage("Project")
	String todoProjectLabel();	
	@DefaultMessage("Completed")
	String todoCompletedLabel();
	@DefaultMessage("Declined")
	String todoDeclinedLabel();
	@DefaultMessage("Comments")
	String todoCommentsLabel();
	@DefaultMessage("Related to")
	String todoRelatedToLabel();
	@DefaultMessage("Created")
	String todoCreatedDateLabel();
	
	// CONTACT MESSAGES
	@DefaultMessage("First name")
	String contactFirstNameLabel();
	@DefaultMessage("Last name")
	String contactLastNameLabel();
	@DefaultMessage("Title")
	String contactTitleLabel();
	@DefaultMessage("Company")
	String contactCompanyLabel();
	@DefaultMessage("Category")
	String contactCategoryLabel();
	@DefaultMessage("Type")
	String contactTypeLabel();
	@DefaultMessage("E-mail")
	String contactEmailLabel();
	/**
	 * The website label is the literal text "www", so a locale file may keep it untranslated.
	 */
	@DefaultMessage("www")
	String contactWebsiteLabel();
	@DefaultMessage("Other")
	String contactOtherLabel();
	@DefaultMessage("Home")
	String contactPhoneHomeLabel();
	@DefaultMessage("Work")
	String contactPhoneWorkLabel();
	@DefaultMessage("Mobile")
	String contactPhoneMobileLabel();
	@DefaultMessage("Direct")
	String contactPhoneDirectLabel();
	@DefaultMessage("Fax")
	String contactFaxLabel();
	@DefaultMessage("Address")
	String contactAddressLabel();
	
	// INVOLVED MESSAGES
	@DefaultMessage("Name")
	String involvedObjectNameLabel();
	@DefaultMessage("Class")
	String involvedObjectClassLabel();
	@DefaultMessage("Activity")
	String involvedObjectActivityLabel();
	
	// BREAKS WINDOW MESSAGES
	@DefaultMessage("Title")
	String breakTitleLabel();
	@DefaultMessage("Note")
	String breakNoteLabel();
	
	// USER PASSWORD WINDOW
	@DefaultMessage("Change your password")
	String userPasswordWindowTitle();
	@DefaultMessage("Current password")
	String userPasswordCurrent();
	@DefaultMessage("New password")
	String userPasswordNew();
	@DefaultMessage("Type new password again")
	String userPasswordNewRepeat();
	@DefaultMessage("Change password")
	String userPasswordButtonText();
	
	// PERSONNEL MESSAGES MESSAGES
	@DefaultMessage("Personnel numbers")
	String pmWindowTitle();
	/**
	 * Personnel figure labels; names such as pmHilAtPs are kept as they stand, and each is a
	 * separate key whatever its English text.
	 */
	@DefaultMessage("Difference from normal working hours in period")
	String pmDifferenceFromNorm();
	@DefaultMessage("Difference from normal working hours in month (only timereported)")
	String pmDiffFromNormMonthOnlyTr();
	@DefaultMessage("Hours reduced for unplanned services")
	String pmPeriodBookingHours1();
	@DefaultMessage("Normal working hours in period")
	String pmNormalWhTotalInPeriod();
	@DefaultMessage("Real hours in period")
	String pmRealHoursInPeriod();
	@DefaultMessage("Worked hours in month")
	String pmWorkedHoursInMonth();
	@DefaultMessage("Worked hours in period")
	String pmWorkedHoursInPeriod();
	@DefaultMessage("HIL at period start")
	String pmHilAtPs();
	@DefaultMessage("Normal working hours in month")
	String pmNormalWhMonth();
	@DefaultMessage("Hours worked or credited from vacation etc.")
	String pmHoursWorkedUntilDay();
	@DefaultMessage("HIL used in period")
	String pmHilUsedInPeriod();
	@DefaultMessage("Worked hours in month (only timereported)")
	String pmWorkedHoursMonthOnlyTr();
	@DefaultMessage("Sabbatical used in period")
	String pmSabUsedInPeriod();
	@DefaultMessage("Sabbatical usable at period start")
	String pmSabUsableAtPs();
	@DefaultMessage("Normal working hours")
	String pmNormalWhUntilDay();
	@DefaultMessage("Date for next free week")
	String pmDateForNextFreeweek();
	@DefaultMessage("Date for using sabbatical")
	String pmDateForNextSab();
	@DefaultMessage("Vacation used in period")
	String pmVacUsedInPeriod();
	@DefaultMessage("Worked hours in month (only planned)")
	String pmWorkedHoursMonthOnlyPlanned();
	@DefaultMessage("Vacation usable at period start")
	String pmVacUsableAtPs();
	@DefaultMessage("Training used in period")
	String pmTrainingUsedInPeriod();
	/**
	 * {0} takes the name of the extra, so pmExtraUsedInPeriod("Overtime") gives "Overtime used in
	 * period"; the word order comes from each locale's pattern.
	 */
	@DefaultMessage("{0} used in period")
	String pmExtraUsedInPeriod(String extraName);
	@DefaultMessage("Difference from normal working hours in month")
	String pmDiffFromNormMonth();
	@DefaultMessage("Training usable at period start")
	String pmTrainingUsableAtPs();
	/**
	 * Same placeholder scheme as the used-in-period message: pmExtraUsableAtPs("Overtime") gives
	 * "Overtime usable at period start".
	 */
	@DefaultMessage("{0} usable at period start")
	String pmExtraUsableAtPs(String extraName);
	@DefaultMessage("Freeweek used in period")
	String pmFreeweekUsedInPeriod();
	@DefaultMessage("Freeweek usable at period start")
	String pmFreeweekUsableAtPs();
	@DefaultMessage("Hours surplus")
	String pmHoursSurplusOnDay();
	@DefaultMessage("Difference from normal working hours in month (only planned)")
	String pmDiffFromNormMonthOnlyPlan();
	
	
	// DAY PLAN MESSAGES
	@DefaultMessage("Day Plan")
	String dayPlanHeader();
	
	@DefaultMessage("Tasks")
	String dayPlanSectionHeaderTasks();
	@DefaultMessage("Other")
	String dayPlanSectionHeaderOther();
	
	@DefaultMessage("Name")
	String dayPlanTableColName();
	@DefaultMessage("Time")
	String dayPlanTableColTime();
	@DefaultMessage("Object")
	String dayPlanTableColObject();
	@DefaultMessage("Object class")
	String dayPlanTableColObjectClass();
	
	// TIME DISPLAY
	
	@DefaultMessage("Today")
	String timeToday();
	
	/**
	 * Today, yesterday and tomorrow are fixed words for offsets of zero and one day; the counted
	 * forms below take a number.
	 */
	@DefaultMessage("Yesterday")
	String timeYesterday();
	
	@DefaultMessage("Tomorrow")
	String timeTomorrow();
	
	@DefaultMessage("{0} days ago")
	@AlternateMessage({"one", "{0} day ago"})
	String timeDaysAgo(@PluralCount int days);
	
	/**
	 * Future form of the day count: timeInDays(1) gives "In 1 day" and timeInDays(2) gives "In 2
	 * days".
	 */
	@DefaultMessage("In {0} days")
	@AlternateMessage({"one", "In {0} day"})
	String timeInDays(@PluralCount int days);
	
	/**
	 * Month counts use the same plural selection: timeMonthsAgo(1) gives "1 month ago" and
	 * timeMonthsAgo(6) gives "6 months ago".
	 */
	@DefaultMessage("{0} months ago")
	@AlternateMessage({"one", "{0} month ago"})
	String timeMonthsAgo(@PluralCount int months);
	
	@DefaultMessage("In {0} months")
	@AlternateMessage({"one", "In {0} month"})
	String timeInMonths(@PluralCount int months);
	
	/**
	 * Year counts follow the same scheme, and other locales can add their own plural categories in
	 * their property files.
	 */
	@DefaultMessage("{0} years ago")
	@AlternateMessage({"one", "{0} year ago"})
	String timeYearsAgo(@PluralCount int years);
	
	@DefaultMessage("In {0} years")
	@AlternateMessage({"one", "In {0} year"})
	String timeInYears(@PluralCount int years);
	
	// ALARM PANEL
	@DefaultMessage("with alarm {0} min. before")
	String alarmBefore(int minutes);
	
	/**
	 * {0} takes the provider name, so loginWithExternalButtonText("Google") gives "Login with
	 * Google"; the next key has a fixed name and no placeholder.
	 */
	@DefaultMessage("Login with {0}")
	String loginWithExternalButtonText(String providerName);
	@DefaultMessage("Login with AppleConnect")
	String loginWithAppleConnectButtonText();
	
	// BINDER EDITING
	@DefaultMessage("Create")
	String create();
	/**
	 * Create and Submit are generic words grouped under binder editing, separate from the Save and
	 * Confirm keys earlier.
	 */
	@DefaultMessage("Submit")
	String submit();
	@DefaultMessage("Approvers")
	String approversTabText();
	@DefaultMessage("Add approver ...")
	String addApproverButtonText();
	/**
	 * Label only; the unit or format of the maximum approval time is not part of this text.
	 */
	@DefaultMessage("Maximum Approval Time")
	String maxApprovalLabel();
	@DefaultMessage("Cancel Request")
	String cancelRequestText();
	
	// EDIT REQUEST DIALOG
	@DefaultMessage("Request will be resubmitted for approval")
	String requestWillBeResubmittedDialogTitle();
	/**
	 * Title and text for editing an approved request, which the text says will be resubmitted for
	 * approval; it is phrased as a yes/no question.
	 */
	@DefaultMessage("This request has already been approved. Editing will mean resubmitting it for approval. Do you wish to continue?")
	String requestWillBeResubmittedDialogText();
	
	// EDIT TIMEREPORT ERROR
	@DefaultMessage("Editing Time Report Failed")
	String editTimereportFailedTitle();
	/**
	 * Explains that in and out times of an ad-hoc time report cannot be changed from this view and
	 * must be edited from within the time report itself.
	 */
	@DefaultMessage("Cannot Change Time In/Out For Ad-Hoc Time Report here. Please Edit From Within The Time Report")
	String cannotChangeTimeForAdhocTrText();
	
	// ANALYTICS FRAMEWORK
	@DefaultMessage("Retrieving Chart Data Failed")
	String retrieveChartsFailedDialogTitle();
	
	/**
	 * {0} is the product name, so titleText("X") gives "X Web Client"; the name is passed in
	 * rather than fixed in the text.
	 */
	@DefaultMessage("{0} Web Client")
	String titleText(String productName);

	
	
	
}
