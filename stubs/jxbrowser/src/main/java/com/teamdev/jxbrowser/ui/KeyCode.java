/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.ui;

/** Keys of keyboard events. */
public enum KeyCode {
    KEY_CODE_UNKNOWN, KEY_CODE_RETURN, KEY_CODE_ESCAPE, KEY_CODE_TAB, KEY_CODE_SPACE, KEY_CODE_BACK,
    KEY_CODE_F5, KEY_CODE_F12
}
