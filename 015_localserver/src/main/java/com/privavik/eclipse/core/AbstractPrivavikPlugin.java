package com.privavik.eclipse.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Base of the plug-ins: logging into the plug-in's log and its instance-scope preferences.
 */
public abstract class AbstractPrivavikPlugin extends Plugin {

	public void log(String message) {
		log(message, IStatus.ERROR);
	}

	public void log(String message, int severity) {
		log(new Status(severity, getBundle().getSymbolicName(), message));
	}

	public void log(String message, Exception e) {
		log(new Status(IStatus.ERROR, getBundle().getSymbolicName(), message, e));
	}

	public void log(Exception e) {
		log(String.valueOf(e.getMessage()), e);
	}

	public void log(IStatus status) {
		getLog().log(status);
	}

	/**
	 * The plug-in's preferences in the instance scope (the workspace).
	 */
	public IEclipsePreferences getPreferences() {
		return InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
	}
}
