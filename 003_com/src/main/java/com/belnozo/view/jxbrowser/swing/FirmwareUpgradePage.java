/*
 * Hosts the firmware-upgrade HTML page in a JxBrowser view inside a Swing window, exposes a Java
 * FwuController to the page's JavaScript, and reports the window's closing through a bound
 * property event. openPage builds the single shared window once; initializeComponents gets the
 * browser, registers load listeners, builds the Swing UI later on the event thread and starts
 * loading index.html right away. When the page document finishes loading, onDocumentLoadFinished
 * creates the controller and the first tab, removes developer-mode blocks and enables the Close
 * button. Closing goes through doClose, which clears controller and connection state before
 * closePage releases the browser and window and fires FIRMWARE_UPGRADE_PAGE_CLOSED with the return
 * code. As a macro executor, runMacro opens the page and turns that event into an execution
 * status, while the comma-separated block sequence is walked with getCurrentBlock and
 * goToNextBlock.
 */
package com.belnozo.view.jxbrowser.swing;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.upgrade.FwuController;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.firmware.FwuTab;
import com.belnozo.model.macro.IMacroExecutor;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.Callback;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;
import com.jgoodies.binding.beans.Model;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;

public class FirmwareUpgradePage extends Model implements IMacroExecutor {

    /**
     * Used as the tag for every log line written by this class.
     */
    private static final String CLASS_NAME = FirmwareUpgradePage.class.getSimpleName();

    //Event name
    public static final String FIRMWARE_UPGRADE_PAGE_CLOSED = "FIRMWARE_UPGRADE_PAGE_CLOSED";

    public boolean mCompletedUpdate = false;
    public boolean mConncetionChanged = false;
    /**
     * Stays null until the first page document load creates it; hasTabUpgrading checks for null,
     * while the drop handler and doClose use it directly.
     */
    public FwuController fwuController = null;

    /**
     * Static, so it is shared by all instances: openPage builds a window only while this is null,
     * and closePage sets it back to null so the next openPage builds a new one.
     */
    public static JFrame jFrameMain = null;
    private Frame mJFrameParent = null;
    private JButton mJButtonClose = null;
    /**
     * Obtained from ChromiumEngine in initializeComponents; closePage closes it and drops the
     * reference.
     */
    private Browser mJxBrowser = null;
    private Document mJxDocument = null;
    private Element mJxDocElement = null;
    public Element element_inputBulkTransfer = null;

    private boolean isInitialized = false;
    /**
     * msURL holds the last loaded URL so repeated document-load events for the same URL are
     * ignored; msPageTitle comes from runMacro or, when empty, from the parent frame's title.
     */
    private String msURL = "", msPageTitle = "";
    public String currentSelectedPort_FWU = "";
    /**
     * Entries are lowercase and are compared with getFileExtension's result, which is also
     * lowercased, so "APP.SWU" is accepted.
     */
    private static final List<String> VALID_EXTENSIONS = Arrays.asList("swu", "dfx", "dfw", "s37", "zip", "dat");
    /**
     * Non-opaque overlay placed above the browser that receives file drops, since the
     * BrowserView's own drag and drop is disabled.
     */
    public JPanel transparentPanel = new JPanel();

    /**
     * JXBROWSER page
     */
    public static com.teamdev.jxbrowser.frame.Frame FWU_PAGE_FRAME = null;

    /**
     * Return codes
     */
    public static final int RET_CANCEL = 1;
    /**
     * runMacro maps this code to STATUS_COMPLETED and any other code, such as RET_CANCEL, to
     * STATUS_ABORTED.
     */
    public static final int RET_OK = 0;

    /**
     * Macro execution state
     */
    private IMacroExecutor.EXECUTION_STATUS mMacroExecutionStatus = IMacroExecutor.EXECUTION_STATUS.STATUS_ABORTED; // Default
    /**
     * Set by runMacro; when true, developer-mode blocks are always removed from the page.
     */
    private boolean mbIsMacroEnable = false;    //To detect if from Macro
    private String msCheckBlockPIDs = "";
    /**
     * Comma-separated block list; runMacro splits it into mArrSequenceBlock.
     */
    private String msSequenceBlock = "";
    private String[] mArrSequenceBlock = null;
    /**
     * Cursor into mArrSequenceBlock; starts at 0 and is only advanced by goToNextBlock.
     */
    private int miCurrentBlockIndex = 0;

