/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.dom;

/** An input element. */
public class InputElement extends FormControlElement {
    protected InputElement(Document document) {
        super(document, "input");
    }

    public String type() {
        return attributeValue("type");
    }

    public boolean isCheckbox() {
        return "checkbox".equalsIgnoreCase(type());
    }

    public boolean isRadioButton() {
        return "radio".equalsIgnoreCase(type());
    }

    public boolean isChecked() {
        return hasAttribute("checked");
    }

    public void check() {
        putAttribute("checked", "");
    }

    public void uncheck() {
        removeAttribute("checked");
    }
}
