/*
 * Jetty handler that routes each request to the web applications listed by WebApp. The constructor
 * builds one context per app in declaration order, keeps them in its own list and adds each Jetty
 * context as a child of the Sequence. For each request, handle tries only the contexts whose
 * selector accepts the path, in that order, and stops at the first one that reports the request
 * handled.
 */
package com.ixvovex.warl.pro.handler;

import com.ixvovex.warl.pro.config.WebConfig;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IxvovexHandler extends Handler.Sequence {

    private static final Logger logger = LoggerFactory.getLogger(IxvovexHandler.class);
    /**
     * Holds the selector-bearing wrappers in routing order; the Sequence's own list holds only the
     * Jetty contexts.
     */
    private final List<IxvovexWebAppContext> contexts = new ArrayList<>();

    public IxvovexHandler(WebConfig webConfig) throws Exception {
        super();
        for (IxvovexWebAppContext context : WebApp.constructAllContexts(webConfig)) {
            logger.info("Set up context for {}", context.getWar());
            contexts.add(context);
            addHandler(context.getWebAppContext());
        }
    }

    @Override
    public boolean handle(Request request, Response response, Callback callback) throws Exception {
        // The URI path excludes the query string, so selectors see only the path.
        String target = request.getHttpURI().getPath();
        for (IxvovexWebAppContext context : contexts) {
            if (context.canHandle(target)) {
                boolean handled = context.getWebAppContext().handle(request, response, callback);
                logger.debug("Found handler {} for request {}, handled: {}", context, target, handled);
                // A context that accepts the path but returns false lets the loop fall through to
                // later matches, such as the portal.
                if (handled) {
                    return true;
                }
            }
        }
        // Reached when no accepted context handled the request.
        return false;
    }
}
