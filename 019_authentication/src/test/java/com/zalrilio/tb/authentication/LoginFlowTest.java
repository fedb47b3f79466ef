package com.zalrilio.tb.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.zalrilio.tb.authentication.login.JettyServer;
import com.zalrilio.tb.authentication.login.OIDCAuthentication;
import com.zalrilio.tb.authentication.login.endpoints.Endpoints;
import com.zalrilio.tb.authentication.utils.AuthenticationUtils;
import com.zalrilio.tb.utils.SettingsPreferences;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import local.stubs.oidc.OidcProvider;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The login as the plug-in runs it, against the stand-in sign-in service on 127.0.0.1. */
class LoginFlowTest {
    @TempDir static Path workspace;
    static OidcProvider provider;
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        Endpoints.PORT_NO = Integer.toString(port);
        Endpoints.REDIRECT_URI = "http://127.0.0.1:" + port + Endpoints.CONTEXT_PATH;
        provider = OidcProvider.start(0, Endpoints.CLIENT_ID, Endpoints.REDIRECT_URI);
        Endpoints.PING_FEDERATE_URI = provider.baseUrl() + "/authorize";
        Endpoints.TOKEN_URI = provider.baseUrl() + "/token";
        System.setProperty(SettingsPreferences.WORKSPACE_PROPERTY, workspace.toString());
        System.setProperty(SettingsPreferences.MY_PROTECTED_US_LIST_PROPERTY, provider.baseUrl() + "/projects");
        JettyServer.startServer();
    }

    @AfterAll
    static void stop() {
        JettyServer.stopServer();
        provider.close();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : uri.getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String form(Map<String, String> values) {
        StringBuilder body = new StringBuilder();
        values.forEach((k, v) -> body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return body.toString();
    }

    private static HttpResponse<String> post(String url, String body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** What the browser does: opens the authorization URL, signs in, and gets the page that posts code and state. */
    private static String signIn(String user) throws Exception {
        URI authorization = URI.create(OIDCAuthentication.authenticateUser());
        assertEquals(200, http.send(HttpRequest.newBuilder(authorization).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        Map<String, String> values = query(authorization);
        values.put("username", user);
        String page = post(provider.baseUrl() + "/authorize", form(values)).body();
        Matcher code = Pattern.compile("name=\"code\" value=\"([^\"]+)\"").matcher(page);
        Matcher state = Pattern.compile("name=\"state\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(code.find() && state.find(), page);
        return "code=" + code.group(1) + "&state=" + state.group(1);
    }

    @Test
    void authorizationUrlCarriesTheChallengeAndPromptLogin() throws Exception {
        Map<String, String> values = query(URI.create(OIDCAuthentication.authenticateUser()));
        assertEquals("login", values.get("prompt"));
        assertEquals("S256", values.get("code_challenge_method"));
        String expected = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(AuthenticationUtils.getCode_verifier().getBytes(StandardCharsets.US_ASCII)));
        assertEquals(expected, values.get("code_challenge"));
        assertEquals(Endpoints.CLIENT_ID, values.get("client_id"));
        assertEquals(Endpoints.REDIRECT_URI, values.get("redirect_uri"));
        assertEquals("form_post", values.get("response_mode"));
        assertTrue(values.get("scope").contains("openid"));
    }

    @Test
    void callbackSwapsTheCodeForTokensAndPostsThemToTheOpener() throws Exception {
        HttpResponse<String> page = post(Endpoints.REDIRECT_URI, signIn("alice"));
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("window.opener.postMessage("), page.body());
        String json = page.body().substring(page.body().indexOf('(') + 1, page.body().indexOf(", \"" + Endpoints.REDIRECT_URI + "\")"));
        JSONObject tokens = (JSONObject) JSONValue.parse(json);
        assertEquals("alice", tokens.get("name"));
        assertEquals("alice", JWT.decode((String) tokens.get("id_token")).getSubject());
        assertEquals("Bearer " + tokens.get("access_token"), AuthenticationUtils.getAccessToken(), "the token is cached for later calls");
    }

    @Test
    void expiredAccessTokenIsRefreshed() throws Exception {
        provider.setAccessTokenSeconds(0);
        JSONObject tokens;
        try { tokens = AuthenticationUtils.swapAuthenticationCode(signIn("bob")); }
        finally { provider.setAccessTokenSeconds(300); }
        String expired = (String) tokens.get("access_token");
        Thread.sleep(1100);
        String refreshed = AuthenticationUtils.isValidAccessToken("Bearer " + expired, (String) tokens.get("refresh_token"), (String) tokens.get("id_token"));
        JSONObject renewed = (JSONObject) JSONValue.parse(refreshed);
        String access = (String) renewed.get("access_token");
        assertNotEquals(expired, access);
        assertTrue(JWT.decode(access).getExpiresAt().after(new Date()));
        assertEquals(tokens.get("id_token"), renewed.get("id_token"));
        assertEquals("valid", AuthenticationUtils.isValidAccessToken(access, (String) tokens.get("refresh_token"), null));
    }

    @Test
    void tokenFieldsKeepTheirSpacesAndColons() throws Exception {
        String access = JWT.create().withSubject("erin").sign(Algorithm.HMAC256("key"));
        JSONObject tokens = AuthenticationUtils.parseAccessToken("{\"access_token\": \"" + access
                + "\", \"scope\": \"openid profile\", \"iss\": \"http://127.0.0.1:9031\"}");
        assertEquals("openid profile", tokens.get("scope"));
        assertEquals("http://127.0.0.1:9031", tokens.get("iss"));
        assertEquals("erin", tokens.get("name"));
    }

    @Test
    void wrongVerifierIsRefusedAndTheCallbackSaysSo() throws Exception {
        String verifier = AuthenticationUtils.getCode_verifier();
        String code = signIn("carol");
        AuthenticationUtils.setCode_verifier("not-the-verifier-that-made-the-challenge-0123456789abcdef");
        try {
            HttpResponse<String> page = post(Endpoints.REDIRECT_URI, code);
            assertTrue(page.body().contains("Login failed"), page.body());
        } finally {
            AuthenticationUtils.setCode_verifier(verifier);
        }
    }

    @Test
    void projectsListHasTheUrlOfEachProject() throws Exception {
        provider.addProject("dave", "Alpha", "http://127.0.0.1:1/alpha");
        provider.addProject("dave", "Beta", "http://127.0.0.1:1/beta");
        AuthenticationUtils.swapAuthenticationCode(signIn("dave"));
        assertEquals(List.of("http://127.0.0.1:1/alpha", "http://127.0.0.1:1/beta"), AuthenticationUtils.getMyProjectsList());
        AuthenticationUtils.saveAccessToken("not.a.token");
        assertEquals(List.of(), AuthenticationUtils.getMyProjectsList(), "the list is protected");
    }
}
