/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.dom.event;

import com.teamdev.jxbrowser.event.Observer;
import java.util.List;

/** Something DOM events can be dispatched to. */
public interface EventTarget {
    void addEventListener(EventType eventType, Observer<Event> listener, boolean useCapture);

    void removeEventListener(EventType eventType, Observer<Event> listener, boolean useCapture);

    List<Observer<Event>> eventListeners(EventType eventType, boolean useCapture);

    boolean dispatch(Event event);
}
