/*
 * Holds connection settings for a server: credentials, environment, endpoint, an optional
 * certificate file and a host name taken from the endpoint.
 */
package com.ixvovex.pro.api.config;

import com.google.common.base.Optional;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerConfig {

	private final String username;
	private final String password;
	private final String environment;
	private final String endpoint;
	private Optional<String> certFile = Optional.absent();
	private String dnsName;

	public ServerConfig(String username, String password, String environment,
			String endpoint) {
		this.username = username;
		this.password = password;
		this.environment = environment;
		this.endpoint = endpoint;

		Map<String, Object> values = new LinkedHashMap<>();
		values.put("username", username);
		values.put("password", password);
		values.put("environment", environment);
		values.put("endpoint", endpoint);
		NullAndEmptyValidator.validate(values);

		try {
			URI endpointUri = new URI(endpoint);
			this.dnsName = endpointUri.getHost();
		} catch (URISyntaxException ex) {
			// A syntax error, such as a space inside the endpoint, becomes an unchecked
			// RuntimeException with the parse error as cause.
			throw new RuntimeException("Cannot convert endpoint " + endpoint
					+ " to dnsName", ex);
		}
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

	public String getEnvironment() {
		return this.environment;
	}

	public String getEndpoint() {
		return this.endpoint;
	}

	public Optional<String> getCertFile() {
		return this.certFile;
	}

	public void setCertFile(String certFile) {
		// Guava's Optional.of throws NullPointerException on null, so a null path is never stored.
		this.certFile = Optional.of(certFile);
	}

	public String getDnsName() {
		return this.dnsName;
	}

	/**
	 * Overrides the host taken from the endpoint; the endpoint itself stays unchanged.
	 */
	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}

	/**
	 * Omits the password; the certificate file appears only once one has been set.
	 */
	@Override
	public String toString() {
		return "ProServerConfig{" + "username='" + this.username + '\''
				+ ", environment='" + this.environment + '\'' + ", endpoint='"
				+ this.endpoint + '\''
				+ (this.certFile.isPresent() ? ", certFile='" + this.certFile.get() + '\''
						: "") + '}';
	}
}
