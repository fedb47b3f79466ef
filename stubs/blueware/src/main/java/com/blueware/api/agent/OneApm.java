/* Stand-in for the Blueware/OneAPM Java agent API (not served by any registry): only the members the 001_org weave templates call. */
package com.blueware.api.agent;

import com.blueware.monitor.bridge.Tuple;
import com.blueware.monitor.bridge.exception.ScriptNotInsertException;

/**
 * Entry point of the public agent API. The browser script comes from the agent's configuration;
 * with no agent attached there is no script, so nothing is ever inserted.
 */
public final class OneApm {
	private static final Agent AGENT = new Agent();

	private OneApm() {
	}

	public static Agent getAgent() {
		return AGENT;
	}

	/** Returns the rewritten bytes and the number of bytes inserted into b[off, off+len). */
	public static Tuple<byte[], Integer> insertScript(int off, int len, byte[] b) throws ScriptNotInsertException {
		throw new ScriptNotInsertException("no agent attached, no browser script to insert");
	}

	/** Returns the rewritten string and the number of characters inserted. */
	public static Tuple<String, Integer> insertScript(int off, int len, String s) throws ScriptNotInsertException {
		throw new ScriptNotInsertException("no agent attached, no browser script to insert");
	}
}
