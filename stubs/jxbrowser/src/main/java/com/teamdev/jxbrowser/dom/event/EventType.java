/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.dom.event;

import java.util.Objects;

/** A DOM event type, such as "click". */
public final class EventType {
    public static final EventType CLICK = new EventType("click");
    public static final EventType CHANGE = new EventType("change");
    public static final EventType INPUT = new EventType("input");
    public static final EventType KEY_DOWN = new EventType("keydown");
    public static final EventType KEY_UP = new EventType("keyup");
    public static final EventType KEY_PRESS = new EventType("keypress");
    public static final EventType MOUSE_DOWN = new EventType("mousedown");
    public static final EventType MOUSE_UP = new EventType("mouseup");
    public static final EventType FOCUS = new EventType("focus");
    public static final EventType BLUR = new EventType("blur");

    private final String value;

    private EventType(String value) {
        this.value = value;
    }

    public static EventType of(String value) {
        return new EventType(value);
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventType && Objects.equals(((EventType) o).value, value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
