/*
 * Turns a WebConfig into a running Jetty server. It reads a properties file whose path comes from
 * the WebConfig, checks the numeric values, maps them onto a JettyConfig and hands that to
 * JettyStarter together with an IxvovexHandler. Only the port, cookie and size settings are
 * mapped, so httpsPort keeps its default of 0 and no HTTPS connector is added. A missing file, a
 * failed read or a bad value ends start with an exception before any server is built.
 */
package com.ixvovex.warl.pro;

import com.ixvovex.pro.web.jetty.JettyConfig;
import com.ixvovex.pro.web.jetty.JettyStarter;
import com.ixvovex.warl.pro.config.WebConfig;
import com.ixvovex.warl.pro.handler.IxvovexHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.jetty.server.Handler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyStarterWrapper {
    private static Logger logger = LoggerFactory.getLogger(JettyStarterWrapper.class);

    public static void start(WebConfig webConfig) throws Exception {
        final JettyConfig config = getJettyConfig(webConfig);
        Handler handler = new IxvovexHandler(webConfig);
        logger.info("Configuration is ready, now starting Jetty web server...");
        JettyStarter.start(config, handler);
    }


    /**
     * Every number here has passed getPositiveValue, so the HTTP port is never 0 and the plain
     * connector is always added.
     */
    private static JettyConfig getJettyConfig(WebConfig webConfig) {
        HttpConfig httpConfig = getHttpConfig(webConfig);
        return new JettyConfig()
                .withHttpPort(httpConfig.port)
                .withCookiesWithSpaces(httpConfig.cookiesWithSpaces)
                .withOutputBufferSize(httpConfig.outputBufferSize)
                .withRequestHeaderSize(httpConfig.requestHeaderSize)
                .withResponseHeaderSize(httpConfig.responseHeaderSize);
    }

    public static void stop() throws Exception {
        JettyStarter.stop();
    }


    private static HttpConfig getHttpConfig(WebConfig webConfig) {
        String warLauncherConfigFilePath = webConfig.getWarLauncherConfigFile();
        logger.info("warLauncherConfigFilePath: {}", warLauncherConfigFilePath);

        File warLauncherConfigFile = new File(warLauncherConfigFilePath);

        // A missing file fails here with its own message; a file that exists but cannot be read
        // ends in the IOException branch below.
        if (!warLauncherConfigFile.exists()) {
            throw new IllegalStateException("Could not find configuration file " + warLauncherConfigFilePath);
        }

        // The try-with-resources block closes the stream whether loading succeeds or throws.
        try (FileInputStream fis = new FileInputStream(warLauncherConfigFile)) {
            Properties properties = new Properties();
            properties.load(fis);
            HttpConfig httpConfig = new HttpConfig();
            // Parse failures here are not IOExceptions, so a NumberFormatException or
            // IllegalArgumentException passes through the catch below unchanged.
            httpConfig.outputBufferSize = getPositiveValue("outputBufferSize", properties);
            httpConfig.requestHeaderSize = getPositiveValue("requestHeaderSize", properties);
            httpConfig.responseHeaderSize = getPositiveValue("responseHeaderSize", properties);
            httpConfig.port = getPositiveValue("port", properties);
            // This is true only for "true" in any letter case; an absent key falls back to
            // "false", and any other text also gives false.
            httpConfig.cookiesWithSpaces = Boolean.parseBoolean(properties.getProperty("cookiesWithSpaces", "false"));
            logger.info("Got config {}", httpConfig);
            return httpConfig;
        } catch (IOException e) {
            throw new IllegalStateException("Could not read configuration from " + warLauncherConfigFilePath, e);
        }

    }

    private static class HttpConfig {
        private int outputBufferSize;
        private int requestHeaderSize;
        private int responseHeaderSize;
        private int port;
        private boolean cookiesWithSpaces;

        @Override
        public String toString() {
            return "HttpConfig{" +
                    "outputBufferSize=" + outputBufferSize +
                    ", requestHeaderSize=" + requestHeaderSize +
                    ", responseHeaderSize=" + responseHeaderSize +
                    ", port=" + port +
                    ", cookiesWithSpaces=" + cookiesWithSpaces +
                    '}';
        }
    }

    /**
     * Reads a required integer: a missing key hands parseInt a null, and both that and non-numeric
     * text throw NumberFormatException. For example, "8080" returns 8080, while "0" or "-5" throws
     * "port must be bigger than 0".
     */
    private static int getPositiveValue(String name, Properties properties) {
        int value = Integer.parseInt(properties.getProperty(name));
        if (value < 1) {
            throw new IllegalArgumentException(name + " must be bigger than 0");
        } else {
            return value;
        }
    }

}
