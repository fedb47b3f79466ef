/*
 * Callback-based counterpart of FWWebService that client code calls. Each method mirrors the
 * synchronous one with the same parameters, returns void, and takes an AsyncCallback typed with
 * the boxed synchronous return type; the result arrives later through onSuccess, and any failure,
 * including the checked exceptions the synchronous interface declares, through onFailure. An
 * instance is obtained from GWT.create(FWWebService.class), and adding or changing a method
 * requires the same change in both interfaces or GWT compilation fails.
 */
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
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper;
import com.elrelix.webclient.shared.timereport.TimeReport;
import com.elrelix.webclient.shared.timereport.TimeReportsList;
import com.elrelix.webclient.shared.timereport.TravelExpenseSheet;
import com.elrelix.webclient.shared.user.Favorites;
import com.elrelix.webclient.shared.user.PMData;
import com.elrelix.webclient.shared.user.User;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Date;
import java.util.List;

public interface FWWebServiceAsync {

  /**
   * Calls return at once; code that needs the result must run inside the callback, not after the
   * call.
   */
  void getServerInfo(AsyncCallback<ServerInfo> callback);

  /**
   * Neither ConnectionException nor UserConnectedException appears here; onFailure receives them
   * as Throwable, and instanceof checks tell them apart.
   */
  void login(String username, String password, String language, Boolean acceptsToS,
      SessionBehavior sessionBehavior, String browserDescription, String timezone,
      AsyncCallback<User> callback);

  /**
   * The two external login variants deliver a String; the ConnectionException declared on the
   * synchronous side surfaces in onFailure here.
   */
  void loginWithExternal(AsyncCallback<String> callback);

  void loginWithAppleConnect(AsyncCallback<String> callback);

  void logout(String sessionId, AsyncCallback<Boolean> callback);

  void invitation(String invitationId, String password, AsyncCallback<Boolean> callback);

  void getUserFromSessionId(String sessionId, AsyncCallback<User> callback);

  void getUserFromSession(AsyncCallback<User> callback);

  void getFavorites(String sessionId, AsyncCallback<Favorites> callback);

  void setFavorites(String sessionId, Favorites favorites, AsyncCallback<Boolean> callback);

  /**
   * Parameter names differ from the synchronous side (session, type); GWT pairs methods by name
   * and parameter types, so only the order and types must agree.
   */
  void addFavorite(String session, Favorites.FavoriteType type, String objectId,
      FWObjectTypeHelper.FWObjectType objectType, AsyncCallback<Boolean> callback);

  void removeFavorite(String session, Favorites.FavoriteType type, String objectId,
      FWObjectTypeHelper.FWObjectType objectType, AsyncCallback<Boolean> callback);

  /**
   * The synchronous method returns primitive boolean, boxed here to Boolean because type arguments
   * cannot be primitive.
   */
  void changePassword(String sessionId, String oldPwd, String newPwd, AsyncCallback<Boolean> callback);

  void changeExpiredPassword(String username, String oldPwd, String newPwd,
      AsyncCallback<Boolean> callback);

  // CONTACT

  void getContactList(String sessionId, AsyncCallback<List<ContactList>> callback);

  /**
   * Overloads must be mirrored one for one: each getContactList variant here pairs with the one of
   * identical parameter types.
   */
  void getContactList(String sessionId, Contact.ContactType[] filterType,
      AsyncCallback<List<ContactList>> callback);

  /**
   * A void synchronous return becomes AsyncCallback<Void>, whose onSuccess receives null.
   */
  void updateContactList(String sessionId, AsyncCallback<Void> callback);

  void getContactDetails(String sessionId, String contactId, String customFieldValue,
      AsyncCallback<Contact> callback);

  /**
   * strictMatch sits just before the callback, matching its position in the synchronous signature.
   */
  void getContactsSuggest(String sessionId, String search, int maxResults,
      Contact.ContactType[] filterType, boolean strictMatch, AsyncCallback<List<ContactList>> callback);

  void getContactCompaniesSuggest(String sessionId, String search, int maxResults,
      Contact.ContactType[] filterType, AsyncCallback<List<ContactList>> callback);

  void getCompaniesSuggest(String sessionId, String search, int maxResults,
      AsyncCallback<List<CompanyList>> callback);

  void getCompanyList(String sessionId, AsyncCallback<List<CompanyList>> callback);

  void getCompanyDetails(String sessionId, String companyId, String customFieldValue,
      AsyncCallback<Company> callback);

  void getContactCompanyId(String sessionId, String contactId, AsyncCallback<String> callback);

  void commitContact(String sessionId, Contact contact, AsyncCallback<String> callback);

  // TODOS

  void getTodos(String sessionId, AsyncCallback<List<ToDo>> callback);

  void getTodo(String sessionId, ToDo todo, AsyncCallback<ToDo> callback);

  void getTodosTotal(String sessionId, AsyncCallback<Integer> callback);

  void getTodoStructure(String sessionId, AsyncCallback<TodoStructure> callback);

  void commitTodo(String sessionId, ToDo todo, AsyncCallback<String> callback);

