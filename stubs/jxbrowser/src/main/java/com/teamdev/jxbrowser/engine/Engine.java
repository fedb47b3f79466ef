/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.CookieStore;
import com.teamdev.jxbrowser.engine.event.EngineClosed;
import com.teamdev.jxbrowser.engine.event.EngineEvent;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.Observers;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.permission.Permissions;
import com.teamdev.jxbrowser.zoom.ZoomLevels;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A (headless) Chromium engine. The stand-in starts no process: browsers created here never
 * render or load anything.
 */
public final class Engine implements Observable<EngineEvent> {
    private final EngineOptions options;
    private final Observers<EngineEvent> observers = new Observers<>();
    private final List<Browser> browsers = Collections.synchronizedList(new ArrayList<>());
    private final Network network = new Network();
    private final Permissions permissions = new Permissions();
    private final ZoomLevels zoomLevels = new ZoomLevels();
    private final CookieStore cookieStore = new CookieStore();
    private volatile boolean closed;

    private Engine(EngineOptions options) {
        this.options = options;
    }

    public static Engine newInstance(EngineOptions options) {
        return new Engine(options);
    }

    public static Engine newInstance(RenderingMode renderingMode) {
        return new Engine(EngineOptions.newBuilder(renderingMode).build());
    }

    public EngineOptions options() {
        return options;
    }

    public Browser newBrowser() {
        if (closed) {
            throw new IllegalStateException("Engine is closed");
        }
        Browser browser = Browser.create(this);
        browsers.add(browser);
        return browser;
    }

    /** Used by the stand-in browser when it closes. */
    public void forget(Browser browser) {
        browsers.remove(browser);
    }

    public List<Browser> browsers() {
        synchronized (browsers) {
            return new ArrayList<>(browsers);
        }
    }

    public Network network() {
        return network;
    }

    public Permissions permissions() {
        return permissions;
    }

    public ZoomLevels zoomLevels() {
        return zoomLevels;
    }

    public CookieStore cookieStore() {
        return cookieStore;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (closed) {
            return;
        }
        for (Browser b : browsers()) {
            b.close();
        }
        closed = true;
        observers.fire(new EngineClosed());
    }

    @Override
    public <T extends EngineEvent> Subscription on(Class<T> eventClass, Observer<T> observer) {
        return observers.on(eventClass, observer);
    }
}
