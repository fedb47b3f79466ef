/*
 * Bundle activator that keeps the running instance and its bundle context in static fields, so the
 * rest of the package can reach the plugin, its preferences and its bundle entries. On stop, the
 * context is cleared and the controller's embedded server is shut down before the superclass stop
 * runs.
 */
package com.privavik.eclipse.webclipse.localserver;

import com.privavik.eclipse.core.AbstractPrivavikPlugin;

import org.osgi.framework.BundleContext;

/**
 * Embedded http/s server engine.
 */
public class LocalServerActivator extends AbstractPrivavikPlugin {
	public static final boolean JETTY = false;
	public static final String PLUGIN_ID = "com.privavik.eclipse.webclipse.localserver";

	// The shared instance
	private static LocalServerActivator plugin;

	// The plugin's context
	private static BundleContext context;

	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		// Both fields are set before super.start, so getDefault and getContext already return this
		// instance during the superclass start.
		LocalServerActivator.context = bundleContext;
		plugin = this;
		super.start(bundleContext);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		LocalServerActivator.context = null;
		// Runs while getDefault still returns this instance, which stopWebSocketServer needs for
		// logging.
		LocalServerController.getInstance().stopWebSocketServers();
		super.stop(bundleContext);
	}

	/**
	 * Returns the shared instance
	 */
	public static LocalServerActivator getDefault() {
		return plugin;
	}
}
