/*
 * Jersey configuration that serves the RestApiEndpoint resource under the /api path.
 */
package com.obnoto.windowsattclockagent.networking;

import jakarta.ws.rs.ApplicationPath;

import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("/api")
public class ApiApplication extends ResourceConfig
{
	public ApiApplication()
	{
		register(RestApiEndpoint.class);
	}
}
