package com.belnozo.view.jxbrowser.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.upgrade.FwuController;
import com.belnozo.model.Model;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.linearfw.LinearFirmwareDevice;

/**
 * The home window opening its pages the way the front end asks for them: through the
 * homeComponent_openPage callback that the home page puts on the page's window once it has loaded.
 * Needs a display (Xvfb).
 */
class HomePageTest {

    @TempDir
    static Path tmp;
    static HomePage home;
    static JsObject window;

    @BeforeAll
    static void openHome() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under Xvfb");
        AppDataProps.get().setAppDataPath(tmp.toString());
        FrontEndLanguage english = new FrontEndLanguage("English", "en", "us", true);
        if (!ChromiumEngine.getInstance().isRunning()) {
            ChromiumEngine.getInstance().start(false, english, false);
        }
        home = new HomePage(new Localization(english), "https://localhost:8443");
        home.mJxBrowser.navigation().fire(new LoadFinished(home.mJxBrowser.navigation()));
        window = (JsObject) home.mJxFrame.executeJavaScript("window");
    }

    @Test
    void opensTheDetectionPageInADialogOverTheHomeWindow() throws Exception {
        assertSame(home, Model.getInstance().getHomePage());
        assertEquals(Boolean.TRUE, window.call("homeComponent_openPage", HomePage.PAGE_DEVICE_DETECTION));
        Window dialog = shownWindow(w -> w instanceof JDialog && w.getOwner() == home.mJFrameMain);
        assertNotNull(dialog, "detection dialog");
        DeviceDetectionPage page = Model.getInstance().getDeviceDetectionPage();
        assertNotNull(page);
        SwingUtilities.invokeAndWait(page::closePage);
        assertNull(Model.getInstance().getDeviceDetectionPage());
        assertFalse(dialog.isDisplayable());
    }

    @Test
    void opensOnePackageUpdaterPageAndForgetsItWhenClosed() throws Exception {
        HomePage.openPackagesUpdaterPage();
        WebPackageUpdaterPage first = HomePage.pageUpdater;
        assertNotNull(first);
        HomePage.openPackagesUpdaterPage();
        assertSame(first, HomePage.pageUpdater);
        Window updater = shownWindow(w -> w instanceof JFrame && ((JFrame) w).getTitle().startsWith("Aladdin Package Updater"));
        assertNotNull(updater, "package updater window");
        SwingUtilities.invokeAndWait(first::closePage);
        assertNull(HomePage.pageUpdater);
        assertFalse(updater.isDisplayable());
    }

    @Test
    void refusesPagesItDoesNotKnowOrCannotOpenYet() {
        assertEquals(Boolean.FALSE, window.call("homeComponent_openPage", "no-such-page"));
        // the terminal and image capture pages need a selected device
        assertEquals(Boolean.FALSE, window.call("homeComponent_openPage", HomePage.PAGE_IMAGE_CAPTURE));
        assertEquals(Boolean.FALSE, window.call("homeComponent_openPage", HomePage.PAGE_EXPANDABLE_TERMINAL));
        assertEquals("", window.call("homeComponent_openProduct", "RS232:/dev/none:9600:N:8:1"));
    }

    /**
     * The firmware-upgrade page driven the way its page script drives it: the tab's elements (the
     * page's own, made here since the front end is not in the tree), the controller's calls, a
     * typed host and the Ethernet upgrade button.
     */
    @Test
    void upgradesADfwFileOnTheEthernetDeviceFromTheFirmwareUpgradePage() throws Exception {
        LinearFirmwareDevice device = new LinearFirmwareDevice(0, 0x6699);
        Thread t = new Thread(device::serve);
        t.setDaemon(true);
        t.start();
        try {
            // the page waits for its document; the browser stand-in loads nothing, so its frame gets
            // the page's elements and the load event here
            CompletableFuture<Object> opened = CompletableFuture.supplyAsync(
                    () -> window.call("homeComponent_openPage", HomePage.PAGE_FIRMWARE_UPGRADE));
            Browser browser = ChromiumEngine.getInstance().getFWUBrowser(FirmwareUpgradePage.class.getName());
            for (int i = 0; i < 50 && !browser.url().endsWith("firmwareUpgrade/index.html"); i++) {
                Thread.sleep(100);
            }
            Frame frame = browser.mainFrame().get();
            pageOfTab(frame.document().get(), "tab-1");
            browser.navigation().fire(new FrameDocumentLoadFinished(frame));
            assertEquals(Boolean.TRUE, opened.get(20, TimeUnit.SECONDS));

            FwuController controller = Model.getInstance().getFirmwareUpgradePage().fwuController;
            controller.setCurrentTabId("tab-1");
            Element root = frame.document().get().documentElement().get();
            // the test-load input takes the file path; the Ethernet host is typed as host:port
            ((InputElement) root.findElementById("inputTestLoadFile_tab-1").get())
                    .value(new File(HomePageTest.class.getResource("/prd/sample-1d10.dfw").toURI()).getPath());
            root.findElementById("btnTestLoadFile_tab-1").get().click();
            ((InputElement) root.findElementById("inputFWUHost_tab-1").get()).value("127.0.0.1:" + device.getPort());
            root.findElementById("btnFWUUpgradeViaEthernet_tab-1").get().click();

            for (int i = 0; i < 300 && !controller.getTabStateByJava("tab-1").startsWith("UPGRADED"); i++) {
                Thread.sleep(100);
            }
            assertEquals("UPGRADED_PASS", controller.getTabStateByJava("tab-1"));
            // the application block of the file: 600 bytes
            assertEquals(600, device.bytesWritten());
        } finally {
            device.close();
            FirmwareUpgradePage page = Model.getInstance().getFirmwareUpgradePage();
            page.fwuController.removeAllTabs();
            SwingUtilities.invokeAndWait(() -> page.closePage(FirmwareUpgradePage.RET_CANCEL));
        }
    }

    /** The elements of one upgrade tab that the page holds (ids end with the tab id). */
    private static void pageOfTab(Document doc, String id) {
        Element body = doc.createElement("body");
        doc.documentElement().get().appendChild(body);
        Element config = add(doc, body, "div", "config_content_" + id);
        for (String item : new String[] { "configItem_checkPid_", "config_ele_upgema_", "config_ele_upgemb_", "config_ele_bulk_" }) {
            Element div = item(doc, config, item + id);
            InputElement box = (InputElement) add(doc, div, "input", null);
            box.putAttribute("type", "checkbox");
        }
        Element buttons = add(doc, body, "div", "upgradeButtonItems_" + id);
        Element rs232 = item(doc, buttons, "configItem_rs232btn_" + id);
        add(doc, rs232, "a", "btnFWUUpgradeViaRS232_" + id).putAttribute("role", "button");
        add(doc, body, "div", "dev_config_content_" + id);
        add(doc, body, "label", "info_dir_" + id);
        add(doc, body, "input", "inputTestLoadFile_" + id).putAttribute("type", "text");
        add(doc, body, "button", "btnTestLoadFile_" + id);
        add(doc, body, "select", "selectFWUPort_" + id);
        add(doc, body, "select", "selectFWUHost_" + id);
        add(doc, body, "input", "inputFWUHost_" + id).putAttribute("type", "text");
        add(doc, body, "button", "btnFWUUpgradeViaEthernet_" + id);
    }

    private static Element item(Document doc, Element parent, String id) {
        Element div = add(doc, parent, "div", id);
        div.putAttribute("class", "fwu_item");
        div.putAttribute("*ngIf", "");
        div.putAttribute("style", "");
        div.putAttribute("protocol", "all");
        div.putAttribute("fileFormat", "all");
        return div;
    }

    private static Element add(Document doc, Element parent, String tag, String id) {
        Element e = doc.createElement(tag);
        if (id != null) {
            e.putAttribute("id", id);
        }
        parent.appendChild(e);
        return e;
    }

    /** Waits for the event queue, then returns a shown window that matches. */
    private static Window shownWindow(Predicate<Window> match) throws Exception {
        for (int i = 0; i < 50; i++) {
            Window[] found = new Window[1];
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && match.test(w)) {
                        found[0] = w;
                    }
                }
            });
            if (found[0] != null) {
                return found[0];
            }
            Thread.sleep(100);
        }
        return null;
    }
}
