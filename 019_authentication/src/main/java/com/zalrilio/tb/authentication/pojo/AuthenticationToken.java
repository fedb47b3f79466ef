package com.zalrilio.tb.authentication.pojo;

import java.io.Serializable;

/** The cached access token, written to and read from the workspace with Java serialization. */
public class AuthenticationToken implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accessToken;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
}
