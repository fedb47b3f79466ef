package com.belnozo.view.jxbrowser.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.belnozo.controller.macro.MacroConfigManager;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.upgrade.FwuController;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.util.ARes;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.linearfw.LinearFirmwareDevice;

/**
 * The macro page as the front end opens it (homeComponent_openPage) and a user works it: the macro
 * and the firmware are picked with the page's buttons and file choosers, a macro made for another
 * firmware is refused, and Execute hands the firmware to the firmware upgrade page in macro mode.
 * Needs a display (Xvfb).
 */
class MacroExecutionPageTest {

    @TempDir
    static Path tmp;
    static HomePage home;
    static JsObject window;

    @BeforeAll
    static void openHome() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under Xvfb");
        // a device that does not answer is looked for at this address: here loopback only
        ARes.setString("staticIpAddress", "127.0.0.1");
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
    void executesAMacroOnlyWithTheFirmwareItWasMadeFor() throws Exception {
        File firmware = new File(getClass().getResource("/prd/sample-1d10.dfw").toURI());
        File otherMacro = macro("other.xml", "0123456789abcdef0123456789abcdef");
        File macro = macro("macro.xml", new FirmwareData(firmware, true).getMD5());

        assertEquals(Boolean.TRUE, window.call("homeComponent_openPage", HomePage.PAGE_MACRO_EXECUTION));
        Window dialog = shownWindow(w -> w instanceof JDialog && w.getOwner() == home.mJFrameMain);
        assertNotNull(dialog, "macro dialog");
        Browser browser = ChromiumEngine.getInstance().getSecondaryBrowser(MacroExecutionPage.class.getName());
        Frame frame = browser.mainFrame().get();
        Element page = macroExecutionHtml(frame.document().get());
        browser.navigation().fire(new FrameDocumentLoadFinished(frame));
        Element execute = page.findElementById("btnExecute").get();
        Element warning = page.findElementById("md5Warning").get();
        assertTrue(execute.hasAttribute("disabled"));

        // a macro made for another firmware: the warning shows and Execute stays off
        pick(page.findElementById("btnLoadMacroFile").get(), otherMacro);
        pick(page.findElementById("btnLoadFirmwareFile").get(), firmware);
        assertEquals("display: block", warning.attributes().get("style"));
        assertTrue(execute.hasAttribute("disabled"));

        // its own macro, picked after the firmware
        pick(page.findElementById("btnLoadMacroFile").get(), macro);
        assertEquals("display: none", warning.attributes().get("style"));
        assertFalse(execute.hasAttribute("disabled"));
        assertEquals("macro.xml", ((com.teamdev.jxbrowser.dom.InputElement) page.findElementById("inputMacroFile").get()).value());

        // Execute closes the page in macro mode and opens the upgrade page, whose script adds a
        // tab for the firmware
        Thread click = new Thread(execute::click);
        click.start();
        for (int i = 0; i < 100 && FirmwareUpgradePage.jFrameMain == null; i++) {
            Thread.sleep(100);
        }
        assertFalse(dialog.isDisplayable());
        assertTrue(MacroConfigManager.getInstance().isMacro());
        Browser fwu = ChromiumEngine.getInstance().getFWUBrowser(FirmwareUpgradePage.class.getName());
        Frame fwuFrame = fwu.mainFrame().get();
        Document fwuDoc = fwuFrame.document().get();
        Element tabs = fwuDoc.createElement("div");
        tabs.putAttribute("class", "container-fluid");
        fwuDoc.documentElement().get().appendChild(tabs);
        tabs.appendChild(firmwareTabHtml(fwuDoc, "tab-1"));
        JsObject fwuWindow = fwuFrame.executeJavaScript("window");
        fwuWindow.putProperty("addNewTab", (JsFunctionCallback) args -> {
            tabs.appendChild(firmwareTabHtml(fwuDoc, "tab-2"));
            ((FwuController) fwuWindow.property("fwuController").get()).createFwuTab("tab-2");
            return null;
        });
        fwuWindow.putProperty("getLatestTabId", (JsFunctionCallback) args -> "tab-2");
        fwu.navigation().fire(new FrameDocumentLoadFinished(fwuFrame));
        click.join(20000);
        assertFalse(click.isAlive());
        // the tab shows the firmware as the macro's
        Element tabName = fwuDoc.findElementById("tabName_tab-2").get();
        for (int i = 0; i < 100 && !tabName.textContent().startsWith("[MACRO]"); i++) {
            Thread.sleep(100);
        }
        assertTrue(tabName.textContent().startsWith("[MACRO] DFW_"), tabName.textContent());

        // the user picks the scanner that the page's IP scan listed and upgrades over Ethernet
        LinearFirmwareDevice device = new LinearFirmwareDevice(0, 0x6699);
        Thread serve = new Thread(device::serve);
        serve.setDaemon(true);
        serve.start();
        try {
            Element host = fwuDoc.createElement("option");
            host.putAttribute("value", "127.0.0.1_port_" + device.getPort());
            host.putAttribute("selected", "");
            fwuDoc.findElementById("selectFWUHost_tab-2").get().appendChild(host);
            Element upgrade = fwuDoc.findElementById("btnFWUUpgradeViaEthernet_tab-2").get();
            assertFalse(upgrade.hasAttribute("disabled"));
            new Thread(upgrade::click).start();
            for (int i = 0; i < 300 && device.bytesWritten() < 0; i++) {
                Thread.sleep(100);
            }
            // the application block of the file: 600 bytes in three DATA frames
            assertEquals(600, device.bytesWritten());
            FwuController controller = fwuWindow.<FwuController>property("fwuController").get();
            for (int i = 0; i < 100 && "UPGRADING".equals(controller.getTabStateByJava("tab-2")); i++) {
                Thread.sleep(100);
            }
            assertEquals("UPGRADED_PASS", controller.getTabStateByJava("tab-2"));
        } finally {
            device.close();
            // the user closes the upgrade page
            JFrame fwuPage = FirmwareUpgradePage.jFrameMain;
            SwingUtilities.invokeAndWait(() -> fwuPage.dispatchEvent(new WindowEvent(fwuPage, WindowEvent.WINDOW_CLOSING)));
        }
        assertNull(FirmwareUpgradePage.jFrameMain);
    }

