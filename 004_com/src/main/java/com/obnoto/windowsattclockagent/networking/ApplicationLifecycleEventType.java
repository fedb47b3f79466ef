/*
 * Lifecycle event kinds that Jackson writes and reads as their lowercase ids, "start" or "stop",
 * through the @JsonValue field.
 */
package com.obnoto.windowsattclockagent.networking;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

public enum ApplicationLifecycleEventType
{
	START("start"),
	STOP("stop"),
	;

	private ApplicationLifecycleEventType(String id)
	{
		this.id = Objects.requireNonNull(id);
	}

	@JsonValue
	private final String id;

	public String getId()
	{
		return this.id;
	}
}
