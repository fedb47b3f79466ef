package com.zalrilio.tb.utils;

import org.eclipse.core.resources.ResourcesPlugin;

/**
 * The plug-in's settings. Each can be set with a system property; otherwise the workspace is the
 * Eclipse workspace when the plug-in runs in the IDE, and the user's home outside it.
 */
public class SettingsPreferences {

	public static final String WORKSPACE_PROPERTY = "tb.workspace";
	public static final String MY_PROTECTED_US_LIST_PROPERTY = "tb.myProtectedUsList";
	private static final String DEFAULT_MY_PROTECTED_US_LIST = "http://127.0.0.1:9031/projects";

	private SettingsPreferences() {}

	public static String getWorkspace() {
		String workspace = System.getProperty(WORKSPACE_PROPERTY);
		if (workspace != null) {
			return workspace;
		}
		try {
			return ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		} catch (IllegalStateException | LinkageError notInTheIde) {
			// The workspace is closed, or the resources bundle is not running: no IDE around.
			return System.getProperty("user.home");
		}
	}

	/** The protected URL that lists the signed-in user's projects as a JSON array. */
	public static String getMyProtectedUsList() {
		return System.getProperty(MY_PROTECTED_US_LIST_PROPERTY, DEFAULT_MY_PROTECTED_US_LIST);
	}
}
