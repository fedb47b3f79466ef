/*
 * Describes each web application served: its war file, the name of its temp subdirectory, its path
 * selector and whether Jetty websocket support is installed. constructAllContexts turns every
 * constant into a configured context, in declaration order.
 */
package com.ixvovex.warl.pro.handler;

import com.ixvovex.warl.pro.config.WebConfig;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;

/**
 * Declaration order is the routing priority used by IxvovexHandler; PRO_PORTAL accepts everything,
 * so it must stay last.
 */
public enum WebApp {
    /**
     * Only the first two apps get websocket support.
     */
    WEBUI("web-router.war", "web-router", new HandleSelector.WebUi(), true),
    WS_PROXY("ixvovex-pro-ws-proxy.war", "ixvovex-pro-ws-proxy", new HandleSelector.WsProxy(), true),
    PRO_PORTAL("ixvovex-pro-web-portal.war", "ixvovex-pro-web-portal", new HandleSelector.Portal(), false);

    final String fileName;
    final String name;

    private final HandleSelector selector;

    private final boolean needsWebSocket;

    WebApp(String fileName, String name, HandleSelector selector, boolean needsWebSocket) {
        this.fileName = fileName;
        this.name = name;
        this.selector = selector;
        this.needsWebSocket = needsWebSocket;
    }

    private IxvovexWebAppContext constructContext(WebConfig webConfig) {
        // Every context mounts at "/", so routing relies on the selector, not the context path; an
        // app dir of "/opt/x" gives "/opt/x/web-router.war".
        IxvovexWebAppContext context = new IxvovexWebAppContext(webConfig.getAppDir() + File.separator + fileName, "/", selector);
        // Each app gets its own temp subdirectory; a temp dir of "/d/web" gives
        // "/d/web/web-router".
        context.setTempDirectory(new File(webConfig.getTempDir() + File.separator + name));

        // Disable ;jsessionid= rewriting
        context.setInitParameter("org.eclipse.jetty.session.SessionIdPathParameterName", "none");
        if (needsWebSocket) {
            WebAppContext webAppContext = context.getWebAppContext();
            // A leading "-" removes Jetty's websocket packages from the hidden set, so the app can
            // see the server's websocket classes.
            webAppContext.getHiddenClassMatcher().add("-org.eclipse.jetty.websocket.");
            webAppContext.getHiddenClassMatcher().add("-org.eclipse.jetty.ee10.websocket.");
            // Marking them protected stops the app from loading its own copies of those classes in
            // their place.
            webAppContext.getProtectedClassMatcher().add("org.eclipse.jetty.websocket.");
            webAppContext.getProtectedClassMatcher().add("org.eclipse.jetty.ee10.websocket.");
            // Installs the Jetty websocket container in this context; null means no extra
            // configurator.
            JettyWebSocketServletContainerInitializer.configure(webAppContext, null);
        }

        return context;
    }

    public static List<IxvovexWebAppContext> constructAllContexts(WebConfig webConfig) {
        List<IxvovexWebAppContext> result = new LinkedList<>();
        // values() yields the constants in declaration order, which becomes the routing order.
        for (WebApp webApp : values()) {
            result.add(webApp.constructContext(webConfig));
        }
        return result;
    }
}
