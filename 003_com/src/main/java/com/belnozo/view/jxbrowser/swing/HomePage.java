/*
 * The main window of the desktop tool. It shows the primary browser on the local HTTPS front end,
 * keeps the shared state that the device classes, the updater and the other pages read (the open
 * product tabs, the progress monitor, the updater page, the terminal toggle), owns the device
 * detection monitor and the terminal, and opens the other pages when the front end asks for them
 * through window.homeComponent_openPage. Closing the window fires HOME_PAGE_CLOSED.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.terminal.TerminalManagement;
import com.belnozo.controller.updater.ResourceUpdater;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.model.resource.Localization;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.notification.AngularNotification;
import com.belnozo.utilities.notification.NotificationInterface;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitor;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitorInterface;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.swing.SplashWindow;
import legacy.smart.util.LRes;

public class HomePage extends Model {

    private static final String CLASS_NAME = HomePage.class.getSimpleName();

    // FIRE PROPERTY EVENTS
    public static final String HOME_PAGE_CLOSED = "HOME_PAGE_CLOSED";

    // Names the front end passes to window.homeComponent_openPage
    public static final String PAGE_DEVICE_DETECTION = "detection";
    public static final String PAGE_SDS_SERVICE = "sds";
    public static final String PAGE_EXPANDABLE_TERMINAL = "expandable-terminal";
    public static final String PAGE_SECURE_USER_LEVELS = "secure-user-levels";
    public static final String PAGE_IMAGE_CAPTURE = "image-capture";
    public static final String PAGE_PACKAGE_UPDATER = "package-updater";
    public static final String PAGE_FIRMWARE_UPGRADE = "firmware-upgrade";
    public static final String PAGE_FORCE_DEVICE_CONNECTION = "force-device-connection";
    public static final String PAGE_MACRO_EXECUTION = "macro-execution";

    /**
     * Open product tabs: the tab route (ending with the port name) mapped to the device manager
     * shown in it. Read and pruned by DeviceConnectionDetectAndMonitor.
     */
    public static Map<String, DeviceManager> mProductTabMap = new LinkedHashMap<>();
    /**
     * Progress monitor of the header component; the CCF and CSV readers fall back to it.
     */
    public static AngularProgressMonitorInterface progressMonitor = null;
    /**
     * The open package updater page, null while it is closed.
     */
    public static WebPackageUpdaterPage pageUpdater = null;
    /**
     * Set when a product tab is opened on request of a remote client; the device classes clear it.
     */
    public static boolean openTabFromRemote = false;
    /**
     * Class attribute of the home terminal's custom-button toggle, and the toggle itself.
     */
    public static String showCustomButtonStatus = "";
    public static Element showCustomButtonToggle = null;

    private static HomePage sHomePage = null;

    public JFrame mJFrameMain = null;
    public Browser mJxBrowser = null;
    public Frame mJxFrame = null;
    public Document mJxDocument = null;
    public Element mJxDocElement = null;
    /**
     * True from openPage until the window closes; the connection-alive loop runs while it is set.
     */
    public volatile boolean mIsStarted = false;
    /**
     * URL of the last loaded document; the port list loop runs while it is a home or category view.
     */
    public volatile String newURL = "";
    /**
     * True while a product configuration page is shown.
     */
    public volatile boolean beingProductPage = false;

    private final Localization mLocalization;
    private final String mHttpServerPath;
    private final DeviceConnectionDetectAndMonitor mDeviceConnectionDetectAndMonitor;
    private final TerminalManagement mTerminalManagement = new TerminalManagement();

    private DeviceDetectionPage mDeviceDetectionPage = null;
    private SDSServicePage mSDSServicePage = null;
    private ExpandableTerminalPage mExpandableTerminalPage = null;
    private SecureUserLevelsPage mSecureUserLevelsPage = null;
    private ImageCapturePage mImageCapturePage = null;
    private ForceDeviceConnectionPage mForceDeviceConnectionPage = null;

    /**
     * Builds the window and starts loading the front end; the window is shown by openPage.
     */
    public HomePage(Localization localization, String httpServerPath) {
        mLocalization = localization;
        mHttpServerPath = httpServerPath;
        sHomePage = this;
        com.belnozo.model.Model.getInstance().setHomePage(this);

        mDeviceConnectionDetectAndMonitor = new DeviceConnectionDetectAndMonitor(this);

        mJxBrowser = ChromiumEngine.getInstance().getPrimaryBrowser(HomePage.class.getName());
        if (mJxBrowser == null) {
            throw new NullPointerException("Primary browser is null.");
        }
        mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinished(event));
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class, event -> onDocumentLoadFinished(event));

        mJxBrowser.navigation().loadUrl(mHttpServerPath + "/");

        // The window must exist when the constructor returns: Model and the device monitor use
        // mJFrameMain as the parent of their dialogs.
        runOnEventThread(() -> initializeComponents());
    }

    public DeviceConnectionDetectAndMonitor getDeviceConnectionDetectAndMonitor() {
        return mDeviceConnectionDetectAndMonitor;
    }

    /**
     * Shows the window, closes the splash and starts the connection-alive loop; device searches
     * start from the front end (homeComponent_searchDevices) or the detection page.
     */
    public void openPage() {
        mIsStarted = true;
        runOnEventThread(() -> {
            mJFrameMain.setVisible(true);
            mJFrameMain.toFront();
        });
        SplashWindow.disposeSplash();
        mDeviceConnectionDetectAndMonitor.startCheckDeviceConnectionAlive();
        // With automatic updates on, the start looks for a newer installer and packages; a newer
        // installer asks the user and opens the package updater page.
        if (ConfigProps.get().getAutomaticUpdates().equalsIgnoreCase("true")) {
            ResourceUpdater updater = ResourceUpdater.getInstance();
            updater.startToCheckUpdate = true;
            new Thread(() -> updater.startSearchingFile(true, true, true, true), "automatic-update-check").start();
        }
    }

    /**
     * Stops the loops, closes the device connections and the window, then fires HOME_PAGE_CLOSED.
     */
    public void closePage() {
        if (!mIsStarted && mJFrameMain == null) {
            return;
        }
        mIsStarted = false;
        newURL = "";
        mTerminalManagement.stopAllTerminalThreads();
        mDeviceConnectionDetectAndMonitor.stopSearchDevice();
        mDeviceConnectionDetectAndMonitor.cleanup();
        for (Object dm : DeviceManagerList.get().getDeviceManagerList()) {
            try {
                ((DeviceManager) dm).close();
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            }
        }
        mProductTabMap.clear();
        if (mJFrameMain != null) {
            JFrame frame = mJFrameMain;
            mJFrameMain = null;
            runOnEventThread(() -> {
                frame.setVisible(false);
                frame.dispose();
            });
        }
        firePropertyChange(HOME_PAGE_CLOSED, null, null);
    }

    private void initializeComponents() {
        BrowserView view = BrowserView.newInstance(mJxBrowser);
        view.dragAndDrop().disable();

        mJFrameMain = new JFrame(LRes.getString("HOME_PAGE_TITLE"));
        mJFrameMain.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        mJFrameMain.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closePage();
            }
        });
        mJFrameMain.getContentPane().add(view, BorderLayout.CENTER);
        mJFrameMain.setSize(1280, 800);
        mJFrameMain.setLocationRelativeTo(null);
    }

    /**
     * Keeps the main frame, builds the header monitor and notification and installs the Java
     * callbacks that the front end calls.
     */
    private void onFrameLoadFinished(LoadFinished event) {
        event.navigation().browser().mainFrame().ifPresent(frame -> {
            mJxFrame = frame;
            progressMonitor = new AngularProgressMonitor(frame, 0, false);
            mDeviceConnectionDetectAndMonitor.setHeaderNotification(new AngularNotification(frame, NotificationInterface.componentEnum.HEADER));
            mTerminalManagement.setProductPageNotification(new AngularNotification(frame, NotificationInterface.componentEnum.PRODUCT));
            mLocalization.addLanguagesFromFrame(frame);

            JsObject window = (JsObject) frame.executeJavaScript("window");
            if (window == null) {
                return;
            }
            // Opens one of the other pages by name (the PAGE_ constants); returns true if opened.
            window.putProperty("homeComponent_openPage", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    return args.length > 0 && args[0] != null && openPageByName(args[0].toString());
                }
            });
            // Starts a device search on all ports.
            window.putProperty("homeComponent_searchDevices", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    mDeviceConnectionDetectAndMonitor.startDeviceSearchWorker(null);
                    return "";
                }
            });
            // Opens a product tab for a detected device (argument: its connection line) and
            // returns the tab route, or an empty string when the device is not detected.
            window.putProperty("homeComponent_openProduct", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    return args.length > 0 && args[0] != null ? openProductTab(args[0].toString()) : "";
                }
            });
            // Closes the product tab with this route.
            window.putProperty("homeComponent_closeProduct", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    if (args.length > 0 && args[0] != null) {
                        closeProductTab(args[0].toString());
                    }
                    return "";
                }
            });
        });
    }

    /**
     * Records the route, wires the terminal on product pages and the port list loop on the home
     * and category views.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        try {
            String sURL = event.navigation().browser().url();
            boolean urlChanged = !sURL.equals(newURL);
            newURL = sURL;
            beingProductPage = sURL.contains("/configuration/product");
            event.frame().document().ifPresent(document -> {
                mJxDocument = document;
                document.documentElement().ifPresent(documentElement -> {
                    mJxDocElement = documentElement;

                    documentElement.findElementById("showCustomButton").ifPresent(toggle -> {
                        showCustomButtonToggle = toggle;
                        showCustomButtonStatus = toggle.attributes().get("class");
                        if (toggle.eventListeners(EventType.CLICK, false).isEmpty()) {
                            toggle.addEventListener(EventType.CLICK, e -> showCustomButtonStatus = toggle.attributes().get("class"), false);
                        }
                    });

                    if (beingProductPage && DeviceManagerList.get().getDeviceManagerSelected() != null) {
                        mTerminalManagement.manageTerminalEditor(documentElement, event.frame(), mJFrameMain, document, mDeviceConnectionDetectAndMonitor, false);
                        mTerminalManagement.manageCollapsibleTerminalButton(documentElement, mJFrameMain, mDeviceConnectionDetectAndMonitor);
                        documentElement.findElementById("btnExpandTerminal").ifPresent(btn -> {
                            if (btn.eventListeners(EventType.CLICK, false).isEmpty()) {
                                btn.addEventListener(EventType.CLICK, e -> openExpandableTerminalPage(), false);
                            }
                        });
                    }
                });
            });
            if (urlChanged && (sURL.contains("/configuration/home") || sURL.contains("/configuration/category"))) {
                mDeviceConnectionDetectAndMonitor.startUpdatePortDetectionToGUI();
                mDeviceConnectionDetectAndMonitor.sendCurrentDevicesToFromJs();
            }
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    /**
     * Opens the page with the given PAGE_ name; unknown names open nothing.
     */
    public boolean openPageByName(String name) {
        Log.info(CLASS_NAME, "open page " + name);
        switch (name) {
            case PAGE_DEVICE_DETECTION:
                openDeviceDetectionPage();
                return true;
            case PAGE_SDS_SERVICE:
                openSDSServicePage();
                return true;
            case PAGE_EXPANDABLE_TERMINAL:
                return openExpandableTerminalPage();
            case PAGE_SECURE_USER_LEVELS:
                openSecureUserLevelsPage();
                return true;
            case PAGE_IMAGE_CAPTURE:
                return openImageCapturePage();
            case PAGE_PACKAGE_UPDATER:
                openPackagesUpdaterPage();
                return true;
            case PAGE_FIRMWARE_UPGRADE:
                return com.belnozo.model.Model.getInstance().getFirmwareUpgradePage() != null;
            case PAGE_FORCE_DEVICE_CONNECTION:
                openForceDeviceConnectionPage();
                return true;
            case PAGE_MACRO_EXECUTION:
                // pick a macro and its firmware; Execute hands the firmware to the upgrade page
                new MacroExecutionPage(mJFrameMain).openPage(true);
                return true;
            default:
                return false;
        }
    }

    /**
     * Device detection: a service-port search searches all ports, a selected port or host searches
     * only its connection lines.
     */
    public void openDeviceDetectionPage() {
        if (mDeviceDetectionPage != null) {
            mDeviceDetectionPage.openPage();
            return;
        }
        mDeviceDetectionPage = new DeviceDetectionPage(mJFrameMain, false, mHttpServerPath);
        com.belnozo.model.Model.getInstance().setDeviceDetectionPage(mDeviceDetectionPage);
        mDeviceDetectionPage.addPropertyChangeListener(DeviceDetectionPage.SEARCH_ON_SERVICE_PORT,
                evt -> mDeviceConnectionDetectAndMonitor.startDeviceSearchWorker(null, true));
        mDeviceDetectionPage.addPropertyChangeListener(DeviceDetectionPage.SEARCH_ON_SELECTED_PORT,
                evt -> mDeviceConnectionDetectAndMonitor.startDeviceSearchWorker((Map) evt.getNewValue(), true));
        mDeviceDetectionPage.addPropertyChangeListener(DeviceDetectionPage.DEVICE_DETECTION_PAGE_CLOSED,
                evt -> mDeviceDetectionPage = null);
        mDeviceDetectionPage.openPage();
    }

    public void openSDSServicePage() {
        if (mSDSServicePage != null) {
            mSDSServicePage.openPage(false);
            return;
        }
        mSDSServicePage = new SDSServicePage(mJFrameMain, false, mHttpServerPath);
        com.belnozo.model.Model.getInstance().setSmsServicePage(mSDSServicePage);
        mSDSServicePage.addPropertyChangeListener("MACRO_PAGE_CLOSED_AND_ABORTED", evt -> {
            mSDSServicePage = null;
            com.belnozo.model.Model.getInstance().setSmsServicePage(null);
        });
        mSDSServicePage.openPage(false);
    }

    /**
     * Detaches the home terminal into its own window; the home terminal head and body are hidden
     * until that window closes. Needs a selected device.
     */
    public boolean openExpandableTerminalPage() {
        if (DeviceManagerList.get().getDeviceManagerSelected() == null) {
            return false;
        }
        if (mExpandableTerminalPage == null) {
            mExpandableTerminalPage = new ExpandableTerminalPage(mJFrameMain, mTerminalManagement,
                    mDeviceConnectionDetectAndMonitor, mJxFrame, mHttpServerPath, mTerminalManagement.getTerminalState());
            mTerminalManagement.setExpandableTerminalPage(mExpandableTerminalPage);
        }
        Element headTerminal = mJxDocElement == null ? null : mJxDocElement.findElementById("headTerminal").orElse(null);
        Element collapseTerminal = mJxDocElement == null ? null : mJxDocElement.findElementById("collapseTerminal").orElse(null);
        if (headTerminal == null || collapseTerminal == null) {
            return false;
        }
        headTerminal.attributes().put("hidden", "true");
        collapseTerminal.attributes().put("hidden", "true");
        mExpandableTerminalPage.openPage(false, headTerminal, collapseTerminal);
        return true;
    }

    public void openSecureUserLevelsPage() {
        mSecureUserLevelsPage = new SecureUserLevelsPage(mJFrameMain, mJxBrowser);
        mSecureUserLevelsPage.openPage(true);
    }

    /**
     * Image capture of the selected device; false without one.
     */
    public boolean openImageCapturePage() {
        DeviceManager dm = DeviceManagerList.get().getDeviceManagerSelected();
        if (dm == null) {
            return false;
        }
        try {
            mImageCapturePage = new ImageCapturePage(mJFrameMain, false, dm, false, false, false, false, false);
            mImageCapturePage.addPropertyChangeListener(ImageCapturePage.IMAGE_CAPTURE_PAGE_CLOSED, evt -> mImageCapturePage = null);
            mImageCapturePage.openPage();
            return true;
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            return false;
        }
    }

    public void openForceDeviceConnectionPage() {
        mForceDeviceConnectionPage = new ForceDeviceConnectionPage(mJFrameMain);
        mForceDeviceConnectionPage.addPropertyChangeListener(ForceDeviceConnectionPage.CONNECT_TO_DEVICE,
                evt -> mDeviceConnectionDetectAndMonitor.addDevIdsToDetected(java.util.Collections.singletonList((DeviceId) evt.getNewValue())));
        mForceDeviceConnectionPage.openPage(true);
    }

    /**
     * Opens the package updater page of the home page (or brings it forward); called by the
     * updater when a newer installer is found.
     */
    public static void openPackagesUpdaterPage() {
        HomePage home = sHomePage;
        if (home == null) {
            return;
        }
        if (pageUpdater != null) {
            pageUpdater.openPage();
            return;
        }
        pageUpdater = new WebPackageUpdaterPage(home.mJFrameMain, false, home.mHttpServerPath);
        pageUpdater.addPropertyChangeListener(WebPackageUpdaterPage.WEB_PACKAGE_UPDATER_CLOSED, evt -> pageUpdater = null);
        pageUpdater.openPage();
    }

    /**
     * Opens a product tab on a detected device: makes (or reuses) its device manager, reads its
     * configuration, selects it and records the tab. Returns the tab route, which ends with the
     * port name, or an empty string.
     */
    public String openProductTab(String connectionLine) {
        DeviceId deviceId = DeviceConnectionDetectAndMonitor.detectedDevIdList.get(connectionLine);
        if (deviceId == null) {
            return "";
        }
        String route = "/configuration/product/" + deviceId.getProductName() + "/" + deviceId.getPortName();
        DeviceManager dm = mProductTabMap.get(route);
        if (dm == null) {
            dm = DeviceManagerList.get().getDeviceManager(deviceId);
        }
        try {
            if (dm == null) {
                dm = new DeviceManager(deviceId.getDevice(), deviceId.getXml());
                dm.setDeviceId(deviceId);
                if (!DeviceManagerList.get().addDeviceManager(dm)) {
                    return "";
                }
                dm.readConfiguration();
            }
        } catch (Exception ex) {
            DeviceManagerList.get().removeDeviceManger(dm);
            Log.error(CLASS_NAME, ex.getMessage());
            return "";
        }
        mProductTabMap.put(route, dm);
        DeviceManagerList.get().setDeviceManagerSelected(dm);
        return route;
    }

    public void closeProductTab(String route) {
        DeviceManager dm = mProductTabMap.remove(route);
        if (dm != null) {
            if (dm == DeviceManagerList.get().getDeviceManagerSelected()) {
                mTerminalManagement.stopAllTerminalThreads();
                DeviceManagerList.get().setDeviceManagerSelected(null);
            }
            DeviceManagerList.get().removeDeviceManger(dm);
        }
    }

    /**
     * Turns the header's automatic-update switch off (the setting itself is saved by the caller).
     */
    public void switchOffAutoUpdateSwitchButton() {
        if (mJxDocElement != null) {
            mJxDocElement.findElementById("autoUpdateSwitch").ifPresent(sw -> {
                if (sw instanceof InputElement) {
                    ((InputElement) sw).uncheck();
                }
            });
        }
    }

    /**
     * Runs a script in the main frame; null when there is no frame, the script fails or gives
     * nothing, otherwise the result as text.
     */
    public String safeExecuteJavaScript(String script) {
        Frame frame = mJxFrame;
        if (frame == null) {
            return null;
        }
        try {
            Object result = frame.executeJavaScript(script);
            return result == null ? null : result.toString();
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            return null;
        }
    }

    private static void runOnEventThread(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(task);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.toString());
        }
    }
}
