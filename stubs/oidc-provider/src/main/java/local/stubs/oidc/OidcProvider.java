// Stand-in for the OpenID Connect sign-in service that 019_authentication logs in against, and for
// the protected URL that lists a user's projects. It listens on 127.0.0.1 only, knows one client,
// signs its JWTs with a key made at start, and keeps codes and refresh tokens in memory.
package local.stubs.oidc;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes:
 * GET  /authorize  checks the request (client, redirect URI, openid scope, S256 challenge) and shows a sign-in form
 * POST /authorize  signs the user in and sends the code to the redirect URI (form_post, or a redirect for query mode)
 * POST /token      authorization_code (Basic client credentials, PKCE verifier) and refresh_token grants
 * GET  /projects   the bearer's projects as a JSON array of {"Name","Url"}
 */
public final class OidcProvider implements AutoCloseable {
    private record Grant(String user, String redirectUri, String challenge, String nonce, long expiresAt) {}

    private record Project(String name, String url) {}

    private final HttpServer server;
    private final String clientId;
    private final String redirectUri;
    private final Algorithm key;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, List<Project>> projects = new ConcurrentHashMap<>();
    private volatile long accessTokenSeconds = 300;

    private OidcProvider(int port, String clientId, String redirectUri) throws IOException {
        this.clientId = clientId; this.redirectUri = redirectUri;
        byte[] secret = new byte[32]; random.nextBytes(secret); key = Algorithm.HMAC256(secret);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static OidcProvider start(int port, String clientId, String redirectUri) throws IOException {
        return new OidcProvider(port, clientId, redirectUri);
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** How long new access tokens live; 0 gives tokens that are expired at once. */
    public void setAccessTokenSeconds(long seconds) { accessTokenSeconds = seconds; }

    public void addProject(String user, String name, String url) {
        projects.computeIfAbsent(user, u -> new ArrayList<>()).add(new Project(name, url));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            Map<String, String> parameters = parse(exchange.getRequestURI().getRawQuery());
            if (method.equals("POST")) parameters.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.equals("/authorize") && method.equals("GET")) authorizeForm(exchange, parameters);
            else if (path.equals("/authorize") && method.equals("POST")) signIn(exchange, parameters);
            else if (path.equals("/token") && method.equals("POST")) token(exchange, parameters);
            else if (path.equals("/projects") && method.equals("GET")) projects(exchange);
            else send(exchange, 404, "text/plain", "not found");
        }
    }

    private String checkAuthorization(Map<String, String> parameters) {
        if (!"code".equals(parameters.get("response_type"))) return "response_type must be code";
        if (!clientId.equals(parameters.get("client_id"))) return "unknown client_id";
        if (!redirectUri.equals(parameters.get("redirect_uri"))) return "redirect_uri is not registered for this client";
        if (parameters.get("scope") == null || !List.of(parameters.get("scope").split(" ")).contains("openid")) return "scope must include openid";
        if (!"S256".equals(parameters.get("code_challenge_method")) || parameters.get("code_challenge") == null) return "a S256 code_challenge is required";
        return null;
    }

    private void authorizeForm(HttpExchange exchange, Map<String, String> parameters) throws IOException {
        String problem = checkAuthorization(parameters);
        if (problem != null) { send(exchange, 400, "text/plain", problem); return; }
        StringBuilder form = new StringBuilder("<!DOCTYPE html><html><body><h1>Sign in</h1><form method=\"post\" action=\"/authorize\">");
        for (Map.Entry<String, String> entry : parameters.entrySet())
            form.append("<input type=\"hidden\" name=\"").append(html(entry.getKey())).append("\" value=\"").append(html(entry.getValue())).append("\">");
        form.append("<label>User <input name=\"username\" required autofocus></label> <button>Sign in</button></form></body></html>");
        send(exchange, 200, "text/html", form.toString());
    }

