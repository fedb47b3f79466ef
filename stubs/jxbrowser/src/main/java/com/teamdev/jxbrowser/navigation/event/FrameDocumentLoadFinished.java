/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

/** A frame's document finished loading. */
public final class FrameDocumentLoadFinished implements NavigationEvent {
    private final Frame frame;

    public FrameDocumentLoadFinished(Frame frame) {
        this.frame = frame;
    }

    public Frame frame() {
        return frame;
    }

    public Navigation navigation() {
        return frame.browser().navigation();
    }
}
