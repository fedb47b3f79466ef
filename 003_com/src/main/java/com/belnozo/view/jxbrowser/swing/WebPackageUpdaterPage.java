/*
 * Shows a web-based package updater page in an embedded Chromium browser inside a Swing window,
 * and connects that page to the shared ResourceUpdater. The constructor builds and shows the
 * window, then loads the page from httpServerPath. Each finished document load registers this page
 * with the updater. Each finished main-frame load installs the Java callbacks on the page's window
 * object and pushes the current package list, installer state and package status. The public send
 * methods build JSON by hand and inject it as the argument of functions on
 * window.packageUpdaterComponent. Selections posted back by the page are parsed with regular
 * expressions, matched against updater.allDevicePackages and handed to the updater before a
 * download starts.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.updater.ResourceUpdater;
import com.belnozo.controller.updater.model.PackageComponent;
import com.belnozo.controller.updater.model.PackageInfo;
import com.belnozo.controller.updater.model.ReleaseInfo;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.Log;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsFunctionCallback;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

/**
 * Extends the binding library's Model so that closePage can announce the close through the
 * inherited property change support; callers listen for WEB_PACKAGE_UPDATER_CLOSED instead of
 * watching the window.
 */
public class WebPackageUpdaterPage extends Model {
    
    private static final String CLASS_NAME = WebPackageUpdaterPage.class.getSimpleName();
    
    /**
     * Becomes null once closePage has run, and openPage then does nothing, so a closed page cannot
     * be reopened through the same instance.
     */
    public JFrame mJDialogMain = null;
    /**
     * Main frame captured on each finished load. While it is null, every send and notification
     * method returns without touching the page.
     */
    private Frame frame = null;
    private JButton mJButtonClose = null;
    private Browser mJxBrowser = null;
    /**
     * Set by the document load handler and cleared by closePage. Every bridge callback and every
     * send method checks it, so page actions are ignored until registration has happened.
     */
    private ResourceUpdater updater = null;
    private String httpServerPath = "";
    /**
     * Last URL seen by onDocumentLoadFinished, compared case-insensitively; it starts empty, so
     * the first load always counts as a change.
     */
    private String msURL = "";

    /**
     * Property name fired with null old and new values; only the name carries meaning.
     */
    public static final String WEB_PACKAGE_UPDATER_CLOSED = "WEB_PACKAGE_UPDATER_CLOSED";

    /**
     * Builds the window, shows it and starts loading the page, all before the constructor returns.
     * It throws NullPointerException when the engine supplies no secondary browser. httpServerPath
     * is joined with "/#/package-updater" exactly as given.
     */
    public WebPackageUpdaterPage(java.awt.Frame parent, boolean modal, String httpServerPath) {
        this.httpServerPath = httpServerPath;
        initializeComponents(parent, modal);
    }

    /**
     * Brings an existing window forward; this is a no-op after closePage because the frame
     * reference has been cleared.
     */
    public void openPage() {
        if (mJDialogMain != null) {
            mJDialogMain.setVisible(true);
            mJDialogMain.toFront();
        }
    }

    /**
     * Call at most once per instance, because the browser is closed and its reference is nulled
     * with no check. The updater is unregistered first so it stops reaching this page before the
     * browser goes away.
     */
    public void closePage() {
        // Unregister from the updater before dropping the reference
        if (updater != null) {
            updater.setWebPackageUpdaterPage(null);
        }
        updater = null;
        mJxBrowser.close();
        mJxBrowser = null;
        if (mJDialogMain != null) {
            mJDialogMain.setVisible(false);
            mJDialogMain.dispose();
            mJDialogMain = null;
        }
        System.gc();
        // Fired last, after the browser is closed and the window disposed, so listeners see the
        // page fully torn down.
        firePropertyChange(WEB_PACKAGE_UPDATER_CLOSED, null, null);
    }

