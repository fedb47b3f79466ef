package com.teamdev.jxbrowser.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

/** The stand-in's in-memory DOM: creation, lookup, attributes, events. */
class HeadlessDomTest {

    @Test
    void buildFindAndClick() {
        Engine engine = Engine.newInstance(RenderingMode.OFF_SCREEN);
        Browser browser = engine.newBrowser();
        browser.navigation().loadUrl("https://localhost:8080/index.html");
        assertEquals("https://localhost:8080/index.html", browser.url());
        Document doc = browser.mainFrame().orElseThrow().document().orElseThrow();
        Element root = doc.documentElement().orElseThrow();
        Element div = doc.createElement("div");
        div.putAttribute("id", "terminalText");
        root.appendChild(div);
        SelectElement select = (SelectElement) doc.createElement("select");
        div.appendChild(select);
        OptionElement a = (OptionElement) doc.createElement("option");
        a.value("COM1");
        select.appendChild(a);
        a.select();
        assertEquals("COM1", select.value());
        assertTrue(doc.findElementById("terminalText").isPresent());
        assertTrue(div.attributes().contains("id"));
        assertEquals("/html[1]/div[1]", div.xPath());
        AtomicInteger clicks = new AtomicInteger();
        div.addEventListener(EventType.CLICK, e -> clicks.incrementAndGet(), false);
        div.click();
        assertEquals(1, clicks.get());
        engine.close();
        assertTrue(browser.isClosed());
    }
}
