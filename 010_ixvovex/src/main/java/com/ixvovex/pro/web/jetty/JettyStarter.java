/*
 * Builds, starts and stops one embedded Jetty server held in a static field, so stop acts on
 * whatever server start created last. start adds an HTTP connector and an HTTPS connector, each
 * only when its port is non-zero, registers JMX and then starts the server. Each connector gets
 * its own HTTP connection factory built from the same buffer, header and cookie settings.
 */
package com.ixvovex.pro.web.jetty;

import java.lang.management.ManagementFactory;

import org.eclipse.jetty.http.CookieCompliance;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyStarter {
    private static Logger logger = LoggerFactory.getLogger(JettyStarter.class);

    private static Server server = null;


    public static void start(final JettyConfig config, Handler handler) throws Exception {


        server = new Server();

        // Either connector may be skipped; with both ports at 0, this code adds no connector at
        // all.
        setupNormalConnector(config, server);
        setupSSLConnector(config, server);

        server.setHandler(handler);

        //JMX
        MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
        // The MBeanContainer is added both as a listener, so it sees components as they are added,
        // and as a bean, so its lifecycle follows the server's.
        server.addEventListener(mbContainer);
        server.addBean(mbContainer);

        logger.info("Configuration is read, now starting Jetty web server...");
        server.start();
        logger.info("Started Jetty");

    }

    private static void setupNormalConnector(final JettyConfig config, final Server server) {
        if (config.httpPort == 0) {
            return;
        }

        ServerConnector connector = new ServerConnector(server, getHttpConnectionFactory(config));

        logger.info("using port '{}' for http connections", config.httpPort);
        connector.setPort(config.httpPort);


        server.addConnector(connector);
    }

    private static void setupSSLConnector(final JettyConfig config, final Server server) {
        if (config.httpsPort == 0) {
            return;
        }

        String keyStoreType = config.keyStoreType;
        logger.info("using '" + keyStoreType + "' as key store type");

        String keyStoreFile = config.keyStoreFile;
        String keyStorePassword = config.keyStorePassword;
        int sslPort = config.httpsPort;

        logger.info("using port '{}' for https connections", sslPort);

        // The key store type and path come straight from the config, and the password is passed on
        // only when it is non-empty.
        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setKeyStoreType(keyStoreType);
        sslContextFactory.setKeyStorePath(keyStoreFile);
        if (!keyStorePassword.isEmpty()) {
            sslContextFactory.setKeyStorePassword(keyStorePassword);
        }
        // Passing the SslContextFactory makes the connector put an SSL connection factory in front
        // of the HTTP factory, so TLS is handled before HTTP parsing.
        ServerConnector sslConnector = new ServerConnector(server, sslContextFactory,
                new ConnectionFactory[]{getHttpConnectionFactory(config)});
        sslConnector.setPort(sslPort);

        server.addConnector(sslConnector);
    }

    private static HttpConnectionFactory getHttpConnectionFactory(final JettyConfig config) {
        // A new HttpConfiguration is built on every call, so the HTTP and HTTPS connectors never
        // share one instance.
        final HttpConfiguration http_config = new HttpConfiguration();

        http_config.setOutputBufferSize(config.outputBufferSize);
        http_config.setRequestHeaderSize(config.requestHeaderSize);
        http_config.setResponseHeaderSize(config.responseHeaderSize);

        // Stops Jetty from sending its Server and X-Powered-By response headers.
        http_config.setSendServerVersion(false);
        http_config.setSendXPoweredBy(false);

        // If cookies contain spaces
        if (config.cookiesWithSpaces) {
            logger.info("Starting in a mode that supports cookies with spaces");
            // RFC2965 compliance is set for parsing request cookies and for generating response
            // cookies; otherwise Jetty's default compliance stays in place.
            http_config.setRequestCookieCompliance(CookieCompliance.RFC2965);
            http_config.setResponseCookieCompliance(CookieCompliance.RFC2965);
        }

        return new HttpConnectionFactory(http_config);
    }

    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
            // Clearing the field makes a second stop, or a stop without a start, do nothing.
            server = null;
        }
    }
}
