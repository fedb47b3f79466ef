/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.internal.Observers;
import com.teamdev.jxbrowser.navigation.event.NavigationEvent;

/**
 * Navigation of a browser. The stand-in only records the URL: nothing is loaded and no load
 * event fires.
 */
public final class Navigation implements Observable<NavigationEvent> {
    private final Browser browser;
    private final Observers<NavigationEvent> observers = new Observers<>();

    public Navigation(Browser browser) {
        this.browser = browser;
    }

    public Browser browser() {
        return browser;
    }

    public void loadUrl(String url) {
        browser.setUrl(url);
    }

    public void loadUrlAndWait(String url) {
        browser.setUrl(url);
    }

    public void reload() {
    }

    public void stop() {
    }

    public boolean canGoBack() {
        return false;
    }

    public void goBack() {
    }

    public boolean isLoading() {
        return false;
    }

    /** Lets a test or a driver deliver an event as if the page had loaded. */
    public void fire(NavigationEvent event) {
        observers.fire(event);
    }

    @Override
    public <T extends NavigationEvent> Subscription on(Class<T> eventClass, Observer<T> observer) {
        return observers.on(eventClass, observer);
    }
}
