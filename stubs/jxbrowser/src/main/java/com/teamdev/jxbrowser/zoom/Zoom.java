/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.zoom;

/** The zoom of one browser. */
public final class Zoom {
    private volatile ZoomLevel level;

    public Zoom(ZoomLevel level) {
        this.level = level;
    }

    public ZoomLevel level() {
        return level;
    }

    public void level(ZoomLevel level) {
        this.level = level;
    }

    public void reset() {
        this.level = ZoomLevel.P_100;
    }
}
