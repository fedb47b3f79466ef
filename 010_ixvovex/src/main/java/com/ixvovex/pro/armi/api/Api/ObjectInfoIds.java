/*
 * Scope names and index constants for the ObjectInfo record. Each ID constant is the position of
 * its name in Names; for example, path is 2 and Names[2] is "path".
 */
package com.ixvovex.pro.armi.api.Api;

final public class ObjectInfoIds
{
	final public static class Field
	{
		final public static String[] Names = new String[]  {
			"id",
			"label",
			"path",
			"fileName",
			"type",
			"versions",
			"lastVersionID"};
		final public static class ID
		{
			final public static int id            = 0;
			final public static int label         = 1;
			final public static int path          = 2;
			final public static int fileName      = 3;
			final public static int type          = 4;
			final public static int versions      = 5;
			final public static int lastVersionID = 6;
		}
	}
}
