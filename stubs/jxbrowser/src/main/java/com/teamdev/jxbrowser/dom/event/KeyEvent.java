/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.dom.event;

import com.teamdev.jxbrowser.dom.DomKeyCode;

/** A keyboard DOM event. */
public class KeyEvent extends Event {
    private final DomKeyCode domKeyCode;
    private final String character;

    public KeyEvent(EventType type, DomKeyCode domKeyCode, String character) {
        super(type);
        this.domKeyCode = domKeyCode;
        this.character = character;
    }

    public DomKeyCode domKeyCode() {
        return domKeyCode;
    }

    public String character() {
        return character;
    }
}