    /** The elements of one firmware upgrade tab (firmwareUpgrade/index.html) that the tab binds. */
    private static Element firmwareTabHtml(Document doc, String tab) {
        Element content = element(doc, "div", "fwu_tab_content_" + tab, null);
        Element config = element(doc, "div", "config_content_" + tab, content);
        Element checkPid = item(doc, "div", "configItem_checkPid_" + tab, config);
        element(doc, "input", "inputFWUCheckPID_" + tab, checkPid).putAttribute("type", "checkbox");
        item(doc, "div", "config_ele_upgema_" + tab, config);
        item(doc, "div", "config_ele_upgemb_" + tab, config);
        element(doc, "div", "dev_config_content_" + tab, content);
        element(doc, "table", "releaseInfoTable_" + tab, content);
        Element buttons = element(doc, "div", "upgradeButtonItems_" + tab, content);
        element(doc, "a", null, item(doc, "div", "configItem_rs232btn_" + tab, buttons)).putAttribute("role", "button");
        element(doc, "label", "tabName_" + tab, content);
        element(doc, "span", "info_dir_" + tab, content);
        element(doc, "input", "inputFWULoadDFWFile_" + tab, content).putAttribute("type", "text");
        element(doc, "select", "selectFWUPort_" + tab, content);
        element(doc, "select", "selectFWUHost_" + tab, content);
        element(doc, "input", "inputFWUHost_" + tab, content).putAttribute("type", "text");
        element(doc, "button", "btnFWUUpgradeViaEthernet_" + tab, content);
        for (String check : new String[] { "CheckVERSION", "CheckUpgradeApp", "CheckUpgradeBoot", "CheckUpgradeAppEth",
                "CheckUpgradeBackupEth" }) {
            element(doc, "input", "inputFWU" + check + "_" + tab, content).putAttribute("type", "checkbox");
        }
        return content;
    }

    private static Element item(Document doc, String tag, String id, Element parent) {
        Element e = element(doc, tag, id, parent);
        e.putAttribute("class", "fwu_item");
        e.putAttribute("*ngIf", "");
        e.putAttribute("style", "");
        e.putAttribute("protocol", "all");
        e.putAttribute("fileFormat", "all");
        return e;
    }

    private static Element element(Document doc, String tag, String id, Element parent) {
        Element e = doc.createElement(tag);
        if (id != null) {
            e.putAttribute("id", id);
        }
        if (parent != null) {
            parent.appendChild(e);
        }
        return e;
    }

    private File macro(String name, String md5) throws Exception {
        String xml = "<firmwareUpgradeConfig><product>SAMPLE-SCANNER</product><release>610000001</release>"
                + "<protocol>1D-1.0</protocol><md5>" + md5 + "</md5>"
                + "<firmwareUpgradeOption><name>CheckPID</name><value>enable</value></firmwareUpgradeOption>"
                + "<firmwareUpgradeOption><name>CheckUpgradeApp</name><value>enable</value></firmwareUpgradeOption>"
                + "</firmwareUpgradeConfig>";
        return Files.writeString(tmp.resolve(name), xml).toFile();
    }

    /** The elements of macroExecution/index.html that the page binds. */
    private static Element macroExecutionHtml(Document doc) {
        Element root = doc.documentElement().get();
        Element body = doc.createElement("body");
        root.appendChild(body);
        for (String[] e : new String[][] { { "button", "btnLoadMacroFile" }, { "input", "inputMacroFile" },
                { "button", "btnLoadFirmwareFile" }, { "input", "inputFirmwareFile" }, { "label", "md5Warning" },
                { "button", "btnExecute" }, { "button", "btnCancel" } }) {
            Element el = doc.createElement(e[0]);
            el.putAttribute("id", e[1]);
            if (e[0].equals("input")) {
                el.putAttribute("type", "text");
            }
            body.appendChild(el);
        }
        return root;
    }

    /** Clicks a load button and picks the file in the chooser it opens. */
    private static void pick(Element button, File file) throws Exception {
        Thread click = new Thread(button::click);
        click.start();
        JFileChooser[] chooser = new JFileChooser[1];
        shownWindow(w -> w instanceof JDialog && (chooser[0] = chooserIn((Container) w)) != null);
        assertNotNull(chooser[0], "file chooser");
        SwingUtilities.invokeAndWait(() -> {
            chooser[0].setSelectedFile(file);
            chooser[0].approveSelection();
        });
        click.join(10000);
        assertFalse(click.isAlive());
    }

    private static JFileChooser chooserIn(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JFileChooser) {
                return (JFileChooser) child;
            }
            if (child instanceof Container) {
                JFileChooser found = chooserIn((Container) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the event queue, then returns a shown window that matches. */
    private static Window shownWindow(java.util.function.Predicate<Window> match) throws Exception {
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
