/*
 * Holds the login flow's endpoint and client settings as public static strings that Eclipse NLS
 * fills when the class initializes, taking each value from the properties bundle named by
 * BUNDLE_NAME under the key that matches the field's name.
 */
package com.zalrilio.tb.authentication.login.endpoints;

import org.eclipse.osgi.util.NLS;

public class Endpoints extends NLS{
	
	private static final String BUNDLE_NAME = "com.zalrilio.tb.authentication.login.endpoints.endpoints";
	
	public static String PORT_NO;
	public static String HOST;
	public static String PING_FEDERATE_URI;
	public static String RESPONSE_MODE;
	public static String SCOPE;
	public static String CLIENT_ID;
	public static String REDIRECT_URI;
	public static String CONTEXT_PATH;	
	public static String TOKEN_URI;
	public static String AUTHCODE_GRANT_TYPE;
	public static String REFRESH_TOKEN_GRANT_TYPE;
	
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Endpoints.class);
	}
	
	private Endpoints() {}
}
