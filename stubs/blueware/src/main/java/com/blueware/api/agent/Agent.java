/* Stand-in for the Blueware/OneAPM Java agent API (not served by any registry): only the members the 001_org weave templates call. */
package com.blueware.api.agent;

/** The running agent as the public API sees it. */
public class Agent {
	private final Logger logger = new Logger();

	public Logger getLogger() {
		return logger;
	}
}
