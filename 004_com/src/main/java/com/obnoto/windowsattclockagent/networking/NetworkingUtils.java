package com.obnoto.windowsattclockagent.networking;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared networking helpers.
 */
public class NetworkingUtils
{
	/**
	 * One mapper for all WebSocket messages; ObjectMapper is thread safe once configured.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private NetworkingUtils()
	{
	}

	public static ObjectMapper getObjectMapper()
	{
		return OBJECT_MAPPER;
	}
}
