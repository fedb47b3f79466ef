// Stand-in for the FW server (see FwServer): the small in-memory data set it answers from.
package stubs.fwserver;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubs.fwserver.FwServer.Rec;

final class Data {

    static final String[] FAVORITE_GROUPS = {"FavoritesForViewingEvents", "FavoritesForAddingToEvents", "FavoritesForAddingToExtras"};
    static final double KM_RATE = 0.5;
    static final double PER_DIEM = 40;
    static final double PER_DIEM_ABROAD = 60;

    final Map<String, Rec> users = new LinkedHashMap<>();
    final List<Rec> objects = new ArrayList<>();
    final List<Rec> objectClasses = new ArrayList<>();
    final Map<String, Map<String, List<String>>> favorites = new LinkedHashMap<>();
    final Map<String, Rec> contacts = new LinkedHashMap<>();
    final Map<String, Rec> companies = new LinkedHashMap<>();
    final Map<String, Rec> todos = new LinkedHashMap<>();
    final Map<String, Rec> bookings = new LinkedHashMap<>();
    final Map<String, Rec> sheets = new LinkedHashMap<>();
    final Map<String, Rec> projects = new LinkedHashMap<>();
    final Map<String, List<Rec>> binders = new LinkedHashMap<>();
    final List<Rec> holidays = new ArrayList<>();
    int contactsVersion = 1;
    String stamp = FwServer.now();
    private int ids = 100;

    Data() {
        Rec demo = new Rec().of("id", "U1", "name", "Demo User", "password", "demo");
        Rec anna = new Rec().of("id", "U2", "name", "Anna Berg", "password", "anna");
        users.put("demo", demo);
        users.put("anna", anna);
        for (Rec u : users.values()) {
            objects.add(object("user1", u.s("id"), u.s("name")));
        }
        objects.add(object("room", "R1", "Studio A"));
        objects.add(object("machine", "M1", "Camera 1"));
        Rec rooms = new Rec().of("objectClassID", "OC1", "name", "Rooms");
        rooms.put("memberObjectID", List.of("R1"));
        objectClasses.add(rooms);
        favorites(demo.s("id"), FAVORITE_GROUPS[0]).add("R1");

        companies.put("CO1", new Rec().of("id", "CO1", "name", "Acme Ltd", "address", "1 Harbour Road, Oslo"));
        companies.put("CO2", new Rec().of("id", "CO2", "name", "Birch AB", "address", "Storgatan 5, Lund"));
        contacts.put("C1", contact("C1", "Ann", "Lee", "CO1", ""));
        contacts.put("C2", contact("C2", "Bob", "Stone", "CO2", ""));
        contacts.put("C3", contact("C3", "Cleo", "Ray", "", "U2"));

        todos.put("T1", todo("T1", "Call Ann about the shoot", demo));
        todos.put("T2", todo("T2", "Send the offer to Birch", demo));

        bookings.put("B1", booking("B1", "Shoot in Studio A", FwServer.today(0), "9", "12", "C1"));
        bookings.put("B2", booking("B2", "Edit the trailer", FwServer.today(1), "13", "17.5", "C2"));
        bookings.get("B2").put("type", "task");

        Rec sheet = new Rec().of("travelExpenseSheetID", "TE1", "status", "open", "isReadonly", "0", "isNew", "0",
                "destination", "Oslo", "cpr", "", "number", "1", "totalTime", "", "perDiemTotal", "", "drivingTotal", "",
                "cashAdvancesTotal", "", "expensesTotal", "", "total", "",
                "startDateAndTime", FwServer.today(0) + " 07:00:00", "stopDateAndTime", FwServer.today(1) + " 19:00:00",
                "allowPerDiem", "1", "usePerDiem", "1", "abroad", "0", "breakfastDays", "1", "lunchDays", "0",
                "dinnerDays", "0", "note", "");
        sheet.list("Drive").add(new Rec().of("driveID", "DR1", "from", "Lund", "to", "Oslo", "km", "120",
                "numberplate", "AB 123", "ownCar", "1", "total", "", "note", ""));
        sheet.list("CashAdvance").add(new Rec().of("cashAdvanceID", "CA1", "amount", "50", "amountReturned", "10",
                "currency", "EUR", "fromCard", "0", "note", ""));
        sheet.list("Expense").add(new Rec().of("expenseID", "E1", "type", "Taxi", "amount", "25", "currency", "EUR",
                "number", "1", "cardPayment", "1", "imageFileName", "", "note", "Airport"));
        computeTotals(sheet);
        sheets.put("B1", sheet);

        Rec p1 = new Rec().of("projectID", "P1", "name", "Spring campaign", "number", "2024-01", "companyName", "Acme Ltd",
                "allowBooking", "1", "allowTimereporting", "1", "isQuotation", "0", "sapNumber", "", "divisionID", "D1",
                "note", "", "invoiceNote", "", "allowEdit", "1");
        p1.list("Client").add(new Rec().of("contactID", "C1", "contactName", "Ann Lee", "companyID", "CO1", "companyName", "Acme Ltd"));
        projects.put("P1", p1);
        // binderID and name come first: the client steps over the first two children of a Binder
        binders.put("P1", List.of(new Rec().of("binderID", "BI1", "name", "Pre-production", "parentBinderID", ""),
                new Rec().of("binderID", "BI2", "name", "Casting", "parentBinderID", "BI1")));
        int year = LocalDate.now().getYear();
        holidays.add(new Rec().of("day", year + "-12-24", "name", "Christmas Eve", "isHalfDay", "1"));
        holidays.add(new Rec().of("day", year + "-12-25", "name", "Christmas Day", "isHalfDay", "0"));
    }

