/*
 * Mutable request body holding one lifecycle event type, filled through its setter; type stays
 * null when absent.
 */
package com.obnoto.windowsattclockagent.networking;

public class ApplicationLifecycleRequestEntity
{
	private ApplicationLifecycleEventType type;

	public ApplicationLifecycleEventType getType()
	{
		return this.type;
	}

	public void setType(ApplicationLifecycleEventType type)
	{
		this.type = type;
	}
}
