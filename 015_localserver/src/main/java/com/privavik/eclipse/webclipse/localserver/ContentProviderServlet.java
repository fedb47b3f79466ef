package com.privavik.eclipse.webclipse.localserver;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers each GET with the contents of its provider.
 */
public class ContentProviderServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private final ILocalServerContentProvider provider;

	public ContentProviderServlet(ILocalServerContentProvider provider) {
		this.provider = provider;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType(provider.getContentType());
		resp.getWriter().write(provider.getContents());
	}
}
