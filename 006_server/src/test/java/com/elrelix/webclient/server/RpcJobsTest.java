package com.elrelix.webclient.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrelix.webclient.shared.ToDo;
import com.elrelix.webclient.shared.contact.Contact;
import com.elrelix.webclient.shared.objectsandstructures.FWObjectTypeHelper.FWObjectType;
import com.elrelix.webclient.shared.timereport.TravelExpenseDrive;
import com.elrelix.webclient.shared.timereport.TravelExpenseExpense;
import com.elrelix.webclient.shared.timereport.TravelExpenseSheet;
import com.elrelix.webclient.shared.user.Favorites;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of the RPC service, each through real GWT-RPC requests, against the FW server stand-in. */
class RpcJobsTest {

    private static final Class<?>[] SESSION = {String.class};
    private WebClientEnv.Browser browser;
    private String sid;

    @BeforeEach
    void login() throws Exception {
        browser = new WebClientEnv.Browser(WebClientEnv.get().base);
        sid = browser.login("demo", "demo");
    }

    private static void ok(String response, String... expected) {
        assertTrue(response.startsWith("//OK"), response);
        for (String e : expected) {
            assertTrue(response.contains(e), "missing " + e + " in " + response);
        }
    }

    @Test
    void contactSuggestionsHideContactsOwnedByOthersAndCompaniesCarryTheirContacts() throws Exception {
        String suggest = browser.rpc("getContactsSuggest",
                new Class<?>[] {String.class, String.class, int.class, Contact.ContactType[].class, boolean.class},
                sid, "e", 10, null, false);
        ok(suggest, "Ann Lee", "Acme Ltd");
        assertFalse(suggest.contains("Cleo Ray"), "a contact owned by another user is not suggested");

        ok(browser.rpc("getCompanyDetails", new Class<?>[] {String.class, String.class, String.class}, sid, "CO1", ""),
                "Acme Ltd", "Ann Lee", "1 Harbour Road, Oslo");
        ok(browser.rpc("getCompaniesSuggest", new Class<?>[] {String.class, String.class, int.class}, sid, "bir", 5),
                "Birch AB");
    }

    @Test
    void contactSuggestionsFromTheCacheNeedTheRightToSeeContacts() throws Exception {
        SessionsPool.getUserFromSessionId(sid).getProfile().setProperties(new ArrayList<>());
        String contacts = browser.rpc("getContactsSuggest",
                new Class<?>[] {String.class, String.class, int.class, Contact.ContactType[].class, boolean.class},
                sid, "e", 10, null, false);
        assertTrue(contacts.startsWith("//EX") && !contacts.contains("Ann Lee"), contacts);
        String companies = browser.rpc("getContactCompaniesSuggest",
                new Class<?>[] {String.class, String.class, int.class, Contact.ContactType[].class}, sid, "a", 10, null);
        assertTrue(companies.startsWith("//EX") && !companies.contains("Acme Ltd"), companies);
    }

    @Test
    void markingATodoDoneReachesTheServer() throws Exception {
        ok(browser.rpc("getTodos", SESSION, sid), "Call Ann about the shoot");
        ok(browser.rpc("getTodoStructure", SESSION, sid), "Send the offer to Birch");
        ToDo todo = new ToDo();
        todo.setId("T1");
        todo.setAssignedToID("U1");
        todo.setLinkedToID("");
        ok(browser.rpc("setTodoIsDone", new Class<?>[] {String.class, ToDo.class, boolean.class}, sid, todo, true));

        String todos = browser.post("/api/json", "<Body><Request>GetTodos</Request><sessionID>" + sid + "</sessionID></Body>").body();
        assertTrue(todos.matches("(?s).*\"done\":\"1\"[^}]*\"todoID\":\"T1\".*"), todos);
    }

