package com.privavik.eclipse.core.util;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Hands messages meant for the user to the workbench; where no workbench runs (a headless
 * host), they go to the log.
 */
public final class UIDelegationUtils {

	private UIDelegationUtils() {
	}

	/**
	 * Warns the user. Headless there is no dialog, so {@code sync} changes nothing.
	 */
	public static void openWarning(boolean sync, String title, String message) {
		ILog.of(UIDelegationUtils.class).log(new Status(IStatus.WARNING, "com.privavik.eclipse.core", title + ": " + message));
	}
}
