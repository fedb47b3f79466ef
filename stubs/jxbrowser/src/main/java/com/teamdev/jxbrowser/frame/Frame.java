/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript returns null.
 */
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.js.JsObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A frame. The stand-in has no JavaScript engine: executeJavaScript returns null, except for
 * "window", which gives a plain JsObject whose properties Java code may set and read, and for a
 * call of a function held by one of those properties.
 */
public final class Frame {
    private static final Pattern CALL = Pattern.compile("(\\w+)\\((.*)\\)\\s*;?");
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
        String js = javaScript == null ? "" : javaScript.trim();
        if ("window".equals(js)) {
            return (T) window;
        }
        // A call of a page function that a test or driver put on window as a JsFunctionCallback,
        // e.g. "addNewTab()" or "setTab('tab-2', true)"; arguments are literals without commas.
        Matcher call = CALL.matcher(js);
        if (call.matches() && window.hasProperty(call.group(1))) {
            List<Object> args = new ArrayList<>();
            for (String a : call.group(2).split(",")) {
                a = a.trim();
                if (a.matches("'.*'|\".*\"")) {
                    args.add(a.substring(1, a.length() - 1));
                } else if (a.equals("true") || a.equals("false")) {
                    args.add(Boolean.valueOf(a));
                } else if (!a.isEmpty()) {
                    args.add(a);
                }
            }
            return window.call(call.group(1), args.toArray());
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