    @Test
    void timeReportsAndTravelExpenseSheetsAreValidatedByTheServer() throws Exception {
        ok(browser.rpc("getNotDoneTimeReports", new Class<?>[] {String.class, String.class}, sid, "U1"),
                "Shoot in Studio A", "B1");
        // the stand-in's sheet: 120 km at 0.50, 25 taxi, 2 days of per diem less a breakfast, 40 advance
        ok(browser.rpc("getTravelExpenses", new Class<?>[] {String.class, String.class}, sid, "U1"), "Oslo", "60.00", "117.00");

        TravelExpenseSheet sheet = new TravelExpenseSheet();
        sheet.setStartDateAndTime(LocalDate.now() + " 08:00:00");
        sheet.setStopDateAndTime(LocalDate.now() + " 18:00:00");
        TravelExpenseDrive drive = new TravelExpenseDrive();
        drive.setKm(200);
        drive.setOwnCar(true);
        sheet.getDrives().add(drive);
        TravelExpenseExpense expense = new TravelExpenseExpense();
        expense.setAmount("12.5");
        sheet.getExpenses().add(expense);
        Class<?>[] validate = {String.class, TravelExpenseSheet.class};

        String refused = browser.rpc("validateTravelExpenseSheet", validate, sid, sheet);
        assertTrue(refused.startsWith("//EX") && refused.contains("FWControlledError") && refused.contains("destinationMissing"), refused);

        sheet.setDestination("Bergen");
        ok(browser.rpc("validateTravelExpenseSheet", validate, sid, sheet), "Bergen", "100.00", "112.50");
    }

    @Test
    void eventsOfADayAndABookingWithAcceptAndNote() throws Exception {
        List<String> days = new ArrayList<String>();
        days.add(LocalDate.now().toString());
        ok(browser.rpc("getEvents", new Class<?>[] {String.class, String.class, FWObjectType.class, List.class},
                sid, "U1", FWObjectType.USER1, days), "Shoot in Studio A");

        Class<?>[] accept = {String.class, String.class, String.class, boolean.class};
        String declined = browser.rpc("setBookingAcceptStatus", accept, sid, "B2", "LB2", false);
        assertTrue(declined.startsWith("//EX") && declined.contains("mandatoryNoteWhenDeclining")
                && declined.contains("Decline Note Required"), declined);
        ok(browser.rpc("setBookingAcceptStatus", accept, sid, "B1", "LB1", true));
        ok(browser.rpc("setBookingNote", new Class<?>[] {String.class, String.class, String.class}, sid, "B1", "Bring the tripod"));

        ok(browser.rpc("getBooking", new Class<?>[] {String.class, String.class, String.class, String.class},
                sid, "B1", "LB1", LocalDate.now().toString()), "Bring the tripod", "Ann Lee");
        String events = browser.post("/api/json", "<Body><Request>GetEvents</Request><sessionID>" + sid + "</sessionID></Body>").body();
        assertTrue(events.matches("(?s).*\"acceptStatus\":\"1\"[^}]*\"eventID\":\"B1\".*")
                || events.matches("(?s).*\"eventID\":\"B1\"[^}]*\"acceptStatus\":\"1\".*"), events);
    }

    @Test
    void aBookingProjectComesWithItsClientAndBinders() throws Exception {
        ok(browser.rpc("getBookingProject", new Class<?>[] {String.class, String.class}, sid, "P1"),
                "Spring campaign", "Ann Lee", "Acme Ltd", "CO1", "Pre-production", "Casting", "BI1");
    }

    @Test
    void theHolidaysSentWithTheLoginAreListed() throws Exception {
        ok(browser.rpc("getHolidays", new Class<?>[0]), LocalDate.now().getYear() + "-12-24", "Christmas Eve", "Christmas Day");
    }

    @Test
    void aFavoriteAddedIsListedWithTheFavorites() throws Exception {
        ok(browser.rpc("addFavorite", new Class<?>[] {String.class, Favorites.FavoriteType.class, String.class, FWObjectType.class},
                sid, Favorites.FavoriteType.FORADDINGTOEVENTS, "M1", FWObjectType.MACHINE));
        ok(browser.rpc("getFavorites", SESSION, sid), "M1", "R1");
    }

    @Test
    void theFavoritesAreSavedInOneWellFormedRequest() throws Exception {
        ok(browser.rpc("setFavorites", new Class<?>[] {String.class, Favorites.class}, sid, new Favorites()));
    }

    @Test
    void dashboardsShowTheBookedHoursOfEachDay() throws Exception {
        ok(browser.rpc("getDashboardList", SESSION, sid), "Bookings", "Booked hours per day", LocalDate.now().toString());
    }
}
