/*
 * Serves a password-gated admin page and JSON API over the config store and feed poller, routing
 * each request by HTTP method and path info. Static assets, login, logout and public feed icons
 * are handled before the session check; everything else needs a valid session cookie unless no
 * password was configured. Sessions and failed sign-ins live only in two concurrent in-memory maps
 * shared by all request threads. Every handler that reads a body goes through readBody, and every
 * reply is written through json or error.
 */
package org.brivetia;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class AdminServlet extends HttpServlet {
    /**
     * Caps every JSON request body read by readBody, not only configuration bodies; 1,048,576
     * bytes is 1 MiB.
     */
    private static final int MAX_CONFIG_BYTES = 1_048_576;
    static final String COOKIE = "rsswh_session";
    /**
     * Idle timeout of 12 hours; each authenticated request pushes a session's expiry forward by
     * this amount.
     */
    private static final long SESSION_IDLE_MILLIS = 12L * 60L * 60L * 1000L;
    /**
     * Five failed sign-ins from one remote address within the five-minute window below block
     * further attempts from that address.
     */
    private static final int MAX_FAILURES = 5;
    private static final long FAILURE_WINDOW_MILLIS = 5L * 60L * 1000L;

    /**
     * A null passwordHash turns authentication off. sessions maps a cookie token to its expiry in
     * epoch millis. failures maps a remote address to its failure timestamps, oldest first, and
     * each deque is guarded by synchronizing on the deque itself.
     */
    private final ConfigStore configs; private final FeedPoller poller; private final byte[] passwordHash; private final SecureRandom random = new SecureRandom(); private final Map<String,Long> sessions = new ConcurrentHashMap<>(); private final Map<String,Deque<Long>> failures = new ConcurrentHashMap<>();
    /**
     * The password is hashed once here, so only its SHA-256 digest is kept for comparison.
     */
    AdminServlet(ConfigStore configs, FeedPoller poller, String password) { this.configs = configs; this.poller = poller; passwordHash = password == null ? null : sha256(password); }
    @Override protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // These headers are set before routing, so they also cover error replies; the public icon
        // route later replaces Cache-Control.
        response.setHeader("Cache-Control", "no-store"); response.setHeader("X-Content-Type-Options", "nosniff"); response.setHeader("X-Frame-Options", "DENY");
        response.setHeader("Referrer-Policy", "no-referrer"); response.setHeader("Content-Security-Policy", "default-src 'self'; script-src 'self'; style-src 'self'; connect-src 'self'; frame-ancestors 'none'; base-uri 'none'; form-action 'self'");
        // A request to the servlet root has no path info and is routed as "/".
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo(); String method = request.getMethod();
        // Assets and the login and logout routes sit ahead of the session check so the login page
        // can load and post without a cookie.
        if("GET".equals(method) && "/favicon.ico".equals(path)) { resource(response, "/rss-to-webhook.ico", "image/x-icon"); return; }
        if("GET".equals(method) && "/style.css".equals(path)) { resource(response, "/admin/style.css", "text/css"); return; }
        if("GET".equals(method) && "/login.js".equals(path)) { resource(response, "/admin/login.js", "text/javascript"); return; }
        if("GET".equals(method) && "/pngj-license.txt".equals(path)) { resource(response, "/META-INF/LICENSE-PNGJ.txt", "text/plain"); return; }
        if("POST".equals(method) && "/login".equals(path)) { login(request, response); return; }
        if("POST".equals(method) && "/logout".equals(path)) { logout(request, response); return; }
        // Feed icons are public once a public URL is configured, so webhook targets can fetch them
        if("GET".equals(method) && path.startsWith("/res/") && !configs.get().publicUrl().isEmpty()) {
            // The name after the prefix is validated inside feedIcon, not here.
            response.setHeader("Cache-Control", "public, max-age=86400"); feedIcon(response, path.substring("/res/".length())); return;
        }
        // An unauthenticated GET of the root gets the login page; any other unauthenticated route
        // gets a 401 JSON error.
        if(!authenticated(request)) { if("GET".equals(method) && "/".equals(path)) resource(response, "/admin/login.html", "text/html"); else error(response, 401, "Authentication required"); return; }
        // Every GET branch returns inside this switch, so the code below only ever sees other
        // methods.
        if("GET".equals(method)) switch(path) {
            case "/": resource(response, "/admin/index.html", "text/html"); return; case "/app.js": resource(response, "/admin/app.js", "text/javascript"); return;
            case "/api/config": json(response, 200, configs.get().toJson()); return;
            case "/api/settings": json(response, 200, settings(configs.get())); return;
            case "/api/status": json(response, 200, poller.status()); return;
            case "/api/session": json(response, 200, JsonFiles.JSON.createObjectNode().put("passwordProtected", passwordHash != null)); return;
            case "/api/entries": browse(request, response); return;
            case "/api/deliveries": deliveries(request, response); return;
            // Icons also come through here with a session when no public URL is set, because the
            // public route above is then skipped.
            default: if(path.startsWith("/res/")) feedIcon(response, path.substring("/res/".length())); else error(response, 404, "Not found"); return;
        }
        if("PUT".equals(method) && "/api/config".equals(path)) { save(request, response); return; }
        if("PUT".equals(method) && "/api/settings".equals(path)) { saveSettings(request, response); return; }
        if("POST".equals(method) && "/api/test-send".equals(path)) { testSend(request, response); return; }
        if("POST".equals(method) && "/api/feed-title".equals(path)) { feedTitle(request, response); return; }
        // The Allow value is picked from the path. An unknown path reached with a non-GET method
        // gets a 405 with "GET" rather than a 404.
        response.setHeader("Allow", "/api/config".equals(path) || "/api/settings".equals(path) ? "GET, PUT" : "/api/test-send".equals(path) || "/api/feed-title".equals(path) ? "POST" : "GET");
        error(response, 405, "Method not allowed");
    }
    private boolean authenticated(HttpServletRequest request) {
        if(passwordHash == null) return true; String token = sessionToken(request); if(token == null) return false; long now = System.currentTimeMillis();
        // Unknown or expired tokens are dropped from the map. A valid one slides: a request at
        // time t sets the expiry to t + 43,200,000 ms.
        Long expires = sessions.get(token); if(expires == null || expires < now) { sessions.remove(token); return false; } sessions.put(token, now + SESSION_IDLE_MILLIS); return true;
    }
    /**
     * Only the first cookie with the session name is used.
     */
    private static String sessionToken(HttpServletRequest request) { Cookie[] cookies = request.getCookies(); if(cookies != null) for(Cookie cookie : cookies) if(COOKIE.equals(cookie.getName()))
        return cookie.getValue(); return null; }
    private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The body must be an object with exactly one field, a string password;
        // {"password":"x","extra":1} is rejected with 400.
        JsonNode body = readBody(request, response); if(body == null) return; if(!body.isObject() || !body.path("password").isTextual() || body.size() != 1) { error(response, 400, "Provide a password string"); return; }
        // Without a configured password, login succeeds without issuing a cookie. Failures are
        // counted per remote address as reported by the container.
        if(passwordHash == null) { json(response, 200, JsonFiles.JSON.createObjectNode().put("passwordProtected", false)); return; } long now = System.currentTimeMillis(); String client = request.getRemoteAddr();
        // Timestamps older than the window are pruned for all clients, and empty deques are then
        // removed. If more than 10,000 addresses remain, all failure history is cleared.
        failures.values().forEach(times -> { synchronized(times) { times.removeIf(time -> time < now - FAILURE_WINDOW_MILLIS); } });
        failures.values().removeIf(times -> { synchronized(times) { return times.isEmpty(); } }); if(failures.size() > 10_000) failures.clear();
        Deque<Long> attempts = failures.computeIfAbsent(client, key -> new ArrayDeque<>());
        // Retry-After is how long until the oldest failure leaves the window, rounded up to whole
        // seconds with a minimum of 1. Example: the oldest failure 290,000 ms ago gives 300,000 -
        // 290,000 = 10,000, and (10,000 + 999) / 1000 = 10 seconds.
        synchronized(attempts) { if(attempts.size() >= MAX_FAILURES) { long retry = Math.max(1L, (attempts.peekFirst() + FAILURE_WINDOW_MILLIS - now + 999L) / 1000L); response.setHeader("Retry-After", Long.toString(retry)); error(response, 429, "Too many failed sign-in attempts. Try again in " + retry + " seconds."); return; }
            // Digests are compared with MessageDigest.isEqual. The check and the update run under
            // one lock, so concurrent attempts from the same address are counted consistently. A
            // success clears that address's history.
            if(!MessageDigest.isEqual(passwordHash, sha256(body.get("password").asText()))) { attempts.addLast(now); error(response, 401, "Incorrect password"); return; } attempts.clear(); }
        // Expired sessions are purged on each successful login. The token is 32 random bytes,
        // encoded as 43 URL-safe Base64 characters without padding.
        sessions.values().removeIf(expires -> expires < now); byte[] bytes = new byte[32]; random.nextBytes(bytes); String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); sessions.put(token, now + SESSION_IDLE_MILLIS);
        // The Secure attribute is added only when the request arrived over a secure channel.
        response.addHeader("Set-Cookie", COOKIE + "=" + token + "; HttpOnly; SameSite=Strict" + (request.isSecure() ? "; Secure" : "")); json(response, 200, JsonFiles.JSON.createObjectNode().put("passwordProtected", true));
    }
    private void logout(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // As in readBody, the Origin check applies only when the header is present.
        String origin = request.getHeader("Origin"); if(origin != null && !sameOrigin(origin, request)) { error(response, 403, "Cross-origin requests are not allowed"); return; }
        // The cookie is expired with Max-Age=0 even when no session token was sent.
        String token = sessionToken(request); if(token != null) sessions.remove(token); response.addHeader("Set-Cookie", COOKIE + "=; Max-Age=0; HttpOnly; SameSite=Strict" + (request.isSecure() ? "; Secure" : "")); json(response, 200, JsonFiles.JSON.createObjectNode().put("signedOut", true));
    }
    /**
     * SHA-256 is a required algorithm on Java platforms, so the checked exception is rethrown
     * unchecked.
     */
    private static byte[] sha256(String value) { try { return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); } catch(NoSuchAlgorithmException e) { throw new IllegalStateException(e); } }
    /**
     * Offset defaults to 0 and limit to 25. An empty webhookUrl means no filter, and only the
     * exact value "true" selects failed deliveries. NumberFormatException is a subclass of
     * IllegalArgumentException, so it lands in the same catch with a fixed message.
     */
    private void deliveries(HttpServletRequest request, HttpServletResponse response) throws IOException { try { String offset = request.getParameter("offset"); String limit = request.getParameter("limit"); String webhookUrl = request.getParameter("webhookUrl"); json(response, 200, poller.deliveries(offset == null ? 0 : Integer.parseInt(offset), limit == null ? 25 : Integer.parseInt(limit), webhookUrl == null || webhookUrl.isEmpty() ? null : webhookUrl, "true".equals(request.getParameter("failed")))); } catch(IllegalArgumentException e) { error(response, 400, e instanceof NumberFormatException ? "offset and limit must be integers" : e.getMessage()); } }
    private void save(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Validation errors from AppConfig.parse become 400 responses, and nothing is written to
        // the store.
        JsonNode body = readBody(request, response); if(body == null) return; AppConfig replacement; try { replacement = AppConfig.parse(body); } catch(IllegalArgumentException e) { error(response, 400, e.getMessage()); return; }
        // The copy into parsed gives the lambdas an effectively final variable. When the body
        // omits publicUrl, the stored public URL is carried over instead of being replaced.
        AppConfig saved; try { AppConfig parsed = replacement; saved = body.has("publicUrl") ? configs.update(current -> parsed) : configs.update(current -> parsed.withPublicUrl(current.publicUrl())); }
        catch(IOException e) { System.err.println("Configuration save failed: " + e.getMessage()); error(response, 500, "Unable to persist configuration; see server log"); return; }
        json(response, 200, saved.toJson());
    }
    /**
     * The settings reply exposes only the public URL.
     */
    private static ObjectNode settings(AppConfig config) { return JsonFiles.JSON.createObjectNode().put("publicUrl", config.publicUrl()); }
    private void saveSettings(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Exactly one field, a string publicUrl, is accepted.
        JsonNode body = readBody(request, response); if(body == null) return; if(!body.isObject() || !body.path("publicUrl").isTextual() || body.size() != 1) { error(response, 400, "Provide a publicUrl string"); return; }
        String publicUrl; try { publicUrl = AppConfig.validatePublicUrl(body.get("publicUrl").textValue()); } catch(IllegalArgumentException e) { error(response, 400, e.getMessage()); return; }
        // The reply echoes the public URL from the config that update returns.
        try { json(response, 200, settings(configs.update(current -> current.withPublicUrl(publicUrl)))); } catch(IOException e) { System.err.println("Settings save failed: " + e.getMessage()); error(response, 500, "Unable to persist settings; see server log"); }
    }
    private void feedTitle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JsonNode body = readBody(request, response); if(body == null) return; if(!body.isObject() || !body.path("url").isTextual() || body.size() != 1) { error(response, 400, "Provide a feed URL string"); return; }
        // The URL is validated before any lookup is attempted.
        String url; try { url = AppConfig.validateUrl(body.get("url").asText()); } catch(IllegalArgumentException e) { error(response, 400, e.getMessage()); return; }
        // Any lookup failure becomes a 502 and restores the interrupt flag if interrupted. The
        // message falls back to the exception class name when it is null.
        String title; try { title = poller.feedTitle(url); } catch(Exception e) { if(e instanceof InterruptedException) Thread.currentThread().interrupt(); String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); System.err.println("Feed title lookup failed (" + url + "): " + message); error(response, 502, "Unable to look up feed title: " + message); return; }
        json(response, 200, JsonFiles.JSON.createObjectNode().put("title", title));
    }
    private void browse(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Offset defaults to 0 and limit to 50. Parse errors and IllegalArgumentException from the
        // poller both get the same 400 message.
        try { int offset = request.getParameter("offset") == null ? 0 : Integer.parseInt(request.getParameter("offset")); int limit = request.getParameter("limit") == null ? 50 : Integer.parseInt(request.getParameter("limit"));
            // A missing feedUrl parameter is passed on as null.
            json(response, 200, poller.entries(offset, limit, request.getParameter("feedUrl"))); }
        catch(IllegalArgumentException e) { error(response, 400, "Invalid pagination: offset must be nonnegative and limit must be between 1 and 100"); }
    }
    private void testSend(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JsonNode body = readBody(request, response); if(body == null) return;
        // Exactly two string fields, entryId and webhookUrl, are accepted.
        if(!body.isObject() || !body.path("entryId").isTextual() || !body.path("webhookUrl").isTextual() || body.size() != 2) { error(response, 400, "Provide entryId and webhookUrl strings"); return; }
        // IllegalArgumentException is caught before the general catch, so it becomes a 400. Every
        // other failure becomes a 502.
        JsonNode result; try { result = poller.testSend(body.get("entryId").asText(), body.get("webhookUrl").asText()); } catch(IllegalArgumentException e) { error(response, 400, e.getMessage()); return; }
        catch(Exception e) { if(e instanceof InterruptedException) Thread.currentThread().interrupt(); System.err.println("Test send failed: " + e.getMessage()); error(response, 502, "Test send failed: " + e.getMessage()); return; }
        json(response, 200, result); }
    /**
     * Each check writes its own error and returns null, so callers must stop on null without
     * writing anything further.
     */
    private static JsonNode readBody(HttpServletRequest request, HttpServletResponse response) throws IOException { String origin = request.getHeader("Origin"); if(origin != null && !sameOrigin(origin, request)) { error(response, 403, "Cross-origin requests are not allowed"); return null; }
        // Only the media type before any parameters is compared, case-insensitively, so
        // "Application/JSON; charset=utf-8" passes.
        String type = request.getContentType(); if(type == null || !"application/json".equals(type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT))) { error(response, 415, "Content-Type must be application/json"); return null; }
        // Reading one byte past the cap detects an oversize body without buffering all of it:
        // 1,048,577 bytes read means too large.
        byte[] body = request.getInputStream().readNBytes(MAX_CONFIG_BYTES + 1); if(body.length > MAX_CONFIG_BYTES) { error(response, 413, "Request body is too large"); return null; }
        JsonNode parsed; try { parsed = JsonFiles.JSON.readTree(body); } catch(JsonProcessingException e) { error(response, 400, e.getMessage()); return null; }
        if(parsed == null) { error(response, 400, "JSON body is required"); return null; } return parsed; }
    private static boolean sameOrigin(String origin, HttpServletRequest request) {
        try { URI uri = URI.create(origin); String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT); int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -1;
            return scheme.equalsIgnoreCase(request.getScheme()) && uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName()) && port == request.getServerPort(); }
        catch(IllegalArgumentException e) { return false; } }
    private static void resource(HttpServletResponse response, String name, String type) throws IOException {
        // A missing classpath resource is logged and answered with 500.
        try(InputStream input = AdminServlet.class.getResourceAsStream(name)) { if(input == null) { System.err.println("Missing admin resource: " + name); error(response, 500, "Admin resource is missing"); return; }
        // Text types get an explicit UTF-8 charset.
        response.setContentType(type.startsWith("text/") ? type + ";charset=utf-8" : type); input.transferTo(response.getOutputStream()); } }
    private void feedIcon(HttpServletResponse response, String name) throws IOException {
        // Only 64 lowercase hex digits plus ".png" are accepted, so the name cannot contain
        // separators and resolves directly inside the resource directory.
        if(!name.matches("[0-9a-f]{64}\\.png")) { error(response, 404, "Not found"); return; }
        Path icon = configs.resourceDirectory().resolve(name);
        // Symbolic links are not followed for this check; anything that is not a regular file gets
        // 404.
        if(!Files.isRegularFile(icon, LinkOption.NOFOLLOW_LINKS)) { error(response, 404, "Not found"); return; }
        response.setContentType("image/png"); try(InputStream input = Files.newInputStream(icon)) { input.transferTo(response.getOutputStream()); }
    }
    private static void error(HttpServletResponse response, int status, String message) throws IOException { json(response, status, JsonFiles.JSON.createObjectNode().put("error", message)); }
    /**
     * Status and content type are set before the body is written, because they cannot change once
     * the output is committed.
     */
    private static void json(HttpServletResponse response, int status, JsonNode value) throws IOException { response.setStatus(status); response.setContentType("application/json;charset=utf-8"); JsonFiles.JSON.writeValue(response.getOutputStream(), value); }
}
