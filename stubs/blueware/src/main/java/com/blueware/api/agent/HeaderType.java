/* Stand-in for the Blueware/OneAPM Java agent API (not served by any registry): only the members the 001_org weave templates call. */
package com.blueware.api.agent;

/** The kind of headers a wrapped request or response carries. */
public enum HeaderType {
	HTTP
}
