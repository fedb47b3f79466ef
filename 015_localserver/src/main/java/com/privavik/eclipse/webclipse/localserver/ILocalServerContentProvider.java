package com.privavik.eclipse.webclipse.localserver;

/**
 * Provides local server content on request based on registered web context.
 * 
 * Instance of this class should be registered through {@link ILocalServerContext#addContentProvider(String, ILocalServerContentProvider)}
 * with the request to the particular provider based on the context path supplied on context creation.
 */
public interface ILocalServerContentProvider {

	/**
	 * Provides response content. {@link #getContentType()} is used to fill up the "Content-Type" header.
	 */
	String getContents();

	/**
	 * Type of content.
	 */
	String getContentType();
}
