/*
 * Runs a WebSocket ARMI endpoint that registers no objects of its own and instead proxies every
 * resolved resource to a backend URI. init settles that URI once, and createARMICore builds a
 * resolver chain whose innermost resolver appends the requested resource to that URI.
 */
package com.ixvovex.net.webserver;

import com.ixvovex.armi.ARMI;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IResolveResult;
import com.ixvovex.armi.IResourceResolver;
import com.ixvovex.armi.jetty.ArmiWebSocketServlet;
import com.ixvovex.net4j.IChannel;

import java.io.FileNotFoundException;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArmiProxyWebSocketServlet extends ArmiWebSocketServlet {
    private static Logger logger = LoggerFactory.getLogger(ArmiProxyWebSocketServlet.class);

    /**
     * Name of both the configuration key and the system property that hold the backend URI; it
     * comes from the configuration-property-name init parameter, else com.ixvovex.pro.server.uri.
     */
    public String PROP_NAME_ARMI_PROXY_URI;
    private static final String DEFAULT_PROXY_URI = "tcp://localhost:12002";
    private PropertiesConfiguration config;
    private String proxyUri;

    @Override
    public void init() throws ServletException {
        super.init();

        PROP_NAME_ARMI_PROXY_URI = getInitParameter("configuration-property-name");
        if(PROP_NAME_ARMI_PROXY_URI == null) {
            PROP_NAME_ARMI_PROXY_URI = "com.ixvovex.pro.server.uri";
        }
        try {
            config = ConfigurationManager.getConfiguration(this);
            proxyUri = config.getString(PROP_NAME_ARMI_PROXY_URI, DEFAULT_PROXY_URI);
        } catch (FileNotFoundException ex) {
            // silently ignore
            proxyUri = DEFAULT_PROXY_URI;
        }

        proxyUri = WebServerUtils.orElse(System.getProperty(PROP_NAME_ARMI_PROXY_URI), proxyUri);

        logger.debug("using proxyUri: {}", proxyUri);
    }

    protected void registerObjects() {
        // nothing to do
    }

    protected void unregisterObjects() {
        // nothing to do
    }

    protected ICore createARMICore() {
        return ARMI.createInstance(
            new RequestPathResourceResolver(
                new CookiesAsUriParamsResourceResolver(
                    new IResourceResolver() {
                        @Override
                        public void onResolve(ICore core, IChannel channel, String strResource, List<String> vectorEncoding, IResolveResult resolveResult) {
                            logger.debug("onResolve: resource={} encoding={}", strResource, vectorEncoding);
                            String proxyUri = ArmiProxyWebSocketServlet.this.proxyUri+strResource;
                            logger.debug("proxying to " + proxyUri);
                            resolveResult.acceptProxy( channel, vectorEncoding, proxyUri, "");
                        }
                    }
                )
            )
        );
    }
}
