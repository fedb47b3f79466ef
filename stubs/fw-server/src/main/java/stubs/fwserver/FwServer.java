// Stand-in for the FW server, the booking / time-report backend that the 006 web client talks to.
// It is no rebuild of that server: an HTTPS endpoint on 127.0.0.1 that answers the XML requests
// the web client sends, from a small in-memory data set, with the auth-token cookie the client
// expects. Its certificate is made with the JDK's keytool and trusted through a trust store.
package stubs.fwserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Start with {@code java stubs.fwserver.FwServer [port] [dir]} (port 25000, dir target/fw-server by
 * default); the key store and the trust store for the web client's JVM are written to dir. Users:
 * demo/demo and anna/anna.
 */
public class FwServer {

    public static final String AUTH_COOKIE = "FWAuthToken";
    public static final String PASSWORD = "changeit";
    static final String API_VERSION = "0.009";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Data data = new Data();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** A record of the data set: element name to text, or to a list of child records. */
    static final class Rec extends LinkedHashMap<String, Object> {
        Rec of(String... pairs) {
            for (int i = 0; i < pairs.length; i += 2) {
                super.put(pairs[i], pairs[i + 1]);
            }
            return this;
        }

        String s(String key) {
            Object v = get(key);
            return v instanceof String ? (String) v : "";
        }

        @SuppressWarnings("unchecked")
        List<Rec> list(String key) {
            return (List<Rec>) computeIfAbsent(key, k -> new ArrayList<Rec>());
        }
    }

    static final class Session {
        final String id;
        final Rec user;
        final String token;

        Session(String id, Rec user, String token) {
            this.id = id;
            this.user = user;
            this.token = token;
        }
    }

    static final class Reply {
        final StringBuilder xml = new StringBuilder();
        byte[] pdf;
        String setCookie;

        Reply add(String tag, Object value) {
            xml.append(FwServer.xml(tag, value));
            return this;
        }

        Reply error(String error, boolean expired) {
            return add("isError", "1").add("isExpiredSession", expired ? "1" : "0").add("error", error);
        }

        Reply controlledError(String errorID, String errorText) {
            return add("isError", "1").add("error", errorID).add("errorText", errorText);
        }
    }

    /** Key store and trust store of the stand-in, made once in the given folder. */
    public static final class Tls {
        public final File keyStore;
        public final File trustStore;

        private Tls(File keyStore, File trustStore) {
            this.keyStore = keyStore;
            this.trustStore = trustStore;
        }

