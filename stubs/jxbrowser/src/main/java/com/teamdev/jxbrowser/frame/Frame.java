/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript returns null.
 */
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.js.JsObject;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * A frame. The stand-in has no JavaScript engine: executeJavaScript returns null, except for
 * "window", which gives a plain JsObject whose properties Java code may set and read.
 */
public final class Frame {
    private final Browser browser;
    private final Document document;
    private final JsObject window;

    public Frame(Browser browser) {
        this.browser = browser;
        this.document = new Document(this);
        this.window = new JsObject(this);
    }

    public Browser browser() {
        return browser;
    }

    public Optional<Document> document() {
        return Optional.of(document);
    }

    public boolean isMain() {
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T executeJavaScript(String javaScript) {
        if ("window".equals(javaScript == null ? null : javaScript.trim())) {
            return (T) window;
        }
        return null;
    }

    public <T> void executeJavaScript(String javaScript, Consumer<T> callback) {
        T result = executeJavaScript(javaScript);
        if (callback != null) {
            callback.accept(result);
        }
    }

    public String html() {
        return document.documentElement().map(e -> e.innerHtml()).orElse("");
    }

    public void loadHtml(String html) {
    }
}
