/*
 * Pairs a Jetty WebAppContext with a HandleSelector so the handler can ask whether a path belongs
 * to this app before delegating. Setters pass straight through to the wrapped context.
 */
package com.ixvovex.warl.pro.handler;

import java.io.File;

import org.eclipse.jetty.ee10.webapp.WebAppContext;

public class IxvovexWebAppContext {

    private final WebAppContext webAppContext;

    private final HandleSelector selector;

    /**
     * The Jetty context is created at once from the war path and context path.
     */
    public IxvovexWebAppContext(String webApp, String contextPath, HandleSelector selector) {
        this.webAppContext = new WebAppContext(webApp, contextPath);
        this.selector = selector;
    }

    public boolean canHandle(String target) {
        return selector.canHandle(target);
    }

    public WebAppContext getWebAppContext() {
        return webAppContext;
    }

    /**
     * Returns the war location given at construction; used for logging.
     */
    public String getWar() {
        return webAppContext.getWar();
    }

    public void setTempDirectory(File dir) {
        webAppContext.setTempDirectory(dir);
    }

    public void setInitParameter(String name, String value) {
        webAppContext.setInitParameter(name, value);
    }
}
