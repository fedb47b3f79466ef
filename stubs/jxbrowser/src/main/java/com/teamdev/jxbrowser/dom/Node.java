/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.dom;

import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventTarget;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A DOM node of the stand-in's in-memory tree. */
public class Node implements EventTarget {
    private final Document document;
    private final String nodeName;
    private volatile Node parent;
    private final List<Node> children = new CopyOnWriteArrayList<>();
    private volatile String text = "";
    private final Map<String, List<Observer<Event>>> listeners = new ConcurrentHashMap<>();

    protected Node(Document document, String nodeName) {
        this.document = document;
        this.nodeName = nodeName;
    }

    public Document document() {
        return document;
    }

    public String nodeName() {
        return nodeName;
    }

    public String nodeValue() {
        return text;
    }

    public Optional<Node> parent() {
        return Optional.ofNullable(parent);
    }

    public List<Node> children() {
        return new ArrayList<>(children);
    }

    public boolean appendChild(Node child) {
        if (child == null || child == this) {
            return false;
        }
        child.parent().ifPresent(p -> p.removeChild(child));
        children.add(child);
        child.parent = this;
        return true;
    }

    public boolean insertChild(Node newChild, Node refChild) {
        int i = children.indexOf(refChild);
        if (i < 0) {
            return appendChild(newChild);
        }
        newChild.parent().ifPresent(p -> p.removeChild(newChild));
        children.add(i, newChild);
        newChild.parent = this;
        return true;
    }

    public boolean replaceChild(Node newChild, Node oldChild) {
        int i = children.indexOf(oldChild);
        if (i < 0) {
            return false;
        }
        newChild.parent().ifPresent(p -> p.removeChild(newChild));
        children.set(children.indexOf(oldChild), newChild);
        oldChild.parent = null;
        newChild.parent = this;
        return true;
    }

    public boolean removeChild(Node child) {
        boolean removed = children.remove(child);
        if (removed) {
            child.parent = null;
        }
        return removed;
    }

    public String textContent() {
        if (children.isEmpty()) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text);
        for (Node c : children) {
            sb.append(c.textContent());
        }
        return sb.toString();
    }

    public void textContent(String textContent) {
        for (Node c : children()) {
            removeChild(c);
        }
        this.text = textContent == null ? "" : textContent;
    }

    // ---- search (SearchContext in JxBrowser 7) and position

    private void collect(java.util.function.Predicate<Element> p, List<Element> out, boolean first) {
        for (Node c : children) {
            if (first && !out.isEmpty()) {
                return;
            }
            if (c instanceof Element) {
                if (p.test((Element) c)) {
                    out.add((Element) c);
                }
            }
            c.collect(p, out, first);
        }
    }

    private List<Element> find(java.util.function.Predicate<Element> p, boolean first) {
        List<Element> out = new ArrayList<>();
        collect(p, out, first);
        return out;
    }

    public Optional<Element> findElementById(String id) {
        return find(e -> id != null && id.equals(e.attributes().get("id")), true).stream().findFirst();
    }

    public List<Element> findElementsById(String id) {
        return find(e -> id != null && id.equals(e.attributes().get("id")), false);
    }

    public Optional<Element> findElementByTagName(String tagName) {
        return find(e -> e.nodeName().equalsIgnoreCase(tagName), true).stream().findFirst();
    }

    public List<Element> findElementsByTagName(String tagName) {
        return find(e -> e.nodeName().equalsIgnoreCase(tagName), false);
    }

    private static boolean hasClass(Element e, String className) {
        return java.util.Arrays.asList(e.attributeValue("class").split("\s+")).contains(className);
    }

    public Optional<Element> findElementByClassName(String className) {
        return find(e -> hasClass(e, className), true).stream().findFirst();
    }

    public List<Element> findElementsByClassName(String className) {
        return find(e -> hasClass(e, className), false);
    }

    public Optional<Element> findElementByName(String name) {
        return find(e -> name != null && name.equals(e.attributes().get("name")), true).stream().findFirst();
    }

    public List<Element> findElementsByName(String name) {
        return find(e -> name != null && name.equals(e.attributes().get("name")), false);
    }

    /** The stand-in understands only "#id", ".class" and tag selectors. */
    public Optional<Element> findElementByCssSelector(String selector) {
        return findElementsByCssSelector(selector).stream().findFirst();
    }

    public List<Element> findElementsByCssSelector(String selector) {
        String s = selector == null ? "" : selector.trim();
        if (s.startsWith("#")) {
            return findElementsById(s.substring(1));
        }
        if (s.startsWith(".")) {
            return findElementsByClassName(s.substring(1));
        }
        return findElementsByTagName(s);
    }

    public Optional<Node> previousSibling() {
        Node p = parent;
        if (p == null) {
            return Optional.empty();
        }
        int i = p.children.indexOf(this);
        return i > 0 ? Optional.of(p.children.get(i - 1)) : Optional.empty();
    }

    public Optional<Node> nextSibling() {
        Node p = parent;
        if (p == null) {
            return Optional.empty();
        }
        int i = p.children.indexOf(this);
        return i >= 0 && i + 1 < p.children.size() ? Optional.of(p.children.get(i + 1)) : Optional.empty();
    }

    /** XPath of this node from the document root, such as /html[1]/div[2]. */
    public String xPath() {
        Node p = parent;
        if (p == null) {
            return "";
        }
        int n = 0;
        for (Node c : p.children) {
            if (c.nodeName.equals(nodeName)) {
                n++;
            }
            if (c == this) {
                break;
            }
        }
        return p.xPath() + "/" + nodeName.toLowerCase() + "[" + n + "]";
    }

    @Override
    public void addEventListener(EventType eventType, Observer<Event> listener, boolean useCapture) {
        listeners.computeIfAbsent(eventType.value(), k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void removeEventListener(EventType eventType, Observer<Event> listener, boolean useCapture) {
        List<Observer<Event>> l = listeners.get(eventType.value());
        if (l != null) {
            l.remove(listener);
        }
    }

    @Override
    public List<Observer<Event>> eventListeners(EventType eventType, boolean useCapture) {
        List<Observer<Event>> l = listeners.get(eventType.value());
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    @Override
    public boolean dispatch(Event event) {
        event.setTarget(this);
        for (Observer<Event> o : eventListeners(event.type(), false)) {
            o.on(event);
        }
        return true;
    }
}
