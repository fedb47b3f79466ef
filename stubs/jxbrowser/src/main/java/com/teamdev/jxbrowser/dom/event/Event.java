/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.dom.event;

import java.util.Optional;

/** A DOM event. */
public class Event {
    private final EventType type;
    private EventTarget target;
    private EventTarget currentTarget;

    public Event(EventType type) {
        this.type = type;
    }

    public EventType type() {
        return type;
    }

    public Optional<EventTarget> target() {
        return Optional.ofNullable(target);
    }

    public Optional<EventTarget> currentTarget() {
        return Optional.ofNullable(currentTarget);
    }

    /** Set by the stand-in DOM when the event is dispatched. */
    public void setTarget(EventTarget target) {
        this.target = target;
        this.currentTarget = target;
    }

    public void preventDefault() {
    }

    public void stopPropagation() {
    }
}
