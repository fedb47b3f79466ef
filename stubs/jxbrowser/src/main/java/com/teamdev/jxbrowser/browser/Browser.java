/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.event.BrowserEvent;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.internal.Observers;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.zoom.Zoom;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** A browser: one main frame with an in-memory document, no rendering. */
public final class Browser implements Observable<BrowserEvent> {
    private final Engine engine;
    private final Navigation navigation;
    private final Zoom zoom;
    private final Frame mainFrame;
    private final Observers<BrowserEvent> observers = new Observers<>();
    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
    private final DevTools devTools = new DevTools();
    private volatile String url = "about:blank";
    private volatile boolean closed;

    private Browser(Engine engine) {
        this.engine = engine;
        this.navigation = new Navigation(this);
        this.zoom = new Zoom(engine.zoomLevels().defaultLevel());
        this.mainFrame = new Frame(this);
    }

    /** Called by the stand-in engine. */
    public static Browser create(Engine engine) {
        return new Browser(engine);
    }

    public Engine engine() {
        return engine;
    }

    public Navigation navigation() {
        return navigation;
    }

    public Optional<Frame> mainFrame() {
        return closed ? Optional.empty() : Optional.of(mainFrame);
    }

    public List<Frame> frames() {
        return closed ? Collections.emptyList() : Collections.singletonList(mainFrame);
    }

    public Zoom zoom() {
        return zoom;
    }

    public String url() {
        return url;
    }

    /** Used by the stand-in navigation. */
    public void setUrl(String url) {
        this.url = url;
    }

    public String title() {
        return url;
    }

    public <C> void set(Class<C> callbackClass, C callback) {
        callbacks.put(callbackClass, callback);
    }

    public <C> Optional<C> get(Class<C> callbackClass) {
        return Optional.ofNullable(callbackClass.cast(callbacks.get(callbackClass)));
    }

    public DevTools devTools() {
        return devTools;
    }

    public void focus() {
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        engine.forget(this);
        observers.fire(new BrowserClosed());
    }

    @Override
    public <T extends BrowserEvent> Subscription on(Class<T> eventClass, Observer<T> observer) {
        return observers.on(eventClass, observer);
    }
}
