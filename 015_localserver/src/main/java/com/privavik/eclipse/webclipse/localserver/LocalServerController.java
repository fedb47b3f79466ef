/*
 * Lazily builds and runs one embedded Jetty server shared by every contributor registered on the
 * "localServerContributor" extension point. Contributors are instantiated once, when the singleton
 * is created; on each start they receive a setup that turns every context path they request into a
 * servlet context handler inside one shared collection. The server listens on an http connector
 * and, when the bundle holds a keystore, an https connector, both reading their ports from
 * preferences and writing the actually bound port back. Failed connectors are retried on
 * system-chosen ports, and a warning dialog reports when the bridge cannot be enabled.
 */
package com.privavik.eclipse.webclipse.localserver;

import com.privavik.eclipse.core.util.UIDelegationUtils;

import java.net.BindException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.websocket.DeploymentException;
import javax.websocket.server.ServerContainer;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.StdErrLog;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public class LocalServerController {

	/**
	 * Every context this setup creates is added to the one collection built by
	 * startWebSocketServers.
	 */
	public class LocalServerSetup implements ILocalServerSetup {

		private ContextHandlerCollection contexts;

		public LocalServerSetup(ContextHandlerCollection contexts) {
			this.contexts = contexts;
		}

		@Override
		public ILocalServerContext newContext(String path) {
			return new LocalServerContext(contexts, path);
		}
	}

	/**
	 * Wraps one session-enabled servlet context handler that is registered in the shared
	 * collection at construction; each add method below only configures that handler for requests
	 * under its context path.
	 */
	public class LocalServerContext implements ILocalServerContext {

		private ServletContextHandler servletContext;

		public LocalServerContext(ContextHandlerCollection contexts, String pathSpec) {
			servletContext = new ServletContextHandler(ServletContextHandler.SESSIONS);
			servletContext.setContextPath(pathSpec);
			contexts.addHandler(servletContext);
		}

		@Override
		public void addCrossOrigin(String pathSpec) {
			// The filter covers direct requests, forwards and includes, but not error or async
			// dispatches.
			servletContext.addFilter(CrossOriginFilter.class, pathSpec,
					EnumSet.of(DispatcherType.FORWARD, DispatcherType.INCLUDE, DispatcherType.REQUEST));
		}

		@Override
		public void addResource(String pathSpec, String name, Map<String, String> params) {
			// Each entry of params becomes an init parameter of Jetty's DefaultServlet, which
			// serves static files; params must not be null, and an empty map leaves the defaults.
			ServletHolder resourceSH = new ServletHolder(name, DefaultServlet.class);
			for (Map.Entry<String, String> next : params.entrySet()) {
				resourceSH.setInitParameter(next.getKey(), next.getValue());
			}
			servletContext.addServlet(resourceSH, pathSpec);
		}

		@Override
		public void addServlet(String pathSpec, Class<? extends Servlet> clazz) {
			servletContext.addServlet(clazz, pathSpec);
		}

		@Override
		public void addWebSocket(Class<?> clazz) {
			try {
				// On failure the error is logged and, only the first time across all contexts, the
				// warning is shown; the flag also makes getPort and getSecurePort return 0 from
				// then on.
				ServerContainer wscontainer = WebSocketServerContainerInitializer.configureContext(servletContext);
				wscontainer.addEndpoint(clazz);
			} catch (ServletException | DeploymentException e) {
				LocalServerActivator.getDefault().log(e);
				if (!initException) {
					initException = true;
					warnCantEnableLS();
				}
			}
		}

		@Override
		public void setClassLoader(ClassLoader loader) {
			servletContext.setClassLoader(loader);
		}

		@Override
		public void addContentProvider(String pathSpec, ILocalServerContentProvider provider) {
			// The provider is wrapped in a servlet instance, not a class, so this one object
			// answers every request on pathSpec.
			servletContext.addServlet(new ServletHolder(new ContentProviderServlet(provider)), pathSpec);
		}
	}

	/**
	 * Preference store with embedded server port number.
	 */
	public static final String P_WS_PORT = "wsPort";

	/**
	 * Preference store with embedded server secure port number.
	 */
	public static final String P_WSS_PORT = "wssPort";

	private static LocalServerController singleton;

	/**
	 * Upper bound on the restart attempts each connector listener makes in lifeCycleFailure.
	 */
	protected static final int MAX_FAILS = 10;

	/**
	 * Null until startWebSocketServers builds it and again after stopWebSocketServers; getPort and
	 * getSecurePort start it on demand while null.
	 */
	private Server server;

	/**
	 * Set on the first failed endpoint registration and never cleared.
	 */
	private boolean initException;

	/**
	 * Filled when the singleton is constructed, so the extension registry is read once and the
	 * same contributor objects are reused on every restart.
	 */
	private final List<ILocalServerContributor> contributors = loadContributors();

	private LocalServerController() {
	}

	/**
	 * Throws only while no activator instance has been started.
	 */
	private IEclipsePreferences getStore() throws LocalServerCoreException {
		if (LocalServerActivator.getDefault() != null)
			return LocalServerActivator.getDefault().getPreferences();
		else
			throw new LocalServerCoreException("Can't get preference store");
	}

	public static synchronized LocalServerController getInstance() {
		if (singleton == null) {
			singleton = new LocalServerController();
		}
		return singleton;
	}

	/**
	 * Returns at once if a server exists, so repeated calls never build a second one.
	 */
	public synchronized void startWebSocketServers() throws LocalServerCoreException {
		if (server != null)
			return;

		// Jetty logging is switched off
		StdErrLog logger = new StdErrLog();
		// Jetty logging is silenced globally before any server component is created.
		logger.setLevel(StdErrLog.LEVEL_OFF);
		Log.initialized();
		Log.setLog(logger);

		QueuedThreadPool threadPool = new QueuedThreadPool();
		threadPool.setMaxThreads(14);
		server = new Server(threadPool);

		// Adds annotation scanning ahead of jetty-web.xml processing in the server's default
		// configuration list.
		Configuration.ClassList classlist = Configuration.ClassList.setServerDefault(server);
		classlist.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				new String[] { "org.eclipse.jetty.annotations.AnnotationConfiguration" });

		HttpConfiguration http_config = new HttpConfiguration();
		http_config.setSecureScheme("https");
		// Uses the secure port last saved by a listener, or 0 when none is stored yet.
		http_config.setSecurePort(getStore().getInt(P_WSS_PORT, 0));
		http_config.setSendServerVersion(true);
		http_config.setSendDateHeader(false);
		http_config.addCustomizer(new ForwardedRequestCustomizer());

		HandlerCollection handlers = new HandlerCollection();
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		// Requests go to the contexts first; DefaultHandler answers those no context matched.
		handlers.setHandlers(new Handler[] { contexts, new DefaultHandler() });
		server.setHandler(handlers);

		ILocalServerSetup setup = new LocalServerSetup(contexts);

		// Contributors run before connectors are added and before start, so all their contexts
		// exist when the server starts.
		for (ILocalServerContributor contributor : contributors)
			contributor.contribute(setup);

		server.setDumpAfterStart(false);
		server.setDumpBeforeStop(false);
		server.setStopAtShutdown(true);

		ServerConnector httpConnector = new ServerConnector(server, new HttpConnectionFactory(http_config));
		// A stored 0 lets the system pick a free port; the listener then saves the bound port, so
		// the next start asks for that one.
		httpConnector.setPort(getStore().getInt(P_WS_PORT, 0));
		// Each connector gets its own listener, so fail counts are kept per connector.
		httpConnector.addLifeCycleListener(new LPLifeCycleListener(httpConnector, P_WS_PORT));
		server.addConnector(httpConnector);

		String KEYSTORE = "resources/LP.Keystore";
		String ofuscatedPass = "OBF:1vny1ym91x1b1z7e1vu91y0s1ri71y0y1vv11z7o1x1b1ym51vn4";
		URL ksUrl = LocalServerActivator.getDefault().getBundle().getEntry(KEYSTORE);
		// Without the keystore entry in the bundle the server runs with the http connector alone.
		ServerConnector sslConnector = null;
		if (ksUrl != null) {
		SslContextFactory sslContextFactory = new SslContextFactory(ksUrl.toString());
		sslContextFactory.setKeyStorePassword(ofuscatedPass);
		sslContextFactory.setKeyManagerPassword(ofuscatedPass);
		sslContextFactory.setExcludeCipherSuites(new String[] { "SSL", "SSLv2", "SSLv2Hello", "SSLv3" });

		// Copies the http configuration, keeping the secure-port and forwarding settings, and adds
		// the customizer that marks requests as secure.
		HttpConfiguration https_config = new HttpConfiguration(http_config);
		https_config.addCustomizer(new SecureRequestCustomizer());

		sslConnector = new ServerConnector(server, sslContextFactory,
				new HttpConnectionFactory(https_config));
		sslConnector.setPort(getStore().getInt(P_WSS_PORT, 0));
		sslConnector.addLifeCycleListener(new LPLifeCycleListener(sslConnector, P_WSS_PORT));
		// Added second, which is why getSecurePort reads connector index 1.
		server.addConnector(sslConnector);
		}

		try {
			server.start();
		} catch (Exception e) {
			// A connector already marked failed ends the start with an error naming it; otherwise
			// the server is stopped, dropped and rebuilt by a recursive call.
			if (e instanceof BindException || e instanceof MultiException) {
				if (httpConnector.isFailed()) {
					throw new LocalServerCoreException("Error binding http connector to assigned port", e);
				}
				if (sslConnector != null && sslConnector.isFailed()) {
					throw new LocalServerCoreException("Error binding https connector to assigned port", e);
				}
				try {
					if (e instanceof MultiException)
						((MultiException) e).getThrowable(0).printStackTrace();
					else
						e.printStackTrace();
					LocalServerActivator.getDefault().log("Recovering from bind exception", IStatus.INFO);
					server.stop();
					server.join();
					server = null;
					// Recursion builds a fresh server because the field is now null; the monitor
					// is reentrant, so the synchronized call does not block.
					startWebSocketServers();
				} catch (Exception e1) {
					LocalServerActivator.getDefault().log("Unable to stop Jetty server", e1);
					throw new LocalServerCoreException("Error restarting Jetty server", e1);
				}
			} else if (!(e.getCause() instanceof BindException)) {
				throw new LocalServerCoreException("Error starting Jetty server", e);
			}
		}
	}

	private List<ILocalServerContributor> loadContributors() {
		// Each element's class attribute is instantiated; one that fails is logged and skipped, so
		// the list may be empty.
		IConfigurationElement[] ces = Platform.getExtensionRegistry().getConfigurationElementsFor(LocalServerActivator.PLUGIN_ID,
				"localServerContributor");
		List<ILocalServerContributor> contributors = new ArrayList<>(ces.length);
		for (IConfigurationElement next : ces) {
			try {
				contributors.add((ILocalServerContributor) next.createExecutableExtension("class"));
			} catch (Exception e) {
				LocalServerActivator.getDefault().log("Unable to prepare a local server contributor", e);
			}
		}

		return contributors;
	}

	/**
	 * Clearing the field lets the next getPort or startWebSocketServers build a fresh server.
	 */
	public synchronized void stopWebSocketServers() {
		stopWebSocketServer(server);
		server = null;
	}

	/**
	 * A null argument does nothing; stop errors are logged rather than thrown.
	 */
	public void stopWebSocketServer(Server server) {
		if (server != null) {
			try {
				if (server.isRunning())
					server.stop();
			} catch (Exception e) {
				LocalServerActivator.getDefault().log(e);
			}
			server = null;
		}
	}

	/**
	 * Only logs the exception under a fixed message; server state is left unchanged.
	 */
	public synchronized void failedToRun(boolean secure, Exception e) {
		LocalServerActivator.getDefault().log("Websocket server failed to run", e);
	}

	/**
	 * Keeps its connector's bound port in preferences and restarts that connector on a
	 * system-chosen port when it fails.
	 */
	private final class LPLifeCycleListener implements LifeCycle.Listener {
		private final ServerConnector connector;
		/**
		 * Counts attempts over the listener's lifetime rather than per failure, so a connector
		 * gets at most MAX_FAILS restarts in total.
		 */
		int failCount = 0;
		private String portProperty;

		private LPLifeCycleListener(ServerConnector connector, String portProperty) {
			this.connector = connector;
			this.portProperty = portProperty;
		}

		@Override
		public void lifeCycleStarting(LifeCycle event) {
		}

		@Override
		public void lifeCycleStarted(LifeCycle event) {

			// getLocalPort gives the port actually bound, e.g. the free port the system assigned
			// when 0 was requested, stored under wsPort or wssPort.
			LocalServerActivator.getDefault().getPreferences().putInt(portProperty, connector.getLocalPort());

			savePreferencesIfNeeded();
		}

		@Override
		public void lifeCycleFailure(LifeCycle event, Throwable cause) {
			// retry on a free port chosen by the system
			while (failCount < MAX_FAILS) {
				failCount++;
				try {
					LocalServerActivator.getDefault().log("Trying to recover failed start, " + portProperty + " "
							+ getStore().get(portProperty, null), IStatus.INFO);
				} catch (LocalServerCoreException e1) {
					e1.printStackTrace();
				}
				// Port 0 asks the system for any free port; lifeCycleStarted replaces the stored
				// port once the connector binds.
				connector.setPort(0);
				try {
					connector.start();
					break;
				} catch (Exception e) {
					LocalServerActivator.getDefault()
							.log("Failed to recover, fail count: " + failCount + " " + portProperty);
				}
			}
			if (failCount >= MAX_FAILS)
				warnCantEnableLS();
		}

		@Override
		public void lifeCycleStopping(LifeCycle event) {
		}

		@Override
		public void lifeCycleStopped(LifeCycle event) {
		}
	}

	/**
	 * Flush failures, including a missing store, are only logged as warnings, so the server keeps
	 * running with the port unsaved.
	 */
	private void savePreferencesIfNeeded() {
		try {
			getStore().flush();
		} catch (Exception e) {
			LocalServerActivator.getDefault().log(new Status(IStatus.WARNING, LocalServerActivator.PLUGIN_ID,
					"Unable to save server port in preferences", e));
		}
	}

	/**
	 * Starts the server on the first call and recurses once to read connector 0, the http
	 * connector; start errors propagate to the caller.
	 */
	public int getPort() throws LocalServerCoreException {
		if (initException)
			return 0;
		if (server != null)
			return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		else {
			startWebSocketServers();
			return getPort();
		}
	}

	/**
	 * Returns 0 when no https connector exists because the bundle lacks the keystore.
	 */
	public int getSecurePort() throws LocalServerCoreException {
		if (initException)
			return 0;
		if (server != null)
			return server.getConnectors().length > 1 ? ((ServerConnector) server.getConnectors()[1]).getLocalPort() : 0;
		else {
			startWebSocketServers();
			return getSecurePort();
		}
	}

	/**
	 * Shown from both addWebSocket and lifeCycleFailure.
	 */
	private void warnCantEnableLS() {
		UIDelegationUtils.openWarning(false, "Communication bridge failed to initalize",
				"Communication bridge failed to initialize. CodeLive with Live Preview and Angular features will have reduced functionality.\n"
						+ "Check Eclipse Error Log and contact Privavik support to help you resolve the issue");
	}
}
