/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.browser.callback.input;

import com.teamdev.jxbrowser.ui.event.KeyPressed;

/** Decides whether a key press reaches the page. */
@FunctionalInterface
public interface PressKeyCallback {
    Response on(Params params);

    interface Params {
        KeyPressed event();
    }

    final class Response {
        private static final Response PROCEED = new Response(true);
        private static final Response SUPPRESS = new Response(false);
        private final boolean proceed;

        private Response(boolean proceed) {
            this.proceed = proceed;
        }

        public static Response proceed() {
            return PROCEED;
        }

        public static Response suppress() {
            return SUPPRESS;
        }

        public boolean isProceed() {
            return proceed;
        }
    }
}
