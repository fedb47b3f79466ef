/* Stand-in for the Blueware/OneAPM Java agent API (not served by any registry): only the members the 001_org weave templates call. */
package com.blueware.monitor.bridge;

/** Async tracking of the agent. With no agent attached nothing is tracked. */
public class AsyncApi {
	/** Called when the async context of the given continuation completes. */
	public void completeAsync(Object asyncContext) {
	}
}
