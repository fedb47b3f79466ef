/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import java.awt.BorderLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Swing component that shows a browser; the stand-in shows the URL in a label. */
public final class BrowserView extends JPanel {
    private final Browser browser;
    private final DragAndDrop dragAndDrop = new DragAndDrop();

    private BrowserView(Browser browser) {
        super(new BorderLayout());
        this.browser = browser;
        add(new JLabel("JxBrowser stand-in: " + browser.url(), SwingConstants.CENTER), BorderLayout.CENTER);
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    public Browser getBrowser() {
        return browser;
    }

    public DragAndDrop dragAndDrop() {
        return dragAndDrop;
    }
}
