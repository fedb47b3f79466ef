/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.frame.Frame;
import java.util.List;
import java.util.Optional;

/** A document: an in-memory tree with an html root element. */
public class Document extends Node {
    private final Frame frame;
    private final Element root;

    public Document(Frame frame) {
        super(null, "#document");
        this.frame = frame;
        this.root = new Element(this, "html");
        appendChild(root);
    }

    @Override
    public Document document() {
        return this;
    }

    public Frame frame() {
        return frame;
    }

    public Optional<Element> documentElement() {
        return Optional.of(root);
    }

    public Element createElement(String tagName) {
        String t = tagName == null ? "" : tagName.toLowerCase();
        switch (t) {
            case "input":
                return new InputElement(this);
            case "select":
                return new SelectElement(this);
            case "option":
                return new OptionElement(this);
            case "textarea":
                return new TextAreaElement(this);
            default:
                return new Element(this, t);
        }
    }

    public Node createTextNode(String text) {
        Node n = new Node(this, "#text");
        n.textContent(text);
        return n;
    }

    public Optional<Element> findElementById(String id) {
        return root.findElementById(id);
    }

    public List<Element> findElementsByTagName(String tagName) {
        return root.findElementsByTagName(tagName);
    }

    public List<Element> findElementsByClassName(String className) {
        return root.findElementsByClassName(className);
    }

    public Optional<Element> findElementByCssSelector(String selector) {
        return root.findElementByCssSelector(selector);
    }

    public List<Element> findElementsByCssSelector(String selector) {
        return root.findElementsByCssSelector(selector);
    }
}
