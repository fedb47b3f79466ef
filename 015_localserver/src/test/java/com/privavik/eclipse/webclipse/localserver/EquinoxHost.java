package com.privavik.eclipse.webclipse.localserver;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.equinox.app.IApplication;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.prefs.Preferences;

import example.contributor.ExampleContributor;

/**
 * The host for the runs: an Equinox framework with the Eclipse runtime bundles, the local-server
 * plug-in (target/classes) and the example contributor (target/test-classes). The launcher's
 * class path exports Jetty, the servlet and the WebSocket API to the bundles.
 */
final class EquinoxHost implements AutoCloseable {

	static final String SYSTEM_PACKAGES = String.join(",", "javax.servlet", "javax.servlet.http", "javax.websocket",
			"javax.websocket.server", "org.eclipse.jetty.server", "org.eclipse.jetty.server.handler",
			"org.eclipse.jetty.servlet", "org.eclipse.jetty.servlets", "org.eclipse.jetty.util",
			"org.eclipse.jetty.util.component", "org.eclipse.jetty.util.log", "org.eclipse.jetty.util.ssl",
			"org.eclipse.jetty.util.thread", "org.eclipse.jetty.webapp",
			"org.eclipse.jetty.websocket.jsr356.server.deploy");

	final Framework framework;
	final Bundle localServer;
	final Path workspace;

	/** Starts the host; {@code wsPort}, when not null, is stored in the workspace first. */
	EquinoxHost(Path dir, Integer wsPort) throws Exception {
		workspace = dir.resolve("workspace");
		if (wsPort != null) {
			Path prefs = prefsFile();
			Files.createDirectories(prefs.getParent());
			Files.writeString(prefs, "eclipse.preferences.version=1\n" + LocalServerController.P_WS_PORT + "=" + wsPort + "\n");
		}
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, dir.resolve("osgi").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SYSTEM_PACKAGES);
		config.put("osgi.instance.area", workspace.toUri().toString());
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		List<Class<?>> runtime = List.of(IStatus.class, Job.class, IExtensionRegistry.class, InstanceScope.class,
				Preferences.class, IContentTypeManager.class, IApplication.class, Platform.class);
		for (Class<?> c : runtime)
			install(c);
		localServer = install(ContentProviderServlet.class);
		install(ExampleContributor.class);
		for (Bundle b : framework.getBundleContext().getBundles())
			if (b.getHeaders().get(Constants.FRAGMENT_HOST) == null)
				b.start();
	}

	private Bundle install(Class<?> from) throws URISyntaxException, Exception {
		Path where = Path.of(from.getProtectionDomain().getCodeSource().getLocation().toURI());
		return framework.getBundleContext().installBundle("reference:" + where.toUri());
	}

	Path prefsFile() {
		return workspace.resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings/"
				+ LocalServerActivator.PLUGIN_ID + ".prefs");
	}

	/** Calls a public method of the bundle's LocalServerController singleton. */
	Object controller(String method) throws Exception {
		Class<?> c = localServer.loadClass(LocalServerController.class.getName());
		Object controller = c.getMethod("getInstance").invoke(null);
		return c.getMethod(method).invoke(controller);
	}

	@Override
	public void close() throws Exception {
		framework.stop();
		framework.waitForStop(10_000);
	}
}
