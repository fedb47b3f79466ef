/*
 * Holds compile-time constants for the client: app id and version strings, the XML API version, a
 * separator character, an autocomplete suggestion setting, two view switches and fixed layout
 * sizes.
 */
package com.elrelix.webclient.shared.resources;

public final class Constants {
	/**
	 * Application constants.
	 */
	public final static String APP_ID = "1601";
	public final static String APP_VERSION_DISPLAY = "7.4";
	public final static String APP_VERSION_API = "5.0";

	public final static String XML_API_VERSION = "0.009";

	public static final String STRING_SEPARATOR = "\u2022";

	/* AutoComplete widget constants */
	public static final int AUTOCOMPLETE_SUGGETIONS = 30;

	public static final boolean SHOW_ALLDAY_EVENTS = true;
	public static final boolean SHOW_MONTH_VIEW = true;

	/**
	 * Display constants
	 */
	public static final int TOPBAR_HEIGHT = 48;
	public static final int NAVIGATOR_HEIGHT = 47;
	public static final int SIDEPANEL_WIDTH = 252;



	/**
	 * The private constructor stops instantiation; javac copies these constant values into every
	 * class that reads them, so changing one means recompiling those classes.
	 */
	private Constants() {
	}
}
