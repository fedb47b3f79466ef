package com.privavik.eclipse.webclipse.localserver;

/**
 * Interface provided to {@link ILocalServerContributor} implementors for configuring the server.
 */
public interface ILocalServerSetup {

	/**
	 * Creates new context for handling specified web context path.
	 * 
	 * @param webContext context path for http request.
	 * @return context.
	 */
	ILocalServerContext newContext(String webContext);
}
