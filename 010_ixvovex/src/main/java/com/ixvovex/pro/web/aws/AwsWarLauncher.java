/*
 * Boots an embedded Jetty server that serves a WAR file, taking the HTTP port and WAR path from
 * environment variables, and registers a JVM shutdown hook that stops the server through
 * shutdown().
 */
package com.ixvovex.pro.web.aws;

import com.ixvovex.pro.web.jetty.JettyConfig;
import com.ixvovex.pro.web.jetty.JettyStarter;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsWarLauncher {

    private static Logger logger = LoggerFactory.getLogger(AwsWarLauncher.class);

    public static void main(String[] args) throws Exception {
        try {
            // A missing, empty or non-numeric WEB_PORT throws here and ends in the catch below.
            Integer port = Integer.valueOf(EnvironmentVariables.WEB_PORT.get());
            JettyConfig config = new JettyConfig().withHttpPort(port);

            WebAppContext handler = new WebAppContext();
            handler.setWar(EnvironmentVariables.WAR_PATH.get());

            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    AwsWarLauncher.shutdown();
                }
            });

            JettyStarter.start(config, handler);
        } catch (Throwable e) {
            logger.error("Error during startup", e);
            // If the hook was already registered, this exit also runs it and so calls shutdown().
            System.exit(-1);
        }
    }

    public static void shutdown() {
        try {
            logger.info("Shutting down...");
            JettyStarter.stop();
            logger.info("Stopped successfully.");
        } catch (Throwable e) {
            logger.error("Error during shutdown", e);
            // Uses halt rather than exit, because calling exit from inside a running shutdown hook
            // blocks.
            Runtime.getRuntime().halt(-1);
        }
    }

}
