package com.elrelix.webclient.server;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * Carries the FW auth token between the browser, this web client and the FW server. The browser
 * holds it in an http-only cookie; the FW server takes it in a cookie of the same name on each
 * XML request and hands a new one (or an empty one on logout) back with Set-Cookie.
 */
public final class SessionHelper {

	public static final String AUTH_COOKIE_NAME = "FWAuthToken";

	private SessionHelper() {
	}

	/**
	 * The auth token the browser sent, or null when it sent none.
	 */
	public static String getAuthCookie(HttpServletRequest request) {
		if (request == null || request.getCookies() == null) {
			return null;
		}
		for (Cookie cookie : request.getCookies()) {
			if (AUTH_COOKIE_NAME.equals(cookie.getName()) && cookie.getValue() != null && !cookie.getValue().isEmpty()) {
				return cookie.getValue();
			}
		}
		return null;
	}

	public static void setAuthCookie(HttpServletResponse response, String authToken) {
		Cookie cookie = new Cookie(AUTH_COOKIE_NAME, authToken);
		cookie.setPath("/");
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
	}

	/**
	 * Tells the browser to drop the auth cookie.
	 */
	public static void clearAuthCookie(HttpServletResponse response) {
		Cookie cookie = new Cookie(AUTH_COOKIE_NAME, "");
		cookie.setPath("/");
		cookie.setHttpOnly(true);
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

	/**
	 * Adds the auth token to a request for the FW server; without a token the request goes as it
	 * is and the FW server relies on the session id in the XML.
	 */
	public static void prepareXmlApiRequest(HttpPost post, String authToken) {
		if (authToken != null && !authToken.isEmpty()) {
			post.addHeader("Cookie", AUTH_COOKIE_NAME + "=" + authToken);
		}
	}

	/**
	 * Reads the auth token the FW server set in its reply into the container: the new token, ""
	 * when the server cleared it, and nothing (null stays) when the reply does not touch it.
	 */
	public static void captureAuthTokenFromXmlApiResponse(HttpResponse response, MutableStringWrapper authTokenContainer) {
		if (response == null) {
			return;
		}
		for (Header header : response.getHeaders("Set-Cookie")) {
			String value = header.getValue();
			if (value == null) {
				continue;
			}
			String first = value.split(";", 2)[0].trim();
			int eq = first.indexOf('=');
			if (eq > 0 && first.substring(0, eq).trim().equals(AUTH_COOKIE_NAME)) {
				String token = first.substring(eq + 1).trim();
				if (token.startsWith("\"") && token.endsWith("\"") && token.length() >= 2) {
					token = token.substring(1, token.length() - 1);
				}
				boolean expired = value.toLowerCase().replace(" ", "").contains("max-age=0");
				authTokenContainer.setValue(expired ? "" : token);
			}
		}
	}
}
