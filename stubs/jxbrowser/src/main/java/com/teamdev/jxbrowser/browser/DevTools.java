/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.browser;

/** Chromium DevTools of a browser; the stand-in has none to show. */
public final class DevTools {
    public void show() {
    }

    public void hide() {
    }

    /** URL of the remote debugging page; empty, as the stand-in has no remote debugging port. */
    public java.util.Optional<String> remoteDebuggingUrl() {
        return java.util.Optional.empty();
    }
}
