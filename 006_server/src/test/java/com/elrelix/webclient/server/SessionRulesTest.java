package com.elrelix.webclient.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrelix.webclient.shared.user.User;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

/** The rules of the session pool and of reading the FW server's auth token. */
class SessionRulesTest {

    private static User user(String sessionId, String userId, String token) {
        User u = new User();
        u.setSessionID(sessionId);
        u.setUsersObjectID(userId);
        u.setAuthToken(token);
        return u;
    }

    @Test
    void poolFindsSessionsByIdTokenAndUserAndNeverRevivesARemovedOne() {
        User a1 = user("rules-a1", "rules-A", "tok-a1");
        User a2 = user("rules-a2", "rules-A", "tok-a2");
        SessionsPool.addUser(a1);
        SessionsPool.addUser(a2);
        assertSame(a2, SessionsPool.getUserFromAuthToken("tok-a2"));
        assertNull(SessionsPool.getUserFromAuthToken(null));
        assertTrue(SessionsPool.isUserConnected("rules-A"));

        for (User u : SessionsPool.getUsersFromUserId("rules-A")) {
            SessionsPool.removeUser(u);
        }
        assertFalse(SessionsPool.isUserConnected("rules-A"));
        SessionsPool.updateUser(a1);
        assertNull(SessionsPool.getUserFromSessionId("rules-a1"), "an update after logout does not bring the session back");
        SessionsPool.removeUser(null);
    }

    private static String capture(String... setCookies) {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        for (String c : setCookies) {
            response.addHeader("Set-Cookie", c);
        }
        MutableStringWrapper token = new MutableStringWrapper();
        SessionHelper.captureAuthTokenFromXmlApiResponse(response, token);
        return token.getValue();
    }

    @Test
    void tokenIsTakenFromTheAuthCookieOnlyAndAClearedCookieGivesEmpty() {
        assertEquals("abc", capture("other=1; Path=/", "FWAuthToken=abc; Path=/; HttpOnly"));
        assertEquals("", capture("FWAuthToken=; Path=/; Max-Age=0"));
        assertNull(capture("JSESSIONID=xyz"));
    }
}
