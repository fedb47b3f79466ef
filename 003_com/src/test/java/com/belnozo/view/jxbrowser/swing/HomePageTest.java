package com.belnozo.view.jxbrowser.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.belnozo.controller.macro.MacroConfigManager;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.upgrade.FwuController;
import com.belnozo.model.Model;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.FrontEndLanguage;
import com.belnozo.model.resource.Localization;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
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

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.connection.ScannerStandIn;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.util.ARes;
import legacy.smart.util.LRes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import stubs.linearfw.LinearFirmwareDevice;

/**
 * The home window opening its pages the way the front end asks for them: through the
 * homeComponent_openPage callback that the home page puts on the page's window once it has loaded.
 * Needs a display (Xvfb). A test that hangs on a device or a window fails at its timeout.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HomePageTest {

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
        // no settings of the user's own: the bundle's (device commands among them)
        Files.createDirectories(tmp.resolve("resource"));
        Files.writeString(tmp.resolve("resource/application.properties"), "# bundle defaults\n");
        // the scanner stand-in's model in the configuration repository, as an install holds it
        ConfigRepository.get().reload();
        String model = "standin/repository/QS 100_1.00/config_QS 100_1.00.xml";
        ConfigRepository.get().createRepository(new DeviceId("QS 100", "1.00", model), new File(model));
        FrontEndLanguage english = new FrontEndLanguage("English", "en", "us", true);
        if (!ChromiumEngine.getInstance().isRunning()) {
            ChromiumEngine.getInstance().start(false, english, false);
        }
        home = new HomePage(new Localization(english), "https://localhost:8443");
        home.mJxBrowser.navigation().fire(new LoadFinished(home.mJxBrowser.navigation()));
        window = (JsObject) home.mJxFrame.executeJavaScript("window");
        // the home document with the terminal that the expandable terminal page detaches
        Document doc = home.mJxFrame.document().get();
        Element body = add(doc, doc.documentElement().get(), "body", null);
        add(doc, body, "div", "headTerminal");
        add(doc, body, "div", "collapseTerminal");
        home.mJxBrowser.navigation().fire(new FrameDocumentLoadFinished(home.mJxFrame));
        // a detected device is not looked up on the update server
        ConfigProps.get().setAutomaticUpdates("false");
    }

    @AfterEach
    void resetMacroState() {
        MacroConfigManager.getInstance().resetAll();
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
     * The secure-user page shows the administrator role when the front end's header component
     * gives it (ChromiumEngine.isSuperUserMode), and the force-connection page opens.
     */
    @Test
    void opensTheSecureUserAndForceConnectionPagesAndFollowsTheHeaderRole() throws Exception {
        String[] role = { "admin" };
        JsObject component = home.mJxFrame.executeJavaScript("({})");
        component.putProperty("getUserRole", (JsFunctionCallback) args -> role[0]);
        JsObject header = home.mJxFrame.executeJavaScript("({})");
        header.putProperty("component", component);
        window.putProperty("headerComponent", header);
        try {
            assertEquals(Boolean.TRUE, window.call("homeComponent_openPage", HomePage.PAGE_SECURE_USER_LEVELS));
            Window secure = shownWindow(w -> w instanceof JDialog && w.getOwner() == home.mJFrameMain);
            assertNotNull(secure, "secure user levels dialog");
            Browser browser = ChromiumEngine.getInstance().getSecondaryBrowser(SecureUserLevelsPage.class.getName());
            Frame frame = browser.mainFrame().get();
            Document doc = frame.document().get();
            Element userAdmin = add(doc, add(doc, doc.documentElement().get(), "body", null), "label", "userAdmin");
            browser.navigation().fire(new FrameDocumentLoadFinished(frame));
            assertEquals(LRes.getString("SECURE_USER_PAGE_ADMIN_ROLE"), userAdmin.innerHtml());
            role[0] = "operator";
            assertFalse(ChromiumEngine.getInstance().isSuperUserMode(home.mJxFrame));
            close(secure);

            assertEquals(Boolean.TRUE, window.call("homeComponent_openPage", HomePage.PAGE_FORCE_DEVICE_CONNECTION));
            Window force = shownWindow(w -> w instanceof JDialog && w.getOwner() == home.mJFrameMain);
            assertNotNull(force, "force device connection dialog");
            close(force);
        } finally {
            window.removeProperty("headerComponent");
        }
    }

    /**
     * With the scanner stand-in selected, image capture opens, and the expandable terminal sends
     * the command typed on its page (sendCommandFromJs) to the scanner and hands the scanner's
     * reply to the page's appendLine.
     */
    @Test
    void opensImageCaptureAndSendsATerminalCommandToTheSelectedScanner() throws Exception {
        String route = selectScanner();
        try {
            assertEquals(Boolean.TRUE, window.call("homeComponent_openPage", HomePage.PAGE_IMAGE_CAPTURE));
            Window capture = shownWindow(w -> w instanceof JDialog && w.getOwner() == home.mJFrameMain);
            assertNotNull(capture, "image capture dialog");
            close(capture);

            assertEquals(Boolean.TRUE, window.call("homeComponent_openPage", HomePage.PAGE_EXPANDABLE_TERMINAL));
            Window terminal = shownWindow(w -> w instanceof JFrame && "Expanded Terminal".equals(((JFrame) w).getTitle()));
            assertNotNull(terminal, "expandable terminal window");
            Browser browser = ChromiumEngine.getInstance().getSecondaryBrowser(ExpandableTerminalPage.class.getName());
            Frame frame = browser.mainFrame().get();
            JsObject page = frame.executeJavaScript("window");
            // the page's expandableTerminal (the front end's), which shows each line
            List<String> lines = new CopyOnWriteArrayList<>();
            JsObject expandable = frame.executeJavaScript("({})");
            expandable.putProperty("appendLine", (JsFunctionCallback) args -> lines.add((String) args[0]));
            page.putProperty("expandableTerminal", expandable);
            browser.navigation().fire(new LoadFinished(browser.navigation()));

            page.call("sendCommandFromJs", "i");
            String reply = "SQS100-0001;A1.00;CCFG0001;MQS100";
            for (int i = 0; i < 100 && !lines.contains(reply); i++) {
                Thread.sleep(100);
            }
            assertEquals("i", lines.get(0));
            assertTrue(lines.contains(reply), lines.toString());
            close(terminal);
        } finally {
            home.closeProductTab(route);
        }
    }

    /**
     * The SDS page packs SDS_<model>_<time>.zip with device_info.xml for the scanner that the front
     * end's sdsComponent names (the selected one); once a configuration file is chosen, every
     * package made also holds it with the page's configuration ID in its ID line.
     */
    @Test
    void writesAnSdsPackageForTheSelectedScanner() throws Exception {
        String route = selectScanner();
        try {
            String model = DeviceManagerList.get().getDeviceManagerSelected().getDeviceId().getProductName();
            assertEquals(Boolean.TRUE, window.call("homeComponent_openPage", HomePage.PAGE_SDS_SERVICE));
            Window dialog = shownWindow(w -> w instanceof JDialog && w.getOwner() == home.mJFrameMain);
            assertNotNull(dialog, "SDS dialog");
            Browser browser = ChromiumEngine.getInstance().getSecondaryBrowser(SDSServicePage.class.getName());
            Frame frame = browser.mainFrame().get();
            BlockingQueue<Object> done = new LinkedBlockingQueue<>();
            JsObject sds = frame.executeJavaScript("({})");
            sds.putProperty("getDeviceModelFromAngular", (JsFunctionCallback) args -> model);
            sds.putProperty("getSelectedConnectionFromAngular", (JsFunctionCallback) args -> "ETHERNET");
            String[] configId = { "" };
            sds.putProperty("getConfigIdFromAngular", (JsFunctionCallback) args -> configId[0]);
            sds.putProperty("getForcedPackageFromAngular", (JsFunctionCallback) args -> false);
            sds.putProperty("openSnackbarFromJava", (JsFunctionCallback) args -> done.add(args[0]));
            JsObject page = frame.executeJavaScript("window");
            page.putProperty("sdsComponent", sds);
            browser.navigation().fire(new LoadFinished(browser.navigation()));
            browser.navigation().fire(new FrameDocumentLoadFinished(frame));

            JFileChooser[] chooser = new JFileChooser[1];
            // packed without a configuration file, then twice with one and the same ID
            for (int i = 0; i < 3; i++) {
                if (i == 1) {
                    File ccf = Files.writeString(tmp.resolve("config.txt"), "$Aa\nCONFIGURATION ID : 0000000000\n").toFile();
                    configId[0] = "CFG1";
                    page.call("selectCCFFileFromJs");
                    shownWindow(w -> w instanceof JDialog && (chooser[0] = chooserIn((Container) w)) != null);
                    assertNotNull(chooser[0], "open chooser");
                    SwingUtilities.invokeAndWait(() -> {
                        chooser[0].setSelectedFile(ccf);
                        chooser[0].approveSelection();
                    });
                }
                page.call("createSDSPackageFromJs");
                shownWindow(w -> w instanceof JDialog && (chooser[0] = chooserIn((Container) w)) != null);
                assertNotNull(chooser[0], "save chooser");
                String name = chooser[0].getSelectedFile().getName();
                assertTrue(name.matches("SDS_" + model + "_\\d{14}\\.zip"), name);
                SwingUtilities.invokeAndWait(() -> {
                    chooser[0].setSelectedFile(tmp.resolve(name).toFile());
                    chooser[0].approveSelection();
                });
                assertEquals("Create SDS package successfully", done.poll(20, TimeUnit.SECONDS));
                SwingUtilities.invokeAndWait(() -> { }); // the zip is closed after the message
                try (ZipFile zip = new ZipFile(tmp.resolve(name).toFile())) {
                    String info = new String(zip.getInputStream(zip.getEntry("device_info.xml")).readAllBytes());
                    assertTrue(info.contains("<Device>" + model + "</Device>"), info);
                    assertTrue(info.contains("<Connection>ETHERNET</Connection>"), info);
                    if (i > 0) {
                        String config = new String(zip.getInputStream(zip.getEntry("CCF_CFG1.txt")).readAllBytes());
                        assertTrue(config.contains("; Configuration ID : CFG1"), config);
                    }
                }
            }
            close(dialog);
        } finally {
            home.closeProductTab(route);
        }
    }

    /**
     * Starts the scanner stand-in, finds it with the detection page's Ethernet search on its port
     * of 127.0.0.1 and opens its product tab, which selects it; returns the tab route.
     */
    private static String selectScanner() throws Exception {
        int port = ScannerStandIn.start();
        assertEquals(Boolean.TRUE, window.call("homeComponent_openPage", HomePage.PAGE_DEVICE_DETECTION));
        assertNotNull(shownWindow(w -> w instanceof JDialog && w.getOwner() == home.mJFrameMain), "detection dialog");
        DeviceDetectionPage detection = Model.getInstance().getDeviceDetectionPage();
        Browser browser = ChromiumEngine.getInstance().getSecondaryBrowser(DeviceDetectionPage.class.getName());
        Frame frame = browser.mainFrame().get();
        Document doc = frame.document().get();
        InputElement host = (InputElement) add(doc, add(doc, doc.documentElement().get(), "body", null), "input", "inputIPHost");
        host.putAttribute("type", "text");
        browser.navigation().fire(new LoadFinished(browser.navigation()));
        browser.navigation().fire(new FrameDocumentLoadFinished(frame));
        host.value("127.0.0.1:" + port);
        ((JsObject) frame.executeJavaScript("window")).call("deviceDetectionComponent_ethSearch", "");
        String line = "ETHERNET:127.0.0.1:" + port;
        for (int i = 0; i < 100 && !DeviceConnectionDetectAndMonitor.detectedDevIdList.containsKey(line); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(detection::closePage);
        Object route = window.call("homeComponent_openProduct", line);
        assertTrue(route.toString().startsWith("/configuration/product/"), "route " + route);
        return route.toString();
    }

    /** Closes a window as its title-bar close button does. */
    private static void close(Window w) throws Exception {
        SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        assertFalse(w.isDisplayable());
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
            Document doc = frame.document().get();
            firmwareTab(doc, add(doc, doc.documentElement().get(), "body", null), "tab-1");
            // out of developer mode the page's developer block goes, an ordinary block stays
            Element container = add(doc, doc.documentElement().get(), "div", null);
            container.putAttribute("class", "container-fluid");
            Element ordinary = add(doc, container, "div", null);
            add(doc, container, "div", null).putAttribute("*ngIf", "developerMode");
            browser.navigation().fire(new FrameDocumentLoadFinished(frame));
            assertEquals(Boolean.TRUE, opened.get(20, TimeUnit.SECONDS));
            assertEquals(List.of(ordinary), container.children());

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

    /**
     * The elements of one upgrade tab of firmwareUpgrade/index.html that the tab binds (ids end
     * with the tab id), put under parent.
     */
    private static Element firmwareTab(Document doc, Element parent, String id) {
        Element content = add(doc, parent, "div", "fwu_tab_content_" + id);
        Element config = add(doc, content, "div", "config_content_" + id);
        add(doc, item(doc, config, "configItem_checkPid_" + id), "input", "inputFWUCheckPID_" + id).putAttribute("type", "checkbox");
        for (String item : new String[] { "config_ele_upgema_", "config_ele_upgemb_", "config_ele_bulk_" }) {
            add(doc, item(doc, config, item + id), "input", "input_" + item + id).putAttribute("type", "checkbox");
        }
        add(doc, content, "div", "dev_config_content_" + id);
        add(doc, content, "table", "releaseInfoTable_" + id);
        Element buttons = add(doc, content, "div", "upgradeButtonItems_" + id);
        add(doc, item(doc, buttons, "configItem_rs232btn_" + id), "a", "btnFWUUpgradeViaRS232_" + id).putAttribute("role", "button");
        add(doc, content, "label", "tabName_" + id);
        add(doc, content, "label", "info_dir_" + id);
        add(doc, content, "input", "inputTestLoadFile_" + id).putAttribute("type", "text");
        add(doc, content, "button", "btnTestLoadFile_" + id);
        add(doc, content, "input", "inputFWULoadDFWFile_" + id).putAttribute("type", "text");
        add(doc, content, "select", "selectFWUPort_" + id);
        add(doc, content, "select", "selectFWUHost_" + id);
        add(doc, content, "input", "inputFWUHost_" + id).putAttribute("type", "text");
        add(doc, content, "button", "btnFWUUpgradeViaEthernet_" + id);
        for (String check : new String[] { "CheckVERSION", "CheckUpgradeApp", "CheckUpgradeBoot", "CheckUpgradeAppEth",
                "CheckUpgradeBackupEth" }) {
            add(doc, content, "input", "inputFWU" + check + "_" + id).putAttribute("type", "checkbox");
        }
        return content;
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

    /**
     * The macro page as a user works it: the macro and the firmware are picked with the page's
     * buttons and file choosers, a macro made for another firmware is refused, and Execute hands the
     * firmware to the firmware upgrade page in macro mode.
     */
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
        assertEquals("macro.xml", ((InputElement) page.findElementById("inputMacroFile").get()).value());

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
        firmwareTab(fwuDoc, tabs, "tab-1");
        JsObject fwuWindow = fwuFrame.executeJavaScript("window");
        fwuWindow.putProperty("addNewTab", (JsFunctionCallback) args -> {
            firmwareTab(fwuDoc, tabs, "tab-2");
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
        // the macro's options are applied: its CheckPID off (a loaded firmware turns it on)
        InputElement checkPid = (InputElement) fwuDoc.findElementById("inputFWUCheckPID_tab-2").get();
        for (int i = 0; i < 50 && checkPid.isChecked(); i++) {
            Thread.sleep(100);
        }
        assertFalse(checkPid.isChecked());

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

    private File macro(String name, String md5) throws Exception {
        String xml = "<firmwareUpgradeConfig><product>SAMPLE-SCANNER</product><release>610000001</release>"
                + "<protocol>1D-1.0</protocol><md5>" + md5 + "</md5>"
                + "<firmwareUpgradeOption><name>CheckPID</name><value>disable</value></firmwareUpgradeOption>"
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
}
