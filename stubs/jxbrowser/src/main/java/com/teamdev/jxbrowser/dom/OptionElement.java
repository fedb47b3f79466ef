/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.dom;

/** An option of a select element. */
public class OptionElement extends FormControlElement {
    protected OptionElement(Document document) {
        super(document, "option");
    }

    public boolean isSelected() {
        return hasAttribute("selected");
    }

    public void select() {
        parent().ifPresent(p -> {
            for (Node c : p.children()) {
                if (c instanceof OptionElement) {
                    ((OptionElement) c).removeAttribute("selected");
                }
            }
        });
        putAttribute("selected", "");
    }

    public void unselect() {
        removeAttribute("selected");
    }

    public String text() {
        return textContent();
    }

    public int index() {
        return parent().map(p -> p.children().indexOf(this)).orElse(-1);
    }
}
