/*
 * Lists three session handling choices, with no data or methods.
 */
package com.elrelix.webclient.shared;

public enum SessionBehavior
{
	ALLOW_MULTIPLE_SESSIONS,
	CLOSE_OLD_SESSIONS,
	HALT_ON_OLD_SESSIONS;
}
