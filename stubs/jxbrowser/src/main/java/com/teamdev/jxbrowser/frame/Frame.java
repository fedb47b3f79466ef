/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load and documents are an empty in-memory DOM. There is no script engine
 * either: executeJavaScript answers only the forms named below, over the objects put on window.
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
 * A frame. The stand-in has no JavaScript engine: executeJavaScript answers a few forms as a
 * browser would over the objects that Java code (a driver, or the absent front end) puts on
 * window, and returns null to the rest: "window" gives a plain JsObject whose properties may be
 * set and read; "({})" a new empty JsObject; a dotted path "window.a.b" the property it names; a
 * call "name(args)" or "window.a.b(args)" what the JsFunctionCallback held there returns (literal
 * arguments without commas); "window.a.zone.run(() => EXPR)" what EXPR gives; and
 * "if(P && Q){STATEMENT}" runs the statement when each path P, Q names a property.
 */
public final class Frame {
    private static final Pattern CALL = Pattern.compile("(?:window\\.)?((?:\\w+\\.)*)(\\w+)\\((.*)\\)\\s*;?");
    private static final Pattern PATH = Pattern.compile("window((?:\\.\\w+)*)\\s*;?");
    private static final Pattern ZONE = Pattern.compile("window\\.\\w+\\.zone\\.run\\(\\(\\)\\s*=>\\s*(.*)\\)\\s*;?");
    private static final Pattern GUARD = Pattern.compile("if\\s*\\(([\\w.&\\s]+)\\)\\s*\\{(.*)\\}");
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
        if ("({})".equals(js)) {
            return (T) new JsObject(this);
        }
        Matcher m = PATH.matcher(js);
        if (m.matches()) {
            return (T) path(m.group(1));
        }
        if ((m = ZONE.matcher(js)).matches()) {
            return executeJavaScript(m.group(1));
        }
        if ((m = GUARD.matcher(js)).matches()) {
            for (String p : m.group(1).split("&&")) {
                Matcher guard = PATH.matcher(p.trim());
                if (!guard.matches() || path(guard.group(1)) == null) {
                    return null;
                }
            }
            return executeJavaScript(m.group(2));
        }
        // A call of a function put on window, or on an object under it, as a JsFunctionCallback,
        // e.g. "addNewTab()", "setTab('tab-2', true)" or "window.sdsComponent.getDeviceModelFromAngular()".
        Matcher call = CALL.matcher(js);
        Object owner = call.matches() ? path(call.group(1)) : null;
        if (owner instanceof JsObject && ((JsObject) owner).hasProperty(call.group(2))) {
            List<Object> args = new ArrayList<>();
            for (String a : call.group(3).split(",")) {
                a = a.trim();
                if (a.matches("'.*'|\".*\"")) {
                    args.add(a.substring(1, a.length() - 1));
                } else if (a.equals("true") || a.equals("false")) {
                    args.add(Boolean.valueOf(a));
                } else if (!a.isEmpty()) {
                    args.add(a);
                }
            }
            return ((JsObject) owner).call(call.group(2), args.toArray());
        }
        return null;
    }

    /** The property that a path such as ".a.b" or "a.b." names under window, or null; "" gives window. */
    private Object path(String dotted) {
        Object o = window;
        for (String name : dotted.split("\\.")) {
            if (!name.isEmpty()) {
                o = o instanceof JsObject ? ((JsObject) o).property(name).orElse(null) : null;
            }
        }
        return o;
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
