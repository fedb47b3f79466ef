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

/**
 * Async pair of FWWebService. Each method matches one there, with the return type moved into the
 * final AsyncCallback parameter. Parameter types and order must match exactly.
 */
public interface FWWebServiceAsync {

  void getServerInfo(AsyncCallback<ServerInfo> callback);

  /**
   * Failures such as UserConnectedException arrive through callback.onFailure rather than being
   * thrown.
   */
  void login(String userName, String password, String deviceId, Boolean rememberMe,
      SessionBehavior sessionBehavior, String clientInfo, String clientVersion,
      AsyncCallback<User> callback);

  void loginWithExternal(AsyncCallback<String> callback);

  void loginWithAppleConnect(AsyncCallback<String> callback);

  void logout(String sessionId, AsyncCallback<Boolean> callback);

  void invitation(String sessionId, String email, AsyncCallback<Boolean> callback);

  void getUserFromSessionId(String sessionId, AsyncCallback<User> callback);

  void getUserFromSession(AsyncCallback<User> callback);

  void getFavorites(String sessionId, AsyncCallback<Favorites> callback);

  void setFavorites(String sessionId, Favorites favorites, AsyncCallback<Boolean> callback);

  /**
   * Parameter names differ from the sync interface, but only types and order have to line up.
   */
  void addFavorite(String session, Favorites.FavoriteType type, String objectId,
      FWObjectTypeHelper.FWObjectType objectType, AsyncCallback<Boolean> callback);

  void removeFavorite(String session, Favorites.FavoriteType type, String objectId,
      FWObjectTypeHelper.FWObjectType objectType, AsyncCallback<Boolean> callback);

  /**
   * Primitive boolean on the sync side is boxed as Boolean here.
   */
  void changePassword(String sessionId, String oldPwd, String newPwd, AsyncCallback<Boolean> callback);

  void changeExpiredPassword(String sessionId, String oldPwd, String newPwd,
      AsyncCallback<Boolean> callback);

  // CONTACT

  void getContactList(String sessionId, AsyncCallback<List<ContactList>> callback);

  /**
   * Mirrors the overloaded getContactList. Removing either overload on one side breaks the
   * pairing.
   */
  void getContactList(String sessionId, Contact.ContactType[] filterType,
      AsyncCallback<List<ContactList>> callback);

  void updateContactList(String sessionId, AsyncCallback<Void> callback);

  void getContactDetails(String sessionId, String contactDetailsID, String customerId,
      AsyncCallback<Contact> callback);

  void getContactsSuggest(String sessionId, String search, int maxResults,
      Contact.ContactType[] filterType, boolean useCache, AsyncCallback<List<ContactList>> callback);

  void getContactCompaniesSuggest(String sessionId, String search, int maxResults,
      Contact.ContactType[] filterType, AsyncCallback<List<ContactList>> callback);

  void getCompaniesSuggest(String sessionId, String search, int maxResults,
      AsyncCallback<List<CompanyList>> callback);

  void getCompanyList(String sessionId, AsyncCallback<List<CompanyList>> callback);

  void getCompanyDetails(String sessionId, String companyId, String customerId,
      AsyncCallback<Company> callback);

  void getContactCompanyId(String sessionId, String contactId, AsyncCallback<String> callback);

  void commitContact(String sessionId, Contact contact, AsyncCallback<String> callback);

  // TODOS

  void getTodos(String sessionId, AsyncCallback<List<ToDo>> callback);

  void getTodo(String sessionId, ToDo todo, AsyncCallback<ToDo> callback);

  void getTodosTotal(String sessionId, AsyncCallback<Integer> callback);

  void getTodoStructure(String sessionId, AsyncCallback<TodoStructure> callback);

  void commitTodo(String sessionId, ToDo todo, AsyncCallback<String> callback);

  void setTodoIsDone(String sessionId, ToDo todo, boolean done, AsyncCallback<Boolean> callback);

  void setTodoIsDeclined(String sessionId, ToDo todo, boolean declined,
      AsyncCallback<Boolean> callback);