    public FirmwareUpgradePage() {
    }

    /**
     * The parent supplies the fallback window title and the position the window is centred on.
     */
    public FirmwareUpgradePage(Frame parent) {
        mJFrameParent = parent;
    }

    /**
     * Does nothing while the shared window exists; showPage is the way to bring an open window
     * forward.
     */
    public void openPage(boolean modal, LinkedHashMap<String, DeviceId> detectedDevIdList) {
        if (jFrameMain == null) {
            initializeComponents(mJFrameParent);
        }
    }

    public void closePage(int errCode) {
        // The browser is closed before the window is disposed, so a later openPage must obtain a
        // new browser through initializeComponents.
        mJxBrowser.close();
        mJxBrowser = null;
        msURL = "";
        if (jFrameMain != null) {
            jFrameMain.setVisible(false);
            jFrameMain.dispose();
            jFrameMain = null;
        }
        System.gc();
        // The old value is null, so the event always fires; its new value is the return code, for
        // example RET_CANCEL (1) from the Close button.
        firePropertyChange(FIRMWARE_UPGRADE_PAGE_CLOSED, null, errCode);
    }

    private void initializeComponents(Frame parent) {
        // The class name is the key used to request the browser from the engine; a null result
        // stops the setup with an exception before any listener or window exists.
        mJxBrowser = ChromiumEngine.getInstance().
                getFWUBrowser(FirmwareUpgradePage.class.getName());
        if (mJxBrowser == null) {
            throw new NullPointerException("Third browser is null.");
        }
        mJxBrowser.navigation().on(LoadFinished.class,
                event -> onFrameLoadFinised(event));
        // All page setup happens on this event, since the LoadFinished handler has an empty body.
        mJxBrowser.navigation().on(FrameDocumentLoadFinished.class,
                event -> onDocumentLoadFinished(event));

        // The UI is built later on the event thread while the URL load below starts at once on the
        // calling thread, so the document-load callback can run before mJButtonClose exists.
        SwingUtilities.invokeLater(() -> {
            final BrowserView view = BrowserView.newInstance(mJxBrowser);
            // With the view's drag and drop off, dropped files are handled by the overlay panel's
            // DropTarget.
            view.dragAndDrop().disable();

            JPanel jPanelFooter = new JPanel();
            GroupLayout jPanel1Layout;
            mJButtonClose = new JButton();
            mJButtonClose.setText(LRes.getString("HOME_PAGE_CLOSE"));
            // It is enabled in the finally block of onDocumentLoadFinished; the window's close
            // handler also checks this flag.
            mJButtonClose.setEnabled(false);  //avoid user event before the page is finished
            mJButtonClose.addActionListener((ActionEvent evt) -> {
                print("Close button clicked");
                jButtonCloseActionPerformed(evt);
            });

            jPanel1Layout = new GroupLayout(jPanelFooter);
            jPanelFooter.setLayout(jPanel1Layout);
            // The 697-pixel leading gap that can grow without limit pushes the Close button to the
            // right edge of the footer.
            jPanel1Layout.setHorizontalGroup(
                    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                            .addContainerGap(697, Short.MAX_VALUE)
                            .addComponent(mJButtonClose)
                            .addContainerGap()));
            jPanel1Layout.setVerticalGroup(
                    jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                            .addContainerGap(-1, Short.MAX_VALUE)
                            .addComponent(mJButtonClose)
                            .addContainerGap()));

            // JLayeredPane has no layout manager by default, so each JPanel child, the body and
            // the overlay, is stretched here to fill the whole pane.
            JLayeredPane layeredPane = new JLayeredPane() {
                @Override
                public void doLayout() {
                    super.doLayout();
                    Component[] components = getComponents();
                    for (Component component : components) {
                        if (component instanceof JPanel) {
                            component.setBounds(0, 0, getWidth(), getHeight());
                        }
                    }
                }
            };

            final JPanel panelBody = new JPanel(new BorderLayout());
            panelBody.add(view, BorderLayout.CENTER);
            panelBody.add(jPanelFooter, BorderLayout.SOUTH);

            jFrameMain = new JFrame();
            // When runMacro has not supplied a title, parent must be non-null to supply one.
            if (msPageTitle.isEmpty()) {
                msPageTitle = parent.getTitle();
            }
            jFrameMain.setTitle(msPageTitle);
            jFrameMain.setIconImage(JUtil.getLogo16());
            jFrameMain.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // While any tab is upgrading, the close request is refused and hasTabUpgrading
                    // has already shown a notification.
                    if (hasTabUpgrading()) {
                        return;
                    }
                    // Ignore the close request until the page has finished loading
                    if (mJButtonClose.isEnabled()) {
                        doClose(RET_CANCEL);
                    }
                }
            });
            // The window never closes by itself; only doClose, through closePage, hides and
            // disposes it.
            jFrameMain.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            jFrameMain.setSize(1000, 700);
            jFrameMain.setLocationRelativeTo(parent);

            transparentPanel.setOpaque(false);
            // Only the first dropped file is used. For "D:/fw/App.DFW" the extension is "dfw", so
            // the file is loaded into the selected tab; "notes.txt" gives "txt" and shows an error
            // notification. Any exception, including a drop with no file list, is only logged.
            transparentPanel.setDropTarget(new DropTarget() {
                @Override
                public synchronized void drop(DropTargetDropEvent evt) {
                    try {
                        evt.acceptDrop(DnDConstants.ACTION_COPY);
                        List<File> droppedFiles = (List<File>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                        if (!droppedFiles.isEmpty()) {
                            File file = droppedFiles.get(0);
                            String filePath = file.getAbsolutePath();
                            String fileExtension = getFileExtension(file);
                            Log.info(CLASS_NAME, "Dropped file: " + fileExtension);
                            if (VALID_EXTENSIONS.contains(fileExtension)) {
                                Log.info(CLASS_NAME, "Dropped file: " + filePath);
                                // The current tab id is looked up in the static
                                // FwuController.fwuTabsMap; "tab-1" is selected when the page
                                // first loads.
                                String id = fwuController.getCurrentTabId();
                                FwuTab tab = FwuController.fwuTabsMap.get(id);
                                tab.loadFirmwareFile(filePath, true);

                            } else {
                                String errorMessage = "The selected file is not a valid firmware file.<br> Please choose another one.<br><a>(swu, dfx, dfw, s37, dat and zip)</a>";
                                fwuController.controllerMonitor.showNotification("LOAD FILE ERROR", errorMessage, FwuMonitorInterface.NOTI_LEVEL.ERROR);
                            }
                        }
                    } catch (Exception ex) {
                        Log.error(CLASS_NAME, ex.getMessage());
                    }
                }
            });

            layeredPane.add(panelBody, JLayeredPane.DEFAULT_LAYER);
            layeredPane.add(transparentPanel, JLayeredPane.PALETTE_LAYER);
            jFrameMain.setLayout(new BorderLayout());
            jFrameMain.add(layeredPane, BorderLayout.CENTER);

            jFrameMain.setVisible(true);
        });

        // The page path is built under the app-data directory and loaded on the calling thread,
        // without waiting for the window.
        String htmlFilePath = AppDataProps.get().getAppDataPath()
                + TextUtils.addSeparator("/datalogic-aladdin/firmwareUpgrade/index.html");
        mJxBrowser.navigation().loadUrl(htmlFilePath);

    }

    /**
     * Uses the last dot and lowercases what follows it: "a.b.ZIP" gives "zip", ".zip" gives ""
     * because the dot is at index 0, and "fw." gives "" because the dot is the last character.
     */
    private String getFileExtension(File file) {
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
            return fileName.substring(dotIndex + 1).toLowerCase();
        }
        return "";
    }

    /**
     * Shows a restriction notification as a side effect, so callers only need to return when this
     * is true; it is false while no controller exists.
     */
    private boolean hasTabUpgrading() {
        if (fwuController != null && fwuController.hasTabUpgrading()) {
            fwuController.controllerMonitor.showNotification("Restriction", "<b>Some tabs are upgrading!</b><br/>"
                    + "Please wait for completing the upgrade processes.", FwuMonitorInterface.NOTI_LEVEL.ERROR);
            return true;
        }
        return false;
    }

    /**
     * Runs for every frame document load; the URL check ensures the controller and "tab-1" are
     * created only once for each distinct URL.
     */
    private void onDocumentLoadFinished(FrameDocumentLoadFinished event) {
        try {
            String sURL = event.navigation().browser().url();

            if (msURL.equalsIgnoreCase(sURL)) {
                return;
            }

            msURL = sURL;
            FWU_PAGE_FRAME = event.frame();
            // Publishing the controller as window.fwuController lets the page's script call into
            // this Java object.
            JsObject window = (JsObject) FWU_PAGE_FRAME.executeJavaScript("window");
            fwuController = new FwuController(event.frame());
            window.putProperty("fwuController", fwuController);

            fwuController.createFwuTab("tab-1");
            fwuController.setCurrentTabId("tab-1");

            event.frame().document().ifPresent(document -> {
                mJxDocument = document;
                document.documentElement().ifPresent(documentElement -> {
                    mJxDocElement = documentElement;
                    // isDevMode holds the engine's IsDeveloperMode result; the
                    // same value is given to the controller and decides below whether developer
                    // blocks are removed.
                    boolean isDevMode = ChromiumEngine.getInstance().IsDeveloperMode();
                    fwuController.setIsDeveloperMode(isDevMode);
                    // Calls the page's startScanIpByJs function to begin the IP scan once the
                    // document is ready.
                    FWU_PAGE_FRAME.executeJavaScript("startScanIpByJs(true)");
                    //remove the developer mode blocks from the page
                    if (isDevMode == false || mbIsMacroEnable) {
                        mJxDocElement.findElementByClassName("container-fluid").ifPresent(divContainer -> {
                            divContainer.findElementsByTagName("div").forEach(devMode -> {
                                // A div is removed when its "*ngIf" attribute equals
                                // "developerMode", ignoring case.
                                if ("developerMode".equalsIgnoreCase(devMode.attributes().get("*ngIf"))) {
                                    divContainer.removeChild(devMode);
                                }
                            });

                        });
                    }
                });
            });
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        } finally {
            // Runs even after an exception, so the Close button and window close always become
            // usable once a document load has been handled.
            if (mJButtonClose != null) {
                mJButtonClose.setEnabled(true);
            }
            // Because the UI is built on the event thread, this loop polls every 200 ms until the
            // button exists, then enables it; only after that is the page reported as initialized.
            while (mJButtonClose == null) {
                try {
                    Thread.sleep(200);
                    print("Creating close button...");
                    if (mJButtonClose != null) {
                        mJButtonClose.setEnabled(true);
                    }
                } catch (InterruptedException ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
            }
            setIsInitialized(true);
        }

    }

    private void onFrameLoadFinised(LoadFinished event) {

    }

    /**
     * Close the dialog
     */
    private void jButtonCloseActionPerformed(ActionEvent evt) {
        // The Close button follows the same rule as the window close box: it is refused while any
        // tab is upgrading.
        if (hasTabUpgrading()) {
            return;
        }
        doClose(RET_CANCEL);
    }

    /**
     * Clears state in this order: controller tabs, the IP-scan flag, the shared FWU connection
     * map, HID devices in use, the global upgrading-HID count (set to 0) and the executor, and
     * only then closes the page. Its callers need the Close button to be enabled, which happens
     * only after the first document-load handler.
     */
    private void doClose(int retStatus) {
        fwuController.removeAllTabs();
        fwuController.setIsIpScanning(false);
        DeviceConnectionDetectAndMonitor.mConnectionsInFWU.clear();
        fwuController.clear_hidDevicesInUse();
        com.belnozo.model.Model.getInstance().getCommonData().setNumOfUpgradingHID(0);
        fwuController.stopExecutorService();
        closePage(retStatus);
    }

    /**
     * Returns true only for an input element that is a checked checkbox; the input is recognised
     * by its XPath containing "input", and null gives false.
     */
    private boolean getElementCheck(Element element) {
        if (element == null) return false;

        String xPath = element.xPath();

        if (xPath.contains("input")) {
            InputElement inputElm = (InputElement) element;
            if (inputElm.isCheckbox()) {
                return inputElm.isChecked();
            }
        }
        return false;
    }

    /**
     * Backslashes become slashes, so an app-data path such as C:\Data gives
     * "C:/Data/datalogic-aladdin/assets/data/ConfigRepository/".
     */
    private String getConfigRepositoryPath() {
        String path = AppDataProps.get().getAppDataPath().replace("\\", "/")
                + "/datalogic-aladdin/assets/data/ConfigRepository/";

        Log.debug(CLASS_NAME, "path: " + path);
        return path;
    }

    /**
     * Compares the entry names in the repository directory with the device name, ignoring case; a
     * missing directory gives false.
     */
    private boolean checkConfigFirmwareExisted(String deviceNameInRepository) {
        File file = new File(getConfigRepositoryPath());
        if (file.exists()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                if (children[i].equalsIgnoreCase(deviceNameInRepository)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void enableAction(boolean enable) {
        mJButtonClose.setEnabled(enable);
    }

    /**
     * The window is restored from the minimized state and raised on the event thread, while the
     * callback runs at once on the caller's thread, possibly before that happens. jFrameMain must
     * exist when the posted task runs.
     */
    public void showPage(Callback callback) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (jFrameMain.getState() != Frame.NORMAL) {
                    jFrameMain.setState(Frame.NORMAL);
                }
                jFrameMain.toFront();
                jFrameMain.requestFocusInWindow();
                jFrameMain.repaint();
            }
        });
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Becomes true once the first document-load handler has finished and enabled the Close button.
     */
    public boolean isIsInitialized() {
        return isInitialized;
    }

    public void setIsInitialized(boolean isInitialized) {
        this.isInitialized = isInitialized;
    }

    private void print(String message) {
        Log.info(CLASS_NAME, "[UpgradePage] " + message);
    }

    /**
     * To start the macro upgrading
     */
    @Override
    public EXECUTION_STATUS runMacro(Frame parent, String title) {
        // Returns right after opening the page, so the status it gives back is normally
        // STATUS_INPROGRESS, and the close-event listener sets the final status later.
        try {
            mJFrameParent = parent;
            msPageTitle = title;
            mbIsMacroEnable = true;
            // "A,B" gives ["A","B"]; an empty sequence gives [""], so getCurrentBlock then returns
            // "".
            mArrSequenceBlock = msSequenceBlock.split(",");
            openPage(true, null);

            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_INPROGRESS;
            // The listener is added only when none is registered for the event, so repeated runs
            // do not stack listeners.
            if (getPropertyChangeListeners(FIRMWARE_UPGRADE_PAGE_CLOSED).length <= 0) {
                addPropertyChangeListener(FIRMWARE_UPGRADE_PAGE_CLOSED,
                        new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt
                    ) {
                        int errCode = (int) evt.getNewValue();
                        if (errCode == RET_OK) {
                            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_COMPLETED;
                        } else {
                            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_ABORTED;
                        }
                    }
                });
            }
            Log.info(CLASS_NAME, "UpgradeBlock: " + msSequenceBlock);
            Log.info(CLASS_NAME, "CheckBlockPID: " + msCheckBlockPIDs);

        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            mMacroExecutionStatus = EXECUTION_STATUS.STATUS_ABORTED;
        } finally {
            // Returning from finally gives the caller a status even when an exception was caught,
            // in which case it is STATUS_ABORTED.
            return mMacroExecutionStatus;
        }
    }

    /**
     * get status of macro upgrading
     */
    @Override
    public EXECUTION_STATUS getStatus() {
        return mMacroExecutionStatus;
    }

    /**
     * get sequence of blocks which need to upgrading
     */
    public String getSequenceBlock() {
        return msSequenceBlock;
    }

    /**
     * set sequence of blocks which need to upgrading
     */
    public void setSequenceBlock(String sBlocks) {
        msSequenceBlock = sBlocks;
    }

    /**
     * Returns null before runMacro has split the sequence or when the cursor is past the end.
     */
    public String getCurrentBlock() {
        if (mArrSequenceBlock == null || mArrSequenceBlock.length == 0
                || mArrSequenceBlock.length <= miCurrentBlockIndex) {
            return null;
        }
        return mArrSequenceBlock[miCurrentBlockIndex];
    }

    /**
     * Advances only when a next entry exists: with ["A","B"] and the cursor at 0 it returns "B"
     * and moves to 1; the next call returns null and leaves the cursor at 1.
     */
    public String goToNextBlock() {
        if (mArrSequenceBlock == null || mArrSequenceBlock.length == 0
                || mArrSequenceBlock.length <= (miCurrentBlockIndex + 1)) {
            return null;
        }
        miCurrentBlockIndex++;

        return mArrSequenceBlock[miCurrentBlockIndex];
    }

    /**
     * get check block PID
     */
    public String getCheckBlockPID() {
        return msCheckBlockPIDs;
    }

    /**
     * set check block PID
     */
    public void setCheckBlockPID(String sBlockPid) {
        msCheckBlockPIDs = sBlockPid;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Switches to the Nimbus look and feel when it is installed; a failure is only logged.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException
                | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }

        EventQueue.invokeLater(new Runnable() {
            public void run() {

            }
        });
    }
}
