package com.elrelix.webclient.shared;

import com.elrelix.webclient.shared.booking.Booking;
import com.elrelix.webclient.shared.booking.BookingAndStructure;
import com.elrelix.webclient.shared.booking.BookingCommitResponse;
import com.elrelix.webclient.shared.booking.BookingProject;
import com.elrelix.webclient.shared.booking.BookingStructure;
import com.elrelix.webclient.shared.booking.DayPlansInfo;
import com.elrelix.webclient.shared.booking.EventSheetsInfo;
import com.elrelix.webclient.shared.booking.EventsInfo;
import com.elrelix.webclient.shared.contact.Company;
import com.elrelix.webclient.shared.contact.CompanyList;
import com.elrelix.webclient.shared.contact.Contact;
import com.elrelix.webclient.shared.contact.ContactList;
import com.elrelix.webclient.shared.exceptions.ConnectionException;
import com.elrelix.webclient.shared.exceptions.FWControlledError;
import com.elrelix.webclient.shared.exceptions.UserConnectedException;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.elrelix.webclient.shared.timereport.TimeReport;
import com.elrelix.webclient.shared.timereport.TimeReportsList;
import com.elrelix.webclient.shared.timereport.TravelExpenseSheet;
import com.elrelix.webclient.shared.user.Favorites;
import com.elrelix.webclient.shared.user.PMData;
import com.elrelix.webclient.shared.user.User;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.Date;
import java.util.List;

/**
 * Resolved against the GWT module base URL to form the address the generated proxy posts to, so
 * the server servlet has to be mapped at this same path.
 */
@RemoteServiceRelativePath("fwWebService")
public interface FWWebService extends RemoteService {

  /**
   * Needs no session id argument, unlike most calls below.
   */
  ServerInfo getServerInfo() throws ConnectionException;

  /**
   * Only login declares UserConnectedException; like the other declared checked exceptions it
   * reaches the async caller through onFailure.
   */
  User login(String username, String password, String language, Boolean acceptsToS,
      SessionBehavior sessionBehavior, String browserDescription, String timezone)
      throws ConnectionException, UserConnectedException;

  String loginWithExternal() throws ConnectionException;

  String loginWithAppleConnect() throws ConnectionException;

  Boolean logout(String sessionId) throws ConnectionException;

  Boolean invitation(String invitationId, String password) throws ConnectionException;

  /**
   * Two ways to fetch the user: one from an explicit session id argument, the next with no
   * argument at all.
   */
  User getUserFromSessionId(String sessionId) throws ConnectionException;

  User getUserFromSession() throws ConnectionException;

  Favorites getFavorites(String sessionId) throws ConnectionException;

  Boolean setFavorites(String sessionId, Favorites favorites) throws ConnectionException;

  Boolean addFavorite(String sessionId, Favorites.FavoriteType favoriteType, String objectId,
      FWObjectTypeHelper.FWObjectType objectType) throws ConnectionException;

  Boolean removeFavorite(String sessionId, Favorites.FavoriteType favoriteType, String objectId,
      FWObjectTypeHelper.FWObjectType objectType) throws ConnectionException;

  /**
   * Declared with primitive boolean; the async side uses AsyncCallback<Boolean> because type
   * arguments take only boxed types.
   */
  boolean changePassword(String sessionId, String oldPwd, String newPwd)
      throws ConnectionException;

  /**
   * Identifies the user by username rather than by session id.
   */
  boolean changeExpiredPassword(String username, String oldPwd, String newPwd)
      throws ConnectionException;

  // CONTACTS

  List<ContactList> getContactList(String sessionId) throws ConnectionException;

  /**
   * Overloads the one-argument getContactList; GWT RPC tells the two apart by parameter types, and
   * the async interface mirrors both.
   */
  List<ContactList> getContactList(String sessionId, Contact.ContactType[] filterType)
      throws ConnectionException;

  /**
   * Returns void, which the async side maps to AsyncCallback<Void>.
   */
  void updateContactList(String sessionId) throws ConnectionException;

  Contact getContactDetails(String sessionId, String contactId, String customFieldValue)
      throws ConnectionException;

  /**
   * The strictMatch flag exists only on this suggest call, not on the other suggest methods.
   */
  List<ContactList> getContactsSuggest(String sessionId, String search, int maxResults,
      Contact.ContactType[] filterType, boolean strictMatch) throws ConnectionException;

  List<ContactList> getContactCompaniesSuggest(String sessionId, String search, int maxResults,
      Contact.ContactType[] filterType) throws ConnectionException;

  List<CompanyList> getCompaniesSuggest(String sessionId, String search, int maxResults)
      throws ConnectionException;

  List<CompanyList> getCompanyList(String sessionId) throws ConnectionException;

  Company getCompanyDetails(String sessionId, String companyId, String customFieldValue)
      throws ConnectionException;

  String getContactCompanyId(String sessionId, String contactId) throws ConnectionException;

  String commitContact(String sessionId, Contact contact) throws ConnectionException;

  //TODOS

  List<ToDo> getTodos(String sessionId) throws ConnectionException;

  ToDo getTodo(String sessionId, ToDo todo) throws ConnectionException;