    String nextId(String prefix) {
        return prefix + (++ids);
    }

    void touch() {
        stamp = FwServer.now();
    }

    List<String> favorites(String userId, String group) {
        return favorites.computeIfAbsent(userId, k -> new LinkedHashMap<>()).computeIfAbsent(group, k -> new ArrayList<>());
    }

    private static Rec object(String type, String id, String name) {
        return new Rec().of("type", type, "objectID", id, "name", name, "canView", "1", "createTasks", "yes",
                "createBookings", "yes", "createPersonnel", "no", "createMaintenance", "no", "canBeAddedToTimereport", "1",
                "createRequests", "no", "remindNote", "");
    }

    private Rec contact(String id, String first, String last, String companyID, String ownerID) {
        Rec company = companies.get(companyID);
        return new Rec().of("contactID", id, "type", "global", "firstName", first, "lastName", last, "title", "",
                "companyName", company == null ? "" : company.s("name"), "companyID", companyID, "category", "Customer",
                "email", first.toLowerCase(Locale.ROOT) + "@example.org", "www", "", "other", "", "phoneHome", "",
                "phoneWork", "+47 555 0100", "phoneMobile", "", "phoneDirect", "", "fax", "", "note", "", "address", "",
                "isReadonly", "0", "ownerID", ownerID);
    }

    static Rec todo(String id, String title, Rec user) {
        return new Rec().of("todoID", id, "type", "forMe", "title", title, "note", "", "sortDate", FwServer.now(),
                "recent", "1", "done", "0", "declined", "0", "replyNote", "", "priority", "0", "alarmMinutesBefore", "-1",
                "projectName", "", "projectID", "", "addedByUserName", user.s("name"), "addedByUserID", user.s("id"),
                "addedToUserID", user.s("id"), "addedToUserName", user.s("name"), "contactID", "", "contactName", "",
                "contactCompanyName", "", "isReadonly", "0", "forDate", FwServer.today(0));
    }

    private Rec booking(String id, String name, String day, String in, String out, String contactID) {
        Rec c = contacts.get(contactID);
        return new Rec().of("bookingID", id, "bookingLineID", "L" + id, "type", "project", "name", name, "day", day,
                "timeIn", in, "timeOut", out, "note", "", "contactID", contactID,
                "contactName", c.s("firstName") + " " + c.s("lastName"), "contactCompanyName", c.s("companyName"),
                "contactCompanyID", c.s("companyID"), "acceptStatus", "", "reported", "0", "declinedNote", "",
                "dayNote", "", "userIsAvailable", "1");
    }

    static Rec event(Rec b) {
        return new Rec().of("type", b.s("type"), "eventID", b.s("bookingID"), "mainHeader", b.s("name"),
                "subHeader", b.s("contactCompanyName"), "isTimereported", b.s("reported"), "isPreliminary", "0",
                "isAlldayEvent", "0", "day", b.s("day"), "bookingName", b.s("name"), "note", b.s("note"),
                "timeIn", b.s("timeIn"), "timeOut", b.s("timeOut"), "bookingLineID", b.s("bookingLineID"),
                "isReadonly", "0", "acceptStatus", b.s("acceptStatus"), "userIsAvailable", b.s("userIsAvailable"),
                "travelExpenseSheetID", "");
    }

