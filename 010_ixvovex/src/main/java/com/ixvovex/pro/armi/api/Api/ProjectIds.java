/*
 * Scope names and indices for Project, where each ID equals its name's position in Names (name 0,
 * serviceName 2).
 */
package com.ixvovex.pro.armi.api.Api;

final public class ProjectIds
{
	final public static class Field
	{
		final public static String[] Names = new String[]  {
			"name",
			"version",
			"serviceName"};
		final public static class ID
		{
			final public static int name        = 0;
			final public static int version     = 1;
			final public static int serviceName = 2;
		}
	}
}