  Integer getTodosTotal(String sessionId) throws ConnectionException;

  TodoStructure getTodoStructure(String sessionId) throws ConnectionException;

  String commitTodo(String sessionId, ToDo todo) throws ConnectionException;

  Boolean setTodoIsDone(String sessionId, ToDo todo, boolean done) throws ConnectionException;

  Boolean setTodoIsDeclined(String sessionId, ToDo todo, boolean declined)
      throws ConnectionException;

  Boolean setTodoIsHidden(String sessionId, ToDo todo, boolean hidden) throws ConnectionException;

  Boolean deleteTodo(String sessionId, ToDo todo) throws ConnectionException;

  //TIMEREPORTS
  
  List<TimeReportsList> getNotDoneTimeReports(String sessionId, String userId)
      throws ConnectionException;

  List<TimeReportsList> getRecentTimeReports(String sessionId, String userId)
      throws ConnectionException;

  List<TimeReportsList> getTravelExpenses(String sessionId, String userId)
      throws ConnectionException;

  Integer getNotDoneTimeReportsTotal(String sessionId, String userId)
      throws ConnectionException;

  TimeReport getTimeReportDetails(String sessionId, String bookingId, String day,
      Boolean calledFromTravelExpenses, String travelExpenseId) throws ConnectionException;

  /**
   * Declares FWControlledError beside ConnectionException, as do validateTravelExpenseSheet and
   * setBookingAcceptStatus; the async versions declare neither, so both arrive through onFailure.
   */
  String commitTimeReport(String sessionId, TimeReport tr) throws ConnectionException,
      FWControlledError;

  /**
   * Returns a TravelExpenseSheet, the same type it receives.
   */
  TravelExpenseSheet validateTravelExpenseSheet(String sessionId, TravelExpenseSheet tes)
      throws ConnectionException, FWControlledError;
  //SCHEDULING

  EventSheetsInfo getEventSheet(String sessionId, String objectId,
      FWObjectTypeHelper.FWObjectType objectType, String day) throws ConnectionException;

  /**
   * getEvents and getDayPlans take a list of day strings, while getEventSheet takes a single day.
   */
  EventsInfo getEvents(String sessionId, String objectId, FWObjectTypeHelper.FWObjectType objectType,
      List<String> days) throws ConnectionException;

  DayPlansInfo getDayPlans(String sessionId, String objectId, FWObjectTypeHelper.FWObjectType objectType,
      List<String> days) throws ConnectionException;

  // - BOOKING
  Boolean getBookingTimeReportStatus(String sessionId, String bookingId, String bookingLineID,
      String day) throws ConnectionException;

  Booking getBooking(String sessionId, String bookingId, String bookingLineID, String day)
      throws ConnectionException;

  BookingStructure getBookingStructures(String sessionId) throws ConnectionException;

  BookingAndStructure getBookingAndStructures(String sessionId, String bookingId, String bookingLineID,
      String day) throws ConnectionException;

  BookingProject getBookingProject(String sessionId, String projectId) throws ConnectionException;

  /**
   * Unlike commitContact, commitTodo, commitTimeReport and commitProject, which return a String,
   * this commit returns a BookingCommitResponse.
   */
  BookingCommitResponse commitBooking(String sessionId, Booking booking) throws ConnectionException;

  /**
   * Addresses a booking by booking id and booking line id, as setBookingAcceptStatus does;
   * getBooking adds a day string.
   */
  Boolean deleteBooking(String sessionId, String bookingId, String bookingLineId) throws ConnectionException;

  ShiftAvailability updateShiftAvailability(String sessionId, String eventId, boolean userIsAvailable)
      throws ConnectionException;

  void setBookingAcceptStatus(String sessionId, String bookingId, String bookingLineId, boolean acceptStatus)
      throws ConnectionException, FWControlledError;

  void setBookingNote(String sessionId, String bookingId, String note) throws ConnectionException;

  //- PROJECT
  List<Project> getProjectList(String sessionId) throws ConnectionException;

  ProjectDetails getProjectDetails(String sessionId, String id) throws ConnectionException;

  /**
   * The limit is a plain int passed through to the server with the query text.
   */
  List<Project> getProjectSuggest(String sessionId, String query, int limit)
      throws ConnectionException;

  String commitProject(String sessionId, ProjectDetails projectDetails) throws ConnectionException;

  //MISC
  String getObjects(String sessionId) throws ConnectionException;

  /**
   * The only method here that declares no checked exception; it also takes no session id.
   */
  List<Holiday> getHolidays();

  /**
   * Passes a java.util.Date, which GWT RPC can serialize, rather than the day strings the
   * scheduling calls use.
   */
  PMData getPmNumbers(String sessionId, Date date) throws ConnectionException;

  void setDeclinedNote(String sessionId, String eventId, String bookingLineId, String note)
      throws ConnectionException;

  /**
   * getChartList and getDashboardList name their session argument session; GWT matches methods by
   * name and parameter types, so the parameter name has no effect.
   */
  List<FWChart> getChartList(String session) throws ConnectionException;

  List<Dashboard> getDashboardList(String session) throws ConnectionException;

}
