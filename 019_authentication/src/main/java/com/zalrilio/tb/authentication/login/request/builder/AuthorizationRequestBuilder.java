/*
 * Builds the browser URL for an OpenID Connect authorization-code request from the Endpoints
 * settings, then appends prompt=login and the PKCE challenge parameters by hand. A fresh State and
 * Nonce are made on each call. It also formats the token endpoint URL for a refresh-token grant.
 */
package com.zalrilio.tb.authentication.login.request.builder;

import com.zalrilio.tb.authentication.login.endpoints.Endpoints;
import com.zalrilio.tb.authentication.utils.PKCE;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Nonce;

import java.net.URI;

public class AuthorizationRequestBuilder {

	public static String PROMPT_LOGIN_WINDOW = "&prompt=login";
	public static String CODE_CHALLENGE_METHOD = "&code_challenge_method=S256";
	/**
	 * Because this is a static initializer, one verifier and challenge are made when the class
	 * first loads, and every URL built afterwards carries that same challenge;
	 * generateCodeChallenge also stores the verifier in AuthenticationUtils, where the later code
	 * exchange reads it.
	 */
	public static String CODE_CHALLENGE = "&code_challenge=" + PKCE.generateCodeChallenge(PKCE.generateCodeVerifier());

	public static String buildAuthorizationRequest() throws Exception {
		
		AuthenticationRequest request = new AuthenticationRequest(
				new URI(Endpoints.PING_FEDERATE_URI), new ResponseType(ResponseType.Value.CODE),
				new ResponseMode(Endpoints.RESPONSE_MODE), new Scope(Endpoints.SCOPE),
				new ClientID(Endpoints.CLIENT_ID), new URI(Endpoints.REDIRECT_URI), new State(),
				new Nonce(), null, null,  0 , null, null, null, null, null, null, null, null);
		
		String authorizationRequest = "";
		
		if(request.toURI() != null) {
			// The extra parameters are appended as raw text starting with an ampersand, which
			// assumes the Nimbus URI already has a query string.
			authorizationRequest = request.toURI().toString() + PROMPT_LOGIN_WINDOW + CODE_CHALLENGE + CODE_CHALLENGE_METHOD;
		}
		
		return authorizationRequest;
	}

	/**
	 * The refresh token and redirect URI are placed in the query string exactly as given, without
	 * URL encoding.
	 */
	public static String buildRefreshTokenRequest(String refreshToken) {

		return Endpoints.TOKEN_URI
				+ "?grant_type=" + Endpoints.REFRESH_TOKEN_GRANT_TYPE + "&redirect_uri=" + Endpoints.REDIRECT_URI
				+ "&refresh_token=" + refreshToken;
	}
}
