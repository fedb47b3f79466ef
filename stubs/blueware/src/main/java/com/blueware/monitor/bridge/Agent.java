/* Stand-in for the Blueware/OneAPM Java agent API (not served by any registry): only the members the 001_org weave templates call. */
package com.blueware.monitor.bridge;

/** The agent as instrumented code reaches it through the bridge. */
public class Agent {
	private final Transaction transaction = new Transaction();

	/** The transaction of the current thread; with no agent attached a transaction that records nothing. */
	public Transaction getTransaction() {
		return transaction;
	}
}