  void setTodoIsHidden(String sessionId, ToDo todo, boolean hidden, AsyncCallback<Boolean> callback);

  void deleteTodo(String sessionId, ToDo todo, AsyncCallback<Boolean> callback);
  
  //TIMEREPORTS

  void getNotDoneTimeReports(String sessionId, String customerId,
      AsyncCallback<List<TimeReportsList>> callback);

  void getRecentTimeReports(String sessionId, String customerId,
      AsyncCallback<List<TimeReportsList>> callback);

  void getTravelExpenses(String sessionId, String customerId,
      AsyncCallback<List<TimeReportsList>> callback);

  void getNotDoneTimeReportsTotal(String sessionId, String customerId,
      AsyncCallback<Integer> callback);

  void getTimeReportDetails(String sessionId, String timereportID, String groupID,
      Boolean showDoneReports, String groupTitle, AsyncCallback<TimeReport> callback);

  /**
   * FWControlledError, declared on the sync method, is delivered to onFailure.
   */
  void commitTimeReport(String sessionId, TimeReport tr, AsyncCallback<String> callback);

  void validateTravelExpenseSheet(String sessionId, TravelExpenseSheet tes,
      AsyncCallback<TravelExpenseSheet> callback);

  //SCHEDULING

  void getEventSheet(String sessionId, String startMonth, FWObjectTypeHelper.FWObjectType type,
      String id, AsyncCallback<EventSheetsInfo> callback);

  void getEvents(String sessionId, String month, FWObjectTypeHelper.FWObjectType type,
      List<String> plainCalendarFilterIds, AsyncCallback<EventsInfo> callback);

  void getDayPlans(String sessionId, String month, FWObjectTypeHelper.FWObjectType type,
      List<String> plainCalendarFilterIds, AsyncCallback<DayPlansInfo> callback);

  // - BOOKING
  void getBookingTimeReportStatus(String sessionId, String teData, String teDetails,
      String bookingGroup, AsyncCallback<Boolean> boolean1);

  void getBooking(String sessionId, String groupId, String bookingID, String eventId,
      AsyncCallback<Booking> callback);

  void getBookingStructures(String sessionId, AsyncCallback<BookingStructure> callback);

  void getBookingAndStructures(String sessionId, String booking, String bookingID, String eventId,
      AsyncCallback<BookingAndStructure> callback);

  void getBookingProject(String sessionId, String projectId, AsyncCallback<BookingProject> callback);

  void commitBooking(String sessionId, Booking booking, AsyncCallback<BookingCommitResponse> callback);

  void deleteBooking(String sessionId, String id, String resolve, AsyncCallback<Boolean> callback);

  void updateShiftAvailability(String sessionId, String id, boolean isAvailable,
      AsyncCallback<ShiftAvailability> callback);

  /**
   * The sync version returns void, so the callback type is Void and success carries null.
   */
  void setBookingAcceptStatus(String sessionId, String latest, String id, boolean refuse,
      AsyncCallback<Void> callback);

  void setBookingNote(String sessionId, String id, String notes, AsyncCallback<Void> callback);

  //- PROJECT
  void getProjectList(String sessionId, AsyncCallback<List<Project>> callback);

  void getProjectDetails(String sessionId, String id, AsyncCallback<ProjectDetails> callback);

  void getProjectSuggest(String sessionId, String collaboration, int i,
      AsyncCallback<List<Project>> callback);

  void commitProject(String sessionId, ProjectDetails projectDetails, AsyncCallback<String> callback);

  //MISC
  void getObjects(String sessionId, AsyncCallback<String> callback);

  void getHolidays(AsyncCallback<List<Holiday>> callback);

  void getPmNumbers(String sessionId, Date date, AsyncCallback<PMData> callback);

  void setDeclinedNote(String session, String booking, String id, String text,
      AsyncCallback<Void> callback);

  void getChartList(String session, AsyncCallback<List<FWChart>> callback);
  
  void getDashboardList(String session, AsyncCallback<List<Dashboard>> callback);

}