    private void signIn(HttpExchange exchange, Map<String, String> parameters) throws IOException {
        String problem = checkAuthorization(parameters);
        if (problem == null && (parameters.get("username") == null || parameters.get("username").isBlank())) problem = "username is required";
        if (problem != null) { send(exchange, 400, "text/plain", problem); return; }
        String code = randomToken();
        codes.put(code, new Grant(parameters.get("username").trim(), parameters.get("redirect_uri"), parameters.get("code_challenge"), parameters.get("nonce"), System.currentTimeMillis() + 60_000));
        String state = parameters.getOrDefault("state", "");
        if ("form_post".equals(parameters.get("response_mode"))) {
            send(exchange, 200, "text/html", "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                    + html(parameters.get("redirect_uri")) + "\"><input type=\"hidden\" name=\"code\" value=\"" + code + "\"><input type=\"hidden\" name=\"state\" value=\""
                    + html(state) + "\"><noscript><button>Continue</button></noscript></form></body></html>");
        } else {
            exchange.getResponseHeaders().set("Location", parameters.get("redirect_uri") + "?code=" + code + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
            send(exchange, 302, null, null);
        }
    }

    private void token(HttpExchange exchange, Map<String, String> parameters) throws IOException {
        String grantType = parameters.getOrDefault("grant_type", "");
        if (grantType.equals("authorization_code")) {
            if (!clientAuthenticated(exchange.getRequestHeaders().getFirst("Authorization"))) { error(exchange, 401, "invalid_client", "Basic client credentials are required"); return; }
            Grant grant = parameters.get("code") == null ? null : codes.remove(parameters.get("code"));
            if (grant == null || grant.expiresAt() < System.currentTimeMillis()) { error(exchange, 400, "invalid_grant", "unknown or expired code"); return; }
            if (!grant.redirectUri().equals(parameters.get("redirect_uri"))) { error(exchange, 400, "invalid_grant", "redirect_uri does not match"); return; }
            if (parameters.get("code_verifier") == null || !challenge(parameters.get("code_verifier")).equals(grant.challenge())) { error(exchange, 400, "invalid_grant", "code_verifier does not match the code_challenge"); return; }
            String refresh = randomToken(); refreshTokens.put(refresh, grant.user());
            tokens(exchange, grant.user(), refresh, grant.nonce());
        } else if (grantType.equals("refresh_token")) {
            String user = parameters.get("refresh_token") == null ? null : refreshTokens.get(parameters.get("refresh_token"));
            if (user == null) { error(exchange, 400, "invalid_grant", "unknown refresh_token"); return; }
            tokens(exchange, user, parameters.get("refresh_token"), null);
        } else {
            error(exchange, 400, "unsupported_grant_type", "grant_type " + grantType + " is not supported");
        }
    }

    /** A public client: its Basic credentials are its id, with or without an empty secret. */
    private boolean clientAuthenticated(String header) {
        if (header == null || !header.startsWith("Basic ")) return false;
        try {
            String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return credentials.equals(clientId) || credentials.equals(clientId + ":");
        } catch (IllegalArgumentException e) { return false; }
    }

    private void tokens(HttpExchange exchange, String user, String refresh, String nonce) throws IOException {
        Instant now = Instant.now();
        String access = JWT.create().withIssuer(baseUrl()).withSubject(user).withAudience(clientId).withIssuedAt(now)
                .withExpiresAt(now.plusSeconds(accessTokenSeconds)).withJWTId(UUID.randomUUID().toString()).sign(key);
        var id = JWT.create().withIssuer(baseUrl()).withSubject(user).withAudience(clientId).withIssuedAt(now).withExpiresAt(now.plusSeconds(3600));
        if (nonce != null) id.withClaim("nonce", nonce);
        send(exchange, 200, "application/json", "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh + "\",\"id_token\":\"" + id.sign(key)
                + "\",\"token_type\":\"Bearer\",\"expires_in\":" + accessTokenSeconds + "}");
    }

    private void projects(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String user;
        try {
            if (header == null || !header.startsWith("Bearer ")) throw new JWTVerificationException("no bearer token");
            user = JWT.require(key).withIssuer(baseUrl()).build().verify(header.substring(7).trim()).getSubject();
        } catch (JWTVerificationException e) { error(exchange, 401, "invalid_token", e.getMessage()); return; }
        StringBuilder json = new StringBuilder("[");
        for (Project project : projects.getOrDefault(user, List.of()))
            json.append(json.length() > 1 ? "," : "").append("{\"Name\":\"").append(jsonText(project.name())).append("\",\"Url\":\"").append(jsonText(project.url())).append("\"}");
        send(exchange, 200, "application/json", json.append(']').toString());
    }

    private static String challenge(String verifier) {
        try { return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private String randomToken() { byte[] bytes = new byte[32]; random.nextBytes(bytes); return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    private static Map<String, String> parse(String text) {
        Map<String, String> result = new HashMap<>();
        if (text == null || text.isEmpty()) return result;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String html(String text) { return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static String jsonText(String text) { return text.replace("\\", "\\\\").replace("\"", "\\\""); }

    private static void error(HttpExchange exchange, int status, String error, String description) throws IOException {
        send(exchange, status, "application/json", "{\"error\":\"" + error + "\",\"error_description\":\"" + jsonText(description) + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    @Override public void close() { server.stop(0); }

    /** Arguments: [port [clientId [redirectUri [user=Name=Url ...]]]]; -DaccessTokenSeconds=N sets the access token lifetime. */
    public static void main(String[] args) throws IOException {
        OidcProvider provider = start(args.length > 0 ? Integer.parseInt(args[0]) : 9031, args.length > 1 ? args[1] : "tb-plugin",
                args.length > 2 ? args[2] : "http://127.0.0.1:8885/callback");
        provider.setAccessTokenSeconds(Long.getLong("accessTokenSeconds", 300));
        for (int i = 3; i < args.length; i++) { String[] project = args[i].split("=", 3); provider.addProject(project[0], project[1], project[2]); }
        System.out.println("Sign-in service at " + provider.baseUrl() + " (/authorize, /token, /projects)");
    }
}
