// Stand-in for the connector's remote CRM org, which can't be had here: a plain in-memory server on 127.0.0.1
// that answers the SOAP partner and metadata calls the connector makes, the Bulk API job and batch resources,
// the OAuth token endpoint (username-password, JWT bearer, SAML bearer), the identity URL, and the streaming
// endpoint (CometD) with replay. It keeps users, records, jobs and events in memory.
package local.stubs.remoteorg;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Promise;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.CometDServlet;
import org.cometd.server.DefaultSecurityPolicy;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RemoteOrg {

    private static final String PARTNER_NS = "urn:partner.soap.sforce.com";
    private static final String METADATA_NS = "http://soap.sforce.com/2006/04/metadata";
    private static final String ASYNC_NS = "http://www.force.com/2009/06/asyncapi/dataload";
    private static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String ORG_ID = "00D000000000001AAA";

    static final class User {
        final String id;
        final String username;
        volatile String password;
        final String securityToken;

        User(String id, String username, String password, String securityToken) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.securityToken = securityToken;
        }
    }

    static final class App {
        final String secret;
        final PublicKey publicKey;

        App(String secret, PublicKey publicKey) {
            this.secret = secret;
            this.publicKey = publicKey;
        }
    }

    static final class Batch {
        final String id;
        final String jobId;
        final List<String> recordIds = new ArrayList<String>();
        final List<Boolean> inserted = new ArrayList<Boolean>();
        final String created = Instant.now().toString();

        Batch(String id, String jobId) {
            this.id = id;
            this.jobId = jobId;
        }
    }

    static final class Job {
        final String id;
        final String operation;
        final String object;
        final String contentType;
        final String created = Instant.now().toString();
        String externalIdFieldName;
        volatile String state = "Open";
        final Map<String, Batch> batches = new LinkedHashMap<String, Batch>();

        Job(String id, String operation, String object, String contentType) {
            this.id = id;
            this.operation = operation;
            this.object = object;
            this.contentType = contentType;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private final Map<String, App> apps = new ConcurrentHashMap<String, App>();
    private final Map<String, User> sessions = new ConcurrentHashMap<String, User>();
    private final Map<String, List<String>> sobjectTypes = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, String> pushTopics = new ConcurrentHashMap<String, String>();
    private final Map<String, Map<String, String>> records = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, String> recordTypes = new ConcurrentHashMap<String, String>();
    private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
    private final Map<String, List<Map<String, Object>>> events = new ConcurrentHashMap<String, List<Map<String, Object>>>();
    private final AtomicLong ids = new AtomicLong();
    private final AtomicLong replayIds = new AtomicLong();

    private Server server;
    private BayeuxServer bayeux;
    private String baseUrl;

    public RemoteOrg addUser(String username, String password, String securityToken) {
        users.put(username, new User("005" + String.format("%015d", ids.incrementAndGet()), username, password, securityToken));
        return this;
    }

    /**
     * Registers a connected app; the certificate (may be null) checks the JWT and SAML assertions.
     */
    public RemoteOrg addConnectedApp(String consumerKey, String consumerSecret, X509Certificate certificate) {
        apps.put(consumerKey, new App(consumerSecret, certificate == null ? null : certificate.getPublicKey()));
        return this;
    }

    public RemoteOrg addSObjectType(String name, String... fields) {
        List<String> all = new ArrayList<String>();
        all.add("Id");
        for (String field : fields) {
            all.add(field);
        }
        sobjectTypes.put(name, all);
        return this;
    }

    /**
     * A push topic: each record created of the type is published on /topic/{name}.
     */
    public RemoteOrg addPushTopic(String name, String sobjectType) {
        pushTopics.put(name, sobjectType);
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getLoginUrl(String apiVersion) {
        return baseUrl + "/services/Soap/u/" + apiVersion;
    }

    public String getTokenEndpoint() {
        return baseUrl + "/services/oauth2/token";
    }

    public String getPassword(String username) {
        return users.get(username).password;
    }

    /**
     * @return the events stored for a channel, oldest first
     */
    public List<Map<String, Object>> getEvents(String channel) {
        List<Map<String, Object>> stored = events.get(channel);
        return stored == null ? new ArrayList<Map<String, Object>>() : new ArrayList<Map<String, Object>>(stored);
    }

    /**
     * Creates an open XML job on the type with one completed batch of the given records.
     *
     * @return the job id and the batch id
     */
    public String[] seedJob(String sobjectType, List<Map<String, String>> batchRecords) throws Exception {
        Job job = new Job("750" + String.format("%015d", ids.incrementAndGet()), "insert", sobjectType, "XML");
        Batch batch = new Batch("751" + String.format("%015d", ids.incrementAndGet()), job.id);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        for (Map<String, String> record : batchRecords) {
            Element sobject = doc.createElementNS(null, "sObject");
            sobject.appendChild(doc.createElementNS(null, "type")).setTextContent(sobjectType);
            for (Map.Entry<String, String> field : record.entrySet()) {
                sobject.appendChild(doc.createElementNS(null, field.getKey())).setTextContent(field.getValue());
            }
            String result = create(sobject);
            batch.recordIds.add(result.startsWith("<id>") ? result.substring(4, result.indexOf("</id>")) : null);
            batch.inserted.add(Boolean.TRUE);
        }
        job.batches.put(batch.id, batch);
        jobs.put(job.id, job);
        return new String[] {job.id, batch.id};
    }

    /**
     * Creates an open job with no batches.
     *
     * @return the job id
     */
    public String openJob(String sobjectType, String operation, String contentType) {
        Job job = new Job("750" + String.format("%015d", ids.incrementAndGet()), operation, sobjectType, contentType);
        jobs.put(job.id, job);
        return job.id;
    }

    /**
     * @return copies of the records of a type, in no particular order
     */
    public List<Map<String, String>> getRecords(String sobjectType) {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, String> record : recordTypes.entrySet()) {
            if (record.getValue().equals(sobjectType)) {
                synchronized (records.get(record.getKey())) {
                    result.add(new LinkedHashMap<String, String>(records.get(record.getKey())));
                }
            }
        }
        return result;
    }

    /**
     * Ends every session, as an org does when sessions time out.
     */
    public void expireSessions() {
        sessions.clear();
    }

    public RemoteOrg start(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        ServletHolder cometd = new ServletHolder(CometDServlet.class);
        cometd.setInitOrder(1);
        cometd.setInitParameter("timeout", "2000");
        context.addServlet(cometd, "/cometd/*");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                handle(request, response);
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
        bayeux = (BayeuxServer) context.getServletContext().getAttribute(BayeuxServer.ATTRIBUTE);
        bayeux.setSecurityPolicy(new DefaultSecurityPolicy() {
            @Override
            public boolean canHandshake(BayeuxServer server, ServerSession session, ServerMessage message) {
                String authorization = message.getBayeuxContext().getHeader("Authorization");
                return session.isLocalSession() || (authorization != null && sessions.containsKey(authorization.replaceFirst("^Bearer ", "")));
            }
        });
        bayeux.addListener(new BayeuxServer.SubscriptionListener() {
            public void subscribed(ServerSession session, ServerChannel channel, ServerMessage message) {
                replay(session, channel.getId(), message);
            }

            public void unsubscribed(ServerSession session, ServerChannel channel, ServerMessage message) {
            }
        });
        return this;
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    // ---- streaming

    @SuppressWarnings("unchecked")
    private void replay(ServerSession session, String channel, ServerMessage message) {
        Map<String, Object> ext = message.getExt();
        Object replay = ext == null ? null : ext.get("replay");
        if (!(replay instanceof Map) || ((Map<String, Object>) replay).get(channel) == null) {
            return;
        }
        long from = ((Number) ((Map<String, Object>) replay).get(channel)).longValue();
        if (from == -1L) {
            return;
        }
        for (Map<String, Object> event : getEvents(channel)) {
            long replayId = ((Number) ((Map<String, Object>) event.get("event")).get("replayId")).longValue();
            if (from == -2L || replayId > from) {
                session.deliver(null, channel, event, Promise.noop());
            }
        }
    }

    /**
     * Stores an event on a channel under the next replay id and delivers it to its subscribers.
     */
    public long publish(String channel, String payloadField, Object payload) {
        long replayId = replayIds.incrementAndGet();
        Map<String, Object> event = new LinkedHashMap<String, Object>();
        event.put("createdDate", Instant.now().toString());
        event.put("replayId", replayId);
        event.put("type", "created");
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("event", event);
        data.put(payloadField, payload);
        events.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<Map<String, Object>>()).add(data);
        ServerChannel serverChannel = bayeux.createChannelIfAbsent(channel).getReference();
        serverChannel.publish(null, data, Promise.noop());
        return replayId;
    }

    // ---- HTTP

    private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        try {
            if (path.startsWith("/services/Soap/u/")) {
                soap(request, response, true);
            } else if (path.startsWith("/services/Soap/m/")) {
                soap(request, response, false);
            } else if (path.startsWith("/services/async/")) {
                bulk(request, response, path.substring("/services/async/".length()).split("/"));
            } else if (path.equals("/services/oauth2/token")) {
                token(request, response);
            } else if (path.startsWith("/id/")) {
                identity(request, response);
            } else if (path.matches("/services/data/v[0-9.]+/sobjects/StreamingChannel/[^/]+/push")) {
                push(request, response, path.split("/")[6]);
            } else {
                response.sendError(404);
            }
        } catch (Exception e) {
            response.setStatus(500);
            response.setContentType("text/plain");
            response.getWriter().write(String.valueOf(e));
        }
    }

    private User bearer(HttpServletRequest request) {
        String authorization = request.getHeader("Authorization");
        return authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
    }

    private String newSession(User user) {
        String sessionId = ORG_ID + "!" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, user);
        return sessionId;
    }

    private void identity(HttpServletRequest request, HttpServletResponse response) throws IOException {
        User user = bearer(request);
        if (user == null) {
            json(response, 403, "{\"error\":\"Bad_OAuth_Token\"}");
            return;
        }
        JsonObject urls = new JsonObject();
        urls.addProperty("partner", baseUrl + "/services/Soap/u/{version}/" + ORG_ID);
        urls.addProperty("metadata", baseUrl + "/services/Soap/m/{version}/" + ORG_ID);
        urls.addProperty("rest", baseUrl + "/services/data/v{version}/");
        JsonObject identity = new JsonObject();
        identity.addProperty("user_id", user.id);
        identity.addProperty("organization_id", ORG_ID);
        identity.addProperty("username", user.username);
        identity.add("urls", urls);
        json(response, 200, identity.toString());
    }

    private void push(HttpServletRequest request, HttpServletResponse response, String channelName) throws IOException {
        if (bearer(request) == null) {
            json(response, 401, "[{\"errorCode\":\"INVALID_SESSION_ID\"}]");
            return;
        }
        JsonObject body = new JsonParser().parse(new String(readAll(request.getInputStream()), StandardCharsets.UTF_8)).getAsJsonObject();
        int count = 0;
        for (JsonElement pushEvent : body.getAsJsonArray("pushEvents")) {
            publish("/u/" + channelName, "payload", pushEvent.getAsJsonObject().get("payload").getAsString());
            count++;
        }
        json(response, 200, "{\"fanoutCount\":" + count + "}");
    }

    // ---- OAuth

    private void token(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, String> form = form(new String(readAll(request.getInputStream()), StandardCharsets.UTF_8));
        String grant = form.get("grant_type");
        User user = null;
        if ("password".equals(grant)) {
            App app = apps.get(String.valueOf(form.get("client_id")));
            User candidate = users.get(String.valueOf(form.get("username")));
            if (app != null && app.secret.equals(form.get("client_secret")) && candidate != null
                    && (candidate.password + candidate.securityToken).equals(form.get("password"))) {
                user = candidate;
            }
        } else if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(grant)) {
            user = jwtUser(form.get("assertion"));
        } else if ("urn:ietf:params:oauth:grant-type:saml2-bearer".equals(grant)) {
            try {
                user = samlUser(form.get("assertion"));
            } catch (Exception e) {
                json(response, 400, "{\"error\":\"invalid_grant\",\"error_description\":" + new JsonPrimitive(String.valueOf(e)) + "}");
                return;
            }
        }
        if (user == null) {
            json(response, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"authentication failure\"}");
            return;
        }
        JsonObject token = new JsonObject();
        token.addProperty("access_token", newSession(user));
        token.addProperty("instance_url", baseUrl);
        token.addProperty("id", baseUrl + "/id/" + ORG_ID + "/" + user.id);
        token.addProperty("token_type", "Bearer");
        token.addProperty("issued_at", String.valueOf(System.currentTimeMillis()));
        json(response, 200, token.toString());
    }

    private User jwtUser(String assertion) throws Exception {
        String[] parts = assertion == null ? new String[0] : assertion.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        JsonObject claims = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        App app = apps.get(claims.get("iss").getAsString());
        if (app == null || app.publicKey == null || !baseUrl.equals(claims.get("aud").getAsString())
                || claims.get("exp").getAsLong() < System.currentTimeMillis() / 1000L) {
            return null;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(app.publicKey);
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        return signature.verify(Base64.getUrlDecoder().decode(parts[2])) ? users.get(claims.get("sub").getAsString()) : null;
    }

    private User samlUser(String assertion) throws Exception {
        if (assertion == null) {
            return null;
        }
        Document doc = parse(new ByteArrayInputStream(Base64.getUrlDecoder().decode(assertion)));
        Element root = doc.getDocumentElement();
        root.setIdAttribute("ID", true);
        App app = apps.get(text(root, SAML_NS, "Issuer"));
        NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (app == null || app.publicKey == null || signatures.getLength() != 1
                || !baseUrl.equals(text(root, SAML_NS, "Audience"))) {
            return null;
        }
        Element conditions = (Element) root.getElementsByTagNameNS(SAML_NS, "Conditions").item(0);
        if (Instant.parse(conditions.getAttribute("NotOnOrAfter")).isBefore(Instant.now())) {
            return null;
        }
        DOMValidateContext context = new DOMValidateContext(app.publicKey, signatures.item(0));
        if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)) {
            return null;
        }
        return users.get(text(root, SAML_NS, "NameID"));
    }

    // ---- SOAP

    private void soap(HttpServletRequest request, HttpServletResponse response, boolean partner) throws Exception {
        Document doc = parse(request.getInputStream());
        Element body = (Element) doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
        Element call = firstChild(body);
        String operation = call.getLocalName();
        String ns = partner ? PARTNER_NS : METADATA_NS;
        if (partner && "login".equals(operation)) {
            User user = users.get(text(call, ns, "username"));
            String password = text(call, ns, "password");
            if (user == null || !(user.password + user.securityToken).equals(password)) {
                fault(response, "LoginFault", "INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
                return;
            }
            String sessionId = newSession(user);
            soapResult(response, ns, "login", "<metadataServerUrl>" + baseUrl + "/services/Soap/m/38.0/" + ORG_ID + "</metadataServerUrl>"
                    + "<passwordExpired>false</passwordExpired><sandbox>false</sandbox>"
                    + "<serverUrl>" + baseUrl + request.getRequestURI().replaceFirst("/" + ORG_ID + "$", "") + "/" + ORG_ID + "</serverUrl>"
                    + "<sessionId>" + sessionId + "</sessionId><userId>" + user.id + "</userId>"
                    + "<userInfo>" + userInfo(user) + "</userInfo>");
            return;
        }
        Element sessionHeader = (Element) doc.getElementsByTagNameNS(ns, "sessionId").item(0);
        User user = sessionHeader == null ? null : sessions.get(sessionHeader.getTextContent().trim());
        if (user == null) {
            fault(response, "UnexpectedErrorFault", "INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
            return;
        }
        if (!partner) {
            if ("describeMetadata".equals(operation)) {
                StringBuilder types = new StringBuilder();
                for (String type : new String[] {"ApexClass", "CustomObject", "Layout", "Profile"}) {
                    types.append("<metadataObjects><directoryName>").append(type.toLowerCase()).append("s</directoryName><inFolder>false</inFolder><metaFile>false</metaFile><xmlName>")
                            .append(type).append("</xmlName></metadataObjects>");
                }
                soapResult(response, ns, operation, types + "<organizationNamespace></organizationNamespace><partialSaveAllowed>true</partialSaveAllowed><testRequired>false</testRequired>");
            } else {
                fault(response, "UnexpectedErrorFault", "INVALID_OPERATION", "Not supported: " + operation);
            }
            return;
        }
        switch (operation) {
            case "getUserInfo":
                soapResult(response, ns, operation, userInfo(user));
                break;
            case "logout":
                sessions.remove(sessionHeader.getTextContent().trim());
                soapResponse(response, ns, "<logoutResponse/>");
                break;
            case "changeOwnPassword":
                if (!user.password.equals(text(call, ns, "oldPassword"))) {
                    fault(response, "InvalidFieldFault", "INVALID_OPERATION", "Invalid old password");
                    return;
                }
                user.password = text(call, ns, "newPassword");
                soapResult(response, ns, operation, "");
                break;
            case "describeGlobal":
                StringBuilder sobjects = new StringBuilder("<encoding>UTF-8</encoding><maxBatchSize>200</maxBatchSize>");
                for (String name : sobjectTypes.keySet()) {
                    sobjects.append("<sobjects><createable>true</createable><custom>").append(name.contains("__")).append("</custom><label>")
                            .append(name).append("</label><name>").append(name).append("</name><queryable>true</queryable></sobjects>");
                }
                soapResult(response, ns, operation, sobjects.toString());
                break;
            case "describeSObject":
                String type = text(call, ns, "sObjectType");
                if (!sobjectTypes.containsKey(type)) {
                    fault(response, "InvalidSObjectFault", "INVALID_TYPE", "sObject type '" + type + "' is not supported.");
                    return;
                }
                StringBuilder describe = new StringBuilder("<createable>true</createable>");
                for (String field : sobjectTypes.get(type)) {
                    describe.append("<fields><createable>").append(!"Id".equals(field)).append("</createable><label>").append(field)
                            .append("</label><name>").append(field).append("</name><type>").append("Id".equals(field) ? "id" : "string").append("</type></fields>");
                }
                soapResult(response, ns, operation, describe + "<label>" + type + "</label><name>" + type + "</name>");
                break;
            case "create":
                StringBuilder results = new StringBuilder();
                for (Element sobject : children(call, "sObjects")) {
                    results.append("<result>").append(create(sobject)).append("</result>");
                }
                soapResponse(response, ns, "<createResponse>" + results + "</createResponse>");
                break;
            case "update":
                StringBuilder updates = new StringBuilder();
                for (Element sobject : children(call, "sObjects")) {
                    updates.append("<result>").append(save(sobject, true)).append("</result>");
                }
                soapResponse(response, ns, "<updateResponse>" + updates + "</updateResponse>");
                break;
            default:
                fault(response, "UnexpectedErrorFault", "INVALID_OPERATION", "Not supported: " + operation);
        }
    }

    private String create(Element sobject) {
        return save(sobject, false);
    }

    /**
     * Creates a record, or (update) sets the fields of the record its Id names and removes its
     * fieldsToNull.
     */
    private String save(Element sobject, boolean update) {
        String type = null;
        String recordId = null;
        Map<String, String> fields = new LinkedHashMap<String, String>();
        List<String> fieldsToNull = new ArrayList<String>();
        for (Node node = sobject.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                if ("type".equals(node.getLocalName())) {
                    type = node.getTextContent();
                } else if ("fieldsToNull".equals(node.getLocalName())) {
                    fieldsToNull.add(node.getTextContent());
                } else if ("Id".equals(node.getLocalName())) {
                    recordId = node.getTextContent().trim().isEmpty() ? null : node.getTextContent().trim();
                } else {
                    fields.put(node.getLocalName(), node.getTextContent());
                }
            }
        }
        if (type == null || !sobjectTypes.containsKey(type)) {
            return "<errors><message>sObject type '" + type + "' is not supported.</message><statusCode>INVALID_TYPE</statusCode></errors><id xsi:nil=\"true\"/><success>false</success>";
        }
        List<String> named = new ArrayList<String>(fields.keySet());
        named.addAll(fieldsToNull);
        for (String field : named) {
            if (!sobjectTypes.get(type).contains(field) || "Id".equals(field)) {
                return "<errors><fields>" + escape(field) + "</fields><message>No such column '" + escape(field) + "' on sobject of type " + type
                        + "</message><statusCode>INVALID_FIELD</statusCode></errors><id xsi:nil=\"true\"/><success>false</success>";
            }
        }
        if (update) {
            Map<String, String> record = recordId == null ? null : records.get(recordId);
            if (record == null || !type.equals(recordTypes.get(recordId))) {
                return "<errors><fields>Id</fields><message>invalid cross reference id</message><statusCode>INVALID_CROSS_REFERENCE_KEY</statusCode></errors><id xsi:nil=\"true\"/><success>false</success>";
            }
            synchronized (record) {
                record.putAll(fields);
                record.keySet().removeAll(fieldsToNull);
            }
            return "<id>" + recordId + "</id><success>true</success>";
        }
        String id = (type.endsWith("__e") ? "e00" : "001") + String.format("%015d", ids.incrementAndGet());
        fields.put("Id", id);
        records.put(id, fields);
        recordTypes.put(id, type);
        if (type.endsWith("__e")) {
            Map<String, String> payload = new LinkedHashMap<String, String>(fields);
            payload.remove("Id");
            publish("/event/" + type, "payload", payload);
        }
        for (Map.Entry<String, String> topic : pushTopics.entrySet()) {
            if (topic.getValue().equals(type)) {
                publish("/topic/" + topic.getKey(), "sobject", new LinkedHashMap<String, String>(fields));
            }
        }
        return "<id>" + id + "</id><success>true</success>";
    }

    private String userInfo(User user) {
        return "<organizationId>" + ORG_ID + "</organizationId><organizationName>Local Org</organizationName><userEmail>" + escape(user.username)
                + "</userEmail><userFullName>" + escape(user.username) + "</userFullName><userId>" + user.id + "</userId><userName>" + escape(user.username) + "</userName>";
    }

    private void soapResult(HttpServletResponse response, String ns, String operation, String result) throws IOException {
        soapResponse(response, ns, "<" + operation + "Response><result>" + result + "</result></" + operation + "Response>");
    }

    private void soapResponse(HttpServletResponse response, String ns, String body) throws IOException {
        response.setStatus(200);
        response.setContentType("text/xml; charset=utf-8");
        response.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns=\""
                + ns + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>");
    }

    private void fault(HttpServletResponse response, String faultType, String code, String message) throws IOException {
        response.setStatus(500);
        response.setContentType("text/xml; charset=utf-8");
        response.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:sf=\"urn:fault.partner.soap.sforce.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body><soapenv:Fault>"
                + "<faultcode>sf:" + code + "</faultcode><faultstring>" + code + ": " + escape(message) + "</faultstring><detail><sf:" + faultType
                + " xsi:type=\"sf:" + faultType + "\"><sf:exceptionCode>" + code + "</sf:exceptionCode><sf:exceptionMessage>" + escape(message)
                + "</sf:exceptionMessage></sf:" + faultType + "></detail></soapenv:Fault></soapenv:Body></soapenv:Envelope>");
    }

    // ---- Bulk API

    private void bulk(HttpServletRequest request, HttpServletResponse response, String[] path) throws Exception {
        String sessionId = request.getHeader("X-SFDC-Session");
        if (sessionId == null || !sessions.containsKey(sessionId)) {
            asyncError(response, 400, "InvalidSessionId", "Invalid session id");
            return;
        }
        if (path.length < 2 || !"job".equals(path[1])) {
            asyncError(response, 404, "InvalidUrl", "Unknown resource");
            return;
        }
        boolean post = "POST".equals(request.getMethod());
        if (path.length == 2 && post) {
            Document doc = parse(request.getInputStream());
            Element root = doc.getDocumentElement();
            String contentType = text(root, ASYNC_NS, "contentType");
            String operation = text(root, ASYNC_NS, "operation");
            String object = text(root, ASYNC_NS, "object");
            String externalIdFieldName = text(root, ASYNC_NS, "externalIdFieldName");
            if (!sobjectTypes.containsKey(object)) {
                asyncError(response, 400, "InvalidEntity", "Entity '" + object + "' is not supported by the Bulk API.");
                return;
            }
            if (!"insert".equals(operation) && !"upsert".equals(operation)) {
                asyncError(response, 400, "InvalidJob", "Operation not supported here: " + operation);
                return;
            }
            if ("upsert".equals(operation) && (externalIdFieldName == null || !sobjectTypes.get(object).contains(externalIdFieldName))) {
                asyncError(response, 400, "InvalidJob", "External ID field " + externalIdFieldName + " not found on " + object);
                return;
            }
            Job job = new Job("750" + String.format("%015d", ids.incrementAndGet()), operation, object, contentType == null ? "XML" : contentType);
            job.externalIdFieldName = externalIdFieldName;
            jobs.put(job.id, job);
            xml(response, 201, jobInfo(job));
            return;
        }
        Job job = jobs.get(path[2]);
        if (job == null) {
            asyncError(response, 400, "InvalidJob", "Unable to find job " + path[2]);
            return;
        }
        if (path.length == 3) {
            if (post) {
                String state = text(parse(request.getInputStream()).getDocumentElement(), ASYNC_NS, "state");
                if ("Aborted".equals(state) || "Closed".equals(state)) {
                    if (!"Open".equals(job.state)) {
                        asyncError(response, 400, "InvalidJobState", "Job is not open: " + job.state);
                        return;
                    }
                    job.state = state;
                }
            }
            xml(response, 200, jobInfo(job));
            return;
        }
        if (path.length == 4 && post) {
            if (!"Open".equals(job.state)) {
                asyncError(response, 400, "InvalidJobState", "Job is not open: " + job.state);
                return;
            }
            Batch batch = new Batch("751" + String.format("%015d", ids.incrementAndGet()), job.id);
            Document doc = "CSV".equals(job.contentType) ? csv(request.getInputStream()) : parse(request.getInputStream());
            for (Element sobject : children(doc.getDocumentElement(), "sObject")) {
                sobject.appendChild(doc.createElementNS(ASYNC_NS, "type")).setTextContent(job.object);
                String matched = "upsert".equals(job.operation) ? match(job.object, job.externalIdFieldName, text(sobject, ASYNC_NS, job.externalIdFieldName)) : null;
                if (matched != null) {
                    sobject.appendChild(doc.createElementNS(ASYNC_NS, "Id")).setTextContent(matched);
                }
                String result = save(sobject, matched != null);
                batch.recordIds.add(result.startsWith("<id>") ? result.substring(4, result.indexOf("</id>")) : null);
                batch.inserted.add(matched == null);
            }
            synchronized (job) {
                job.batches.put(batch.id, batch);
            }
            xml(response, 201, batchInfo(batch));
            return;
        }
        if (path.length == 4) {
            StringBuilder list = new StringBuilder("<batchInfoList xmlns=\"" + ASYNC_NS + "\">");
            synchronized (job) {
                for (Batch batch : job.batches.values()) {
                    list.append(batchInfo(batch).replace(" xmlns=\"" + ASYNC_NS + "\"", ""));
                }
            }
            xml(response, 200, list + "</batchInfoList>");
            return;
        }
        Batch batch = job.batches.get(path[4]);
        if (batch == null) {
            asyncError(response, 400, "InvalidBatch", "Unable to find batch " + path[4]);
            return;
        }
        if (path.length == 5) {
            xml(response, 200, batchInfo(batch));
        } else {
            StringBuilder results = new StringBuilder("<results xmlns=\"" + ASYNC_NS + "\">");
            for (int i = 0; i < batch.recordIds.size(); i++) {
                String id = batch.recordIds.get(i);
                results.append(id == null ? "<result><errors><message>Record not created</message><statusCode>INVALID_FIELD</statusCode></errors><success>false</success><created>false</created></result>"
                        : "<result><id>" + id + "</id><success>true</success><created>" + batch.inserted.get(i) + "</created></result>");
            }
            xml(response, 200, results + "</results>");
        }
    }

    private String jobInfo(Job job) {
        int records = 0;
        synchronized (job) {
            for (Batch batch : job.batches.values()) {
                records += batch.recordIds.size();
            }
            return "<jobInfo xmlns=\"" + ASYNC_NS + "\"><id>" + job.id + "</id><operation>" + escape(job.operation) + "</operation><object>" + escape(job.object)
                    + "</object><createdById>005000000000000AAA</createdById><createdDate>" + job.created + "</createdDate><systemModstamp>" + job.created
                    + "</systemModstamp><state>" + job.state + "</state>"
                    + (job.externalIdFieldName == null ? "" : "<externalIdFieldName>" + escape(job.externalIdFieldName) + "</externalIdFieldName>") + "<concurrencyMode>Parallel</concurrencyMode><contentType>" + job.contentType + "</contentType><numberBatchesQueued>0</numberBatchesQueued>"
                    + "<numberBatchesInProgress>0</numberBatchesInProgress><numberBatchesCompleted>" + job.batches.size() + "</numberBatchesCompleted>"
                    + "<numberBatchesFailed>0</numberBatchesFailed><numberBatchesTotal>" + job.batches.size() + "</numberBatchesTotal><numberRecordsProcessed>"
                    + records + "</numberRecordsProcessed><numberRetries>0</numberRetries><apiVersion>38.0</apiVersion>"
                    + "<numberRecordsFailed>0</numberRecordsFailed><totalProcessingTime>0</totalProcessingTime><apiActiveProcessingTime>0</apiActiveProcessingTime>"
                    + "<apexProcessingTime>0</apexProcessingTime></jobInfo>";
        }
    }

    private String batchInfo(Batch batch) {
        int failed = 0;
        for (String id : batch.recordIds) {
            failed += id == null ? 1 : 0;
        }
        return "<batchInfo xmlns=\"" + ASYNC_NS + "\"><id>" + batch.id + "</id><jobId>" + batch.jobId + "</jobId><state>Completed</state><createdDate>"
                + batch.created + "</createdDate><systemModstamp>" + batch.created + "</systemModstamp><numberRecordsProcessed>" + batch.recordIds.size()
                + "</numberRecordsProcessed><numberRecordsFailed>" + failed + "</numberRecordsFailed><totalProcessingTime>0</totalProcessingTime>"
                + "<apiActiveProcessingTime>0</apiActiveProcessingTime><apexProcessingTime>0</apexProcessingTime></batchInfo>";
    }

    private void asyncError(HttpServletResponse response, int status, String code, String message) throws IOException {
        xml(response, status, "<error xmlns=\"" + ASYNC_NS + "\"><exceptionCode>" + code + "</exceptionCode><exceptionMessage>" + escape(message) + "</exceptionMessage></error>");
    }

    /**
     * @return the id of the record of the type whose field has the value, or null
     */
    private String match(String type, String field, String value) {
        for (Map.Entry<String, String> record : recordTypes.entrySet()) {
            if (value != null && record.getValue().equals(type) && value.equals(records.get(record.getKey()).get(field))) {
                return record.getKey();
            }
        }
        return null;
    }

    /**
     * Reads a CSV batch (a header row of field names, then one row a record; quoted values may hold
     * commas, quotes doubled and line breaks) into the sObjects of an XML batch.
     */
    private static Document csv(InputStream in) throws Exception {
        String text = new String(readAll(in), StandardCharsets.UTF_8);
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> row = new ArrayList<String>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    value.append(c);
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    value.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(value.toString());
                value.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                row.add(value.toString());
                value.setLength(0);
                rows.add(row);
                row = new ArrayList<String>();
            } else {
                value.append(c);
            }
        }
        if (value.length() > 0 || !row.isEmpty()) {
            row.add(value.toString());
            rows.add(row);
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element sobjects = (Element) doc.appendChild(doc.createElementNS(ASYNC_NS, "sObjects"));
        for (List<String> record : rows.subList(Math.min(1, rows.size()), rows.size())) {
            Element sobject = (Element) sobjects.appendChild(doc.createElementNS(ASYNC_NS, "sObject"));
            for (int i = 0; i < record.size() && i < rows.get(0).size(); i++) {
                sobject.appendChild(doc.createElementNS(ASYNC_NS, rows.get(0).get(i).trim())).setTextContent(record.get(i));
            }
        }
        return doc;
    }

    // ---- helpers

    private static void xml(HttpServletResponse response, int status, String xml) throws IOException {
        response.setStatus(status);
        response.setContentType("application/xml; charset=utf-8");
        response.getWriter().write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    private static void json(HttpServletResponse response, int status, String json) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json; charset=utf-8");
        response.getWriter().write(json);
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(in);
    }

    private static Element firstChild(Element parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static String text(Element parent, String ns, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(ns, localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Starts the stand-in on 127.0.0.1 with a demo org: user demo@example.org (password "secret",
     * security token "TOKEN"), connected app "demo-app" (secret "app-secret", with the certificate
     * file given as second argument for JWT and SAML), an Account type with push topic
     * "AccountUpdates" and a platform event Order_Event__e.
     * Arguments: [port (0 = any free port)] [certificate file]
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        X509Certificate certificate = null;
        if (args.length > 1) {
            FileInputStream in = new FileInputStream(args[1]);
            try {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            } finally {
                in.close();
            }
        }
        RemoteOrg org = new RemoteOrg()
                .addUser("demo@example.org", "secret", "TOKEN")
                .addConnectedApp("demo-app", "app-secret", certificate)
                .addSObjectType("Account", "Name", "Industry")
                .addSObjectType("Order_Event__e", "OrderNumber__c", "Status__c")
                .addPushTopic("AccountUpdates", "Account")
                .start(port);
        System.out.println("Remote org stand-in listening on " + org.getBaseUrl());
        System.out.println("  SOAP login URL: " + org.getLoginUrl("38.0"));
        System.out.println("  OAuth token endpoint: " + org.getTokenEndpoint());
        Thread.currentThread().join();
    }
}
