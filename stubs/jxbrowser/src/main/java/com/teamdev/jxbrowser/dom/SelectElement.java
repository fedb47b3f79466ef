/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.dom;

import java.util.ArrayList;
import java.util.List;

/** A select element. */
public class SelectElement extends FormControlElement {
    protected SelectElement(Document document) {
        super(document, "select");
    }

    public Iterable<OptionElement> options() {
        List<OptionElement> l = new ArrayList<>();
        for (Node c : children()) {
            if (c instanceof OptionElement) {
                l.add((OptionElement) c);
            }
        }
        return l;
    }

    public Iterable<OptionElement> selectedOptions() {
        List<OptionElement> l = new ArrayList<>();
        for (OptionElement o : options()) {
            if (o.isSelected()) {
                l.add(o);
            }
        }
        return l;
    }

    @Override
    public String value() {
        for (OptionElement o : options()) {
            if (o.isSelected()) {
                return o.value();
            }
        }
        return "";
    }

    @Override
    public void value(String value) {
        for (OptionElement o : options()) {
            if (o.value().equals(value)) {
                o.select();
            }
        }
    }
}
