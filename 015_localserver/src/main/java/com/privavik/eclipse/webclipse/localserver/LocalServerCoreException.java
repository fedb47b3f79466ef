/*
 * Checked exception raised when the local server cannot reach its preferences or cannot bind or
 * start.
 */
package com.privavik.eclipse.webclipse.localserver;

public class LocalServerCoreException extends Exception {
	private static final long serialVersionUID = 4154303656192243869L;

	public LocalServerCoreException(String message) {
		super(message);
	}

	public LocalServerCoreException(String message, Throwable t) {
		super(message, t);
	}
}
