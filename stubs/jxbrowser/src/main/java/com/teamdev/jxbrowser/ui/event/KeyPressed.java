/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;

/** A key was pressed in the browser view. */
public final class KeyPressed {
    private final KeyCode keyCode;
    private final char keyChar;

    public KeyPressed(KeyCode keyCode, char keyChar) {
        this.keyCode = keyCode;
        this.keyChar = keyChar;
    }

    public KeyCode keyCode() {
        return keyCode;
    }

    public char keyChar() {
        return keyChar;
    }
}
