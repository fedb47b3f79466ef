/* Stand-in for the Blueware/OneAPM Java agent API (not served by any registry): only the members the 001_org weave templates call. */
package com.blueware.monitor.bridge;

/** The transaction of the current thread. With no agent attached there is none to tell. */
public class Transaction {
	/** Called just before the response headers are committed. */
	public void beforeSendResponseHeaders() {
	}
}
