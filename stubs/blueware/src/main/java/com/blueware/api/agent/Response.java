/* Stand-in for the Blueware/OneAPM Java agent API (not served by any registry): only the members the 001_org weave templates call. */
package com.blueware.api.agent;

/** The agent's view of a server response. */
public interface Response {
	int getStatus() throws Exception;

	String getStatusMessage() throws Exception;

	void setHeader(String name, String value);

	String getContentType();

	HeaderType getHeaderType();
}
