/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.internal;

import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in helper: keeps observers by event class and fires events to them. */
public class Observers<E> implements Observable<E> {
    private final Map<Class<?>, List<Observer<?>>> map = new ConcurrentHashMap<>();

    @Override
    public <T extends E> Subscription on(Class<T> eventClass, Observer<T> observer) {
        List<Observer<?>> list = map.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>());
        list.add(observer);
        return () -> list.remove(observer);
    }

    @SuppressWarnings("unchecked")
    public void fire(E event) {
        for (Map.Entry<Class<?>, List<Observer<?>>> e : map.entrySet()) {
            if (e.getKey().isInstance(event)) {
                for (Observer<?> o : e.getValue()) {
                    ((Observer<Object>) o).on(event);
                }
            }
        }
    }
}
