package com.elrelix.webclient.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrelix.webclient.shared.SessionBehavior;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Login and logout through real GWT-RPC requests to the service servlet. */
class RpcSessionTest {

    private static final Class<?>[] LOGIN = {String.class, String.class, String.class, Boolean.class,
            SessionBehavior.class, String.class, String.class};

    @Test
    void loginKeepsTheSessionInTheAuthCookieAndLogoutEndsIt() throws Exception {
        WebClientEnv.Browser browser = new WebClientEnv.Browser(WebClientEnv.get().base);
        String sessionId = browser.login("demo", "demo");
        String token = browser.authCookie();
        assertNotNull(token, "login sets the auth cookie");

        String user = browser.rpc("getUserFromSession", new Class<?>[0]);
        assertTrue(user.startsWith("//OK") && user.contains(sessionId) && user.contains("Demo User"), user);
        assertNotNull(SessionsPool.getUserFromAuthToken(token));

        String logout = browser.rpc("logout", new Class<?>[] {String.class}, sessionId);
        assertTrue(logout.startsWith("//OK"), logout);
        assertNull(browser.authCookie(), "logout clears the auth cookie");
        assertNull(SessionsPool.getUserFromSessionId(sessionId));
        assertEquals("//OK[0,[],0,7]", browser.rpc("getUserFromSession", new Class<?>[0]));
    }

    @Test
    void wrongPasswordIsAConnectionException() throws Exception {
        WebClientEnv.Browser browser = new WebClientEnv.Browser(WebClientEnv.get().base);
        String r = browser.rpc("login", LOGIN, "demo", "wrong", "en", null, SessionBehavior.ALLOW_MULTIPLE_SESSIONS, "b", "UTC");
        assertTrue(r.startsWith("//EX") && r.contains("ConnectionException") && r.contains("wrong password"), r);
        assertNull(browser.authCookie());
    }

    @Test
    void closeOldSessionsDropsTheEarlierSessionOfTheSameUser() throws Exception {
        WebClientEnv env = WebClientEnv.get();
        String first = new WebClientEnv.Browser(env.base).login("anna", "anna");
        WebClientEnv.Browser second = new WebClientEnv.Browser(env.base);
        String r = second.rpc("login", LOGIN, "anna", "anna", "en", null, SessionBehavior.CLOSE_OLD_SESSIONS, "b", "UTC");
        assertTrue(r.startsWith("//OK"), r);
        assertNull(SessionsPool.getUserFromSessionId(first));
        assertEquals(1, SessionsPool.getUsersFromUserId("U2").size());

        String halt = second.rpc("login", LOGIN, "anna", "anna", "en", null, SessionBehavior.HALT_ON_OLD_SESSIONS, "b", "UTC");
        assertTrue(halt.startsWith("//EX") && halt.contains("UserConnectedException"), halt);
    }

    @Test
    void aPasswordWithAmpersandAndAngleBracketIsSetAndLogsIn() throws Exception {
        WebClientEnv.Browser browser = new WebClientEnv.Browser(WebClientEnv.get().base);
        String sid = browser.login("anna", "anna");
        Class<?>[] change = {String.class, String.class, String.class};
        String r = browser.rpc("changePassword", change, sid, "anna", "R&D<2>");
        try {
            assertTrue(r.startsWith("//OK"), r);
            sid = browser.login("anna", "R&D<2>");
        } finally {
            if (r.startsWith("//OK")) {
                browser.rpc("changePassword", change, sid, "R&D<2>", "anna");
            }
        }
    }

    @Test
    void requestWithoutPermutationHeaderIsRefused() throws Exception {
        WebClientEnv env = WebClientEnv.get();
        WebClientEnv.Browser browser = new WebClientEnv.Browser(env.base);
        String payload = GwtRpc.request(env.base + "/webclient/", "login", LOGIN,
                "demo", "demo", "en", null, SessionBehavior.ALLOW_MULTIPLE_SESSIONS, "b", "UTC");
        HttpResponse<String> r = browser.post("/webclient/fwWebService", payload, "Content-Type", "text/x-gwt-rpc; charset=utf-8");
        assertEquals(500, r.statusCode());
        assertFalse(r.body().startsWith("//OK"));
        assertNull(browser.authCookie(), "no login happened");
    }

    @Test
    void aSessionUsedWithoutItsAuthCookieIsReportedExpired() throws Exception {
        WebClientEnv env = WebClientEnv.get();
        String sessionId = new WebClientEnv.Browser(env.base).login("demo", "demo");
        String r = new WebClientEnv.Browser(env.base).rpc("getContactList", new Class<?>[] {String.class}, sessionId);
        assertTrue(r.startsWith("//EX") && r.contains("ConnectionException") && r.contains("Session Expired"), r);
    }

    @Test
    void aSessionNoLongerInThePoolIsReportedExpiredAndCanStillLogOut() throws Exception {
        WebClientEnv.Browser browser = new WebClientEnv.Browser(WebClientEnv.get().base);
        String sessionId = browser.login("demo", "demo");
        SessionsPool.removeUser(SessionsPool.getUserFromSessionId(sessionId)); // as after a restart of the web app
        String r = browser.rpc("getContactList", new Class<?>[] {String.class}, sessionId);
        assertTrue(r.startsWith("//EX") && r.contains("Session Expired"), r);
        String logout = browser.rpc("logout", new Class<?>[] {String.class}, sessionId);
        assertTrue(logout.startsWith("//OK"), logout);
    }
}