    static Rec booking(Rec b) {
        Rec out = new Rec().of("timereportActive", "1", "isTimereported", b.s("reported"), "bookingLineID", b.s("bookingLineID"),
                "bookingID", b.s("bookingID"), "day", b.s("day"), "name", b.s("name"), "note", b.s("note"),
                "createdByID", "U1", "createdByName", "Demo User", "timeIn", b.s("timeIn"), "timeOut", b.s("timeOut"),
                "nameID", b.s("name"), "isPreliminary", "0", "amountOfDays", "1", "status", "Confirmed",
                "parentType", b.s("type"), "parentID", "P1", "parentName", "Spring campaign", "hasContact", "1",
                "contactID", b.s("contactID"), "contactName", b.s("contactName"), "contactCompanyName", b.s("contactCompanyName"),
                "contactCompanyID", b.s("contactCompanyID"), "isReadonly", "0", "isAlldayEvent", "0");
        out.list("Involved").add(new Rec().of("bookingLineID", b.s("bookingLineID"), "objectType", "user1", "objectID", "U1",
                "name", "Demo User", "declinedNote", b.s("declinedNote"), "note", "", "timeIn", b.s("timeIn"), "timeOut", b.s("timeOut")));
        return out;
    }

    /** A dashboard whose one graph shows the booked hours of each day. */
    List<Rec> dashboards(Collection<Rec> all) {
        Map<String, Double> hours = new TreeMap<>();
        for (Rec b : all) {
            hours.merge(b.s("day"), num(b.s("timeOut")) - num(b.s("timeIn")), Double::sum);
        }
        Rec graph = new Rec().of("graphId", "GR1", "graphName", "Booked hours per day", "graphType", "bar");
        for (Map.Entry<String, Double> e : hours.entrySet()) {
            graph.list("GraphDataPoint").add(new Rec().of("label", e.getKey(), "value", String.valueOf(e.getValue())));
        }
        Rec group = new Rec().of("groupId", "G1", "groupWidth", "1.0");
        group.list("Graph").add(graph);
        Rec dashboard = new Rec().of("dashboardId", "DB1", "dashboardName", "Bookings");
        dashboard.list("Group").add(group);
        List<Rec> result = new ArrayList<>();
        result.add(dashboard);
        return result;
    }

    /**
     * Fills in the totals of a sheet: driving in an own car at KM_RATE a km, the expenses, the cash
     * advances less what was returned, and the per diem for each started day (less the meals
     * given), all in EUR.
     */
    static void computeTotals(Rec sheet) {
        double driving = 0;
        for (Rec d : sheet.list("Drive")) {
            double total = "0".equals(d.s("ownCar")) ? 0 : num(d.s("km")) * KM_RATE;
            d.put("total", money(total));
            driving += total;
        }
        double expenses = 0;
        for (Rec e : sheet.list("Expense")) {
            expenses += num(e.s("amount"));
        }
        double advances = 0;
        for (Rec c : sheet.list("CashAdvance")) {
            advances += num(c.s("amount")) - num(c.s("amountReturned"));
        }
        double perDiem = 0;
        LocalDateTime start = dateTime(sheet.s("startDateAndTime"));
        LocalDateTime stop = dateTime(sheet.s("stopDateAndTime"));
        if (start != null && stop != null && !stop.isBefore(start)) {
            sheet.put("totalTime", money(Duration.between(start, stop).toMinutes() / 60.0));
            if ("1".equals(sheet.s("allowPerDiem")) && "1".equals(sheet.s("usePerDiem"))) {
                long days = stop.toLocalDate().toEpochDay() - start.toLocalDate().toEpochDay() + 1;
                perDiem = days * ("1".equals(sheet.s("abroad")) ? PER_DIEM_ABROAD : PER_DIEM)
                        - 8 * num(sheet.s("breakfastDays")) - 12 * num(sheet.s("lunchDays")) - 15 * num(sheet.s("dinnerDays"));
                perDiem = Math.max(0, perDiem);
            }
        }
        sheet.put("drivingTotal", money(driving));
        sheet.put("expensesTotal", money(expenses));
        sheet.put("cashAdvancesTotal", money(advances));
        sheet.put("perDiemTotal", money(perDiem));
        sheet.put("total", money(driving + expenses + perDiem - advances));
    }

    /** The record of an element: text children become fields, element children become lists. */
    static Rec read(Element element) {
        Rec rec = new Rec();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) n;
            if (FwServer.firstElement(e) != null) {
                rec.list(e.getNodeName()).add(read(e));
            } else {
                rec.put(e.getNodeName(), e.getTextContent());
            }
        }
        return rec;
    }

    static double num(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Double.parseDouble(s.replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static LocalDateTime dateTime(String s) {
        try {
            if (s.length() >= 19) {
                return LocalDateTime.parse(s.substring(0, 19), FwServer.STAMP);
            }
            return s.length() >= 10 ? LocalDate.parse(s.substring(0, 10), FwServer.DAY).atStartOfDay() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
