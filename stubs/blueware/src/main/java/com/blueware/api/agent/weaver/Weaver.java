/* Stand-in for the Blueware/OneAPM Java agent API (not served by any registry): only the members the 001_org weave templates call. */
package com.blueware.api.agent.weaver;

public final class Weaver {
	private Weaver() {
	}

	/**
	 * The weaver replaces this call with the body of the original method; in a class that was not
	 * woven there is no original, so it does nothing and returns null.
	 */
	public static <T> T callOriginal() {
		return null;
	}
}
