/*
 * Scope names and index constants for RequestInfo. Each ID value is the position of its name in
 * Names, running from clientReference at 0 to status at 9.
 */
package com.ixvovex.pro.armi.api.Api;

final public class RequestInfoIds
{
	final public static class Field
	{
		final public static String[] Names = new String[]  {
			"clientReference",
			"description",
			"procedure",
			"timeOut",
			"inputDataVersion",
			"outputDataVersion",
			"logFileVersion",
			"errorMessage",
			"errorCode",
			"status"};
		/**
		 * Changing an index here changes where the field is read and written, so it must stay
		 * equal to the name's position in Names.
		 */
		final public static class ID
		{
			final public static int clientReference   = 0;
			final public static int description      = 1;
			final public static int procedure        = 2;
			final public static int timeOut          = 3;
			final public static int inputDataVersion = 4;
			final public static int outputDataVersion = 5;
			final public static int logFileVersion   = 6;
			final public static int errorMessage     = 7;
			final public static int errorCode        = 8;
			final public static int status           = 9;
		}
	}
}
