/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.js;

import com.teamdev.jxbrowser.frame.Frame;
import java.util.ArrayList;
import java.util.List;

/** A JavaScript array. */
public class JsArray extends JsObject {
    private final List<Object> items;

    public JsArray(Frame frame, List<?> items) {
        super(frame);
        this.items = new ArrayList<>(items);
    }

    public long length() {
        return items.size();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(long index) {
        return (T) items.get((int) index);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> toList(Class<? extends T> cls) {
        return (List<T>) new ArrayList<>(items);
    }
}