        public static Tls create(File dir) throws IOException, InterruptedException {
            dir.mkdirs();
            File ks = new File(dir, "fw-server.p12");
            File ts = new File(dir, "fw-trust.p12");
            File crt = new File(dir, "fw-server.crt");
            if (!ks.exists() || !ts.exists()) {
                ks.delete();
                ts.delete();
                keytool("-genkeypair", "-alias", "fw", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                        "-keystore", ks.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
                keytool("-exportcert", "-rfc", "-alias", "fw", "-keystore", ks.getPath(), "-storepass", PASSWORD,
                        "-file", crt.getPath());
                keytool("-importcert", "-noprompt", "-alias", "fw", "-file", crt.getPath(), "-storetype", "PKCS12",
                        "-keystore", ts.getPath(), "-storepass", PASSWORD);
            }
            return new Tls(ks, ts);
        }

        private static void keytool(String... args) throws IOException, InterruptedException {
            List<String> cmd = new ArrayList<>();
            cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
            cmd.addAll(Arrays.asList(args));
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 25000;
        Tls tls = Tls.create(new File(args.length > 1 ? args[1] : "target/fw-server"));
        FwServer server = start(port, tls);
        System.out.println("FW server stand-in listening on https://127.0.0.1:" + server.getPort());
        System.out.println("Trust store for the web client: -Djavax.net.ssl.trustStore=" + tls.trustStore.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    public static FwServer start(int port, Tls tls) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(tls.keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, new SecureRandom());
        return new FwServer(port, ssl);
    }

    private FwServer(int port, SSLContext ssl) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply reply;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element req = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
                reply = dispatch(req, cookie(ex.getRequestHeaders().getFirst("Cookie")));
            } catch (Exception e) {
                reply = new Reply().error("Bad request: " + e.getMessage(), false);
            }
            byte[] out;
            if (reply.pdf != null) {
                ex.getResponseHeaders().set("Content-Type", "application/pdf");
                out = reply.pdf;
            } else {
                ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><Body>" + reply.xml + "</Body>").getBytes(StandardCharsets.UTF_8);
            }
            if (reply.setCookie != null) {
                ex.getResponseHeaders().add("Set-Cookie", reply.setCookie);
            }
            String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
            if (accept != null && accept.contains("gzip")) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                    gz.write(out);
                }
                out = bos.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    private static String cookie(String header) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(AUTH_COOKIE)) {
                return kv[1];
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ requests

    private Reply dispatch(Element req, String token) throws Exception {
        String name = text(req, "Request");
        Reply r = new Reply();
        switch (name) {
            case "GetServerInfo":
                return r.add("isError", "0").add("serverAPIVersion", API_VERSION).add("allowClientRememberPassword", "1")
                        .add("oidc_enabled", "0").add("appleconnect_enabled", "0").add("prelogon_enabled", "0")
                        .add("hide_user_pass_login", "0").add("brandName", "FW server stand-in")
                        .add("passwordComplexityMsg", "At least 4 characters");
            case "CreateSession":
                return createSession(req, r);
            case "OIDCGetURL":
            case "APPCGetURL":
                return r.error("External login is not offered by this server", false);
            case "Invitation":
                return r.add("isError", "0").add("invitationOK", "0");
            case "ChangeExpiredPassword":
                return r.error("Password is not expired", false);
            default:
                break;
        }
        Session s = sessions.get(text(req, "sessionID"));
        if (s == null || token == null || !token.equals(s.token)) {
            return r.error(s == null ? "Session expired" : "Authentication token missing or wrong", true);
        }
        synchronized (data) {
            return sessionRequest(name, req, s, r);
        }
    }

    private Reply createSession(Element req, Reply r) {
        Rec user = data.users.get(text(req, "userName"));
        if (user == null || !user.s("password").equals(text(req, "key"))) {
            return r.add("isError", "1").add("errorCode", "-1").add("error", "Unknown user or wrong password");
        }
        Session s = new Session("S" + UUID.randomUUID().toString().replace("-", ""), user, UUID.randomUUID().toString());
        sessions.put(s.id, s);
        r.setCookie = AUTH_COOKIE + "=" + s.token + "; Path=/; HttpOnly";
        r.add("isError", "0").add("serverAPIVersion", API_VERSION).add("sessionID", s.id).add("authMode", "cookie")
                .add("sessionTimeOut", "3600").add("dayStartsAt", "0").add("defaultEventStartTime", "8")
                .add("defaultEventStopTime", "17").add("hasPDFPrinterAvailable", "1").add("weekStartsOnSunday", "0")
                .add("usesAMPM", "0").add("usersFullName", user.s("name")).add("usersObjectID", user.s("id"))
                .add("usersObjectType", "user1").add("userIsAResource", "0").add("userIsAClient", "0")
                .add("usesTravelExpenses", "1").add("enableDashboards", "1");
        r.xml.append("<Divisions>").append(xml("Division", new Rec().of("divisionID", "D1", "divisionName", "Main"))).append("</Divisions>");
        r.xml.append("<TravelExpenseCurrencies>")
                .append(xml("Currency", new Rec().of("name", "EUR", "isDefault", "1")))
                .append(xml("Currency", new Rec().of("name", "NOK", "isDefault", "0")))
                .append("</TravelExpenseCurrencies>");
        r.xml.append("<TravelExpenseCashAdvanceTypes>").append(xml("CashAdvanceType", new Rec().of("name", "Cash")))
                .append("</TravelExpenseCashAdvanceTypes>");
        r.xml.append("<TravelExpenseExpenseTypes>").append(xml("ExpenseType", new Rec().of("name", "Taxi")))
                .append(xml("ExpenseType", new Rec().of("name", "Hotel"))).append("</TravelExpenseExpenseTypes>");
        r.xml.append("<ProfileProperties>").append(xml("timeStamp", data.stamp));
        for (String key : new String[] {"AllowedAccessTiers:allowWebBrowser", "Contacts:Show:allContacts",
                "Contacts:AllowEditingContact:always", "Todos:enabled", "Timereports:enabled",
                "Timereports:AllowEditingTimereport:always", "Events:canViewMultiple"}) {
            r.add("ProfileProperty", new Rec().of("key", key, "value", "yes"));
        }
        // This server's licence does not cover the PM numbers.
        r.add("ProfileProperty", new Rec().of("key", "Miscellaneous:showPMNumbers", "value", "yes", "na", "NotLicensed"));
        r.xml.append("</ProfileProperties>");
        // The client sends the time stamp of the holidays it holds (ISO, in its zone): they go along unless they are these.
        if (!text(req, "holidaysTimeStamp").startsWith(data.stamp.replace(' ', 'T'))) {
            r.xml.append("<Holidays>").append(xml("timeStamp", data.stamp)).append(xml("Holiday", data.holidays)).append("</Holidays>");
        }
        return r;
    }

    private Reply sessionRequest(String name, Element req, Session s, Reply r) throws Exception {
        switch (name) {
            case "Disconnect":
                sessions.remove(s.id);
                r.setCookie = AUTH_COOKIE + "=; Path=/; Max-Age=0";
                return r.add("isError", "0").add("disconnected", "1");
            case "ChangePassword":
                if (!s.user.s("password").equals(text(req, "oldPassword"))) {
                    return r.error("The old password is wrong", false);
                }
                s.user.put("password", text(req, "newPassword"));
                return r.add("isError", "0");
            case "GetFavorites":
                r.add("isError", "0").add("timeStamp", data.stamp).add("cacheIsUpToDate", "0");
                for (String group : Data.FAVORITE_GROUPS) {
                    r.xml.append('<').append(group).append('>');
                    for (String id : data.favorites(s.user.s("id"), group)) {
                        r.add("ObjectID", id);
                    }
                    r.xml.append("</").append(group).append('>');
                }
                return r;
            case "AddFavorite":
            case "RemoveFavorite": {
                List<String> group = data.favorites(s.user.s("id"), text(req, "groupName"));
                String id = text(req, "objectID");
                group.remove(id);
                if (name.equals("AddFavorite")) {
                    group.add(id);
                }
                data.touch();
                return r.add("isError", "0");
            }
            case "SetFavorites":
                return r.add("isError", "0");
            case "GetObjectsAndStructures":
                r.add("isError", "0").add("timeStamp", data.stamp).add("cacheIsUpToDate", "0");
                for (Rec o : data.objects) {
                    r.add("Object", o);
                }
                for (Rec c : data.objectClasses) {
                    r.add("ObjectClass", c);
                }
                return r;
            case "GetContacts":
                r.add("isError", "0").add("version", String.valueOf(data.contactsVersion)).add("cacheIsUpToDate", "0");
                for (Rec c : data.contacts.values()) {
                    r.add("C", new Rec().of("i", c.s("contactID"), "n", c.s("firstName") + " " + c.s("lastName"),
                            "c", c.s("companyName"), "u", "0", "p", c.s("ownerID")));
                }
                r.add("Title", "Mr").add("Title", "Ms").add("Category", "Customer").add("Category", "Supplier");
                return r;
            case "GetContact": {
                Rec c = data.contacts.get(text(req, "contactID"));
                return c == null ? r.error("No such contact", false) : r.add("isError", "0").add("Contact", c);
            }
            case "GetCompanies":
                r.add("isError", "0");
                for (Rec c : data.companies.values()) {
                    r.add("Company", new Rec().of("companyID", c.s("id"), "name", c.s("name")));
                }
                return r;
            case "GetCompany": {
                Rec c = data.companies.get(text(req, "companyID"));
                if (c == null) {
                    return r.error("No such company", false);
                }
                Rec out = new Rec().of("id", c.s("id"), "name", c.s("name"));
                for (Rec contact : data.contacts.values()) {
                    if (contact.s("companyID").equals(c.s("id"))) {
                        out.list("Contact").add(new Rec().of("contactID", contact.s("contactID"),
                                "fullName", contact.s("firstName") + " " + contact.s("lastName")));
                    }
                }
                out.list("StandardField").add(new Rec().of("fieldName", "Address", "fieldValue", c.s("address")));
                return r.add("isError", "0").add("Company", out);
            }
            case "CommitObject":
                return commit(req, s, r);
            case "GetTodos":
                r.add("isError", "0");
                for (Rec t : data.todos.values()) {
                    if (!"1".equals(t.s("hidden"))) {
                        r.add("Todo", t);
                    }
                }
                return r;
            case "GetTodoStructures":
                // the titles offered for a new todo: those of the todos held
                r.add("isError", "0");
                data.todos.values().stream().map(t -> t.s("title")).distinct().forEach(t -> r.add("Title", new Rec().of("title", t)));
                return r;
            case "GetTodo": {
                Rec t = data.todos.get(text(req, "todoID"));
                return t == null ? r.error("No such todo", false) : r.add("isError", "0").add("Todo", t);
            }
            case "SetTodoIsDone":
            case "SetTodoIsDeclined":
            case "SetTodoIsHidden":
            case "DeleteTodo": {
                Rec t = data.todos.get(text(req, "todoID"));
                if (t == null) {
                    return r.error("No such todo", false);
                }
                if (name.equals("DeleteTodo")) {
                    data.todos.remove(t.s("todoID"));
                } else if (name.equals("SetTodoIsDone")) {
                    t.put("done", text(req, "isDone"));
                } else if (name.equals("SetTodoIsDeclined")) {
                    t.put("declined", firstText(req, "isDeclined", "1"));
                } else {
                    t.put("hidden", firstText(req, "isHidden", "1"));
                }
                return r.add("isError", "0");
            }
            case "GetNotDoneTimereports":
            case "GetRecentTimereports": {
                boolean done = name.equals("GetRecentTimereports");
                r.add("isError", "0");
                for (Rec b : data.bookings.values()) {
                    if ("1".equals(b.s("reported")) == done) {
                        r.add("Timereport", new Rec().of("bookingID", b.s("bookingID"), "parentTitle", b.s("name"),
                                "clientCompanyName", b.s("contactCompanyName"), "day", b.s("day")));
                    }
                }
                return r;
            }
            case "GetTimereport": {
                Rec b = data.bookings.get(text(req, "bookingID"));
                if (b == null) {
                    return r.error("No such booking", false);
                }
                Rec tr = new Rec().of("bookingID", b.s("bookingID"), "day", b.s("day"), "parentTitle", b.s("name"),
                        "dayNote", b.s("dayNote"), "isReadonly", "0", "isAdhoc", "0",
                        "clientCompanyName", b.s("contactCompanyName"),
                        "selectedTab", "1".equals(text(req, "isTravelExpense")) ? "travel" : "involved",
                        "isTravelExpense", "1".equals(text(req, "isTravelExpense")) ? "1" : "0");
                tr.list("Involved").add(new Rec().of("involvedID", "I1", "objectID", s.user.s("id"), "type", "user1",
                        "name", s.user.s("name"), "isReadonly", "0", "timeInBooked", b.s("timeIn"),
                        "timeOutBooked", b.s("timeOut"), "timeInReported", b.s("timeIn"), "timeOutReported", b.s("timeOut"),
                        "isReported", b.s("reported"), "outTimeGoesIntoNextDay", "0", "activityID", "", "classID", ""));
                Rec sheet = data.sheets.get(b.s("bookingID"));
                if (sheet != null) {
                    tr.list("TravelExpenseSheet").add(sheet);
                }
                return r.add("isError", "0").add("Timereport", tr);
            }
            case "GetTravelExpenses":
                r.add("isError", "0");
                for (Map.Entry<String, Rec> e : data.sheets.entrySet()) {
                    Rec b = data.bookings.get(e.getKey());
                    Rec te = new Rec().of("bookingID", b.s("bookingID"), "day", b.s("day"), "parentTitle", b.s("name"));
                    te.list("TravelExpenseSheet").add(e.getValue());
                    r.add("TravelExpense", te);
                }
                return r;
            case "ValidateTravelExpenseSheet": {
                Rec sheet = Data.read(child(req, "TravelExpenseSheet"));
                if (sheet.s("destination").trim().isEmpty()) {
                    return r.controlledError("destinationMissing", "A travel expense sheet needs a destination");
                }
                Data.computeTotals(sheet);
                return r.add("isError", "0").add("TravelExpenseSheet", sheet);
            }
            case "GetEvents": {
                List<String> days = texts(req, "day");
                r.add("isError", "0");
                for (Rec b : data.bookings.values()) {
                    if (days.isEmpty() || days.contains(b.s("day"))) {
                        r.add("Event", Data.event(b));
                    }
                }
                return r;
            }
            case "GetBooking": {
                Rec b = data.bookings.get(text(req, "bookingID"));
                return b == null ? r.error("No such booking", false) : r.add("isError", "0").add("Booking", Data.booking(b));
            }
            case "SetBookingAcceptStatus": {
                Rec b = data.bookings.get(text(req, "eventID"));
                if (b == null) {
                    return r.error("No such booking", false);
                }
                boolean accept = "1".equals(text(req, "acceptStatus"));
                if (!accept && b.s("declinedNote").isEmpty()) {
                    return r.controlledError("mandatoryNoteWhenDeclining", "Please give a note when declining a booking");
                }
                b.put("acceptStatus", accept ? "1" : "0");
                return r.add("isError", "0");
            }
            case "SetDeclinedNote":
            case "SetBookingNote": {
                Rec b = data.bookings.get(firstText(req, "bookingID", text(req, "eventID")));
                if (b == null) {
                    return r.error("No such booking", false);
                }
                b.put(name.equals("SetBookingNote") ? "note" : "declinedNote", firstText(req, "note", text(req, "declinedNote")));
                return r.add("isError", "0");
            }
            case "SetShiftAvailability": {
                Rec b = data.bookings.get(text(req, "eventID"));
                if (b == null) {
                    return r.error("No such booking", false);
                }
                b.put("userIsAvailable", text(req, "userIsAvailable"));
                return r.add("isError", "0").add("newEventID", b.s("bookingID")).add("newUserIsAvailable", b.s("userIsAvailable"));
            }
            case "DeleteBooking":
                return data.bookings.remove(text(req, "bookingID")) == null ? r.error("No such booking", false) : r.add("isError", "0");
            case "GetBookingProject": {
                Rec p = data.projects.get(text(req, "projectID"));
                if (p == null) {
                    return r.error("No such project", false);
                }
                Rec client = p.list("Client").isEmpty() ? new Rec() : p.list("Client").get(0);
                Rec out = new Rec().of("projectID", p.s("projectID"), "name", p.s("name"), "number", p.s("number"),
                        "contactID", client.s("contactID"), "contactName", client.s("contactName"),
                        "contactCompanyID", client.s("companyID"), "contactCompanyName", client.s("companyName"));
                out.put("Binder", data.binders.getOrDefault(p.s("projectID"), List.of()));
                return r.add("isError", "0").add("BookingProject", out);
            }
            case "GetBookingStructures":
                r.add("isError", "0").add("timeStamp", data.stamp).add("cacheIsUpToDate", "0");
                r.add("BookingStatus", new Rec().of("name", "Confirmed")).add("BookingStatus", new Rec().of("name", "Preliminary"));
                r.add("BookingStage", new Rec().of("value", "1", "name", "Planning")).add("BookingStage", new Rec().of("value", "2", "name", "Production"));
                return r;
            case "GetDashboards":
                r.add("isError", "0");
                for (Rec d : data.dashboards(data.bookings.values())) {
                    r.add("Dashboard", d);
                }
                return r;
            case "GetProjects":
                r.add("isError", "0");
                for (Rec p : data.projects.values()) {
                    r.add("Project", p);
                }
                return r;
            case "GetProject": {
                Rec p = data.projects.get(text(req, "projectID"));
                return p == null ? r.error("No such project", false) : r.add("isError", "0").add("Project", p);
            }
            case "GetPmNumbers":
                return r.error("The PM numbers are not licensed on this server", false);
            case "GetReport": {
                String report = text(req, "report");
                if (report.isEmpty()) {
                    return r.error("No report named", false);
                }
                r.pdf = Pdf.make("Report " + report + " for " + s.user.s("name"),
                        "Day " + firstText(req, "day", text(req, "year") + "-" + text(req, "month")));
                return r;
            }
            default:
                return r.error("Unknown request: " + name, false);
        }
    }

    private Reply commit(Element req, Session s, Reply r) {
        Element object = child(req, "Object");
        Element target = object == null ? null : firstElement(object);
        if (target == null) {
            return r.error("Nothing to commit", false);
        }
        Rec rec = Data.read(target);
        switch (target.getNodeName()) {
            case "Contact": {
                String id = rec.s("contactID").isEmpty() ? data.nextId("C") : rec.s("contactID");
                rec.put("contactID", id);
                rec.putIfAbsent("ownerID", "");
                rec.put("isReadonly", "0");
                data.contacts.put(id, rec);
                data.contactsVersion++;
                return r.add("isError", "0").add("contactID", id);
            }
            case "Project": {
                String id = rec.s("projectID").isEmpty() ? data.nextId("P") : rec.s("projectID");
                rec.put("projectID", id);
                data.projects.put(id, rec);
                return r.add("isError", "0").add("projectID", id);
            }
            case "Timereport": {
                Rec b = data.bookings.get(rec.s("bookingID"));
                if (b == null) {
                    return r.error("No such booking", false);
                }
                b.put("reported", "1");
                b.put("dayNote", rec.s("dayNote"));
                Object sheets = rec.get("TravelExpenseSheet");
                if (sheets instanceof List && !((List<?>) sheets).isEmpty()) {
                    Rec sheet = (Rec) ((List<?>) sheets).get(0);
                    if (sheet.s("travelExpenseSheetID").isEmpty()) {
                        sheet.put("travelExpenseSheetID", data.nextId("TE"));
                    }
                    Data.computeTotals(sheet);
                    data.sheets.put(b.s("bookingID"), sheet);
                }
                return r.add("isError", "0").add("committedObjectID", b.s("bookingID"));
            }
            case "Booking": {
                String id = rec.s("bookingID").isEmpty() ? data.nextId("B") : rec.s("bookingID");
                Rec b = data.bookings.computeIfAbsent(id, k -> new Rec());
                for (String key : new String[] {"name", "day", "timeIn", "timeOut", "note", "status"}) {
                    if (rec.containsKey(key)) {
                        b.put(key, rec.s(key));
                    }
                }
                b.put("bookingID", id);
                b.putIfAbsent("bookingLineID", "L" + id);
                b.putIfAbsent("type", "project");
                return r.add("isError", "0").add("bookingID", id).add("day", b.s("day"));
            }
            case "Todo": {
                String id = rec.s("todoID").isEmpty() ? data.nextId("T") : rec.s("todoID");
                Rec t = data.todos.computeIfAbsent(id, k -> Data.todo(k, "", s.user));
                for (String key : new String[] {"title", "note"}) {
                    if (rec.containsKey(key)) {
                        t.put(key, rec.s(key));
                    }
                }
                return r.add("isError", "0").add("todoID", id);
            }
            default:
                return r.error("Objects of kind " + target.getNodeName() + " cannot be committed here", false);
        }
    }

    // ------------------------------------------------------------------ XML helpers

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @SuppressWarnings("unchecked")
    static String xml(String tag, Object value) {
        StringBuilder sb = new StringBuilder();
        if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                sb.append(xml(tag, item));
            }
            return sb.toString();
        }
        sb.append('<').append(tag).append('>');
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                sb.append(xml(e.getKey(), e.getValue()));
            }
        } else {
            sb.append(esc(String.valueOf(value)));
        }
        return sb.append("</").append(tag).append('>').toString();
    }

    static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent();
    }

    static String firstText(Element parent, String name, String fallback) {
        Element e = child(parent, name);
        return e == null ? fallback : e.getTextContent();
    }

    static List<String> texts(Element parent, String name) {
        List<String> result = new ArrayList<>();
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeName().equals(name)) {
                result.add(list.item(i).getTextContent());
            }
        }
        return result;
    }

    static String now() {
        return LocalDateTime.now().withNano(0).format(STAMP);
    }

    static String today(int plusDays) {
        return LocalDate.now().plusDays(plusDays).format(DAY);
    }
}