    private void initializeComponents(java.awt.Frame parent, boolean modal) {
        // The secondary browser is requested under this class's name.
        mJxBrowser = ChromiumEngine.getInstance().getSecondaryBrowser(WebPackageUpdaterPage.class.getName());
        if (mJxBrowser == null) {
            throw new NullPointerException("Secondary browser is null.");
        }

        // Two hooks with separate jobs: a finished load installs the JS bridge and pushes data,
        // and a finished frame document registers the updater. The send methods need both frame
        // and updater to be set.
        mJxBrowser.navigation().on(LoadFinished.class, event -> onFrameLoadFinished(event));
        mJxBrowser.navigation()
                  .on(FrameDocumentLoadFinished.class,
                      event -> onDocumentLoadFinished(event));

        BrowserView view = BrowserView.newInstance(mJxBrowser);
        // Turns off drag and drop on the view, so dropped content is not passed to the embedded
        // page.
        view.dragAndDrop().disable();

        JPanel jPanelFooter = new JPanel();
        mJButtonClose = new JButton();
        mJButtonClose.setText(LRes.getString("CLOSE_LABEL"));
        mJButtonClose.addActionListener(evt -> jButtonCloseActionPerformed(evt));

        GroupLayout jPanel1Layout = new GroupLayout(jPanelFooter);
        jPanelFooter.setLayout(jPanel1Layout);
        // The 697-pixel preferred gap can grow up to Short.MAX_VALUE, which keeps the close button
        // against the right edge at any width.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                                                       .addContainerGap(697, Short.MAX_VALUE)
                                                                       .addComponent(mJButtonClose)
                                                                       .addContainerGap())
        );
        // A default (-1) top gap that can grow pushes the button to the bottom of the footer, with
        // a standard gap below it.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createSequentialGroup().addContainerGap(-1, Short.MAX_VALUE)
                         .addGroup(jPanel1Layout.createParallelGroup().addComponent(mJButtonClose))
                         .addContainerGap()
        );

        final JPanel panelBody = new JPanel(new java.awt.BorderLayout());
        panelBody.add(view, java.awt.BorderLayout.CENTER);
        panelBody.add(jPanelFooter, java.awt.BorderLayout.SOUTH);

        mJDialogMain = new JFrame();
        // The title only marks developer mode; nothing else in the window changes with it.
        if (ChromiumEngine.getInstance().IsDeveloperMode())
            mJDialogMain.setTitle("Aladdin Package Updater - Developer Mode");
        else
            mJDialogMain.setTitle("Aladdin Package Updater");

        // A missing icon is logged and ignored, so the window still opens.
        try {
            mJDialogMain.setIconImage(JUtil.getLogo16());
        } catch (Exception e) {
            Log.error(CLASS_NAME, "Warning: Could not set window icon: " + e.getMessage());
        }

        // Closing the window is only honoured while the close button is enabled
        mJDialogMain.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                try {
                    if (!mJButtonClose.isEnabled()) {
                        return;
                    } else {
                        closePage();
                    }
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
            }
        });

        // Without DO_NOTHING_ON_CLOSE the JFrame default would hide the window on its own,
        // skipping closePage and leaving the browser and the updater registration in place.
        mJDialogMain.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        mJDialogMain.add(panelBody, java.awt.BorderLayout.CENTER);
        mJDialogMain.setSize(900, 710);
        // Size and location are set before the window is maximized, so restoring it gives 900x710
        // placed relative to parent.
        mJDialogMain.setLocationRelativeTo(parent);
        mJDialogMain.setExtendedState(JFrame.MAXIMIZED_BOTH);
        mJDialogMain.setVisible(true);

        // The page route is opened only after the window is visible and both navigation listeners
        // are attached, so its load events are not missed.
        mJxBrowser.navigation().loadUrl(httpServerPath + "/#/package-updater");
    }

    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {
        closePage();
    }

    /**
     * Runs on every finished load. frame must be assigned before setupJavaScriptBridge, which
     * reads it. The bridge is installed again on each load because a full page load creates a new
     * window object without the earlier properties.
     */
    private void onFrameLoadFinished(LoadFinished event) {
        event.navigation()
             .browser()
             .mainFrame().ifPresent(fr -> this.frame = fr);
        setupJavaScriptBridge();
        loadFilterSettingsIntoUI();
        // The package list is pushed only when an updater is already registered; otherwise the
        // page receives no packages from this load.
        if (updater != null) {
            sendAllAvailablePackagesToUI(updater.getAllAvailablePackagesForNewDisplay());
        }
        sendInstallerUpdate();
        sendPackageStatusUpdate();
    }

    /**
     * The close button is disabled while the updater registration runs and always re-enabled in
     * finally, including after the early return and after an exception.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        try {
            mJButtonClose.setEnabled(false);
            // Registration runs before the URL comparison, so it is repeated even when the same
            // URL loads again.
            setupResourceUpdaterIntegration();
            String sURL = event.navigation().browser().url();
            // A repeated URL returns early; only a new URL is stored in msURL.
            if (msURL.equalsIgnoreCase(sURL)) {
                return;
            }
            msURL = sURL;
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        } finally {
            if (mJButtonClose != null)
                mJButtonClose.setEnabled(true);
        }
    }

    /**
     * On a null singleton the field stays null, which makes every bridge callback do nothing or
     * return "ERROR".
     */
    private void setupResourceUpdaterIntegration() {
        updater = ResourceUpdater.getInstance();
        if (updater == null) {
            Log.error(CLASS_NAME, "Error: ResourceUpdater.getInstance() returned null");
            return;
        }
        updater.setWebPackageUpdaterPage(this);
        Log.info(CLASS_NAME, "ResourceUpdater integration setup completed - using direct executeJavaScript communication");
    }

    // Exposes the Java callbacks to the page as functions on the window object
    private void setupJavaScriptBridge() {
        // Reads the page's global object. If it is null, no callback is installed and the page's
        // calls to these functions have nothing to reach.
        JsObject window = (JsObject) frame.executeJavaScript("window");
        if (window != null) {
            // The void callbacks return null and only run when an updater is registered; the page
            // gets no result from them.
            window.putProperty("packageUpdater_downloadInstaller", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    if (updater != null) {
                        updater.downloadInstallerFromServer();
                    }
                    return null;
                }
            });
            window.putProperty("packageUpdater_installInstaller", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    if (updater != null) {
                        updater.installInstaller();
                    }
                    return null;
                }
            });
            window.putProperty("packageUpdater_stopPackageDownload", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    if (updater != null) {
                        updater.handleStopPackageDownload();
                    }
                    return null;
                }
            });
            window.putProperty("packageUpdater_stopInstallerDownload", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    if (updater != null) {
                        updater.handleStopInstallerDownload();
                    }
                    return null;
                }
            });
            // args[0] is the selection JSON, passed in as its toString. The string result tells
            // the page which path was taken: "MUST_WAIT_FOR_ASSETS", "SKIPPED_TO_DOWNLOAD",
            // "STARTED", or "ERROR" when there is no updater or no argument.
            window.putProperty("packageUpdater_downloadPackages", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    if (updater != null && args.length > 0) {
                        String selectedPackagesJson = args[0].toString();
                        // During the assets phase the selection is stored and a pending flag is
                        // set on the updater. No download starts and statusPackages is left
                        // unchanged here.
                        if (updater.isInAssetsPhase()) {
                            Log.info(CLASS_NAME, "Assets phase in progress - storing packages for later download");
                            processSelectedPackages(selectedPackagesJson);
                            updater.setPendingPackageDownloadFlag();
                            return "MUST_WAIT_FOR_ASSETS";
                        } else if (updater.isCheckingInProgress()) {
                            Log.info(CLASS_NAME, "Package checking in progress - stopping and starting download");
                            updater.skipToDownloadAfterAssets();
                            updater.statusPackages = "PACKAGE_DOWNLOADING_FROM_SERVER";
                            sendPackageStatusUpdate();
                            processSelectedPackages(selectedPackagesJson);
                            updater.downloadPackagesFromServer();
                            return "SKIPPED_TO_DOWNLOAD";
                        } else {
                            updater.statusPackages = "PACKAGE_DOWNLOADING_FROM_SERVER";
                            sendPackageStatusUpdate();
                            processSelectedPackages(selectedPackagesJson);
                            updater.downloadPackagesFromServer();
                            updater.statusPackages = "PACKAGE_DOWNLOADING_FROM_SERVER";
                            return "STARTED";
                        }
                    }
                    return "ERROR";
                }
            });
            // Refuses a second check while one is running. Otherwise it sets startToCheckUpdate
            // and starts searching, passing false as the third argument only while the installer
            // is downloading or installing.
            window.putProperty("packageUpdater_checkUpdates", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    if (updater != null) {
                        if (updater.isCheckingInProgress()) {
                            Log.info(CLASS_NAME, "Checking is already in progress - request ignored");
                            return "ALREADY_IN_PROGRESS";
                        }
                        updater.startToCheckUpdate = true;
                        boolean skipInstallerCheck = "INSTALLER_DOWNLOADING_FROM_SERVER".equals(updater.statusInstaller) ||
                                                   "INSTALLER_INSTALLING".equals(updater.statusInstaller);
                        if (skipInstallerCheck) {
                            Log.info(CLASS_NAME, "Installer is downloading or installing - skipping installer check");
                        }
                        updater.startSearchingFile(true, true, !skipInstallerCheck, true);
                        return "STARTED";
                    }
                    return "ERROR";
                }
            });
            // Stores args[0] verbatim as the filter setting and saves the config. Success and
            // failure go back to the page as strings: "SUCCESS", or "ERROR: " followed by the
            // reason. A failure is logged at info level.
            window.putProperty("packageUpdater_saveFilterSettings", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    try {
                        if (args.length > 0) {
                            String filterSettings = args[0].toString();
                            ConfigProps.get().setPackageUpdaterFilterSettings(filterSettings);
                            ConfigProps.get().Save();
                            return "SUCCESS";
                        } else {
                            return "ERROR: No filter settings provided";
                        }
                    }
                    catch (Exception e) {
                        Log.info(CLASS_NAME, "Error saving filter settings to config.properties " + e.getMessage());
                        return "ERROR: " + e.getMessage();
                    }
                }
            });
            // Returns the stored settings string, or null to the page if reading the config
            // throws.
            window.putProperty("packageUpdater_loadFilterSettings", new JsFunctionCallback() {
                @Override
                public Object invoke(Object... args) {
                    try {
                        return ConfigProps.get().getPackageUpdaterFilterSettings();
                    }
                    catch (Exception e) {
                        Log.info(CLASS_NAME, "Error loading filter settings from config.properties " + e.getMessage());
                        return null;
                    }
                }
            });
        }
    }

    /**
     * Queues the work on the Swing event thread and waits 500 ms there before asking the page to
     * run its own filter loader. No settings are passed from Java in this step. The JS guard makes
     * the call a no-op if the component or the function is not defined yet.
     */
    private void loadFilterSettingsIntoUI() {
        if (frame == null)
            return;
        try {
            // The outer try only covers scheduling; errors inside the queued task are caught by
            // the inner handlers.
            SwingUtilities.invokeLater(() -> {
                try {
                    Thread.sleep(500);
                    frame.executeJavaScript(
                        "if (window.packageUpdaterComponent && window.packageUpdaterComponent.loadFilterSettingsFromBridge) {" +
                        "  window.packageUpdaterComponent.loadFilterSettingsFromBridge();" +
                        "}"
                    );
                } catch (InterruptedException e) {
                    Log.info(CLASS_NAME, "Thread interrupted while loading filter settings " + e.getMessage());
                } catch (Exception e) {
                    Log.info(CLASS_NAME, "Error triggering filter settings load " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.info(CLASS_NAME, "Error in loadFilterSettingsIntoUI " + e.getMessage());
        }
    }

    /**
     * Every send method follows the same pattern: return if frame or updater is missing, build a
     * JSON literal, and splice it into a call that is guarded by checks for
     * packageUpdaterComponent and the target function. Errors are logged, never thrown.
     */
    public void sendInstallerUpdate() {
        if (frame == null || updater == null)
            return;
        try {
            String installerData = getInstallerData();
            String jsCode =
                "if (window.packageUpdaterComponent && window.packageUpdaterComponent.updateInstallerFromJava) {" +
                "  window.packageUpdaterComponent.updateInstallerFromJava(" + installerData + ");" +
                "}";
            frame.executeJavaScript(jsCode);
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    public void sendCheckingProgressUpdate() {
        if (frame == null || updater == null)
            return;
        try {
            String progressData = getCheckingProgressData();
            String jsCode =
                "if (window.packageUpdaterComponent && window.packageUpdaterComponent.updateCheckingProgressFromJava) {" +
                "  window.packageUpdaterComponent.updateCheckingProgressFromJava(" + progressData + ");" +
                "}";
            frame.executeJavaScript(jsCode);
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    public void sendDownloadProgressUpdate() {
        if (frame == null || updater == null)
            return;
        try {
            String progressData = getDownloadProgressData();
            String jsCode =
                "if (window.packageUpdaterComponent && window.packageUpdaterComponent.updateDownloadProgressFromJava) {" +
                "  window.packageUpdaterComponent.updateDownloadProgressFromJava(" + progressData + ");" +
                "}";
            frame.executeJavaScript(jsCode);
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    /**
     * Sends the full device map, which the page loads as a complete list. The log line reports the
     * number of devices.
     */
    public void sendAllAvailablePackagesToUI(LinkedHashMap<String, PackageInfo> devicePackages) {
        if (frame == null || updater == null) {
            return;
        }
        try {
            String packageData = getNewPackageListData(devicePackages);
            String jsCode =
                "if (window.packageUpdaterComponent && window.packageUpdaterComponent.loadAllPackagesFromJava) {" +
                "  window.packageUpdaterComponent.loadAllPackagesFromJava(" + packageData + ");" +
                "}";
            frame.executeJavaScript(jsCode);
            Log.info(CLASS_NAME,  "Sent all available packages to UI (new format): " + devicePackages.size()  + " devices");
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    /**
     * Sends the same JSON shape as the full list, but only for the devices that changed, to a
     * separate page function that applies them as a batch update.
     */
    public void sendBatchPackageUpdateToUI(LinkedHashMap<String, PackageInfo> changedPackages) {
        if (frame == null || updater == null) {
            return;
        }

        try {
            String packageData = getNewPackageListData(changedPackages);
            String jsCode =    "if (window.packageUpdaterComponent && window.packageUpdaterComponent.updateBatchPackagesFromJava) {" +
                               "  window.packageUpdaterComponent.updateBatchPackagesFromJava(" + packageData + ");" +
                               "}";
            frame.executeJavaScript(jsCode);

            Log.info(CLASS_NAME, "Sent batch package update to UI (new format): " +  changedPackages.size() + " package(s)");
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    public void sendPackageStatusUpdate() {
        if (frame == null || updater == null)
            return;
        try {
            String statusData = getPackageStatusData();
            String jsCode =
                "if (window.packageUpdaterComponent && window.packageUpdaterComponent.updatePackageStatusFromJava) {" +
                "  window.packageUpdaterComponent.updatePackageStatusFromJava(" + statusData + ");" +
                "}";
            frame.executeJavaScript(jsCode);
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    /**
     * Example output: {"status": "S","serverVersion": "V1","localVersion": "V0","totalSize":
     * 1000,"downloadedSize": 400}. The strings are not passed through escapeJson, so a quote in
     * them would break the literal. A null string field appears as the text null inside quotes.
     */
    private String getInstallerData() {
        if (updater == null)
            return "{}";
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"status\": \"").append(updater.statusInstaller).append("\",");
        json.append("\"serverVersion\": \"").append(updater.serverVersion).append("\",");
        json.append("\"localVersion\": \"").append(updater.localVersion).append("\",");
        json.append("\"totalSize\": ").append(updater.installerTotalSize).append(",");
        json.append("\"downloadedSize\": ").append(updater.installerTotalSizeDownloaded);
        json.append("}");
        return json.toString();
    }

    /**
     * checkProgress is appended exactly as pecentPackageChecked holds it, with no scaling.
     */
    private String getCheckingProgressData() {
        if (updater == null)
            return "{}";
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"status\": \"").append(updater.statusPackages).append("\",");
        json.append("\"checkProgress\": ").append(updater.pecentPackageChecked);
        json.append("}");
        return json.toString();
    }

    /**
     * Progress is a percentage with one decimal place. For example, 250 of 1000 bytes gives
     * 250.0/1000.0*100 = 25.0. The casts avoid integer division, and a total of 0 or less gives
     * 0.0 instead of dividing.
     */
    private String getDownloadProgressData() {
        if (updater == null)
            return "{}";
        double downloadProgress = 0;
        if (updater.packageTotalSize > 0) {
            downloadProgress = ((double) updater.packageTotalSizeDownloaded / (double) updater.packageTotalSize) * 100.0;
        }
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"status\": \"").append(updater.statusPackages).append("\",");
        json.append("\"totalSize\": ").append(updater.packageTotalSize).append(",");
        json.append("\"downloadedSize\": ").append(updater.packageTotalSizeDownloaded).append(",");
        // Locale-independent decimal point so the value stays a valid JS number
        json.append("\"downloadProgress\": ").append(String.format(Locale.ROOT, "%.1f", downloadProgress));
        json.append("}");
        return json.toString();
    }

    /**
     * Output has the form {"status": "X"}, where X is statusPackages unescaped.
     */
    private String getPackageStatusData() {
        if (updater == null)
            return "{}";
        StringBuilder json = new StringBuilder();
        json.append("{");
        json.append("\"status\": \"").append(updater.statusPackages).append("\"");
        json.append("}");
        return json.toString();
    }

    // Builds a JSON object keyed by device name, each holding its releases and their components
    private String getNewPackageListData(LinkedHashMap<String, PackageInfo> devicePackages) {
        if (updater == null || devicePackages == null) {
            return "{}";
        }

        StringBuilder json = new StringBuilder();
        json.append("{");
        boolean firstDevice = true;
        // LinkedHashMap iteration keeps insertion order, so devices and releases reach the page in
        // the order the map was filled. A comma is written before every entry except the first.
        for (String deviceName : devicePackages.keySet())  {
            PackageInfo devicePackage = devicePackages.get(deviceName);
            if (!firstDevice) {
                json.append(",");
            }
            // Shape per device: "name": {deviceName, type, status, releases: {"id": {releaseId,
            // status, xmlPackage?, firmwarePackage?}}}. The device name is used both as the key
            // and as a field.
            json.append("\"").append(escapeJson(deviceName)).append("\": {");
            json.append("\"deviceName\": \"").append(escapeJson(deviceName)).append("\",");
            // type and status are written without escaping, unlike names, ids, md5 values and
            // paths.
            json.append("\"type\": \"").append(devicePackage.type).append("\",");
            json.append("\"status\": \"").append(devicePackage.getStatus()).append("\",");
            json.append("\"releases\": {");
            boolean firstRelease = true;
            for (String releaseId : devicePackage.releases.keySet()) {
                ReleaseInfo release = devicePackage.releases.get(releaseId);
                if (!firstRelease) {
                    json.append(",");
                }
                json.append("\"").append(escapeJson(releaseId)).append("\": {");
                json.append("\"releaseId\": \"").append(escapeJson(releaseId)).append("\",");
                json.append("\"status\": \"").append(release.getStatus()).append("\"");
                // A missing component leaves its key out entirely rather than writing null, so the
                // page must test whether the key exists.
                if (release.xmlPackage != null) {
                    json.append(",\"xmlPackage\": {");
                    json.append("\"name\": \"").append(escapeJson(release.xmlPackage.name)).append("\",");
                    json.append("\"type\": \"").append(release.xmlPackage.type).append("\",");
                    json.append("\"status\": \"").append(release.xmlPackage.status).append("\",");
                    json.append("\"size\": ").append(release.xmlPackage.size).append(",");
                    json.append("\"md5\": \"").append(escapeJson(release.xmlPackage.md5)).append("\",");
                    json.append("\"xmlServerPath\": \"").append(escapeJson(release.xmlPackage.xmlServerPath)).append("\",");
                    json.append("\"localSavePath\": \"").append(escapeJson(release.xmlPackage.localSavePath)).append("\"");
                    json.append("}");
                }
                if (release.firmwarePackage != null) {
                    json.append(",\"firmwarePackage\": {");
                    json.append("\"name\": \"").append(escapeJson(release.firmwarePackage.name)).append("\",");
                    json.append("\"type\": \"").append(release.firmwarePackage.type).append("\",");
                    json.append("\"status\": \"").append(release.firmwarePackage.status).append("\",");
                    json.append("\"size\": ").append(release.firmwarePackage.size).append(",");
                    json.append("\"md5\": \"").append(escapeJson(release.firmwarePackage.md5)).append("\",");
                    json.append("\"xmlServerPath\": \"").append(escapeJson(release.firmwarePackage.xmlServerPath)).append("\",");
                    json.append("\"localSavePath\": \"").append(escapeJson(release.firmwarePackage.localSavePath)).append("\"");
                    json.append("}");
                }
                json.append("}");
                firstRelease = false;
            }
            json.append("}");
            json.append("}");
            firstDevice = false;
        }
        json.append("}");
        return json.toString();
    }

    /**
     * escapeJson handles backslashes and double quotes. The extra replace escapes single quotes,
     * because the message sits inside a single-quoted JS literal: don't becomes don\'t. The call
     * goes through the component's zone.run, and nothing happens if the component or its zone is
     * absent.
     */
    public void showNotification(String message) {
        if (frame != null) {
            try {
                // The message is placed in a single-quoted JS string literal
                String escapedMessage = escapeJson(message).replace("'", "\\'");
                frame.executeJavaScript(
                    "if (window.packageUpdaterComponent && window.packageUpdaterComponent.zone) {" +
                    "  window.packageUpdaterComponent.zone.run(() => {" +
                    "    window.packageUpdaterComponent.showNotification('" + escapedMessage + "');" +
                    "  });" +
                    "}"
                );
            } catch (Exception e) {
                Log.error(CLASS_NAME, e.getMessage());
            }
        }
    }

    /**
     * Mirrors showNotification with no argument; it is a no-op before the first frame load.
     */
    public void hideNotification() {
        if (frame != null) {
            try {
                frame.executeJavaScript(
                    "if (window.packageUpdaterComponent && window.packageUpdaterComponent.zone) {" +
                    "  window.packageUpdaterComponent.zone.run(() => {" +
                    "    window.packageUpdaterComponent.hideNotification();" +
                    "  });" +
                    "}"
                );
            } catch (Exception e) {
                Log.error(CLASS_NAME, e.getMessage());
            }
        }
    }

    // Resolves the packages chosen in the UI to components and hands them to the updater
    private void processSelectedPackages(String selectedPackagesJson) {
        try {
            if (updater != null) {
                SelectedPackagesData data = parseSelectedPackagesData(selectedPackagesJson);
                // Both maps are keyed by xmlServerPath, so a repeated path replaces the earlier
                // entry. Each Vector holds, in order: name, md5, size as a decimal string, and
                // localSavePath.
                LinkedHashMap<String, Vector> selectedPackages = new LinkedHashMap<>();
                LinkedHashMap<String, Vector> selectedFirmwares = new LinkedHashMap<>();
                // Only the detailed selectedPackages items are used. Names gathered only into the
                // name sets, from a plain array or from packagesByType, select nothing here.
                for (SelectedPackageItem item : data.selectedPackages) {
                    String deviceName = item.deviceName;
                    String releaseId = item.releaseId;
                    String type = item.type;
                    PackageInfo devicePackage = updater.allDevicePackages.get(deviceName);
                    if (devicePackage == null) {
                        Log.error(CLASS_NAME,"Device package not found: " + deviceName);
                        continue;
                    }
                    ReleaseInfo release = devicePackage.releases.get(releaseId);
                    if (release == null) {
                        Log.error(CLASS_NAME,"Release not found: " + releaseId + " for device: " + deviceName);
                        continue;
                    }
                    PackageComponent component = null;
                    // type must be exactly "Package" or "Firmware" and the matching component must
                    // exist; any unknown device, release or component is logged and skipped.
                    if ("Package".equals(type) && release.xmlPackage != null) {
                        component = release.xmlPackage;
                    } else if ("Firmware".equals(type) && release.firmwarePackage != null) {
                        component = release.firmwarePackage;
                    }
                    if (component == null) {
                        Log.error(CLASS_NAME,"Component not found: " + type + " for " + deviceName + "/" + releaseId);
                        continue;
                    }
                    Vector<String> packageVector = new Vector<>();
                    packageVector.add(component.name);
                    packageVector.add(component.md5);
                    packageVector.add(String.valueOf(component.size));
                    packageVector.add(component.localSavePath);
                    if ("Package".equals(type)) {
                        selectedPackages.put(component.xmlServerPath, packageVector);
                    } else if ("Firmware".equals(type)) {
                        selectedFirmwares.put(component.xmlServerPath, packageVector);
                    }
                }
                // Called even when both maps are empty. If an exception occurs before this point,
                // nothing is handed to the updater and the error is only logged.
                updater.setSelectedPackagesForDownload(selectedPackages, selectedFirmwares);
                Log.info(CLASS_NAME, "Selected packages for download:");
                Log.info(CLASS_NAME, "- Packages: " + selectedPackages.size());
                Log.info(CLASS_NAME, "- Firmwares: " + selectedFirmwares.size());
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    /**
     * Splits a flat array of objects on "},{". For example, [{"name":"a"},{"name":"b"}] has its
     * brackets stripped, is split into {"name":"a" and "name":"b"}, has stray braces trimmed, and
     * yields {a, b}. Objects must not nest and strings must not contain "},{". Anything that is
     * not an array yields an empty set.
     */
    private Set<String> parseSelectedPackageNames(String json) {
        Set<String> packageNames = new HashSet<>();
        if (json == null || json.trim().isEmpty()) {
            return packageNames;
        }
        try {
            json = json.trim();
            if (!json.startsWith("[") || !json.endsWith("]")) {
                throw new IllegalArgumentException("Expected JSON array");
            }
            json = json.substring(1, json.length() - 1);
            String[] objects = json.split("\\},\\s*\\{");
            for (String obj : objects) {
                obj = obj.trim();
                if (obj.startsWith("{"))
                    obj = obj.substring(1);
                if (obj.endsWith("}"))
                    obj = obj.substring(0, obj.length() - 1);
                String name = extractJsonStringValue(obj, "name");
                if (name != null && !name.isEmpty()) {
                    packageNames.add(name);
                }
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "Error parsing JSON: " + e.getMessage());
            Log.error(CLASS_NAME, e.getMessage());
        }
        return packageNames;
    }
    
    /**
     * A top-level object is read for a "selectedPackages" array and a "packagesByType" object
     * holding "packages" and "firmwares" arrays. Any other text is treated as a plain array of
     * names. Parse errors are logged, and whatever was collected before the error is returned.
     */
    private SelectedPackagesData parseSelectedPackagesData(String json) {
        SelectedPackagesData data = new SelectedPackagesData();
        if (json == null || json.trim().isEmpty()) {
            return data;
        }
        try {
            json = json.trim();
            if (!json.startsWith("{") || !json.endsWith("}")) {
                return parseSimpleSelectedPackages(json);
            }
            String selectedPackagesArray = extractJsonArrayValue(json, "selectedPackages");
            if (selectedPackagesArray != null) {
                parseDetailedPackageArray(selectedPackagesArray, data);
            }
            String packagesByTypeSection = extractJsonObjectValue(json, "packagesByType");
            if (packagesByTypeSection != null) {
                String packagesArray = extractJsonArrayValue(packagesByTypeSection, "packages");
                if (packagesArray != null) {
                    parsePackageArray(packagesArray, data::addPackage);
                }
                String firmwaresArray = extractJsonArrayValue(packagesByTypeSection, "firmwares");
                if (firmwaresArray != null) {
                    parsePackageArray(firmwaresArray, data::addFirmware);
                }
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "Error parsing enhanced package data: " + e.getMessage());
            Log.error(CLASS_NAME, e.getMessage());
        }
        return data;
    }

    /**
     * Items need name, deviceName, releaseId and type as quoted strings, or they are dropped. size
     * and selected are also read only as quoted strings: "size":"2048" gives 2048, while an
     * unquoted or missing size gives 0, because parseLong on null throws NumberFormatException.
     * selected is true only for the quoted text "true".
     */
    private void parseDetailedPackageArray(String arrayJson, SelectedPackagesData data) {
        if (arrayJson == null || arrayJson.trim().isEmpty()) {
            return;
        }
        try {
            arrayJson = arrayJson.trim();
            if (arrayJson.startsWith("["))
                arrayJson = arrayJson.substring(1);
            if (arrayJson.endsWith("]"))
                arrayJson = arrayJson.substring(0, arrayJson.length() - 1);
            String[] objects = arrayJson.split("\\},\\s*\\{");
            for (String obj : objects) {
                obj = obj.trim();
                if (obj.startsWith("{"))
                    obj = obj.substring(1);
                if (obj.endsWith("}"))
                    obj = obj.substring(0, obj.length() - 1);
                String name = extractJsonStringValue(obj, "name");
                String deviceName = extractJsonStringValue(obj, "deviceName");
                String releaseId = extractJsonStringValue(obj, "releaseId");
                String type = extractJsonStringValue(obj, "type");
                String sizeStr = extractJsonStringValue(obj, "size");
                String selectedStr = extractJsonStringValue(obj, "selected");
                if (name != null && deviceName != null && releaseId != null && type != null) {
                    long size = 0;
                    try {
                        size = Long.parseLong(sizeStr);
                    } catch (NumberFormatException e) {
                    }
                    boolean selected = "true".equals(selectedStr);
                    SelectedPackageItem item = new SelectedPackageItem(name, deviceName, releaseId, type, size, selected);
                    data.selectedPackages.add(item);
                    if ("Package".equals(type)) {
                        data.addPackage(name);
                    } else if ("Firmware".equals(type)) {
                        data.addFirmware(name);
                    }
                }
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME,"Error parsing detailed package array: " + e.getMessage());
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    /**
     * Every name from a plain array is treated as a package and never as a firmware.
     */
    private SelectedPackagesData parseSimpleSelectedPackages(String json) {
        SelectedPackagesData data = new SelectedPackagesData();
        Set<String> names = parseSelectedPackageNames(json);
        for (String name : names) {
            data.addPackage(name);
        }
        return data;
    }

    /**
     * An empty array such as [] returns before splitting, so the consumer is never called.
     * Otherwise each non-empty name goes to the consumer; addPackage and addFirmware dedupe
     * through their sets.
     */
    private void parsePackageArray(String arrayJson, Consumer<String> nameConsumer) {
        if (arrayJson == null || arrayJson.trim().isEmpty()) {
            return;
        }
        try {
            arrayJson = arrayJson.trim();
            if (arrayJson.startsWith("["))
                arrayJson = arrayJson.substring(1);
            if (arrayJson.endsWith("]"))
                arrayJson = arrayJson.substring(0, arrayJson.length() - 1);
            if (arrayJson.trim().isEmpty()) {
                return;
            }
            String[] objects = arrayJson.split("\\},\\s*\\{");
            for (String obj : objects) {
                obj = obj.trim();
                if (obj.startsWith("{"))
                    obj = obj.substring(1);
                if (obj.endsWith("}"))
                    obj = obj.substring(0, obj.length() - 1);
                String name = extractJsonStringValue(obj, "name");
                if (name != null && !name.isEmpty()) {
                    nameConsumer.accept(name);
                }
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, "Error parsing package array: " + e.getMessage());
        }
    }
    
    /**
     * Captures text from the field's opening brace up to the first closing brace after it, so the
     * value is whole only when it holds no nested object. Returns null when the field is not
     * found.
     */
    private String extractJsonObjectValue(String jsonObject, String fieldName) {
        try {
            String pattern = "\"" + fieldName + "\"\\s*:\\s*(\\{[^}]*\\})";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(jsonObject);
            if (!m.find())
                return null;
            return m.group(1);
        } catch (Exception e) {
            Log.info(CLASS_NAME,e.getMessage());
            return null;
        }
    }

    /**
     * Captures text up to the first ']' after the field, so the array must not contain nested
     * arrays or a ']' inside a string. Returns null when the field is not found.
     */
    private String extractJsonArrayValue(String jsonObject, String fieldName) {
        try {
            String pattern = "\"" + fieldName + "\"\\s*:\\s*(\\[[^\\]]*\\])";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(jsonObject);
            if (!m.find())
                return null;
            return m.group(1);
        } catch (Exception e) {
            Log.info(CLASS_NAME,e.getMessage());
            return null;
        }
    }

    /**
     * Returns the first quoted, non-empty value for the field anywhere in the text. The leading
     * quote in the pattern stops "name" from matching inside "deviceName". An escaped quote ends
     * the captured value early. fieldName goes into the regex unescaped.
     */
    private String extractJsonStringValue(String jsonObject, String fieldName) {
        String pattern = "\"" + fieldName + "\"\\s*:\\s*\"([^\"]+)\"";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(jsonObject);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Escapes backslashes first, so the backslashes added for quotes are not doubled: a"b\c
     * becomes a\"b\\c. Null becomes an empty string. Control characters such as newlines are left
     * as they are.
     */
    private String escapeJson(String input) {
        if (input == null)
            return "";
        return input.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * The name sets dedupe, while selectedPackages keeps every parsed item in order, duplicates
     * included. getAllSelectedPackageNames returns a new union set on each call.
     */
    private static class SelectedPackagesData {
        private Set<String> packageNames = new HashSet<>();
        private Set<String> firmwareNames = new HashSet<>();
        public List<SelectedPackageItem> selectedPackages = new ArrayList<>();

        public void addPackage(String name) {
            packageNames.add(name);
        }

        public void addFirmware(String name) {
            firmwareNames.add(name);
        }

        public Set<String> getAllSelectedPackageNames() {
            Set<String> all = new HashSet<>();
            all.addAll(packageNames);
            all.addAll(firmwareNames);
            return all;
        }
    }

    /**
     * Holder for one parsed item. processSelectedPackages reads only deviceName, releaseId and
     * type; name, size and selected are stored but not consulted there.
     */
    private static class SelectedPackageItem {
        public String name;
        public String deviceName;
        public String releaseId;
        public String type;
        public long size;
        public boolean selected;

        public SelectedPackageItem(String name, String deviceName, String releaseId, String type, long size, boolean selected) {
            this.name = name;
            this.deviceName = deviceName;
            this.releaseId = releaseId;
            this.type = type;
            this.size = size;
            this.selected = selected;
        }
    }
}
