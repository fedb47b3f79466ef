/*
 * Adapts a Jetty server response to the agent's Response interface by forwarding each call to the
 * wrapped response. The status message comes from Jetty's reason phrase, and the header type is
 * always reported as HTTP.
 */
package com.bw.monitor.transform.jetty76;

import com.blueware.api.agent.HeaderType;
import com.blueware.api.agent.Response;

public class JettyResponse implements Response {
	/**
	 * Nothing is cached, so every getter reads the wrapped response's current state.
	 */
	private final org.eclipse.jetty.server.Response delegate;

	public JettyResponse(org.eclipse.jetty.server.Response response) {
		delegate=response;
	}

	@Override
	public int getStatus() throws Exception {
		return delegate.getStatus();
	}

	@Override
	public String getStatusMessage() throws Exception {
		return delegate.getReason();
	}

	@Override
	public void setHeader(String headerFieldKey, String headerFieldValue) {
		delegate.setHeader(headerFieldKey, headerFieldValue);
	}

	@Override
	public String getContentType() {
		return delegate.getContentType();
	}

	@Override
	public HeaderType getHeaderType() {
		return HeaderType.HTTP;
	}

}
