/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.dom;

import java.util.LinkedHashMap;

/** The live attribute map of an element. */
public final class ElementAttributes extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    /** True when the element has the attribute. */
    public boolean contains(String name) {
        return containsKey(name);
    }
}