  /**
   * Separate RPCs issued back to back are independent requests, so their callbacks need not arrive
   * in call order.
   */
  void setTodoIsDone(String sessionId, ToDo todo, boolean done, AsyncCallback<Boolean> callback);

  void setTodoIsDeclined(String sessionId, ToDo todo, boolean declined,
      AsyncCallback<Boolean> callback);

  void setTodoIsHidden(String sessionId, ToDo todo, boolean hidden, AsyncCallback<Boolean> callback);

  void deleteTodo(String sessionId, ToDo todo, AsyncCallback<Boolean> callback);
  
  //TIMEREPORTS

  void getNotDoneTimeReports(String sessionId, String userId,
      AsyncCallback<List<TimeReportsList>> callback);

  void getRecentTimeReports(String sessionId, String userId,
      AsyncCallback<List<TimeReportsList>> callback);

  void getTravelExpenses(String sessionId, String userId,
      AsyncCallback<List<TimeReportsList>> callback);

  void getNotDoneTimeReportsTotal(String sessionId, String userId,
      AsyncCallback<Integer> callback);

  void getTimeReportDetails(String sessionId, String bookingId, String day,
      Boolean calledFromTravelExpenses, String travelExpenseId, AsyncCallback<TimeReport> callback);

  /**
   * FWControlledError from the synchronous commitTimeReport reaches this callback's onFailure, not
   * onSuccess; the same holds for validateTravelExpenseSheet and setBookingAcceptStatus.
   */
  void commitTimeReport(String sessionId, TimeReport tr, AsyncCallback<String> callback);

  void validateTravelExpenseSheet(String sessionId, TravelExpenseSheet tes,
      AsyncCallback<TravelExpenseSheet> callback);

  //SCHEDULING

  void getEventSheet(String sessionId, String objectId, FWObjectTypeHelper.FWObjectType objectType,
      String day, AsyncCallback<EventSheetsInfo> callback);

  /**
   * Takes the whole list of days in one request, unlike getEventSheet, which takes one day per
   * call.
   */
  void getEvents(String sessionId, String objectId, FWObjectTypeHelper.FWObjectType objectType,
      List<String> days, AsyncCallback<EventsInfo> callback);

  void getDayPlans(String sessionId, String objectId, FWObjectTypeHelper.FWObjectType objectType,
      List<String> days, AsyncCallback<DayPlansInfo> callback);

  // - BOOKING
  void getBookingTimeReportStatus(String sessionId, String bookingId, String bookingLineID,
      String day, AsyncCallback<Boolean> callback);

  void getBooking(String sessionId, String bookingId, String bookingLineID, String day,
      AsyncCallback<Booking> callback);

  void getBookingStructures(String sessionId, AsyncCallback<BookingStructure> callback);

  void getBookingAndStructures(String sessionId, String bookingId, String bookingLineID, String day,
      AsyncCallback<BookingAndStructure> callback);

  void getBookingProject(String sessionId, String projectId, AsyncCallback<BookingProject> callback);

  /**
   * The callback receives a BookingCommitResponse, not the String that the other commit calls
   * deliver.
   */
  void commitBooking(String sessionId, Booking booking, AsyncCallback<BookingCommitResponse> callback);

  void deleteBooking(String sessionId, String bookingId, String bookingLineId, AsyncCallback<Boolean> callback);

  void updateShiftAvailability(String sessionId, String eventId, boolean userIsAvailable,
      AsyncCallback<ShiftAvailability> callback);

  /**
   * Declared with AsyncCallback<Void>: onSuccess carries no data, so the callback signals only
   * completion or failure.
   */
  void setBookingAcceptStatus(String sessionId, String bookingId, String bookingLineId, boolean acceptStatus,
      AsyncCallback<Void> callback);

  void setBookingNote(String sessionId, String bookingId, String note, AsyncCallback<Void> callback);

  //- PROJECT
  void getProjectList(String sessionId, AsyncCallback<List<Project>> callback);

  void getProjectDetails(String sessionId, String id, AsyncCallback<ProjectDetails> callback);

  void getProjectSuggest(String sessionId, String query, int limit,
      AsyncCallback<List<Project>> callback);

  void commitProject(String sessionId, ProjectDetails projectDetails, AsyncCallback<String> callback);

  //MISC
  void getObjects(String sessionId, AsyncCallback<String> callback);

  /**
   * Has no parameter but the callback; although the synchronous getHolidays declares no checked
   * exception, network or server failures still arrive through onFailure.
   */
  void getHolidays(AsyncCallback<List<Holiday>> callback);

  void getPmNumbers(String sessionId, Date date, AsyncCallback<PMData> callback);

  void setDeclinedNote(String sessionId, String eventId, String bookingLineId, String note,
      AsyncCallback<Void> callback);

  /**
   * Like every method here, the callback is the final parameter, where GWT requires it.
   */
  void getChartList(String session, AsyncCallback<List<FWChart>> callback);
  
  void getDashboardList(String session, AsyncCallback<List<Dashboard>> callback);

}
