/*
 * Incoming WebSocket request: correlation id, handler endpoint name, and raw JSON data left
 * unparsed until the handler's payload type is known.
 */
package com.obnoto.windowsattclockagent.networking;

import com.fasterxml.jackson.databind.JsonNode;

public class WebSocketMessageRequestEntity
{
	private String id;
	private String endpoint;
	private JsonNode data;

	public String getId()
	{
		return this.id;
	}

	public String getEndpoint()
	{
		return this.endpoint;
	}

	public JsonNode getData()
	{
		return this.data;
	}
}
