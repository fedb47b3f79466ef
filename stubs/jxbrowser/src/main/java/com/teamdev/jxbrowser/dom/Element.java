/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.frame.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** A DOM element; attributes() is live, as in JxBrowser. */
public class Element extends Node {
    /** Where scrollIntoView puts the element. */
    public enum AlignTo {
        TOP, BOTTOM
    }

    private final ElementAttributes attributes = new ElementAttributes();
    private volatile String innerHtml = "";

    protected Element(Document document, String tagName) {
        super(document, tagName == null ? "" : tagName.toUpperCase());
    }

    public Frame frame() {
        return document().frame();
    }

    public ElementAttributes attributes() {
        return attributes;
    }

    public void putAttribute(String name, String value) {
        attributes.put(name, value == null ? "" : value);
    }

    public String attributeValue(String name) {
        String v = attributes.get(name);
        return v == null ? "" : v;
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public String innerHtml() {
        return innerHtml.isEmpty() ? textContent() : innerHtml;
    }

    public void innerHtml(String html) {
        for (Node c : children()) {
            removeChild(c);
        }
        this.innerHtml = html == null ? "" : html;
    }

    public String outerHtml() {
        return "<" + nodeName().toLowerCase() + ">" + innerHtml() + "</" + nodeName().toLowerCase() + ">";
    }

    public void click() {
        dispatch(new Event(EventType.CLICK));
    }

    public void focus() {
    }

    public void blur() {
    }

    public void scrollIntoView(AlignTo alignTo) {
    }

    public String innerText() {
        return textContent();
    }

    public void innerText(String text) {
        textContent(text);
    }
}
