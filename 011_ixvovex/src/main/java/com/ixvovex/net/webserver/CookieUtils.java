/*
 * Static helpers that build cookies, read a cookie value from a request, index request cookies by
 * name and format cookies for debug logs.
 */
package com.ixvovex.net.webserver;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieUtils {
    /**
     * Seconds in one day, 86400, because Cookie.setMaxAge takes seconds.
     */
    public static final int TO_24_HOURS = 60 * 60 * 24;

    public static Cookie createCookie(String name, String value, int maxAge, String path, String domain, boolean secure, boolean httponly) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(path);
        // A null domain leaves the domain unset, so the browser scopes the cookie to the
        // requesting host.
        if (domain != null) cookie.setDomain(domain);
        cookie.setMaxAge(maxAge);
        cookie.setSecure(secure);
        cookie.setHttpOnly(httponly);
        return cookie;
    }

    /**
     * The first cookie with a matching name wins; a null array, which getCookies returns when the
     * request has no cookies, or no match yields defaultValue.
     */
    public static String getCookieValue(Cookie[] cookies, String cookieName, String defaultValue) {
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                Cookie cookie = cookies[i];
                if (cookie.getName().equals(cookieName))
                    return (cookie.getValue());
            }
        }
        return (defaultValue);
    }

    public static Map<String, Cookie> getCookies(HttpServletRequest request) {
        Map<String, Cookie> cookies = new HashMap<>();
        for (Cookie cookie : WebServerUtils.orElse(request.getCookies(), new Cookie[0])) {
            // When two cookies share a name, the later one replaces the earlier one in the map.
            cookies.put(cookie.getName(), cookie);
        }
        return cookies;
    }

    public static String toString(Cookie[] cookies) {
        StringBuffer buffer = new StringBuffer();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                buffer.append("< ");
                buffer.append("Set-Cookie: ");
                buffer.append(toString(cookie));
                buffer.append("\n");
            }
        }
        return buffer.toString();
    }

    public static String toString(Cookie cookie) {
        StringBuffer buffer = new StringBuffer();
        if (cookie != null) {
            buffer.append(cookie.getName());
            buffer.append("=");
            buffer.append(cookie.getValue());
            buffer.append("; expires=");
            // The expires field prints the max age in seconds, not a date, and the httponly and
            // secure flags follow each other directly, for example a=b; expires=86400; path=/;
            // domain=null; httponlysecure.
            buffer.append(cookie.getMaxAge());
            buffer.append("; path=");
            buffer.append(cookie.getPath());
            buffer.append("; domain=");
            buffer.append(cookie.getDomain());
            buffer.append("; ");
            buffer.append(cookie.isHttpOnly() ? "httponly" : "");
            buffer.append(cookie.getSecure() ? "secure" : "");
        } else {
            buffer.append("null Cookie");
        }
        return buffer.toString();
    }
}
