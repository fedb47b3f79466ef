package com.privavik.eclipse.webclipse.localserver;

/**
 * Local server contributor. Service providers of this class can be registered with <code>"localServerContributor"</code>
 * extension point contributed by this plug-in. 
 */
public interface ILocalServerContributor {

	/**
	 * Registers a service implemented as {@link ILocalServerContext} in the context supplied by {@link ILocalServerSetup} argument.
	 */
	void contribute(ILocalServerSetup setup);
}
