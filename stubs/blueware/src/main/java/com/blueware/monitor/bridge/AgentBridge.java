/* Stand-in for the Blueware/OneAPM Java agent API (not served by any registry): only the members the 001_org weave templates call. */
package com.blueware.monitor.bridge;

/** Where woven code finds the agent; the agent sets these when it attaches. */
public final class AgentBridge {
	public static volatile Agent agent = new Agent();
	public static volatile AsyncApi asyncApi = new AsyncApi();

	private AgentBridge() {
	}

	public static Agent getAgent() {
		return agent;
	}
}
