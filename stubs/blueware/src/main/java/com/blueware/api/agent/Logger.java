/* Stand-in for the Blueware/OneAPM Java agent API (not served by any registry): only the members the 001_org weave templates call. */
package com.blueware.api.agent;

import java.util.logging.Level;

/** The agent's logger; this stand-in writes to java.util.logging. */
public class Logger {
	private final java.util.logging.Logger delegate = java.util.logging.Logger.getLogger("com.blueware.agent");

	public void log(Level level, String pattern, Object... args) {
		delegate.log(level, pattern, args);
	}
}
