/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.zoom;

/** Default zoom level of an engine's browsers. */
public final class ZoomLevels {
    private volatile ZoomLevel defaultLevel = ZoomLevel.P_100;

    public ZoomLevel defaultLevel() {
        return defaultLevel;
    }

    public void defaultLevel(ZoomLevel level) {
        this.defaultLevel = level;
    }
}
