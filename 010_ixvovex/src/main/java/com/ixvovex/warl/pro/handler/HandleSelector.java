/*
 * Decides from a request path which web application should serve it. Each implementation is a
 * stateless test on the path: one matches a fixed set of leading segments, one matches a single
 * prefix, and one accepts everything.
 */
package com.ixvovex.warl.pro.handler;

import java.util.Arrays;
import java.util.List;

public interface HandleSelector {

    boolean canHandle(String target);

    class WebUi implements HandleSelector {
        /**
         * First path segments served only by this app.
         */
        private static final List<String> WEBUI_ONLY_CONTEXTS =
                Arrays.asList("apps",
                        "widgetstore",
                        "data-session",
                        "extensions",
                        "runtime",
                        "runtime-static",
                        "app-resources",
                        "session-resources");

        @Override
        public boolean canHandle(String target) {
            // Lowercasing makes the match case-insensitive; a null target throws
            // NullPointerException here.
            String lowerTarget = target.toLowerCase();
            return WEBUI_ONLY_CONTEXTS.stream().anyMatch(s -> match(lowerTarget, s));
        }

        private boolean match(String lowerTarget, String s) {
            // Matches "/apps" exactly or anything under "/apps/", but not "/appsx".
            return lowerTarget.startsWith("/" + s + "/") || lowerTarget.equals("/" + s);
        }
    }

    class Portal implements HandleSelector {
        @Override
        public boolean canHandle(String target) {
            // Accepts every path, so it must be tried after the other selectors.
            return true;
        }
    }

    class WsProxy implements HandleSelector {
        private static final String WS_PROXY_CONTEXT = "/ws-proxy/";

        @Override
        public boolean canHandle(String target) {
            // Requires the trailing slash, so "/ws-proxy" alone does not match.
            return target.toLowerCase().startsWith(WS_PROXY_CONTEXT);
        }
    }
}
