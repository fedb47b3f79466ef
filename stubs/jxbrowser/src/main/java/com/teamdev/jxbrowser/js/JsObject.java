/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.js;

import com.teamdev.jxbrowser.frame.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** A JavaScript object; the stand-in holds its properties in a map. */
public class JsObject {
    private final Frame frame;
    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public JsObject(Frame frame) {
        this.frame = frame;
    }

    public Frame frame() {
        return frame;
    }

    public List<String> propertyNames() {
        return new ArrayList<>(properties.keySet());
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> property(String name) {
        return Optional.ofNullable((T) properties.get(name));
    }

    public boolean putProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
        return true;
    }

    public boolean removeProperty(String name) {
        return properties.remove(name) != null;
    }

    /** Calls a property that holds a JsFunctionCallback; anything else gives null. */
    @SuppressWarnings("unchecked")
    public <T> T call(String methodName, Object... args) {
        Object p = properties.get(methodName);
        if (p instanceof JsFunctionCallback) {
            return (T) ((JsFunctionCallback) p).invoke(args);
        }
        return null;
    }
}
