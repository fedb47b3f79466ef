/* Stand-in for the Blueware/OneAPM Java agent API (not served by any registry): only the members the 001_org weave templates call. */
package com.blueware.monitor.bridge.exception;

/** Thrown when no browser script was inserted into a response. */
public class ScriptNotInsertException extends Exception {
	private static final long serialVersionUID = 1L;

	public ScriptNotInsertException(String message) {
		super(message);
	}
}
