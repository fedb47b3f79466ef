package com.privavik.eclipse.webclipse.localserver;

import java.util.Map;

import javax.servlet.Servlet;

/**
 * Context of local server.
 * 
 * Instance of this class should be created by calling {@link ILocalServerSetup#newContext(String)} method.
 */
public interface ILocalServerContext {

	/**
	 * Sets cross-origin filter for specified request path.
	 */
	void addCrossOrigin(String pathSpec);
	
	/**
	 * Adds static resources for the specified request path.
	 * 
	 * @param resourcePath name of the resource servlet
	 * @param initParameters init parameters of the resource servlet
	 */
	void addResource(String pathSpec, String resourcePath, Map<String, String> initParameters);

	/**
	 * Adds servlet for the specified request path.
	 */
	void addServlet(String pathSpec, Class<? extends Servlet> servlet);

	/**
	 * Adds dynamic content for the specified request path.
	 */
	void addContentProvider(String pathSpec, ILocalServerContentProvider provider);

	/**
	 * Adds web socket endpoint class to this context.
	 */
	void addWebSocket(Class<?> clazz);

	/**
	 * Supplies class loader for this context.
	 */
	void setClassLoader(ClassLoader loader);

}
