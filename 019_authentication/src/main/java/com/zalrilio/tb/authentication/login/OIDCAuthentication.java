/*
 * Builds the authorization URL that starts the login; any exception from the builder is logged at
 * INFO level and turns into a null return, so callers must check for null.
 */
package com.zalrilio.tb.authentication.login;

import com.zalrilio.tb.authentication.login.request.builder.AuthorizationRequestBuilder;
import com.zalrilio.tb.utils.LoggerUtils;

import java.util.logging.Level;

public class OIDCAuthentication {

	public static String authenticateUser() {
		
		try {
			LoggerUtils.getInstance().log(Level.INFO , "OIDCAuthentication:authenticateUser() called");
			
			return AuthorizationRequestBuilder.buildAuthorizationRequest();

		} catch (Exception e) {
			
			LoggerUtils.getInstance().log(Level.INFO , "OIDCAuthentication:authenticateUser() Exception...." + e );
		}

		return null;
	}
}
