/*
 * Scope names and indices for Session; each ID equals its name's position in Names, so sessionID
 * 0, workerQueueID 2.
 */
package com.ixvovex.pro.armi.api.Api;

final public class SessionIds
{
	final public static class Field
	{
		final public static String[] Names = new String[]  {
			"sessionID",
			"clientQueueID",
			"workerQueueID"};
		final public static class ID
		{
			final public static int sessionID    = 0;
			final public static int clientQueueID = 1;
			final public static int workerQueueID = 2;
		}
	}
}
