/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.net;

import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.Observers;
import com.teamdev.jxbrowser.net.event.NetworkEvent;

/** Network events of an engine. */
public final class Network implements Observable<NetworkEvent> {
    private final Observers<NetworkEvent> observers = new Observers<>();

    @Override
    public <T extends NetworkEvent> Subscription on(Class<T> eventClass, Observer<T> observer) {
        return observers.on(eventClass, observer);
    }
}
