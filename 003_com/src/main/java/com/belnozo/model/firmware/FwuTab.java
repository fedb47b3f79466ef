/*
 * Runs one firmware-upgrade tab in an embedded browser page: it checks that an upgrade may start,
 * prepares shared state, and then runs the upgrade for the chosen connection type as a background
 * task. startUpgrade calls checkBeforeUpgrade and preUpgradeSetup on the caller's thread, then
 * submits a task to the firmware page controller's executor. The task reports progress and the
 * outcome to the tab's FwuMonitor, and it always closes the connection afterwards. Element ids in
 * the page carry the tab id as a suffix, so several tabs can share one document. translateTab
 * fills those elements with localized text.
 *
 * Binds one firmware-upgrade tab of an embedded browser page to Java code. For the tab named by
 * `id`, it looks up DOM elements whose ids end in "_" + id, caches them in fields, and registers
 * click and change listeners on them. buildConfigItemMaps must run after PAGE_ELEMENT and id are
 * set; it fills three id-keyed UpgradeConfigItem registers and then calls onUpgradeButtons, which
 * reads one of them. initializePortSelectionElement rebuilds the port drop-down and fills
 * portNameToDevId. Long work runs on the firmware page controller's shared executor behind a modal
 * progress monitor, and any failure is reported as FAIL through tabMonitor.
 *
 * Runs a firmware upgrade from a browser page. It reads the user's port, host and option choices
 * from DOM elements, then starts the transfer over USB HID, standard or non-standard RS232,
 * Ethernet, or an external updater executable. Each start method records its link in
 * selectedPortType and resolves its target into the shared portString or usedIPString. All but the
 * updater path then call countinueUpgrade with flags for that link. Progress, failures and
 * cancellation go through tabMonitor or the modal progressMonitor; the updater path instead reads
 * a child process's console output and sets the pass or fail state itself.
 *
 * Drives a firmware upgrade for one device tab: countinueUpgrade reads the chosen options, picks
 * the routine for the loaded firmware format (DFW, S37, SWU or DAT) and reports pass or fail on
 * the tab monitor. Each routine finds the device in the port-to-device map or, over Ethernet, by a
 * fresh search, then hands the transfer to a format-specific upgrader that writes progress to the
 * same monitor. The option flags set by countinueUpgrade are shared state that upgradeS37 and
 * upgradeLinear read later, so it has to run first. The DFW path splits further by protocol string
 * into 1D linear transfers over HID or serial/Ethernet, and 2D transfers over XModem-1K.
 *
 * Runs a firmware upgrade for one device tab over several paths: linear serial or Ethernet, USB
 * HID, USB COM, and Ethernet remote using FTP. In a macro run, startUpgradeMacro reads the current
 * block from mArrSequenceBlock, sets the app and boot flags, and runs upgradeBlock. On success it
 * advances to the next block and re-enters startUpgrade with a keyword taken from the remembered
 * selectedPortType. Progress and failures are reported through tabMonitor and the modal
 * progressMonitor. Single-port searches poll a static finish flag and rebuild portNameToDevId,
 * which upgradeLinear_1D11 later uses to choose its port.
 *
 * Holds the state of one firmware-upgrade tab shown in an embedded browser page: the loaded
 * firmware file, the chosen port and connection, and the config, release-info and button items
 * whose visibility depends on that file. The main path is loadFirmwareFile. It picks a file and
 * stores it in one typed field by extension, then waits for the tab's buttons to exist and filters
 * item visibility. It then fills the page through setupGUI and, in macro mode, macroSetupGUI, and
 * finally runs page scripts for connection ratios. usingFWFileType reads the typed fields in a
 * fixed priority and drives both the filtering and the setup. The page and element fields are used
 * without null checks, so they must be set before a file is loaded.
 *
 * Drives one firmware-upgrade tab shown in an embedded browser page. It fills labels, checkboxes
 * and port options from the loaded firmware data, and it builds a macro XML document from the
 * options the user has chosen. Each setupGui method handles one file kind and reads the mJxElement
 * fields, upgradeConfigItems and upgradeButtonItems, so those must be populated before setup runs.
 * Extra config rows are created by calling a page JavaScript function, then found by the id they
 * were given and registered in upgradeConfigItems. generateMacroDoc later reads checkbox states
 * back through the same id patterns, and generateXMLConfig writes that document to a file the user
 * picks.
 *
 * Runs one firmware-upgrade tab whose controls live in a JxBrowser DOM page. The class reads and
 * sets checkboxes, fills select lists and checks whether buttons are disabled. Each button click
 * first checks the button's disabled attribute and then passes a transport tag such as "USBHID",
 * "ETH" or "RS232STD" to startUpgrade, most of them through a progress-showing async wrapper. The
 * loaded firmwareData, the tabMonitor state and portString are shared by the handlers, the
 * protocol checks and the connection helpers. closeConnection and initConnection rebuild a
 * connection line from portString, the detected-device map and the firmware's default settings,
 * and stopUpgrade uses them to abort a run.
 */
package com.belnozo.model.firmware;

import com.belnozo.controller.dlrmus.DlrmusController;
import com.belnozo.controller.macro.MacroConfigManager;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.upgrade.FwuController;
import com.belnozo.model.Model;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.firmware.FirmwareData.S37FirmwareData;
import com.belnozo.model.firmware.FirmwareData.ZipFirmwareData;
import com.belnozo.model.firmware.FirmwareEnum.UpgradeItemType;
import com.belnozo.model.firmware.configuration.DeveloperConfiguration;
import com.belnozo.model.firmware.configuration.UpgradeConfigItem;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.utilities.FileUtils;
import com.belnozo.utilities.Log;
import com.belnozo.view.jxbrowser.swing.FirmwareUpgradePage;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.dom.event.EventType;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.frame.Frame;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import jssc.SerialPort;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.connection.serial.HHRXModem1K;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.hhr.upfirmware.Upgrade2D;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.FTPUploader;
import legacy.smart.util.FileUtil;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.hid4java.HidDevice;

/**
 * Firmware upgrade tab: starts upgrades over the different connection types
 * and translates its page.
 */
public class FwuTab {

    /**
     * Tag passed to every Log call from this class.
     */
    private static final String CLASS_NAME = FwuTab.class.getSimpleName();

    /**
     * Connection kinds a tab can upgrade through, with UNKNOWN as the starting value of
     * selectedPortType.
     */
    public enum PORT_TYPE {
        UNKNOWN, ETHERNET, ETHERNET_REMOTE, RS232_STD,
        RS232_NON_STD, USB_COM, USB_HID
    }

    /**
     * Suffix appended to every page element id this tab looks up, so each tab finds only its own
     * elements.
     */
    public String id;
    public static final int RET_CANCEL = 1;
    public static final int RET_OK = 0;
    /**
     * Page handles given to the constructor; when PAGE_ELEMENT is null, translateTab returns
     * without changing anything.
     */
    private Frame PAGE_FRAME = null;
    private Document PAGE_DOCUMENT = null;
    private Element PAGE_ELEMENT = null;

    /**
     * Loaded firmware in its possible formats; checkBeforeUpgrade reads firmwareData.protocol when
     * it builds the protocol-limit message.
     */
    private FirmwareData firmwareData = null;
    private S37FirmwareData s37FirmwareData = null;
    private ZipFirmwareData zipFirmwareData = null;
    private File swuFirmwareData = null;
    private File dfwFirmwareData = null;
    private File datFirmwareData = null;

    /**
     * Created in the constructor and shared with the upgrade task, which sends it state changes,
     * status lines and the elapsed time.
     */
    private FwuMonitor tabMonitor = null;
    /**
     * preUpgradeSetup calls update() on this object, so it must be assigned before any upgrade
     * starts.
     */
    private DeveloperConfiguration developerConfiguration = null;
    /**
     * Configuration items keyed by element id; insertion order is kept.
     */
    private LinkedHashMap<String, UpgradeConfigItem> upgradeConfigItems
            = new LinkedHashMap<>();
    private LinkedHashMap<String, UpgradeConfigItem> upgradeReleaseInfoItems
            = new LinkedHashMap<>();
    /**
     * translateTab expects an entry under "configItem_rs232btn_" plus the tab id and dereferences
     * it directly.
     */
    private LinkedHashMap<String, UpgradeConfigItem> upgradeButtonItems
            = new LinkedHashMap<>();

    private Element mJxElementInputLoadFile = null;
    private Element mJxElementInputTestLoadFile = null;
    private Element mJxElementLblDevice = null;
    private Element mJxElementTabName = null;
    private Element mJxElementLblSwRelease = null;
    private Element mJxElementLblBootVersion = null;
    private Element mJxElementLblPID = null;
    private Element mJxElementInputCheckVersion = null;
    private Element element_inputBulkTransfer = null;
    private Element mJxElementInputFWUPackageUpdate = null;
    private Element mJxElementInputCheckApp = null;
    private Element mJxElementInputCheckBoot = null;
    private Element mJxElementInputCheckAppEth = null;
    private Element mJxElementInputCheckBackupEth = null;
    private Element mJxElementSelectPort = null;
    private Element mJxElementBtnUpgradeViaUSB = null;
    private Element mJxElementBtnUpgradeViaRS232NonSTD = null;
    private Element mElementSelectHost = null;
    private Element mJxElementInputHost = null;
    private Element mJxElementBtnUpgradeViaEth = null;
    private Element mJxElementBtnRemoteUpgradeViaEth = null;
    private Element mElementDir = null;

    /**
     * Devices found per port name; the RS232STD task tests whether this map is empty to decide on
     * a manual reset.
     */
    private LinkedHashMap<String, DeviceId> portNameToDevId = new LinkedHashMap<>();
    /**
     * An empty value, or one that contains "SELECT" in any case, counts as no port chosen, and
     * every non-ETH upgrade is refused.
     */
    private String currentPortSelected = "";
    private String selectedConnection = "";

    private String htmlTabContainerId = "";

    /**
     * Read once when the tab is created; later changes to the engine mode do not reach an existing
     * tab.
     */
    private boolean isDeveloperMode = ChromiumEngine.getInstance().IsDeveloperMode();

    private PORT_TYPE selectedPortType = PORT_TYPE.UNKNOWN;

    private JFrame jFrameMain = null;

    private JmProgressMonitor progressMonitor = null;
    private JmProgressMonitor progressMonitorManual = null;
    private String iPString = "";
    private String usedIPString = "";
    private String portString = "";

    /**
     * Written by the HID finder callbacks on their own thread and read by the upgrade code, hence
     * volatile; null means no HID device is currently seen.
     */
    private volatile String pidHidString = null;
    private UsbHidTask usbHIDTask = null;

    private boolean isMacroEnable = false;
    /**
     * Starts true while the other upgrade flags start false.
     */
    private boolean mIsAppUpgraded = true;
    private boolean isBootUpgraded = false;
    private boolean isEthAppUpgraded = false;
    private boolean isEthBackupUpgraded = false;
    private boolean bCheckPid = true;
    private boolean linear = true;
    private boolean isDetectedPort = false;

    private String portStringHtml = "";
    private String baudrateHtml = "";
    private Observer<Event> portChangeListener;
    private String[] mArrSequenceBlock = null;
    private int miCurrentBlockIndex = 0;
    private String msCheckBlockPIDs = "";
    /**
     * Set only inside the RS232STD task and always cleared in its finally block, so it lasts for
     * exactly one upgrade run.
     */
    private boolean isManualReset = false;

    /**
     * If true when a task starts, that run fails at once with "Scanning interrupt"; the catch
     * block clears it, so only one run is affected.
     */
    private boolean isStopScan = false;

    /**
     * Default serial settings, 9600 baud, no parity, 8 data bits, 1 stop bit, kept as strings.
     */
    private String connectionBaudRate = "9600";
    private String connectionParity = "none";
    private String connectionDataBits = "8";
    private String connectionStopBits = "1";
    private boolean useFixedRatio = false;

    /**
     * Only stores the page handles and builds the monitor; the configuration maps and element
     * fields are filled elsewhere.
     */
    public FwuTab(String id, Frame frame, Document document, Element element) {
        this.id = id;
        PAGE_FRAME = frame;
        PAGE_DOCUMENT = document;
        PAGE_ELEMENT = element;
        // For example, id "2" gives "fwu_tab_content_2".
        htmlTabContainerId = "fwu_tab_content_" + id;
        tabMonitor = new FwuMonitor(PAGE_FRAME, this.id);

        // Must come after the monitor is created, because initHID reports a failure through
        // tabMonitor.
        initHID();
    }

    /**
     * Entry point for one upgrade; type is one of the connection keys handled in the task's
     * switch, such as "RS232STD" or "ETH". Returns right after submitting, and the result arrives
     * later through tabMonitor.
     */
    private void startUpgrade(String type) {
        // Any failed check has already shown its own notification, so this returns silently.
        if (!checkBeforeUpgrade(type)) {
            return;
        }

        // For RS232 STD and ZIP USART, search on the selected port only.
        if (!isDetectedPort
                && (type.equalsIgnoreCase("RS232STD")
                || type.equalsIgnoreCase("ZIPUSART"))) {

            Log.info(CLASS_NAME, "Start search on port ==>>" + currentPortSelected);
            // RS232STD picks the settings-based single-port search when isUseFixedRatio() is true;
            // ZIPUSART always uses the plain search.
            if (type.equalsIgnoreCase("RS232STD")) {
                if (isUseFixedRatio()) {
                    startSearchOnSinglePortWithSettings(currentPortSelected);
                } else {
                    startSearchOnSinglePort(currentPortSelected);
                }
            } else {
                startSearchOnSinglePort(currentPortSelected);
            }
        }

        // Runs on the caller's thread before the task is queued, so its state is ready when the
        // task begins.
        preUpgradeSetup(type);

        // Final copy for the anonymous Callable; the switch below reads type directly, which works
        // because the parameter is never reassigned.
        final String connectionTypeName = type;
        Callable<String> upgradeTask = new Callable<String>() {
            @Override
            public String call() {

                // When the single-port search has not finished and no device has been found yet,
                // this run is marked as needing a manual reset.
                if (connectionTypeName.equalsIgnoreCase("RS232STD")) {
                    if (!DeviceConnectionDetectAndMonitor.isSinglePortSearchFinish
                            && portNameToDevId.isEmpty()) {
                        isManualReset = true;
                    }
                }

                // Taken before the state change so the reported duration covers the whole attempt,
                // failures included.
                long startTime = System.nanoTime();
                tabMonitor.setState(FwuMonitor.STATE.UPGRADING);
                Log.info(CLASS_NAME, id + " started FWU");
                try {
                    if (isStopScan) {
                        throw new Exception("Scanning interrupt");
                    }

                    // Matching uses the upper-case form, so "usbhid" and "USBHID" pick the same
                    // branch.
                    switch (type.toUpperCase()) {
                        case "USBHID":
                            FwuTab.this.startUSBHID();
                            break;
                        case "RS232STD":
                            FwuTab.this.startRS232STD();
                            break;
                        case "ZIPUSART":
                            FwuTab.this.startZipUSART();
                            break;
                        case "RS232NONSTD":
                            FwuTab.this.startRS232NonSTD();
                            break;
                        case "ETH":
                            FwuTab.this.startETH();
                            break;
                        case "ETHREMOTE":
                            startETHRemote();
                            break;
                        case "USBCOM":
                            startUSBCOM();
                            break;
                        default:
                            // AssertionError is an Error, not an Exception, so the catch below
                            // does not report it, but the finally block still cleans up.
                            throw new AssertionError();
                    }
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                    isStopScan = false;
                    tabMonitor.setMonitor(ex.getMessage(), FwuMonitorInterface.STATUS.FAIL);
                    tabMonitor.setState(FwuMonitor.STATE.UPGRADED_FAIL);
                } finally {
                    // Runs on success and on failure; removing portString from mConnectionsInFWU
                    // frees that connection for later upgrades.
                    closeConnection();
                    DeviceConnectionDetectAndMonitor.mConnectionsInFWU.remove(portString);
                    long endTime = System.nanoTime();

                    // Nanoseconds to milliseconds by integer division, for example 2,500,000,000
                    // ns becomes 2500 ms.
                    long duration = (endTime - startTime) / 1000000;
                    tabMonitor.setMonitor("Firmware update took " + duration + " milliseconds.");
                    Log.info(CLASS_NAME, "Firmware update took " + duration + " milliseconds.");
                    clearDfwData();

                    // Stopping the progress monitor last keeps the progress display open until
                    // cleanup is done.
                    ProgressUtil.stopMonitor(progressMonitor);
                    isManualReset = false;
                }
                return null;
            }
        };

        // All tabs submit to the same controller executor, so the number of parallel upgrades
        // depends on that pool, which checkBeforeUpgrade tests through isFullThreadPool.
        Model.getInstance().getFirmwareUpgradePage().fwuController.executorService.submit(upgradeTask);
    }

    /**
     * Checks run in a fixed order and return at the first problem: host or HID validity, port
     * selection, port busy in another upgrade, serial port open elsewhere, connection used by a
     * configuration page, full pool, protocol 1.1/1.2 limit, and the OEM/ZIP conflict. Returns
     * true only if all pass.
     */
    private boolean checkBeforeUpgrade(String type) {
        // Kept in a field, and used below both for the ETH host check and for the
        // configuration-page conflict.
        iPString = getHost();

        boolean next = false;
        // These case labels match exactly, so only the upper-case spellings reach the ETH and
        // USBHID branches; every other type continues with next set to true.
        switch (type) {
            case "ETH":
                next = isValidETH(type, iPString);
                if (!next) {
                    return false;
                }
                break;
            case "USBHID":
                next = isValidUsbHid(type);
                break;
            default:
                next = true;
                break;
        }

        if (next) {
            // ETH upgrades use a host rather than a port, so they skip the port-selection check.
            if (!type.equalsIgnoreCase("ETH")
                    && (currentPortSelected.toUpperCase().contains("SELECT")
                    || currentPortSelected.isEmpty())) {
                tabMonitor.showNotification(LRes.getString("FWU_INVALID_CONN"), 
                        LRes.getString("FWU_SELECT_CONN"), FwuMonitorInterface.NOTI_LEVEL.WARNING);
                return false;
            }

            if (Model.getInstance().getFirmwareUpgradePage().fwuController.isDoingFwuPort(currentPortSelected)) {
                Log.info(CLASS_NAME, "checkBeforeUpgrade isDoingFwuPort");
                tabMonitor.showNotification(LRes.getString("FWU_CONN_ERR"), 
                        currentPortSelected + " " + LRes.getString("FWU_IN_OTHER"),
                        FwuMonitorInterface.NOTI_LEVEL.WARNING);
                return false;
            }
            if (HHRSerial.isInUse(currentPortSelected)) {
                Log.info(CLASS_NAME, "checkBeforeUpgrade isInUse currentPortSelected: " + currentPortSelected);
                tabMonitor.showNotification(LRes.getString("FWU_CONN_ERR"), 
                        currentPortSelected + " " + LRes.getString("FWU_CLOSE_TAB"),
                        FwuMonitorInterface.NOTI_LEVEL.WARNING);
                return false;
            }
            // For ETH, the host string is reduced to its host part before it is shown; for example
            // "host_port_51236" becomes "host:51236" and then "host".
            if (isConnectionUsedInConfigPage(type, currentPortSelected, iPString)) {
                String connection = "";
                if (type.equalsIgnoreCase("ETH")) {
                    connection = iPString;
                    if (connection.contains("_port_")) {
                        connection = connection.replace("_port_", ":");
                    }
                    connection = connection.contains(":") ? connection.substring(0, connection.indexOf(":")) : connection;
                } else {
                    connection = currentPortSelected;
                }
                Log.info(CLASS_NAME, "checkBeforeUpgrade isConnectionUsedInConfigPage");
                tabMonitor.showNotification(LRes.getString("FWU_CONN_ERR"), 
                        connection + " " + LRes.getString("FWU_CLOSE_TAB"), FwuMonitorInterface.NOTI_LEVEL.WARNING);
                return false;
            }
        }

        // Checked for every type, including when next is false; the message adds the number 4 to
        // the FWU_REACH text.
        if (isFullThreadPool()) {
            tabMonitor.showNotification(LRes.getString("FWU_FULL"), 
                    LRes.getString("FWU_REACH") + "4", FwuMonitorInterface.NOTI_LEVEL.ERROR);
            return false;
        }

        // Only one tab at a time may upgrade a protocol 1.1 or 1.2 device; a second such upgrade
        // is refused until the first ends.
        boolean isAlready_p1_p2 = FwuController.hasRunningTabWithProtocol_1_1or1_2();
        boolean isProtocol_1_1or1_2 = isRunningProtocol_1_1or1_2();

        if (isAlready_p1_p2 && isProtocol_1_1or1_2) {
            tabMonitor.showNotification(LRes.getString("FWU_PRO_LIMIT"), 
                    "Cannot upgrade more than 1 protocol " + firmwareData.protocol + " device at the same time!<br/>"
                    + LRes.getString("FWU_WAIT_START"), FwuMonitorInterface.NOTI_LEVEL.ERROR);
            return false;
        }

        // The OEM/ZIP conflict is advisory; if detecting it throws, the exception is logged at
        // info level and the upgrade is allowed.
        try {
            boolean hasAnyTabRunningOEM = FwuController.hasRunningOEMTab();

            boolean isZip = usingFWFileType().equals(FirmwareType.ZIP);
            if (hasAnyTabRunningOEM && isZip) {
                tabMonitor.showNotification(LRes.getString("FWU_DEV_LIT"), 
                        LRes.getString("FWU_OEM"), FwuMonitorInterface.NOTI_LEVEL.ERROR);
                return false;
            }
        } catch (Exception ex) {
            Log.info(CLASS_NAME, ex.getMessage());
        }
        return true;
    }

    /**
     * Called only after checkBeforeUpgrade has passed, just before the task is queued.
     */
    private void preUpgradeSetup(String type) {
        developerConfiguration.update();

        switch (type.toUpperCase()) {
            case "USBHID":
                // ZIPUSART is registered with the same HID-upgrading counter as USBHID.
                Model.getInstance().getCommonData().addUpgradingHID();
                break;
            case "ZIPUSART":
                Model.getInstance().getCommonData().addUpgradingHID();
                break;
            case "ETH":
                // Resolves the host again instead of reusing iPString, and stores the matching
                // socket connection line.
                selectedConnection = HHRSocket.getConnectionLineByIp(getHost());
                break;
            default:
                break;
        }
    }

    /**
     * Only an empty host is rejected; the type argument is not used.
     */
    private boolean isValidETH(String type, String host) {
        if (host.isEmpty()) {
            tabMonitor.showNotification(LRes.getString("FWU_INVALID_CONN"), 
                    LRes.getString("FWU_HOST_SEL"), FwuMonitorInterface.NOTI_LEVEL.WARNING);
            return false;
        }
        return true;
    }

    private boolean isValidUsbHid(String type) {
        return false;
    }

    /**
     * Starts the shared USB HID finder. Its callbacks keep pidHidString current, setting it to the
     * found PID or to null when the device is lost.
     */
    private void initHID() {
        try {
            usbHIDTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
                @Override
                public void hidFound(String pid) {
                    Log.info(CLASS_NAME, "hidFound: " + pid);
                    pidHidString = pid;
                }

                @Override
                public void hidLose() {
                    Log.info(CLASS_NAME, "hidLose");
                    pidHidString = null;
                }
            }, true);
            // Set to suspended-find right after activation.
            usbHIDTask.setSuspendFind(true);
        } catch (Exception t) {
            tabMonitor.setMonitor(t.getMessage(), FwuMonitorInterface.STATUS.FAIL);
            t.printStackTrace();
        }
    }

    /**
     * Each element is found by its id plus the tab id, and a missing element is skipped through
     * ifPresent, except the RS232 button, which comes from upgradeButtonItems and must exist. Can
     * be called again after a language change because it overwrites text in place.
     */
    public void translateTab() {
        if (PAGE_ELEMENT == null) {
            return;
        }
        
        // Inside the drag-and-drop area, the first header, link and span found get the header,
        // file-type and "or" texts.
        PAGE_ELEMENT.findElementById("drag_drop_page_" + id).ifPresent(pageElement -> {
            pageElement.findElementByTagName("header")
                    .ifPresent(headerElement -> headerElement.textContent(LRes.getString("FIRMWARE_UPGRADE_HEADER")));
            
            pageElement.findElementByTagName("a")
                    .ifPresent(fileTypesElement -> fileTypesElement.textContent(LRes.getString("FIRMWARE_UPGRADE_FILE_TYPES")));
            
            pageElement.findElementByTagName("span")
                    .ifPresent(orElement -> orElement.textContent(LRes.getString("FIRMWARE_UPGRADE_OR")));
            
            pageElement.findElementById("btnLoadFile_" + id)
                    .ifPresent(btnElement ->
                            btnElement.findElementByTagName("a").ifPresent(btnTextElement ->
                                    btnTextElement.textContent(LRes.getString("FIRMWARE_UPGRADE_BTN_LOAD"))));
            
            pageElement.findElementById("inputTestLoadFile_" + id)
                    .ifPresent(inputElement ->
                            inputElement.attributes().put("placeholder", LRes.getString("FIRMWARE_UPGRADE_INPUT_PLACEHOLDER")));
            
            pageElement.findElementById("btnTestLoadFile_" + id)
                    .ifPresent(loadBtnElement ->
                            loadBtnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_BTN_TEST_LOAD")));
            
            pageElement.findElementById("btnSaveMacro_" + id)
                    .ifPresent(macroBtnElement ->
                            macroBtnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_BTN_SAVE_MACRO")));
        });
        
        PAGE_ELEMENT.findElementById("btnFWUSearchFirmware_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_BTN_SEARCH")));
        
        PAGE_ELEMENT.findElementById("inputFWUSearchFirmware_" + id)
                .ifPresent(btnElement ->
                        btnElement.attributes().put("placeholder", LRes.getString("FIRMWARE_UPGRADE_INPUT_SEARCH")));
        
        // Looked up by class rather than by id, so every matching element inside PAGE_ELEMENT is
        // updated, not only this tab's.
        PAGE_ELEMENT.findElementsByClassName("label_load_file_btn")
                .forEach(btnElement -> btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_BTN_LOAD")));
        
        PAGE_ELEMENT.findElementById("inputFWULoadDFWFile_" + id)
                .ifPresent(btnElement ->
                        btnElement.attributes().put("placeholder", LRes.getString("FIRMWARE_UPGRADE_INPUT_LOAD")));
        
        PAGE_ELEMENT.findElementById("lblFWUDeviceTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_DEVICE")));
        
        PAGE_ELEMENT.findElementById("lblFWUSwReleaseTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_SW_RELEASE")));
        
        PAGE_ELEMENT.findElementById("lblFWUBootVersionTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_BOOT_VERSION")));
        
        PAGE_ELEMENT.findElementById("lblFWUPIDTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_PID")));
        
        PAGE_ELEMENT.findElementById("lblFWUCheckPIDTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_CHECK_PID")));
        
        PAGE_ELEMENT.findElementById("lblFWUCheckUpgradeAppTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_APP")));
        
        PAGE_ELEMENT.findElementById("lblFWUCheckUpgradeBootTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_BOOT")));
        
        PAGE_ELEMENT.findElementById("lblFWUCheckUpgradeAppEthTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_ETH_APP")));
        
        PAGE_ELEMENT.findElementById("lblFWUCheckUpgradeBackupEthTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_ETH_BACKUP")));
        
        PAGE_ELEMENT.findElementById("lblFWUPackageUpdateTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("UPGRADE_FIRMWARE_OEM_PACKAGE_UPDATE")));
        
        PAGE_ELEMENT.findElementById("lblFWUPortTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_COM_PORT")));
        
        PAGE_ELEMENT.findElementById("btnFWUUpgradeViaUSB_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_USB")));
        
        // Unlike the other lookups, this one has no presence guard: the map entry and its button
        // element must both be present.
        upgradeButtonItems.get("configItem_rs232btn_" + id)
                .getButtonElement()
                .textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_RS232"));
        
        PAGE_ELEMENT.findElementById("btnFWUUpgradeViaRS232NonSTD_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_NON_RS232")));
        
        PAGE_ELEMENT.findElementById("lblSelectHostTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_HOST")));
        
        // Both host labels get the same FIRMWARE_UPGRADE_LBL_HOST text.
        PAGE_ELEMENT.findElementById("lblInputFWUHostTitle_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_HOST")));
        
        PAGE_ELEMENT.findElementById("firm_up_auto_ethernet_title_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_AUTO_TITLE")));
        
        PAGE_ELEMENT.findElementById("firm_up_manual_ethernet_title_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_MANUAL_TITLE")));
        
        PAGE_ELEMENT.findElementById("btnFWUUpgradeViaEthernet_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_ETH")));
        
        PAGE_ELEMENT.findElementById("btnFWURemoteUpgradeViaEthernet_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_LBL_REMOTE_UPGRADE_VIA_ETH")));
        
        PAGE_ELEMENT.findElementById("divContainValidString_" + id)
                .ifPresent(btnElement ->
                        btnElement.textContent(LRes.getString("FIRMWARE_UPGRADE_VALIDATE_INFO")));
    }



    
    /**
     * Missing elements are skipped silently through ifPresent. Repeated calls write into the same
     * maps and fields, overwriting entries that have the same id.
     */
    public void buildConfigItemMaps() {
        
        // Items are keyed by their id attribute. An item that repeats an id replaces the earlier
        // value but keeps the first one's place in iteration order.
        PAGE_ELEMENT.findElementById("config_content_" + id).ifPresent(e -> e.findElementsByClassName("fwu_item")
            .forEach(item -> upgradeConfigItems.put(item.attributes().get("id"), new UpgradeConfigItem(item, UpgradeItemType.CONFIG)))
        );
        
        // Developer configuration items only appear in developer mode
        if (isDeveloperMode) {
            // Developer items are added after the regular config items, so iteration order is
            // regular first, then developer.
            PAGE_ELEMENT.findElementById("dev_config_content_" + id).ifPresent(e -> e.findElementsByClassName("fwu_item")
                .forEach(item -> upgradeConfigItems.put(item.attributes().get("id"), new UpgradeConfigItem(item, UpgradeItemType.CONFIG)))
            );
        }
        
        // Right side put the output Config
        PAGE_ELEMENT.findElementById("releaseInfoTable_" + id).ifPresent(table -> table.findElementsByClassName("fwu_item")
            .forEach(tr -> upgradeReleaseInfoItems.put(tr.attributes().get("id"), new UpgradeConfigItem(tr, UpgradeItemType.RELEASE_INFO)))
        );
        
        // onUpgradeButtons later reads "configItem_rs232btn_" + id from this register, so it must
        // be filled before that call at the end of this method.
        PAGE_ELEMENT.findElementById("upgradeButtonItems_" + id).ifPresent(group -> group.findElementsByClassName("fwu_item")
            .forEach(btn -> upgradeButtonItems.put(btn.attributes().get("id"), new UpgradeConfigItem(btn, UpgradeItemType.UPGRADE_BUTTON)))
        );
        
        // Runs whether or not developer mode is on. It must come before the logging and timeout
        // setters below, which call into developerConfiguration.
        PAGE_ELEMENT.findElementById("dev_config_content_" + id).ifPresent(el -> developerConfiguration = new DeveloperConfiguration(id, el));
        PAGE_ELEMENT.findElementById("btnLoadFile_" + id).ifPresent(btnElement -> {
            // The listener is added only when the button has no click listeners yet, so calling
            // this method again does not stack handlers on this button.
            if (btnElement.eventListeners(EventType.CLICK, false).size() == 0) {
                btnElement.addEventListener(EventType.CLICK,
                    clickEvent ->   _lambda$buildConfigItemMaps$42(clickEvent), false
                );
            }
        });
        
        PAGE_ELEMENT.findElementById("inputTestLoadFile_" + id).ifPresent(btnElement -> {
            mJxElementInputTestLoadFile = btnElement;
        });
        
        PAGE_ELEMENT.findElementById("btnTestLoadFile_" + id).ifPresent(btnElement -> {
            if (btnElement.eventListeners(EventType.CLICK, false).size() == 0) {
                btnElement.addEventListener(EventType.CLICK,
                    clickEvent ->   _lambda$buildConfigItemMaps$45(clickEvent), false
                    );
            }
        });
        
        PAGE_ELEMENT.findElementById("btnSaveMacro_" + id).ifPresent(btnElement -> {
            btnElement.addEventListener(EventType.CLICK,
                clickEvent ->   _lambda$buildConfigItemMaps$47(clickEvent), false
            );
        });
        
        PAGE_ELEMENT.findElementById("inputFWULoadDFWFile_" + id).ifPresent(btnElement -> {
            mJxElementInputLoadFile = btnElement;
        });
        
        PAGE_ELEMENT.findElementById("lblFWUDevice_" + id).ifPresent(btnElement -> {
            mJxElementLblDevice = btnElement;
            // The device label starts disabled.
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("lblFWUSwRelease_" + id).ifPresent(btnElement -> {
            mJxElementLblSwRelease = btnElement;
        });
        
        PAGE_ELEMENT.findElementById("tabName_" + id).ifPresent(tabElement -> {
            mJxElementTabName = tabElement;
        });
        
        PAGE_ELEMENT.findElementById("lblFWUBootVersion_" + id).ifPresent(btnElement -> {
            mJxElementLblBootVersion = btnElement;
        });
        
        PAGE_ELEMENT.findElementById("lblFWUPID_" + id).ifPresent(btnElement -> {
            mJxElementLblPID = btnElement;
        });


        PAGE_ELEMENT.findElementById("info_dir_" + id).ifPresent(el -> {
            mElementDir = el;
        });
        
        // The next five lookups hand each developer setting element to developerConfiguration.
        // They run in every mode, even though the group holding them is hidden outside developer
        // mode.
        PAGE_ELEMENT.findElementById("config_ele_logging_" + id).ifPresent(btnElement -> {
            developerConfiguration.setElementLogging(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("config_ele_line_timeout_" + id).ifPresent(btnElement -> {
            developerConfiguration.setElementHDLTimeout(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("config_ele_final_line_timeout_" + id).ifPresent(btnElement -> {
            developerConfiguration.setElementHDLFinalLineTimeout(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("config_ele_submit_timeout_" + id).ifPresent(btnElement -> {
            developerConfiguration.setElementSubmitUpdaterTimeout(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("config_ele_verify_status_" + id).ifPresent(btnElement -> {
            developerConfiguration.setElementVerifyStatusTime(btnElement);
        });
        
        // Outside developer mode the developer group and the save-macro button are hidden. Their
        // elements and listeners, registered above, are still in place.
        PAGE_ELEMENT.findElementById("dev_config_group_" + id).ifPresent(devGroup -> {
            if (!isDeveloperMode) hideElement(devGroup);
        });
        PAGE_ELEMENT.findElementById("btnSaveMacro_" + id).ifPresent(macroElement -> {
            if (!isDeveloperMode) hideElement(macroElement);
        });
        
        PAGE_ELEMENT.findElementById("input_bulk_transfer_" + id).ifPresent(el -> {
            element_inputBulkTransfer = el;
            // Reacts to changes of the bulk-transfer input through its change event, which fires
            // when the user commits a new value.
            element_inputBulkTransfer.addEventListener(EventType.CHANGE,
                changeEvent -> _lambda$buildConfigItemMaps$63(changeEvent), false);
        });
        
        PAGE_ELEMENT.findElementById("inputFWUCheckVERSION_" + id).ifPresent(btnElement -> {
            mJxElementInputCheckVersion = btnElement;
        });
        
        PAGE_ELEMENT.findElementById("inputFWUPackageUpdate_" + id).ifPresent(btnElement -> {
            mJxElementInputFWUPackageUpdate = btnElement;
        });
        
        // The four upgrade-part checkboxes all start disabled.
        PAGE_ELEMENT.findElementById("inputFWUCheckUpgradeApp_" + id).ifPresent(btnElement -> {
            mJxElementInputCheckApp = btnElement;
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("inputFWUCheckUpgradeBoot_" + id).ifPresent(btnElement -> {
            mJxElementInputCheckBoot = btnElement;
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("inputFWUCheckUpgradeAppEth_" + id).ifPresent(btnElement -> {
            mJxElementInputCheckAppEth = btnElement;
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("inputFWUCheckUpgradeBackupEth_" + id).ifPresent(btnElement -> {
            mJxElementInputCheckBackupEth = btnElement;
            disableElement(btnElement);
        });
        
        // Runs last because onUpgradeButtons needs upgradeButtonItems, which is filled above.
        onHostSelection();
        onUpgradeButtons();
    }

    /**
     * Each call rebuilds the select from scratch in this order: remove the old options, clear and
     * reload the port list, add the default entry, then add one option per port or detected
     * device. portNameToDevId is not cleared here, so its entries from earlier calls remain.
     * Example: with portNames {"COM1","COM3"} and a detected device reporting "COM3", COM1 shows
     * its bare name unselected, while COM3 shows the device's name and connection, is marked
     * selected, and maps to that device.
     */
    public void initializePortSelectionElement() {
        PAGE_ELEMENT.findElementById("selectFWUPort_" + id).ifPresent(btnElement -> {

            mJxElementSelectPort = btnElement;
            // Clear everything before update for new content
            mJxElementSelectPort.children().forEach(item -> {
                // Every existing option is removed, so old entries never mix with the new list.
                mJxElementSelectPort.removeChild(item);
            });
            
            // 0: Clear stored list of connectable ports
            HHRSerialUtility.clearPortList();
            // 1: Read the machine's COM ports into the port list
            ConnectionLine.readParamList();
            
            // 2: Insert default item
            addSelectOption(mJxElementSelectPort, "", LRes.getString("FIRMWARE_UPGRADE_LBL_DEFAULT_COM_PORT"), true);
            
            // 3a: Add PortDev for RS232, Ethernet
            if (!usingFWFileType().equals(FirmwareType.DAT)) {
                // The serial branch is used for every firmware type except DAT.
                for (int i = 0 ; i < ConnectionLine.portNames.length ; i++ ){
                    
                    // Text displayed in the UI select list, replaced by the device info if a device is found on the port
                    String portSelectDisplay = ConnectionLine.portNames[i];
                    
                    Boolean defaultSelection = false;
                    // If the detected list is null or empty, each port keeps its bare name and
                    // stays unselected.
                    if (DeviceConnectionDetectAndMonitor.detectedDevIdList != null && DeviceConnectionDetectAndMonitor.detectedDevIdList.size() > 0) {
                        for (int j = 0 ; j < DeviceConnectionDetectAndMonitor.detectedDevIdList.size() ; j++) { 
                            
                            List<DeviceId> listTmp = new ArrayList<>(DeviceConnectionDetectAndMonitor.detectedDevIdList.values());
                            DeviceId id = listTmp.get(j);
                            // Exact, case-sensitive text match. If several devices report the same
                            // port, the last one in iteration order sets both the label and the
                            // map entry.
                            if (portSelectDisplay.contentEquals(id.getPortName())) {
                                // Insert the device model, SW Ver.
                                portSelectDisplay = id.getNameAndConnection();
                                defaultSelection = true;
                                // The key is the raw port name, the same value the option carries,
                                // not the display text.
                                portNameToDevId.put(ConnectionLine.portNames[i], id);
                            }
                        }
                    }
                    
                    // The option value is always the port name; only the visible text changes when
                    // a device is found.
                    addSelectOption(mJxElementSelectPort, ConnectionLine.portNames[i], portSelectDisplay, defaultSelection);

                }
            } 
            else {
                // 3b: Add PortDev for USB-OEM devices
                LinkedHashMap<String, DeviceId> detectedOEMs = DeviceConnectionDetectAndMonitor.getDetectedOEMs();
                if (detectedOEMs != null && detectedOEMs.size() > 0) {
                    
                    Set<String> keys = detectedOEMs.keySet();
                    for (String key: keys) {
                        // Each map key becomes both the option value and the portNameToDevId key.
                        // Every detected OEM device is added with the selected flag.
                        DeviceId id = detectedOEMs.get(key);
                        // The text is product name, firmware release and a "[USB-OEM]" suffix. For
                        // example, product "X" with release "1.2" shows "X 1.2 [USB-OEM]".
                        String portSelectDisplay = id.getProductName() + " " + id.getFirmwareRelease() + " [USB-OEM]";
                        portNameToDevId.put(key, id);
                        addSelectOption(mJxElementSelectPort, key, portSelectDisplay, true);
                    }
                }
                
            }
            
            if (portChangeListener != null) {
                // Removal needs the same listener instance and capture flag that were used when it
                // was added.
                mJxElementSelectPort.removeEventListener(EventType.CHANGE, portChangeListener, false);
            }
            
            portChangeListener = new Observer<Event>() {
                @Override
                public void on(Event event) {
                    try {
                        // Pauses the handling thread for 100 ms before the selection is processed.
                        Thread.sleep(100);
                        selectPortOptionClick();
                    }
                    catch (Exception e) {
                        // Any failure, including an interrupted sleep, is logged and not rethrown.
                        Log.error(CLASS_NAME, e.getMessage());
                    }
                }
            };
            
            mJxElementSelectPort.addEventListener(EventType.CHANGE, portChangeListener , false);
            
        });    
    }
    
    /**
     * Empties the host drop-down and disables it. No options are added here.
     */
    private void onHostSelection() {
        PAGE_ELEMENT.findElementById("selectFWUHost_" + id).ifPresent(btnElement -> {

            mElementSelectHost = btnElement;
            mElementSelectHost.children().forEach(item -> {
                mElementSelectHost.removeChild(item);
            });
            disableElement(btnElement);
        });    
    }
    
    /**
     * Each button registers its click handler first and is then disabled, so the buttons start
     * unusable.
     */
    private void onUpgradeButtons() {
        PAGE_ELEMENT.findElementById("btnFWUUpgradeViaUSB_" + id).ifPresent(btnElement -> {
            mJxElementBtnUpgradeViaUSB = btnElement;
            
            mJxElementBtnUpgradeViaUSB.addEventListener(EventType.CLICK,
                    clickEvent -> _lambda$onUpgradeButtons$75(clickEvent),
                    false
                );
            
            disableElement(btnElement);
        });
        
        // Unlike the other buttons, this one comes from the upgradeButtonItems register, not from
        // a direct page lookup. The element is captured and passed to its handler.
        Element rs232Btn = upgradeButtonItems.get("configItem_rs232btn_" + id).getButtonElement();
        rs232Btn.addEventListener(EventType.CLICK, 
                clickEvent -> _lambda$onUpgradeButtons$78(rs232Btn, clickEvent),
                false
            );
        
        PAGE_ELEMENT.findElementById("btnFWUUpgradeViaRS232NonSTD_" + id).ifPresent(btnElement -> {
            mJxElementBtnUpgradeViaRS232NonSTD = btnElement;
            
            mJxElementBtnUpgradeViaRS232NonSTD.addEventListener(EventType.CLICK,
                    clickEvent -> _lambda$onUpgradeButtons$80(clickEvent),
                    false
                );
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("inputFWUHost_" + id).ifPresent(btnElement -> {
            mJxElementInputHost = btnElement;
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("btnFWUUpgradeViaEthernet_" + id ).ifPresent(btnElement -> {
            mJxElementBtnUpgradeViaEth = btnElement;
            
            Log.info(CLASS_NAME, ">>>>>> btnFWUUpgradeViaEthernet is found <<<<<<<");
            
            mJxElementBtnUpgradeViaEth.addEventListener(EventType.CLICK,
                    clickEvent -> _lambda$onUpgradeButtons$84(clickEvent),
                false
                );
            disableElement(btnElement);
        });
        
        PAGE_ELEMENT.findElementById("btnFWURemoteUpgradeViaEthernet_" + id ).ifPresent(btnElement -> {
            mJxElementBtnRemoteUpgradeViaEth = btnElement;
            
            Log.info(CLASS_NAME, ">>>>>> btnFWURemoteUpgradeViaEthernet is found <<<<<<<");
            
            mJxElementBtnRemoteUpgradeViaEth.addEventListener(EventType.CLICK,
                    clickEvent -> _lambda$onUpgradeButtons$87(clickEvent),
                false
                );
            disableElement(btnElement);
        });

    }
    
    /**
     * Opens a modal monitor, then returns at once while the task runs on the shared executor. Any
     * Throwable becomes a FAIL status with its message, and the finally block always closes the
     * monitor. A null message shows "Working...".
     */
    private void runAsyncWithProgress(String initialMessage, Runnable task) {
        JmProgressMonitor localMonitor = ProgressUtil.createModalProgressMonitor(jFrameMain, true, false);
        localMonitor.setCurrent(initialMessage != null ? initialMessage : "Working...");
        Model.getInstance().getFirmwareUpgradePage().fwuController.executorService.submit(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                tabMonitor.setMonitor(t.getMessage(), FwuMonitorInterface.STATUS.FAIL);
                t.printStackTrace();
            } finally {
                ProgressUtil.stopMonitor(localMonitor);
            }
        });
    }
    
    /**
     * The pre-check runs under the monitor, and the monitor closes before upgradeTask starts.
     * upgradeTask then runs on the same worker thread with no monitor and no catch of its own. It
     * runs even when preCheck threw, after that failure has been reported.
     */
    private void runAsyncWithProgressThenUpgrade(String initialMessage, Runnable preCheck, Runnable upgradeTask) {
        JmProgressMonitor localMonitor = ProgressUtil.createModalProgressMonitor(jFrameMain, true, false);
        localMonitor.setCurrent(initialMessage != null ? initialMessage : "Working...");
        Model.getInstance().getFirmwareUpgradePage().fwuController.executorService.submit(() -> {
            try {
                preCheck.run();
            } catch (Throwable t) {
                tabMonitor.setMonitor(t.getMessage(), FwuMonitorInterface.STATUS.FAIL);
                t.printStackTrace();
            } finally {
                ProgressUtil.stopMonitor(localMonitor);
            }
            
            // A throw here is not caught in this method; submit stores it in the returned Future,
            // which is not kept.
            upgradeTask.run();
        });
    }
    
    // Progress monitor for RS232 upgrades, with manual reset and stop listeners to cancel the upgrade in progress
    private void runAsyncWithProgressRS232(String initialMessage, Runnable task) {        
        // Stored in the field rather than a local so the reset and stop callbacks and the finally
        // block all reach the same monitor.
        progressMonitor = ProgressUtil.createModalProgressMonitorManualReset(jFrameMain, Integer.MAX_VALUE, true, 200, true, false, true);
        
        // A manual reset raises two flags: isManualReset keeps the finally block from closing the
        // monitor, and isSinglePortSearchFinish marks the single-port search as finished.
        progressMonitor.setOnManualReset(() -> {
            try {
                // Mark manual set of the flag and stop for both status
                isManualReset = true;
                DeviceConnectionDetectAndMonitor.isSinglePortSearchFinish = true;
            }
            catch (Exception ex) {
                // Logged through the platform System.Logger with no message text, only the
                // exception.
                System.getLogger(FwuTab.class.getName()).log(System.Logger.Level.ERROR, (String) null, ex);
            }
            
        });
        
        progressMonitor.setOnStop(() -> {
            // The search is marked finished before stopUpgrade runs, so the flag is set even if
            // stopUpgrade is interrupted.
            DeviceConnectionDetectAndMonitor.isSinglePortSearchFinish = true;
            try {
                stopUpgrade(LRes.getString("FWU_CON_REFUSE"));
            }
            catch (InterruptedException ex) {
                // An interruption during stopUpgrade is logged at info level and not rethrown.
                Log.info(CLASS_NAME, ex.getMessage());
            }
        });
        
        progressMonitor.setCurrent(initialMessage != null ? initialMessage : "Working...");
        Model.getInstance().getFirmwareUpgradePage().fwuController.executorService.submit(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                tabMonitor.setMonitor(t.getMessage(), FwuMonitorInterface.STATUS.FAIL);
                t.printStackTrace();
            } finally {
                // A manually reset monitor is not stopped here
                if (!isManualReset) {
                    // Reached after success or failure. It is skipped only when a manual reset
                    // happened during this task.
                    ProgressUtil.stopMonitor(progressMonitor);
                }
            }
        });
    }
    
    /**
     * Compares the executor's active thread count with a fixed limit. For example, 4 active
     * threads give true and 3 give false.
     */
    private boolean isFullThreadPool() {
        int max = 4;
        int size = Model.getInstance().getFirmwareUpgradePage().fwuController.executorService.getActiveCount();
        
        Log.info(CLASS_NAME, "Pool size: " + size + "/" + max);
        
        if (size >= max ) {
            return true;
        }
        
        return false;
    }

    /**
     * Waits for firmware data and then for a HID device PID, showing help text that depends on the
     * firmware, and starts the upgrade once the PID appears; the finally block releases the HID
     * device on every exit, including cancel.
     */
    private void startUSBHID() {
        selectedPortType = PORT_TYPE.USB_HID;

        // Lets the USB HID task search for a device; every cancel path below turns the search off
        // again before returning.
        usbHIDTask.setSuspendFind(false);
        //wait for firmwareData filled
        while (firmwareData == null) {
            try {
                Thread.sleep(500);
            } catch (Exception x) {
                tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
                x.printStackTrace();
            }
        }
        progressMonitor = ProgressUtil.createModalProgressMonitor(jFrameMain, true, false);
        try {
            try {

                // Branch order matters: a non-blank reset_label wins even when isMuseo is also
                // true.
                if (StringUtils.isNotBlank(firmwareData.reset_label)) {
                    progressMonitor.setCurrent(LRes.getString("FIRMWARE_USB_HELP2"));
                } else if (firmwareData.isMuseo) {
                    String helptext = LRes.getString("FIRMWARE_USB_CABLE_RESET_HELP");
                    ImageIcon helpImage = new ImageIcon(JUtil.getFirmware_Upgrade());

                    Thread.sleep(200);
                    progressMonitor.img = helpImage;
                    // The cable-reset help is shown only if no device has been found yet; if a PID
                    // is already known, the loop below exits at once.
                    if (pidHidString == null) {
                        progressMonitor.setCurrent(helptext);
                    }
                    // This branch polls the modal progressMonitor's stop flag, while the general
                    // wait below polls tabMonitor's.
                    while (pidHidString == null) {
                        if (progressMonitor.isStopped()) {
                            usbHIDTask.setSuspendFind(true);
                            return;
                        }
                        Thread.sleep(500);
                    }
                    if (pidHidString != null) {
                        ProgressUtil.stopMonitor(progressMonitor);
                        countinueUpgrade(true, true, false);
                    }
                    // Returns so the general wait below never runs for this branch; the finally
                    // block still releases the device.
                    return;
                } else {
                    progressMonitor.setCurrent(LRes.getString("FIRMWARE_USB_HELP"));
                }

                // Polls every 500 ms until a PID is known; a stop on tabMonitor closes the modal
                // monitor and suspends the search.
                while (pidHidString == null) {
                    if (tabMonitor.isStopped()) {
                        ProgressUtil.stopMonitor(progressMonitor);
                        usbHIDTask.setSuspendFind(true);
                        return;
                    }
                    Thread.sleep(500);
                }

                countinueUpgrade(true, true, false);

            } catch (Exception x) {
                tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
                x.printStackTrace();
            }
        } catch (Throwable e) {
            // errors are swallowed; the cleanup below still runs
        } finally {
            // Runs after every path, including the early returns, so the monitor always closes and
            // the device is always taken off the in-use list.
            ProgressUtil.stopMonitor(progressMonitor);

            HidDevice removeDevice = usbHIDTask.getHidDevice();
            FwuController.removeItem_hidDevicesInUse(removeDevice);
            Model.getInstance().getCommonData().removeUpgradingHID();
        }
    }


    /**
     * Takes the selected COM port from the page and continues the upgrade with the standard RS232
     * flags; a missing selection is reported as FAIL.
     */
    private void startRS232STD() {
        selectedPortType = PORT_TYPE.RS232_STD;

        if (isManualReset) {
            progressMonitor = ProgressUtil.createModalProgressMonitor(jFrameMain, true, false);
            // The stop handler reports a connection-refused message through stopUpgrade; an
            // interrupt there is only logged.
            progressMonitor.setOnStop(() -> {
                try {
                    stopUpgrade(LRes.getString("FWU_CON_REFUSE"));
                } catch (InterruptedException ex) {
                    Log.info(CLASS_NAME, ex.getMessage());
                }
            });
        }
        // Get selected com port
        try {
            try {
                SelectElement selectElement = (SelectElement) mJxElementSelectPort;
                // If several options are selected, the last one wins; if none is, portString keeps
                // its earlier value.
                selectElement.options().forEach(optionElement -> {
                    if (optionElement.isSelected()) {
                        portString = optionElement.attributes().get("value");
                    }
                });

                // Treats null, empty, or a placeholder whose upper-cased text contains "SELECT"
                // (for example "Select port") as no choice.
                if ((portString == null) || (portString.isEmpty()) || (portString.toUpperCase().contains("SELECT"))) {
                    throw new Exception("Please select a port connection !");
                } else {
                    countinueUpgrade(false, true, false);
                }
            } catch (Exception x) {
                tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
                return;
            }
        } catch (Throwable e1) {
            // errors are swallowed
        }
    }

    // Using Zip USART Basic Updater tool to upgrade FW
    private void startZipUSART() {
        // Stays null until the updater starts, so the finally block destroys a process only when
        // one was launched.
        Process process = null;
        boolean bIsOK = false;

        // Builds a command line for the BasicUpdater executable from the selected port, serial
        // settings, package file and package-type checkbox. It then reads the process output line
        // by line to drive the progress bar and decide pass or fail.
        tabMonitor.setMonitor(LRes.getString("UPGRADE_FIRMWARE_OEM_WAIT_FW_UPGRADING"));
        try {
            boolean bStopButton;
            SelectElement selectNonRs232Element = (SelectElement) mJxElementSelectPort;
            // Captures both the option value and its visible text; the comparison below uses both.
            selectNonRs232Element.options().forEach(optionElement -> {
                if (optionElement.isSelected()) {
                    portString = optionElement.attributes().get("value");
                    portStringHtml = optionElement.textContent();
                }
            });
            if ((portString == null) || (portString.isEmpty()) || (portString.toUpperCase().contains("SELECT"))) {
                throw new Exception(LRes.getString("UPGRADE_FIRMWARE_OEM_SELECT_PORT_CONNECTION"));
            } else {
                // Refuses the port if any managed device's connection line contains portString, so
                // the updater never opens a port already in use.
                List deviceList = DeviceManagerList.get().getDeviceManagerList();
                for (int i = 0; i < deviceList.size(); i++) {
                    DeviceManager deviceManager = (DeviceManager) deviceList.get(i);
                    Connection connection = deviceManager.getConnection();
                    String connectionLine = connection.getConnectionLine();
                    if (connectionLine.contains(portString)) {
                        throw new Exception(LRes.getString("UPGRADE_FIRMWARE_OEM_CHECK_PORT_USING"));
                    }
                }
            }
            boolean checkInputFWUPackageUpdate = false;
            if (mJxElementInputFWUPackageUpdate != null) {
                checkInputFWUPackageUpdate = getElementCheck(mJxElementInputFWUPackageUpdate);
            }

            List<String> commandBasicUpdater = new ArrayList<String>();
            // The executable path is built from the working directory with Windows separators;
            // "-i" names the interface.
            commandBasicUpdater.add(System.getProperty("user.dir") + "\\BasicUpdater\\BasicUpdater.exe");
            commandBasicUpdater.add("-i");
            commandBasicUpdater.add(portString);
            // For "Usb" no baud settings are added, and the "-t pkg" option below is skipped too.
            if (!portString.equals("Usb")) {
                // When the option's value and text match, the baud rate comes from the page select
                // and fixed "8 0 1" settings are added; for example a selected "115200" yields
                // "-b" "115200 8 0 1".
                if (portString.equals(portStringHtml)) {
                    PAGE_ELEMENT.findElementById("selectFWUBaudrate").ifPresent(selectFWUBaudrateElement -> {
                        SelectElement selectElementBaudrate = (SelectElement) selectFWUBaudrateElement;
                        selectElementBaudrate.options().forEach(optionElement -> {
                            if (optionElement.isSelected()) {
                                baudrateHtml = optionElement.textContent();
                                commandBasicUpdater.add("-b");
                                commandBasicUpdater.add(baudrateHtml + " " + "8 0 1");
                            }
                        });
                    });
                } else {
                    if (DeviceConnectionDetectAndMonitor.detectedDevIdList != null) {
                        for (int j = 0; j < DeviceConnectionDetectAndMonitor.detectedDevIdList.size(); j++) {
                            // Otherwise the settings come from the detected device whose port name
                            // equals portString.
                            List<DeviceId> listTmp = new ArrayList<DeviceId>(DeviceConnectionDetectAndMonitor.detectedDevIdList.values());
                            DeviceId id = listTmp.get(j);
                            if (portString.contentEquals(id.getPortName())) {
                                String portConnectionLine = id.getConnectionLine();
                                // Expects six colon-separated fields: index 2 is the baud rate, 3
                                // the parity letter, 4 the data bits and 5 the stop bits; any
                                // other field count adds no "-b" option.
                                String[] portParameters = portConnectionLine.split(":");
                                if (portParameters.length == 6) {
                                    String baudrate = portParameters[2];
                                    String dataBit = portParameters[4];
                                    String parity = portParameters[3];
                                    // Maps the parity letter to the updater's number: N or any
                                    // unknown letter becomes 0, O becomes 1, E becomes 2; for
                                    // example "9600", "E", "8", "1" yields "9600 8 2 1".
                                    switch (parity) {
                                        case "N":
                                            parity = "0";
                                            break;
                                        case "E":
                                            parity = "2";
                                            break;
                                        case "O":
                                            parity = "1";
                                            break;
                                        default:
                                            parity = "0";
                                            break;
                                    }
                                    String stopBit = portParameters[5];
                                    baudrate = baudrate + " " + dataBit + " " + parity + " " + stopBit;
                                    commandBasicUpdater.add("-b");
                                    commandBasicUpdater.add(baudrate);
                                    // Opening and then closing the port throws if it cannot be
                                    // opened, which aborts the upgrade before the process starts.
                                    SerialPort serialPort = new SerialPort(portString);
                                    serialPort.openPort();
                                    serialPort.closePort();
                                    serialPort = null;
                                    // Stops at the first detected device that matches the port.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (dfwFirmwareData == null) {
                throw new Exception(LRes.getString("UPGRADE_FIRMWARE_OEM_SELECT_FILE_FOR_UPGRADE"));
            } else {
                commandBasicUpdater.add("-p");
                commandBasicUpdater.add(dfwFirmwareData.getAbsolutePath());

            }

            // The package-type option is added only for serial ports whose checkbox is ticked.
            if (!portString.equals("Usb")) {
                if (checkInputFWUPackageUpdate == true) {
                    commandBasicUpdater.add("-t");
                    commandBasicUpdater.add("pkg");
                }
            }

            Log.info(CLASS_NAME, "Start Basic Updater to upgrade FW.");
            blockConnection();
            process = new ProcessBuilder(commandBasicUpdater).start();
            InputStream stdout = process.getInputStream();
            InputStreamReader stdoutReader = new InputStreamReader(stdout);
            BufferedReader reader = new BufferedReader(stdoutReader);

            String UPGRADE_DONT_REMOVE_CABLE = LRes.getString("UPGRADE_DONT_REMOVE_CABLE");
            // The process's stdin is used to answer the updater's repeat-update prompt.
            OutputStream stdin = process.getOutputStream();
            OutputStreamWriter stdinWriter = new OutputStreamWriter(stdin);
            BufferedWriter writer = new BufferedWriter(stdinWriter);
            String line;
            boolean checkStopProgress = false;
            bStopButton = false;
            // readLine blocks until a line arrives, so the stop check runs only between lines;
            // after the output ends, readLine returns null on every pass and only a stop ends the
            // loop.
            while (checkStopProgress == false) {
                if ((line = reader.readLine()) != null) {
                    Log.info(CLASS_NAME, line);
                    // Reads the percent between the first "[" and "]"; for example "Transferring [
                    // 42%]" gives " 42%", then " 42", then 42. Text that is not a number throws
                    // NumberFormatException and is reported as FAIL.
                    if (line.contains("Transferring")) {
                        String copy = line;
                        int percent;
                        int openBracket = copy.indexOf("[");
                        int closeBracket = copy.indexOf("]");
                        if (openBracket != -1 && closeBracket != -1) {
                            copy = copy.substring(openBracket + 1, closeBracket);
                            copy = copy.replace("%", "");
                            percent = Integer.parseInt(copy.trim());
                            tabMonitor.setLoader(percent);
                            tabMonitor.setTabPercentage(percent);
                        }
                        tabMonitor.setMonitor(UPGRADE_DONT_REMOVE_CABLE + "<br>" + line.replace("Transferring", LRes.getString("UPGRADE_FIRMWARE_OEM_TRANSFERRING")), FwuMonitorInterface.STATUS.PENDING, false);
                    } else if (line.contains("Update successful")) {
                        bIsOK = true;
                        checkStopProgress = true;
                    } else if (line.contains("Do you want to prefrom another update with the same package?")) {
                        writer.write("N" + "\n");
                        writer.flush();
                    } else if (line.toUpperCase().contains("FAILED")) {
                        checkStopProgress = true;
                        throw new Exception(line);
                    } else if (line.contains("Input package not found")) {
                        checkStopProgress = true;
                        throw new Exception(line);
                    } else if (line.contains("Generic error")) {
                        checkStopProgress = true;
                        throw new Exception(line);
                    } else if (line.contains("Transfer file error")) {
                        checkStopProgress = true;
                        throw new Exception(line);
                    } else if (line.contains("Updater execution error")) {
                        checkStopProgress = true;
                        throw new Exception(line);
                    } else if (line.contains("Unable to hook the bootloader")) {
                        checkStopProgress = true;
                        throw new Exception(line);
                    } else if (line.contains("Metadata parsing error")) {
                        checkStopProgress = true;
                        throw new Exception(line);
                    } else if (line.contains("Load archive error")) {
                        checkStopProgress = true;
                        throw new Exception(line);
                    } else if (line.contains("Rule checking error")) {
                        checkStopProgress = true;
                        throw new Exception(line);
                    } else if (line.contains("The package is incompatible with the current device")) {
                        checkStopProgress = true;
                        throw new Exception(line);
                    } else if (line.contains("Unknown Update result")) {
                        checkStopProgress = true;
                        throw new Exception(line);
                    } else if (line.toUpperCase().contains("EXIT")) {
                        checkStopProgress = true;
                        throw new Exception("Unknown Update result");
                    } else {
                        tabMonitor.setMonitor(LRes.getString("UPGRADE_FIRMWARE_OEM_WAIT_FW_UPGRADING"), FwuMonitorInterface.STATUS.PENDING, false);
                    }
                }

                bStopButton = tabMonitor.isStopped();
                if (bStopButton) {
                    checkStopProgress = true;
                }

                Thread.sleep(300);
            }
        } catch (Exception x) {
            tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
            x.printStackTrace();
        } finally {
            // The process is destroyed even after success, and the upgrading-HID flag is cleared
            // on every path.
            if (process != null) {
                process.destroy();
            }
            Model.getInstance().getCommonData().removeUpgradingHID();
        }
        // The outcome is decided after cleanup: only an "Update successful" line sets bIsOK.
        if (bIsOK) {
            String text = LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FIRST");

            tabMonitor.setMonitor(text, FwuMonitorInterface.STATUS.SUCCESS);
            tabMonitor.setState(FwuMonitor.STATE.UPGRADED_PASS);
        } else {
            tabMonitor.setState(FwuMonitor.STATE.UPGRADED_FAIL);
        }
    }

    /**
     * Shows the non-RS232 help text, reads the selected port, and continues with both flags false;
     * the monitor is closed on error and again in finally.
     */
    private void startRS232NonSTD() {
        selectedPortType = PORT_TYPE.RS232_NON_STD;

        progressMonitor = ProgressUtil.createModalProgressMonitor(jFrameMain, true, false);
        progressMonitor.setCurrent(LRes.getString("FIRMWARE_NORS232_HELP"));
        try {
            try {
                // Get selected com port
                SelectElement selectElement = (SelectElement) mJxElementSelectPort;
                selectElement.options().forEach(optionElement -> {
                    if (optionElement.isSelected()) {
                        portString = optionElement.attributes().get("value");
                    }
                });
                if ((portString == null) || (portString.isEmpty()) || (portString.toUpperCase().contains("SELECT"))) {
                    throw new Exception("Please select a port connection !");
                } else {
                    countinueUpgrade(false, false, false);
                }
            } catch (Exception x) {
                ProgressUtil.stopMonitor(progressMonitor);
                tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
                x.printStackTrace();
            }
        } catch (Throwable e1) {
            // errors are swallowed; the monitor is still stopped below
        } finally {
            ProgressUtil.stopMonitor(progressMonitor);
        }
    }


    /**
     * Resolves the target address and checks that it responds; if it does not, and the firmware is
     * not SWU, it polls a static recovery address for up to 50 s before continuing. withReset ends
     * false when that recovery path is taken.
     */
    private void startETH() {
        selectedPortType = PORT_TYPE.ETHERNET;

        boolean withReset = true;

        try {
            try {
                iPString = getHost();
                tabMonitor.setMonitor("[startETH] ip = " + iPString);
                usedIPString = iPString;
                if (!StringUtils.isEmpty(usedIPString)) {
                    Connection probeConnection;
                    try {
                        portString = HHRSocket.getConnectionLineByIp(usedIPString);
                        // DFW firmware opens the connection with false as the second argument;
                        // every other type uses true.
                        if (usingFWFileType().equals(FirmwareType.DFW)) {
                            probeConnection = Connection.get(portString, false);
                        } else {
                            probeConnection = Connection.get(portString, true);
                        }

                        // For DFW, an empty reply to the probe command clears usedIPString, which
                        // forces the recovery path below.
                        if (usingFWFileType().equals(FirmwareType.DFW)) {
                            Thread.sleep(1000);
                            String resp = probeConnection.sendReceive("$+$!");
                            if (StringUtils.isEmpty(resp)) {
                                usedIPString = "";
                            }
                        }
                        probeConnection.close();
                    } catch (Exception x) {
                        Log.info(CLASS_NAME, x.getMessage());
                        tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
                        usedIPString = "";
                    }
                }

                if (StringUtils.isEmpty(usedIPString) && !usingFWFileType().equals(FirmwareType.SWU)) {
                    withReset = false;
                    tabMonitor.setMonitor(LRes.getString("FIRMWARE_ETH_RECOVER"));

                    long time = System.currentTimeMillis();
                    long timeout = 50000; //ms

                    // The static address comes from the "staticIpAddress" resource, with the
                    // literal shown as the default.
                    String staticIp = ARes.getString("staticIpAddress", "192.168.187.31");
                    String conLine = HHRSocket.getConnectionLineByIp(staticIp);
                    Log.info(CLASS_NAME, "test connection to " + staticIp);

                    // Each attempt opens a socket, sends the echo frame and reads the reply; the
                    // first reply that yields a PID adopts the static address. The loop ends after
                    // 50 000 ms or when the user stops.
                    while ((System.currentTimeMillis() - time < timeout) && !tabMonitor.isStopped()) {
                        Connection con;
                        byte[] b;
                        byte[] pid;
                        try {
                            con = HHRSocket.getHHRSocket(conLine, 100);
                            con.sendBytes(HostFrame.ECHO_B);

                            b = con.receive();
                            if (b.length > 0) {
                                pid = DeviceFrame.getPID(b);
                                if (pid != null) {
                                    usedIPString = staticIp;
                                    break;
                                }
                            }
                        } catch (Exception x) {
                            // A failed attempt is only logged, and the loop keeps polling until
                            // the deadline or a stop.
                            Log.error(CLASS_NAME, x.getMessage());
                        }
                        Thread.sleep(50);
                    }
                }

                if (StringUtils.isEmpty(usedIPString)) {
                    stopUpgrade(LRes.getString("FWU_CON_REFUSE"));
                }

                // The connection line is rebuilt from the final address; an invalid line only
                // raises a notification, and countinueUpgrade is still called.
                portString = HHRSocket.getConnectionLineByIp(usedIPString);
                if ((portString == null) || (portString.isEmpty()) || (portString.toUpperCase().contains("SELECT"))) {
                    tabMonitor.showNotification("CONNECTION REQUIRE", "Please select a port connection !", FwuMonitorInterface.NOTI_LEVEL.INFO);
                }
                tabMonitor.setMonitor("[startETH] portString = " + portString);
                // The third flag is true only on this Ethernet path.
                countinueUpgrade(false, withReset, true);
            } catch (Exception x) {
                tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
            }
        } catch (Throwable e) {
            // errors are swallowed
        }
    }

    private String getHost() {
        String host = "";
        host = getElementText(mJxElementInputHost);
        if (host.contains(":")) {
            host = host.replace(":", "_port_");
        }
        if (host.isEmpty()) {
            SelectElement selectElement = (SelectElement) mElementSelectHost;
            selectElement.options().forEach(optionElement -> {
                if (optionElement.isSelected()) {
                    iPString = optionElement.attributes().get("value");
                    iPString = HHRSocket.getIp(iPString);
                }
            });
            host = iPString;
        }
        return host;
    }

    /**
     * Runs one upgrade with the current tab options and turns the boolean result into the
     * monitor's final state. Macro mode bypasses both the option handling and the result
     * reporting.
     */
    private void countinueUpgrade(boolean usb, boolean withReset,
                                 boolean ethernet) throws Exception {
        try {
            boolean bIsOK = false;


            if (isMacroEnable) {
                startUpgradeMacro(usb, withReset, ethernet);
                return;
            }

            // In developer mode the checkboxes and this tab's check-PID config item set the flags.
            // The item must exist under this tab id, otherwise get() returns null before
            // isInputElementChecked is called.
            if (isDeveloperMode) {
                isBootUpgraded = getElementCheck(mJxElementInputCheckBoot);
                mIsAppUpgraded = getElementCheck(mJxElementInputCheckApp);
                isEthAppUpgraded =
                        getElementCheck(mJxElementInputCheckAppEth);
                isEthBackupUpgraded =
                        getElementCheck(mJxElementInputCheckBackupEth);
                bCheckPid = upgradeConfigItems.get("configItem_checkPid_" +
                        id).isInputElementChecked();
            } else {
                // avoids developer settings if enabled from previous upgrades
                isBootUpgraded = false;
                mIsAppUpgraded = true;
                isEthAppUpgraded = false;
                isEthBackupUpgraded = false;
                bCheckPid = true;
            }


            // The branches report failure as false rather than throwing, so the outcome reaches
            // the pass/fail handling below. An unrecognised type leaves bIsOK false and marks the
            // upgrade as failed.
            switch (usingFWFileType()) {
                case DFW:

                    bIsOK = upgradeBlock(usb, withReset, ethernet);

                    break;

                case S37:

                    bIsOK = upgradeS37(usb, withReset, ethernet);

                    break;
                case SWU:

                    bIsOK = upgradeSWU(usb, withReset, ethernet);

                    break;
                case DAT:
                    bIsOK = upgradeDAT();
                    break;
                default:
                    break;
            }

            if (bIsOK) {
                // Report the success on the tab monitor
                String text;

                // Because the type is tested first, firmwareData is read only for DFW files. A
                // non-Museo HID keyboard DFW upgrade over USB gets its own success message.
                if (usingFWFileType().equals(FirmwareType.DFW) && !firmwareData.isMuseo && usb &&
                    firmwareData.usb_kbd) {
                    text =
                        LRes.getString("UPGRADE_OK_FIRMWARE_HID_LABEL");
                } else if (ChromiumEngine.getInstance().IsDeveloperMode() &&
                    firmwareData != null &&
                    firmwareData.blockUpgradeFinalStatus != null &&
                    !firmwareData.blockUpgradeFinalStatus.isEmpty()) {

                    text = LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FIRST");
                    for (int i = 0; i < firmwareData.blockUpgradeFinalStatus.size(); i++) {
                        text += firmwareData.blockUpgradeFinalStatus.get(i);
                    }
                    text +=  LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_LAST");
                } else {
                    // In every other case only the FIRST label is shown.
                    text =
                        LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FIRST");
                }

                tabMonitor.setTabPercentage(100);
                tabMonitor.setLoader(100);
                tabMonitor.setMonitor(text, FwuMonitorInterface.STATUS.SUCCESS);
                tabMonitor.setState(FwuMonitor.STATE.UPGRADED_PASS);




            } else {
                tabMonitor.setState(FwuMonitor.STATE.UPGRADED_FAIL);

            }
        } finally {
            // The per-block status list is cleared in finally, even after a failure or an
            // exception, so the next run's success text cannot show this run's blocks.
            if (firmwareData != null &&
                firmwareData.blockUpgradeFinalStatus != null) {
                firmwareData.blockUpgradeFinalStatus.clear();
            }
        }
    }



    /**
     * Upgrades an FRS device from the SWU file and returns whether the upgrader reported success.
     */
    private boolean upgradeSWU(boolean usb, boolean withReset, boolean ethernet) throws Exception {
        boolean bIsOK = false;
        UpgradeFirmwareSWU upgradeSWU = null;

        try {
            DeviceId devId = null;
            if (ethernet) {
                // Rediscover -- check the state of the connection before proceeding
                List devices = Connection.searchDeviceFRS(this.portString);
                if (!devices.isEmpty()) {
                    devId = (DeviceId) devices.get(0);
                }
            } else {
                // Rediscover -- make sure the devItem is retrieved fresh
                devId = this.portNameToDevId.getOrDefault(this.portString,
                    null);
            }

            // The device cannot be found.
            if (devId == null) {
                stopUpgrade(LRes.getString("FIRMWARE_UPGRADE_NONE_DETECTED_ERROR"));
            }

            // Only FRS devices accept SWU files; other devices get the SWU-HHS failure message.
            if (devId.isFRS()) {
                upgradeSWU = new UpgradeFirmwareSWU(devId, swuFirmwareData,
                        this.developerConfiguration);
            } else {
                stopUpgrade(LRes.getString("FIRMWARE_UPDATE_SWU_HHS_FAIL"));
            }

            // As in the S37, 2D and linear routines, the connection is blocked only after the
            // device has been confirmed and just before the transfer.
            blockConnection();

            bIsOK = upgradeSWU.upgrade(this.tabMonitor);

        } catch (Exception x) {
            // Any exception is shown on the monitor as FAIL with its message, and bIsOK stays
            // false.
            this.tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
        } finally {
            System.gc();
            this.pidHidString = null;
            // Returning from finally discards any exception from the try or the catch, so callers
            // only ever receive the boolean despite the throws clause.
            return bIsOK;
        }
    }



    /**
     * Sends a DAT file through DlrmusController to the device on currentPortSelected, passing the
     * list of detected OEM devices. Any exception is logged and yields false.
     */
    private boolean upgradeDAT() {
        boolean ok = false;

        DlrmusController dlrmusController = new DlrmusController();

        DeviceId deviceId = portNameToDevId.getOrDefault(currentPortSelected,
            null);
        try {
            if (deviceId == null) {
                stopUpgrade(LRes.getString("FIRMWARE_UPGRADE_NONE_DETECTED_ERROR"));
            }

            // DAT upgrade is only allowed on USB-OEM devices.
            if (!deviceId.isOEMDevice()) {
                stopUpgrade("DAT upgrade only supports USB-OEM device!");
            }

            ok = dlrmusController.upgradeDAT(deviceId,
                datFirmwareData.getAbsolutePath(), tabMonitor,
                DeviceConnectionDetectAndMonitor.getDetectedOEMs());
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
        return ok;
    }

    /**
     * Upgrades from S37 data through the FRS or HHS upgrader, chosen by device type, and
     * optionally uses bulk transfer.
     */
    private boolean upgradeS37(boolean usb, boolean withReset,
                               boolean ethernet) throws Exception {
        boolean bIsOK = false;
        UpgradeFirmwareS37 upgradeS37 = null;

        // Relies on bCheckPid having been set by countinueUpgrade for this run.
        s37FirmwareData.checkPid = bCheckPid;

        boolean isChecked_bulkTransfer = false;
        boolean isSupportedBulkTransfer = false;

        // Looked up before the try. Over Ethernet, a device found by the fresh search replaces
        // this value; otherwise the mapped value stays.
        DeviceId devId = this.portNameToDevId.getOrDefault(this.portString,
            null);

        try {
            if (ethernet) {
                // Rediscover -- check the state of the connection before proceeding
                List devices = Connection.searchDeviceFRS(this.portString);
                if (!devices.isEmpty()) {
                    devId = (DeviceId) devices.get(0);
                }
            }

            // The device cannot be found.
            if (devId == null) {
                stopUpgrade(LRes.getString("FIRMWARE_UPGRADE_NONE_DETECTED_ERROR"));
            }
            blockConnection();
            if (devId.isFRS()) {
                // The bulk-transfer checkbox is consulted only for FRS devices, and the element
                // must be an InputElement for this cast.
                isChecked_bulkTransfer =
                        ((InputElement) element_inputBulkTransfer).isChecked();
                upgradeS37 = new UpgradeFirmwareS37FRS(devId, s37FirmwareData, this.developerConfiguration);
                if (isChecked_bulkTransfer) {
                    //check if the device is supported for bulk transfer
                    isSupportedBulkTransfer =
                            upgradeS37.check_isSupportedBulkTransfer(this.tabMonitor);
                    // If the box is checked but the device lacks support, the method gives up with
                    // false instead of falling back to the standard transfer. The finally block
                    // still stops the monitor.
                    if (!isSupportedBulkTransfer) {
                        return bIsOK;
                    }
                }
            } else { // HHS
                upgradeS37 = new UpgradeFirmwareS37HHS(devId, s37FirmwareData, this.developerConfiguration);
            }


            // Bulk transfer is used only when the box was checked and the device confirmed
            // support, because isSupportedBulkTransfer stays false otherwise. HHS devices always
            // go through upgrade().
            String deviceModel = devId.getProductName();

            // Allow the Upgrade Lib to manage the status monitor and flag
            // the end of upgrade.
            if (devId.isFRS() && isSupportedBulkTransfer) {

                bIsOK = upgradeS37.upgrade_byBulkTransfer(tabMonitor,
                        deviceModel);
            } else {
                bIsOK = upgradeS37.upgrade(tabMonitor, deviceModel);
            }

        } catch (Exception x) {
            ProgressUtil.stopMonitor(this.progressMonitor);
            this.tabMonitor.setMonitor(x.getMessage(),
                FwuMonitorInterface.STATUS.FAIL);
            x.printStackTrace();
        } finally {
            // Runs on every exit, including the early bulk-transfer return, so the modal progress
            // monitor is closed on each path. Returning here also discards any pending exception.
            ProgressUtil.stopMonitor(this.progressMonitor);
            System.gc();
            this.pidHidString = null;
            return bIsOK;
        }
    }


    /**
     * Handles DFW files by protocol string. 1D-1.0 and 1D-1.0.1 go to the linear routine (HID or
     * serial/Ethernet) or to the 2D routine, according to the linear flag. 1D-1.1 and 1D-1.2
     * validate the pages and then run the HID or serial/Ethernet 1.1 routine.
     */
    private boolean upgradeBlock(boolean usb, boolean withReset,
                                 boolean ethernet) throws Exception {
        boolean bIsOK = false;

        // The frame title is reused as the dialog title when the protocol is unknown.
        String title = jFrameMain.getTitle();

        try {
            usbHIDTask.setSuspendFind(true); // stop the continuous search for HID devices
            if (firmwareData.protocol.contentEquals("1D-1.0") || firmwareData.protocol.contentEquals("1D-1.0.1")) { // 1D Protocol
                if (firmwareData.linear) { // 1D Linear

                    if (usb) { // USB-HID interface protocol 1D
                        bIsOK = upgradeLinearHID();
                    } else { // RS232 (Serial,Wedge,etc) and Ethernet interface protocol 1D
                        bIsOK = upgradeLinear(withReset, ethernet);
                    }

                } else { // 2D

                    bIsOK = upgrade2D();
                }
            } else if (firmwareData.protocol.contentEquals("1D-1.1") || firmwareData.protocol.contentEquals("1D-1.2")) { // 1D Protocol 1.1
                if (usb) {
                    // If page validation throws, the catch below reports it and no transfer
                    // starts.
                    validateFirmwarePages_1D11();
                    bIsOK = upgradeLinearHID_1D11();
                } else {
                    validateFirmwarePages_1D11();
                    bIsOK = upgradeLinear_1D11(withReset, ethernet);
                }
            } else {
                // Any other protocol string shows an error dialog and calls closeTab(0), and the
                // method returns false.
                JOptionPane.showConfirmDialog(jFrameMain,
                        "Protocol " + firmwareData.protocol + " is under contruction. ",
                        title,
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE);
                closeTab(0);
            }


        } catch (Exception x) {
            // The protocol-checking note is appended to the message whichever routine failed.
            tabMonitor.setMonitor(x.getMessage() + ", error in checking the protocol.", FwuMonitorInterface.STATUS.FAIL);
        } finally {
            // Returning from finally makes this method report failure as false instead of
            // throwing.
            System.gc();
            pidHidString = null;
            usbHIDTask.setSuspendFind(true);
            return bIsOK;
        }
    }


    /**
     * Upgrades a 2D device over the default connection line. It reads and optionally checks the
     * PID, puts the device into update mode, sends the firmware bytes with XModem-1K and logs the
     * device's reply.
     */
    public boolean upgrade2D() {
        Log.info(CLASS_NAME, "start upgrade2D: " + firmwareData);

        // First modal monitor, used for the detection phase; it is stopped and replaced twice
        // later.
        progressMonitor = ProgressUtil.createModalProgressMonitor(jFrameMain, true, false);
        Connection connection = null;
        String defConnectionLine = getDefaultConnectionLine();
        Upgrade2D upgrader = null;
        try {

            connection = Connection.get(defConnectionLine);
            connection.suspendLog(true);

            upgrader = new Upgrade2D(connection, this.tabMonitor);

            // Upgrade over a USB-COM connection is not supported.
            boolean isUsb = upgrader.isUsbCom();
            // USB-COM links are refused before any PID is read.
            if (isUsb) {
                String text = MessageFormat.format(
                    LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), this.portString);
                stopUpgrade(text);
            }

            progressMonitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));

            String pid = upgrader.searchPid();

            // No PID found.
            if (pid == null) {
                ProgressUtil.stopMonitor(progressMonitor);
                throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
            }

            // The PID check below ignores case, so a device PID "ab12" passes against a firmware
            // PID "AB12". When checkPid is off, any PID passes.
            blockConnection();

            // checkPid functionality and it does not match.
            if (this.firmwareData.checkPid && !pid.equalsIgnoreCase(firmwareData.pid)) {
                ProgressUtil.stopMonitor(progressMonitor);
                stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " +
                    LRes.getString("PID_LABEL") + " " + pid);
            }

            boolean menuFound = false;

            progressMonitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));


            // A true result means update mode was reached without user action; otherwise the user
            // is asked to reset the device by hand.
            menuFound = upgrader.resetDevice();

            if (!menuFound) {
                if (this.firmwareData.isMuseo) {
                    progressMonitor.img = new ImageIcon(JUtil.getImageURL("../Firmware_Upgrade.gif"));
                    progressMonitor.setCurrent(LRes.getString("UPGRADE_2D_RESETDEVICE_MUSEO_LABEL"));
                } else {
                    progressMonitor.setCurrent(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
                }

                // Polls every 50 ms for up to 50000 ms, which is at most about 1000 attempts. It
                // ends early once the menu is found or the tab is stopped.
                long timeS = System.currentTimeMillis();
                // Wait for a manual reset until the timeout expires or the user stops
                while (System.currentTimeMillis() - timeS < 50000 && !menuFound) {

                    // Check if we should stop it.
                    if (tabMonitor.isStopped()) {
                        break;
                    }

                    menuFound = upgrader.resetDeviceManually();

                    Thread.sleep(50);
                }
            }

            // No device found for connection line.
            if (!menuFound) {
                throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
            }

            //
            // Now the connection is in update mode.
            //
            upgrader.startUpgrade();

            // The detection monitor is replaced by a 100-step monitor for the file preparation.
            ProgressUtil.stopMonitor(progressMonitor);
            progressMonitor = ProgressUtil.createModalProgressMonitor(jFrameMain, 100, true, 0, false, false);
            progressMonitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));

            // Keep only hex digits in the file content
            String hex = FileUtil.readFully(this.firmwareData.hex);
            // The cleaned text is written back to the same file, so this upgrade changes the file
            // on disk, which is then reread below.
            hex = hex.replaceAll("[^0-9A-Fa-f]", "");
            FileUtil.writeEntireFile(this.firmwareData.hex, hex);

            // Now send the hex. 1 byte every two from firmwareData.hex stream
            byte[] dataToSend = new byte[(int) this.firmwareData.hex.length() / 2];

            // Each pair of hex characters becomes one byte, so "1A2B" gives 0x1A and then 0x2B.
            // The array size and the loop bound come from firmwareData.hex.length() after the
            // rewrite, and an odd trailing character is ignored.
            String hexPair;
            int ii;
            String data = FileUtil.readFully(this.firmwareData.hex);
            for (ii = 0; (ii + 2) <= this.firmwareData.hex.length(); ii += 2) {
                hexPair = data.substring(ii, ii + 2);
                dataToSend[ii / 2] = (byte) Integer.parseInt(hexPair, 16);
            }

            // Partial blocks count, so 2500 bytes give 3 blocks and a monitor of 4 steps. The same
            // value drives the percentage below.
            double totBlocks = Math.ceil(dataToSend.length / 1024.0);
            ProgressUtil.stopMonitor(progressMonitor);
            progressMonitor = ProgressUtil.createModalProgressMonitor(jFrameMain,
                (int) totBlocks + 1, false, 0, false, false);

            // The connection must be an HHRSerial for this cast; its streams are then wrapped in
            // the XModem-1K transfer.
            HHRSerial serial = (HHRSerial) connection;
            serial.getInputStream();
            serial.getOutputStream();

            HHRXModem1K xm1k = new HHRXModem1K(serial.getInputStream(),
                serial.getOutputStream());

            xm1k.open();
            xm1k.setProperty("BLOCKSIZE", "1024");
            // This adapter routes block progress from the transfer to the modal monitor. Its
            // isStopped() returns false, so the transfer cannot be aborted through this monitor.
            xm1k.setMonitor(new ProgressMonitorInterface() {

                /**
                 * Sets current block on progress bar.
                 *
                 * @param msg : String to log
                 * @param cur : current block sent
                 */
                @Override
                public void setCurrent(String msg, int cur) {
                    // With totBlocks of 2, block 1 shows 50%.
                    int perc = (int) ((cur * 100.0) / totBlocks);
                    progressMonitor.
                                           setCurrent(LRes.getString(
                                               "UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": "
                                               + perc + "%", cur);

                    Log.info(CLASS_NAME, msg + ": " + cur);
                }

                /**
                 * Logs the current message.
                 *
                 * @param msg : String to log
                 */
                @Override
                public void setCurrent(String msg) {
                    Log.info(CLASS_NAME, msg);
                }

                /**
                 * @return always <code>false</code>
                 */
                @Override
                public boolean isStopped() {
                    return false;
                }

                /**
                 * @return always <code>true</code>
                 */
                @Override
                public boolean isConsole() {
                    return true;
                }
            });

            // The whole image is written in one call after BLOCKSIZE was set to 1024, and close()
            // ends the transfer.
            xm1k.getOutputStream().write(dataToSend);
            xm1k.getOutputStream().flush();
            xm1k.close();

            // Read the device reply.
            Thread.sleep(1000);
            // The reply is only logged; the method returns success whatever the reply contains.
            byte[] rxBuff = connection.receive();
            String rxString = new String(rxBuff);
            Log.info(CLASS_NAME, "RX : " + rxString);

            return true;
        } catch (Exception x) {
            ProgressUtil.stopMonitor(progressMonitor);
            tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
            x.printStackTrace();
            return false;
        } finally {
            // start2DAppl runs on every exit once construction at the start of the try has
            // succeeded, including after failures.
            ProgressUtil.stopMonitor(progressMonitor);

            if (upgrader != null) {
                upgrader.start2DAppl();
            }
        }
    }



    /**
     * Upgrades a 1D linear device over serial or Ethernet. It resets the device, or waits for a
     * manual reset, to obtain the PID, then joins, downloads the blocks and waits for the flash
     * write to finish.
     */
    private boolean upgradeLinear(boolean withReset, boolean ethernet) {
        // Copies this run's selections into firmwareData, which the UpgradeFirmwareLinear created
        // below receives.
        firmwareData.sendApplication = mIsAppUpgraded;
        firmwareData.sendBoot = isBootUpgraded;
        firmwareData.sendImageBin = isEthAppUpgraded;
        firmwareData.sendBackupImageBin = isEthBackupUpgraded;
        firmwareData.checkPid = bCheckPid;

        Log.info(CLASS_NAME, "start upgradeLinear: " + firmwareData);
        Log.info(CLASS_NAME, "start upgradeLinear: " + firmwareData);
        DeviceId devId = null;
        String port = null;

        // Ethernet uses portString. Serial uses the connection line of the first mapped device, or
        // portString when no device is mapped.
        if (ethernet) {
            port = this.portString;
            Log.info(CLASS_NAME, "Upgrade linear on " + port);
        } else {
            if (this.portNameToDevId.isEmpty()) {
                port = this.portString;
            } else {
                devId = this.portNameToDevId.values().iterator().next();
                port = devId.getConnectionLine();
            }

        }

        UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(port, firmwareData);
        boolean endSent = false;

        try {

            String pid = null;

            // Autodetection is skipped whenever no reset was requested. With isManualReset set, no
            // automatic reset is tried and pid stays null.
            boolean skipAutodetect = !withReset;
            if (!isManualReset) {
                pid = upgradeFirmware.resetDevice(this.tabMonitor, skipAutodetect, withReset);
            }

            // Over Ethernet, a PID still missing after the automatic reset is reported through
            // stopUpgrade.
            if ((pid == null) && (isETH())) {
                stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL_ETH"));

            }
            blockConnection();


            if (tabMonitor.isStopped()) {
                return false;
            }
            // When no PID was obtained, a manual-reset attempt follows, using the progress
            // monitor.
            if (pid == null) {
                pid = upgradeFirmware.resetDeviceManually(tabMonitor, progressMonitor);
            }
            // Still no PID: the device cannot be joined.
            if (pid == null) {
                stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL_ETH"));
                return false;
            }

            upgradeFirmware.joinDevice(this.tabMonitor, ethernet);

            if (tabMonitor.isStopped()) {
                return false;
            }

            upgradeFirmware.getNumBlock();
            upgradeFirmware.upgradeLinearDownload(this.tabMonitor);
            tabMonitor.setMonitor(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"),
                FwuMonitorInterface.STATUS.WAIT_END_OPERATION);
            // Records that the download finished, so the catch does not wait for installation a
            // second time.
            endSent = true;

            // Wait until the end of the upgrade. And return a code of the operation.
            int result = upgradeFirmware.waitInstallation1D10(this.tabMonitor);

            if (isETH()) {
                // Close the ETHERNET connection.
                upgradeFirmware.getConnection().close();
            }

            // Install result: 0 passes and 1 fails. 2 throws the flash-write timeout message,
            // which the catch below reports as FAIL. Any other code returns false.
            switch (result) {
                case 0:
                    return true;
                case 1:
                    return false;
                case 2:
                    throw new SmartException(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE_TIMEOUT"));
                default:
                    if (result != 0) {
                        return false;
                    }
                    clearDfwData();
                    return true;
            }
        } catch (Exception x) {
            // If the failure came before the download completed and was not an I/O error,
            // installation is still awaited, with its own errors only logged, before the failure
            // is shown.
            if (!endSent && (upgradeFirmware != null) && !(x instanceof IOException)) {
                try {
                    upgradeFirmware.waitInstallation1D10(tabMonitor);
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
            }
            tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
            x.printStackTrace();
            return false;
        }
    }

    /**
     * Gets a PID by automatic and then manual reset, registers the port, joins, downloads and
     * waits for the flash write. It returns false when no PID is obtained or any step throws.
     */
    private boolean upgradeLinear_1D11(final boolean withReset, final boolean ethernet) {
        try {
            Log.info(CLASS_NAME, "start upgradeLinear 1.1: " + firmwareData);

            Log.info(CLASS_NAME, "start upgradeLinear 1.1: " + firmwareData);
            DeviceId devId = null;
            String port = null;
            // Port choice: Ethernet and an empty device map both use portString; otherwise the
            // connection line of the first detected device in insertion order is used.
            if (ethernet) {
                port = portString;
                Log.info(CLASS_NAME, "Upgrade linear 1.1 on " + port);
            } else if (portNameToDevId.isEmpty()) {
                port = this.portString;
            } else {
                devId = portNameToDevId.values().iterator().next();
                port = devId.getConnectionLine();
            }

            final UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(port, firmwareData);

            // The inverse of withReset, so an upgrade without reset also skips autodetection
            // inside resetDevice.
            boolean skipAutodetect = !withReset;
            //send reset or not

            String pid = null;
            // With a manual reset, pid stays null here, so control goes straight to
            // resetDeviceManually.
            if (!isManualReset) {
                pid = upgradeFirmware.resetDevice(tabMonitor, skipAutodetect, withReset);
            }

            if (pid == null && isETH()) {
                stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL_ETH"));
            }
            if (pid == null) {
                pid = upgradeFirmware.resetDeviceManually(tabMonitor, progressMonitor);
            }
            // Both reset attempts failed: report the error and return before the port is
            // registered or joined.
            if (pid == null) {
                stopUpgrade(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL_ETH"));
                return false;
            }
            // The port goes into the shared in-upgrade set before joining; nothing in this class
            // removes it again.
            blockConnection();
            upgradeFirmware.joinDeviceExtended(tabMonitor, ethernet);
            upgradeFirmware.upgradeLinearDownload(tabMonitor);

            tabMonitor.setMonitor(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"), FwuMonitorInterface.STATUS.WAIT_END_OPERATION);
            upgradeFirmware.waitInstallation1D11(tabMonitor);
            // Only the Ethernet path closes the upgrader's connection here.
            if (isETH()) {
                upgradeFirmware.getConnection().close();
            }

            return true;

        } catch (Exception x) {
            // Any exception, from reset through installation, becomes an ERROR notification with
            // its message and a false result.
            tabMonitor.showNotification(x.getMessage(), FwuMonitorInterface.NOTI_LEVEL.ERROR);

            x.printStackTrace();
            return false;
        }
    }

    /**
     * Tests only the portString prefix, independent of the ethernet argument; "ETHERNET..." gives
     * true, "COM3" gives false.
     */
    private boolean isETH() {
        return portString.startsWith("ETHERNET");
    }

    /**
     * Adds portString to the static shared list at most once; the contains check keeps repeated
     * upgrades on one port to a single entry.
     */
    private void blockConnection() {

        if (!DeviceConnectionDetectAndMonitor.mConnectionsInFWU.contains(portString)) {
            DeviceConnectionDetectAndMonitor.mConnectionsInFWU.add(portString);
        }
    }

    /**
     * HID upgrade using the 1D10 wait: copies the block and PID flags into firmwareData, then
     * joins, reads the block count, downloads and waits. It returns false on stop after the join
     * or on any exception.
     */
    private boolean upgradeLinearHID() {
        firmwareData.sendApplication = mIsAppUpgraded;
        firmwareData.sendBoot = isBootUpgraded;

        firmwareData.checkPid = bCheckPid;
        Log.info(CLASS_NAME, "[upgradeLinearHID] firmware data: " + firmwareData);
        UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(firmwareData, usbHIDTask);

        // The radio path is always switched off for HID upgrades.
        firmwareData.upgradeFwViaRadio = false;

        try {

            blockConnection();

            ufHid.joinDevice(tabMonitor);

            // Stop is checked once, after the join; later steps run until they return or throw.
            if (tabMonitor.isStopped()) {
                return false;
            }
            ufHid.getNumBlock();

            ufHid.upgradeLinearDownload(tabMonitor);
            ufHid.waitInstallation1D10(tabMonitor);
            return true;

        } catch (Exception x) {
            tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
            x.printStackTrace();
            return false;
        } finally {
            // Runs on every exit, including the early return, so the modal monitor never stays
            // open.
            ProgressUtil.stopMonitor(progressMonitor);
        }

    }

    /**
     * HID upgrade using the extended join and the 1D11 wait; the result is whatever
     * waitInstallation1D11 returns, or false on stop or exception.
     */
    private boolean upgradeLinearHID_1D11() {
        boolean isWaitComplete = true;
        UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(firmwareData, usbHIDTask);
        try {

            blockConnection();

            ufHid.joinDeviceExtended(tabMonitor);

            if (tabMonitor.isStopped()) {
                return false;
            }

            ufHid.upgradeLinearDownload(tabMonitor);

            tabMonitor.setMonitor(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"), FwuMonitorInterface.STATUS.WAIT_END_OPERATION);

            isWaitComplete = ufHid.waitInstallation1D11(tabMonitor);

            return isWaitComplete;

        } catch (Exception x) {
            tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);

            x.printStackTrace();
            return false;
        } finally {
            // Stops the monitor ProgressUtil last created, not the progressMonitor field.
            ProgressUtil.stopMonitor(ProgressUtil.getLastMonitor());
        }
    }

    /**
     * Sets PID check and version control from checkboxes in developer mode, or forces both true
     * otherwise, then marks every application and boot page selected or not. It always returns
     * true.
     */
    private boolean validateFirmwarePages_1D11() {
        if (isDeveloperMode) {
            bCheckPid = upgradeConfigItems.get("configItem_checkPid_" + id).isInputElementChecked();
            firmwareData.versionControl = getElementCheck("inputFWUCheckVERSION_" + id);
        } else {
            bCheckPid = true;
            firmwareData.versionControl = true;
        }
        firmwareData.checkPid = bCheckPid;
        firmwareData.upgradeFwViaRadio = false;

        FirmwarePage fp;
        // This local shadows the field; the field is reached as this.id for the suffix.
        String id;
        for (int index = 0; index < firmwareData.getApplicationPages().size(); index++) {
            fp = firmwareData.getApplicationPages().get(index);

            fp.checkPID = bCheckPid;

            if (isDeveloperMode) {
                // Example: label "app", pid "12", index 0 and tab id "t1" give
                // "inputFWUCheckAPP12_0_t1".
                id = "inputFWUCheck" + fp.getLabelBlock().toUpperCase() + fp.getPid() + "_" + index + "_" + this.id;
                fp.isSelected = getElementCheck(id);
            } else {
                // Outside developer mode, pages whose developer_only is "true" in any case are
                // left out, and all others are selected.
                if (fp.getDeveloper_only().equalsIgnoreCase("true")) {
                    fp.isSelected = false;
                } else {
                    fp.isSelected = true;
                }
            }
        }

        // Boot pages follow the same rules; the index starts again at 0 for this list.
        for (int index = 0; index < firmwareData.getBootPages().size(); index++) {
            fp = firmwareData.getBootPages().get(index);

            fp.checkPID = bCheckPid;

            if (isDeveloperMode) {
                id = "inputFWUCheck" + fp.getLabelBlock().toUpperCase() + fp.getPid() + "_" + index + "_" + this.id;
                fp.isSelected = getElementCheck(id);
            } else {
                if (fp.getDeveloper_only().equalsIgnoreCase("true")) {
                    fp.isSelected = false;
                } else {
                    fp.isSelected = true;
                }
            }
        }

        return true;

    }

    /**
     * One macro step: upgrades the current block, advances, and re-enters startUpgrade for the
     * next block on the same port type. It closes the tab when no block is left.
     */
    private void startUpgradeMacro(boolean usb, boolean withReset, boolean ethernet) throws Exception {
        boolean bIsOK = false;

        // Cleared first so flags from the previous step never carry into this block.
        isBootUpgraded = false;
        mIsAppUpgraded = false;
        isEthAppUpgraded = false;
        isEthBackupUpgraded = false;
        bCheckPid = false;
        String sBlock = "";
        sBlock = getCurrentBlock();
        // A null or empty block shows an informational dialog and closes the tab without
        // upgrading.
        if (sBlock == null || sBlock.isEmpty()) {
            JOptionPane.showConfirmDialog(jFrameMain, "No block to upgrade, click OK to continue Macro Execution", jFrameMain.getTitle(), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
            closeTab(0);
            return;
        }

        // Both tests can match; then bCheckPid comes from the BOOT test because it runs second.
        // With "APP_BOOT" and msCheckBlockPIDs "APP", both flags are true and bCheckPid is false.
        if (sBlock.toUpperCase().contains("APP")) {
            mIsAppUpgraded = true;
            bCheckPid = msCheckBlockPIDs.toUpperCase().contains("APP");
        }
        if (sBlock.toUpperCase().contains("BOOT")) {
            isBootUpgraded = true;
            bCheckPid = msCheckBlockPIDs.toUpperCase().contains("BOOT");
        }

        bIsOK = upgradeBlock(usb, withReset, ethernet);
        // Only success advances the sequence; on failure the method returns with the index
        // unchanged.
        if (bIsOK) {
            sBlock = goToNextBlock();

            if (sBlock == null || sBlock.isEmpty()) {
                //Close tab
                closeTab(0);
                return;
            }

            // Each branch re-enters startUpgrade with the keyword for the port type used in this
            // step, so the next block uses the same connection kind.
            if (selectedPortType == PORT_TYPE.ETHERNET) {
                startUpgrade("ETH");
            } else if (selectedPortType == PORT_TYPE.ETHERNET_REMOTE) {
                startUpgrade("ETHREMOTE");
            } else if (selectedPortType == PORT_TYPE.RS232_NON_STD) {
                startUpgrade("RS232NONSTD");
            } else if (selectedPortType == PORT_TYPE.RS232_STD) {
                startUpgrade("RS232STD");
            } else if (selectedPortType == PORT_TYPE.USB_COM) {
                startUpgrade("USBCOM");
            } else if (selectedPortType == PORT_TYPE.USB_HID) {
                startUpgrade("USBHID");
            } else {
                //Close tab
                closeTab(0);
            }

        }

    }

    /**
     * Opens the USB COM port as a serial line, sends one query, waits for pidHidString, and then
     * continues the upgrade.
     */
    private void startUSBCOM() {

        selectedPortType = PORT_TYPE.USB_COM;

        progressMonitor = ProgressUtil.createModalProgressMonitor(jFrameMain, true, false);

        try {
            try {

                progressMonitor.setCurrent(LRes.getString("FIRMWARE_USBCOM_WAIT_HID"), 0);

                // Example: port "COM5" gives "RS232:COM5:115200:N:8:1".
                String connectionLine = "RS232:" + portString + ":115200:N:8:1";

                Connection connection = Connection.get(connectionLine);

                String command = "";
                // The command depends on firmwareData.isMuseo; the reply is not examined.
                if (firmwareData.isMuseo) {
                    command = "$S,i";
                } else {
                    command = "$?#G1";
                }
                connection.sendReceive(command);
                // Polls every 500 ms with no timeout; the loop ends only when pidHidString is set
                // or the monitor is stopped.
                while (pidHidString == null) {
                    if (tabMonitor.isStopped()) {
                        return;
                    }
                    Thread.sleep(500);
                }

                if (pidHidString != null) {
                    countinueUpgrade(true, true, false);
                }

            } catch (Exception x) {
                ProgressUtil.stopMonitor(progressMonitor);
                tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);

                x.printStackTrace();
            }
        } catch (Throwable e) {
            // errors are swallowed; the monitor is still stopped below
        } finally {
            ProgressUtil.stopMonitor(progressMonitor);
        }

    }

    /**
     * Returns the block at the current index, or null for a null or empty sequence or an index
     * past the end; with ["APP","BOOT"] and index 2 it gives null.
     */
    public String getCurrentBlock() {
        if (mArrSequenceBlock == null || mArrSequenceBlock.length == 0) {
            return null;
        }
        if (mArrSequenceBlock.length > miCurrentBlockIndex) {
            return mArrSequenceBlock[miCurrentBlockIndex];
        }
        return null;
    }

    /**
     * Resolves an IP, checks two command replies for "$>", uploads three files over FTP, then
     * reconnects and waits up to 240 seconds for "$P" or "$F".
     */
    private void startETHRemote() {

        selectedPortType = PORT_TYPE.ETHERNET_REMOTE;
        progressMonitor = ProgressUtil.createModalProgressMonitor(jFrameMain, true, false);

        try {
            try {

                // A typed host takes priority; the select list is read only when the text is
                // empty.
                iPString = getElementText(mJxElementInputHost);
                if (iPString.isEmpty()) {
                    SelectElement selectElement = (SelectElement) mElementSelectHost;
                    // The lambda writes the field because it cannot reassign a local; if several
                    // options are selected, the last one wins.
                    selectElement.options().forEach(optionElement -> {
                        if (optionElement.isSelected()) {
                            iPString = optionElement.attributes().get("value");
                            iPString = HHRSocket.getIp(iPString);
                        }
                    });
                }
                if (StringUtils.isEmpty(iPString)) {
                    if (!tabMonitor.isStopped()) {
                        ProgressUtil.stopMonitor(progressMonitor);

                        JOptionPane.showMessageDialog(jFrameMain, LRes.getString("DEVICE_NOT_FOUND_WARNING_LABEL"), jFrameMain.getTitle(), JOptionPane.WARNING_MESSAGE);
                    }
                    return;

                }
                String connectionLine = HHRSocket.getConnectionLineByIp(iPString);

                Connection con = Connection.get(connectionLine);

                Thread.sleep(1000);

                // "0" is sent when PID check is off; otherwise the PID is sent without "0x" or
                // "0X", so "0x1A2B" becomes "1A2B".
                String pidToCheck = "0";

                if (firmwareData.checkPid) {
                    pidToCheck = firmwareData.pid;
                    pidToCheck = pidToCheck.replace("0x", "");
                    pidToCheck = pidToCheck.replace("0X", "");
                }
                // The reply to this first command is overwritten before it is checked.
                String rx = con.sendReceive("$+$!");

                rx = con.sendReceive("$S");
                // A null reply or one not starting with "$>" stops the monitor and aborts with the
                // PID error label.
                if (rx == null || !rx.startsWith("$>")) {
                    ProgressUtil.stopMonitor(progressMonitor);
                    con.close();
                    stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + firmwareData.pid);
                    return;
                }

                rx = con.sendReceive("$e1" + pidToCheck);

                if (rx == null || !rx.startsWith("$>")) {
                    // On rejection "$R" is sent before aborting; its reply is not used.
                    rx = con.sendReceive("$R");
                    ProgressUtil.stopMonitor(progressMonitor);
                    con.close();
                    stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + firmwareData.pid);

                    return;
                }

                // The command connection is closed, with a one-second pause, before the FTP
                // uploads start.
                con.close();

                Thread.sleep(1000);
                // FTP credentials come from ARes and are empty when not set.
                String user = ARes.getString("usernameFTP", "");
                String password = ARes.getString("passwordFTP", "");
                FTPUploader ftpUploader = new FTPUploader(iPString, user, password);
                //Backup
                ftpUploader.uploadFile(firmwareData.dfxReader.getFileBackupBin(), firmwareData.dfxReader.getNameBackupBin(), "");
                //Img.bin
                ftpUploader.uploadFile(firmwareData.dfxReader.getFileImageBin(), firmwareData.dfxReader.getNameImageBin(), "");
                //S37
                ftpUploader.uploadFile(firmwareData.dfxReader.getFileS37(), firmwareData.dfxReader.getNameS37(), "");

                ftpUploader.disconnect();

                progressMonitor.setCurrent(LRes.getString("UPGRADE_WAIT_RESTART_FIRMWARE_LABEL"));
                boolean ok = true;
                // A fresh connection is polled every 250 ms using a null command string.
                con = Connection.get(connectionLine);
                long time = System.currentTimeMillis();
                // 240000 ms is four minutes; the loop ends on timeout, stop, "$P" (success) or
                // "$F" (failure), and a timeout leaves ok false.
                long timeout = 240000;
                ok = false;
                while (
                        ((System.currentTimeMillis() - time) < timeout)
                                && !tabMonitor.isStopped()
                                && !ok) {
                    String response = con.sendReceive((String) null);
                    if (response != null) {
                        if (response.equals("$P")) {
                            ok = true;
                            break;
                        } else if (response.equals("$F")) {
                            ok = false;
                            break;
                        }
                    }
                    Thread.sleep(250);
                }
                con.close();
                // When the user stopped the upgrade, no final status is written.
                if (!tabMonitor.isStopped()) {
                    if (ok) {
                        tabMonitor.setMonitor(LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FIRST"), FwuMonitorInterface.STATUS.SUCCESS);
                    } else {
                        tabMonitor.setMonitor(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"), FwuMonitorInterface.STATUS.FAIL);
                    }
                }
            } catch (Exception x) {
                ProgressUtil.stopMonitor(progressMonitor);
                tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
            }
        } catch (Throwable e1) {
            // errors are swallowed; the monitor is still stopped below
        } finally {
            ProgressUtil.stopMonitor(progressMonitor);

        }


    }

    /**
     * Starts a search on one port, waits on the static finish flag, and then rebuilds
     * portNameToDevId from the result.
     */
    private void startSearchOnSinglePort(String port) {

        LinkedHashMap<String, DeviceId> mDetectedDevIdList_FWU = DeviceConnectionDetectAndMonitor.searchSinglePort_FWU(port);

        // Polls every 500 ms with no timeout; an interruption is only logged and the wait
        // continues.
        while (!DeviceConnectionDetectAndMonitor.isSinglePortSearchFinish) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            }
        }


        // A null result counts as an interrupted scan: under a manual reset the upgrade continues,
        // otherwise an error is shown and isStopScan is set.
        if (mDetectedDevIdList_FWU == null) {
            if (isManualReset) {
                Log.info(CLASS_NAME, "startSearchOnSinglePort: search interrupted by manual reset, continuing upgrade.");
            } else {
                tabMonitor.showNotification("LOAD FILE ERROR", "Scanning interrupt", FwuMonitorInterface.NOTI_LEVEL.ERROR);
                isStopScan = true;
            }
        } else {
            portNameToDevId.clear();
            // Each known port name is compared with the first detected device (values in insertion
            // order); a match maps that port name to the device.
            for (int i = 0; i < ConnectionLine.portNames.length; i++) {

                String portSelectDisplay = ConnectionLine.portNames[i];
                Boolean defaultSelection = false;
                if (mDetectedDevIdList_FWU != null && mDetectedDevIdList_FWU.size() > 0) {
                    for (int j = 0; j < mDetectedDevIdList_FWU.size(); j++) {

                        List<DeviceId> hashToList = new ArrayList<>(mDetectedDevIdList_FWU.values());

                        DeviceId id = hashToList.get(0);

                        if (portSelectDisplay.contentEquals(id.getPortName())) {
                            portSelectDisplay = id.getNameAndConnection();
                            defaultSelection = true;
                            portNameToDevId.put(ConnectionLine.portNames[i], id);
                        }

                    }
                }
            }


        }

        // Cleared so the next search's wait loop blocks until that search sets the flag again.
        DeviceConnectionDetectAndMonitor.isSinglePortSearchFinish = false;

    }

    /**
     * Same flow as startSearchOnSinglePort, but the search uses the stored baud rate, parity
     * letter, data bits and stop bits.
     */
    private void startSearchOnSinglePortWithSettings(String port) {
        LinkedHashMap<String, DeviceId> mDetectedDevIdList_FWU = DeviceConnectionDetectAndMonitor.searchSinglePort_FWU_WithSettings(port, connectionBaudRate, mapParityToLetter(connectionParity), connectionDataBits, connectionStopBits);

        while (!DeviceConnectionDetectAndMonitor.isSinglePortSearchFinish) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            }
        }

        if (mDetectedDevIdList_FWU == null) {
            if (isManualReset) {
                Log.info(CLASS_NAME, "startSearchOnSinglePortWithSettings: search interrupted by manual reset, continuing upgrade.");
            } else {
                tabMonitor.showNotification("LOAD FILE ERROR", "Scanning interrupt", FwuMonitorInterface.NOTI_LEVEL.ERROR);
                isStopScan = true;
            }
        } else {
            updateDetectedDevicesFromSinglePortSearch(mDetectedDevIdList_FWU);
        }

        DeviceConnectionDetectAndMonitor.isSinglePortSearchFinish = false;
    }

    private void updateDetectedDevicesFromSinglePortSearch(LinkedHashMap<String, DeviceId> detectedDevices) {
        // Cleared first, so a null or empty result leaves the map empty and upgradeLinear_1D11
        // falls back to portString.
        portNameToDevId.clear();
        for (int i = 0; i < ConnectionLine.portNames.length; i++) {
            String portSelectDisplay = ConnectionLine.portNames[i];
            Boolean defaultSelection = false;
            if (detectedDevices != null && !detectedDevices.isEmpty()) {
                List<DeviceId> hashToList = new ArrayList<>(detectedDevices.values());
                // Only the first detected device is compared; its port name must match exactly, by
                // contentEquals, for the entry to be added.
                DeviceId id = hashToList.get(0);
                if (portSelectDisplay.contentEquals(id.getPortName())) {
                    portSelectDisplay = id.getNameAndConnection();
                    defaultSelection = true;
                    portNameToDevId.put(ConnectionLine.portNames[i], id);
                }
            }
        }
        // Resets the shared finish flag so that a later search must set it again before its wait
        // loop can exit.
        DeviceConnectionDetectAndMonitor.isSinglePortSearchFinish = false;
    }

    // Maps a parity name or letter to its single-letter form, "N" when unknown
    private String mapParityToLetter(String parityToken) {
        if (parityToken == null) {
            return "N";
        }
        // Trimming and upper-casing first lets input such as " odd" map to "O"; any value other
        // than even, odd, E or O falls to "N".
        String normalized = parityToken.trim().toUpperCase();
        switch (normalized) {
            case "EVEN":
            case "E":
                return "E";
            case "ODD":
            case "O":
                return "O";
            default:
                return "N";
        }
    }

    /**
     * A null element makes this a no-op; the element is cast to SelectElement, so it must be a
     * select element.
     */
    private void addSelectOption(Element element, String val, String text, Boolean defaultSelection) {
        if (element == null) {
            return;
        }
        SelectElement selectElement = (SelectElement) element;
        OptionElement opt = (OptionElement) PAGE_DOCUMENT.createElement("option");
        opt.attributes().put("value", val);
        opt.textContent(text);


        selectElement.appendChild(opt);
        // Only the default option becomes selected, and only non-empty text overwrites
        // currentPortSelected, so an empty default keeps the previous port.
        if (defaultSelection) {
            opt.select();
            if (!text.isEmpty()) {
                this.currentPortSelected = text;
            }
        }



    }

    public String getCurrentPortSelected() {
        return currentPortSelected;
    }

    public String getSelectedConnection() {
        return this.selectedConnection;
    }

    /**
     * Walks every option and copies the selected one's value and text into the port and connection
     * fields; if none is selected both keep their old values, and any error, including an unset
     * select element, is only logged.
     */
    public void selectPortOptionClick() {

        try {

            SelectElement selectElement = (SelectElement) mJxElementSelectPort;
            selectElement.options().forEach((Option) -> {

                try {
                    if (Option.isSelected()) {
                        String val = Option.attributes().get("value");
                        String text = Option.textContent();

                        this.currentPortSelected = val;
                        this.selectedConnection = text;

                    }
                } catch (Exception e1) {
                    Log.info(CLASS_NAME, e1.getMessage());
                }

            });
        } catch (Exception e) {
            Log.info(CLASS_NAME, e.getMessage());
        }


    }

    /**
     * Priority is DFW, then S37, ZIP, SWU, DAT; null means no file is loaded, and both visibility
     * filtering and GUI setup branch on the result.
     */
    public FirmwareType usingFWFileType() {
        if (this.firmwareData != null) {
            return FirmwareType.DFW;
        } else if (this.s37FirmwareData != null) {
            return FirmwareType.S37;
        } else if (this.zipFirmwareData != null) {
            return FirmwareType.ZIP;
        } else if (this.swuFirmwareData != null) {
            return FirmwareType.SWU;
        } else if (this.datFirmwareData != null) {
            return FirmwareType.DAT;
        }
        return null;
    }

    /**
     * Outside developer mode, hides every div in this tab's content whose "*ngIf" attribute equals
     * developerMode, ignoring case.
     */
    private void hideTabContentElement() {
        if (!isDeveloperMode) {
            PAGE_ELEMENT.findElementById("tab_content_page_" + this.id).ifPresent(divContainer -> {
                divContainer.findElementsByTagName("div").forEach(devMode -> {
                    if (devMode.attributes().get("*ngIf").
                            equalsIgnoreCase("developerMode"))
                        hideElement(devMode);
                });
            });
        }
    }

    /**
     * Returns false only when a zip file is chosen on Linux; every other outcome, including a
     * cancelled dialog or an error already reported to the user, returns true.
     */
    public boolean loadFirmwareFile(String fwFileFullPath, boolean inputElementEditable) {
        // The upgrade page is shown before anything else, so the file dialog and the progress
        // monitor appear over it.
        Model.getInstance().getFirmwareUpgradePage().showPage(null);
        // Data from a previous DFW-type load is cleared before any new file is chosen.
        if (this.firmwareData != null) {
            clearDfwData();
        }
        try {
            // Extensions offered by the file dialog.
            String[] ext = {"dfw", "dfx", "S37", "swu", "zip", "dat"};

            String lastFile = ConfigProps.get().getLastFirmwareFile();
            if (lastFile != null) {
                // The saved folder carries a "/." suffix (see the save below), which is stripped
                // before use as the start folder; for example "/fw/." becomes "/fw".
                lastFile = lastFile.replaceAll("/\\.$", "");
            }
            this.jFrameMain = FirmwareUpgradePage.jFrameMain;
            try {
                // A non-empty path is used directly without a dialog; if this throws, the catch
                // below opens the dialog again with no start folder.
                if (!fwFileFullPath.isEmpty()) {
                    this.dfwFirmwareData = new File(fwFileFullPath);
                } else {
                    this.dfwFirmwareData = JUtil.getFileOpen(ext, "firmware", lastFile);
                }

            } catch (Exception exp) {
                exp.printStackTrace();
                this.dfwFirmwareData = JUtil.getFileOpen(ext, "firmware", null);

            }

            // A null file means the dialog was cancelled; nothing is changed and the method
            // returns true.
            if (dfwFirmwareData != null) {
                Log.info(CLASS_NAME, this.id + " loaded file: " + dfwFirmwareData.getAbsolutePath());
                // Saves the parent folder with a "/." suffix, which is stripped on the next load.
                ConfigProps.get().setLastFirmwareFile(dfwFirmwareData.getParentFile().getAbsolutePath() + "/.");
                ConfigProps.get().Save();

                JmProgressMonitor monitor = ProgressUtil.createModalProgressMonitor();
                monitor.setCurrent(LRes.getString("FIRMWARE_LOADING_FILE"));

                try {
                    String extension = FileUtil.getExtension(dfwFirmwareData);
                    // The typed fields are cleared so usingFWFileType reflects only the new file.
                    this.firmwareData = null;
                    this.swuFirmwareData = null;
                    this.s37FirmwareData = null;
                    this.zipFirmwareData = null;
                    this.mElementDir.innerText(dfwFirmwareData.getAbsolutePath());

                    // Case labels match exact lower-case strings; any other extension, including
                    // dfw and dfx, goes to the default branch and is parsed as FirmwareData.
                    switch (extension) {
                        case "s37":

                            this.s37FirmwareData = new S37FirmwareData(dfwFirmwareData);
                            this.developerConfiguration.setFwId(this.s37FirmwareData.pid);
                            break;
                        case "swu":
                            this.swuFirmwareData = dfwFirmwareData;

                            break;
                        case "zip":
                            // Zip data is parsed only when os.name is not exactly "Linux"; on
                            // Linux a warning is shown and false is returned, while the finally
                            // block still stops the monitor.
                            if (!System.getProperty("os.name").equals("Linux")) {
                                this.zipFirmwareData = new ZipFirmwareData(dfwFirmwareData);
                            } else {
                                tabMonitor.showNotification(LRes.getString("ZIP_FILE_NOT_ALLOWED_TITLE"), LRes.getString("ZIP_FILE_NOT_ALLOWED"), FwuMonitorInterface.NOTI_LEVEL.WARNING);
                                return false;
                            }
                            break;
                        case "dat":
                            this.datFirmwareData = dfwFirmwareData;

                            break;
                        default:
                            this.firmwareData = new FirmwareData(dfwFirmwareData,true);
                            this.developerConfiguration.setFwId(this.firmwareData.pid);
                            // The connection is forced to "USB-HID" here, but the later
                            // selectPortOptionClick overwrites it if a port option is selected.
                            this.selectedConnection = "USB-HID";
                            // A dfx reader error stops the upgrade with a message, but GUI setup
                            // below still runs.
                            if (this.firmwareData.dfxReader.isError()) {
                                stopUpgrade(LRes.getString("FIRMWARE_FILE_DWX_ERROR"));
                            }
                            break;
                    }
                    // Polls up to 10 times at 500 ms, about 5 seconds in all, for the RS232 button
                    // element to exist; after 10 polls the exception below is reported as a load
                    // error.
                    int numberOfLoops = 0;

                    while (this.upgradeButtonItems.get("configItem_rs232btn_" + this.id).getButtonElement() == null && numberOfLoops < 10) {
                        Thread.sleep(500);
                        numberOfLoops++;
                    }
                    if (numberOfLoops >= 10) {
                        throw new Exception("Unable to identify firmware update buttons");
                    }
                    if (!MacroConfigManager.getInstance().isMacro()) {
                        hideTabContentElement();
                    }
                    // Filtering must follow the typed-field assignment, because it calls
                    // usingFWFileType for every item.
                    filterVisibleItems(this.upgradeConfigItems);
                    filterVisibleItems(this.upgradeReleaseInfoItems);
                    filterVisibleItems(this.upgradeButtonItems);

                    //enable ports
                    initializePortSelectionElement();

                    setupGUI();

                    // Swaps the drag-and-drop area for the tab content once setup is done.
                    hiddenDragDrop();

                    if (MacroConfigManager.getInstance().isMacro()) {
                        macroSetupGUI(inputElementEditable);
                    }
                    // Called after macroSetupGUI, which reads values from MacroConfigManager.
                    MacroConfigManager.getInstance().resetAll();

                    JPanel transparentPanel = Model.getInstance().getFirmwareUpgradePage().transparentPanel;
                    // Turns off the drop target of the overlay panel once a file is loaded.
                    transparentPanel.getDropTarget().setActive(false);

                    this.developerConfiguration.setValueGUI();

                    //enable connection ratios
                    selectPortOptionClick();
                    // The delays set the order: at 50 ms the ratios for the selected connection
                    // are shown, and at 120 ms the ratio controls are set up and synced; the id is
                    // placed inside single quotes, so it must not contain one.
                    this.PAGE_FRAME.executeJavaScript(
                            "setTimeout(() => { " +
                                    "  const selectedConnection = getSelectedConnection('" + this.id + "'); " +
                                    "  showConnectionRatiosForConnection('" + this.id + "', selectedConnection, true); " +
                                    "}, 50);" +
                                    "setTimeout(() => { " +
                                    "  initializeConnectionRatioControls('" + this.id + "'); " +
                                    "  syncConnectionRatiosToBackend('" + this.id + "'); " +
                                    "}, 120);"
                    );

                    return true;
                } catch (Exception x) {
                    x.printStackTrace();
                    tabMonitor.showNotification("LOAD FILE ERROR", x.getMessage(), FwuMonitorInterface.NOTI_LEVEL.ERROR);

                } finally {
                    Log.info(CLASS_NAME, "=== config items filtered ===");
                    ProgressUtil.stopMonitor(monitor);
                }
                return true;
            }
            return true;
        } catch (Exception x) {
            // Failures outside the inner block set the tab monitor to FAIL with the exception
            // message.
            tabMonitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
            x.printStackTrace();
            return true;
        }


    }

    /**
     * Path of the chosen file of any type; null until a file has been chosen.
     */
    public String getFirmwareFilePath() {
        if (dfwFirmwareData != null) {
            return dfwFirmwareData.getAbsolutePath();
        }
        return null;
    }

    /**
     * Logs every config item in insertion order.
     */
    private void printConfigItems() {
        Set<String> keys = this.upgradeConfigItems.keySet();
        for (String key : keys) {
            UpgradeConfigItem item = upgradeConfigItems.get(key);
            Log.info(CLASS_NAME, item.toString());
        }
    }

    /**
     * Both class attributes are replaced outright, so any other classes on these two elements are
     * removed.
     */
    private void hiddenDragDrop() {
        PAGE_ELEMENT.findElementById("drag_drop_page_" + this.id).ifPresent(
                dragdropElement -> {
                    dragdropElement.attributes().put("class", " hidden");
                });
        PAGE_ELEMENT.findElementById("tab_content_page_" + this.id).ifPresent(
                tabcontetnElement -> {
                    tabcontetnElement.attributes().put("class", " display");
                });
    }

    /**
     * Sets each item's visibility in three stages, each able to overwrite the one before: file
     * format, then mode, then, for DFW-type files only, firmware protocol.
     */
    private void filterVisibleItems(LinkedHashMap<String, UpgradeConfigItem> items) throws Exception {
        FirmwareType fileType = usingFWFileType();
        Set<String> keys = items.keySet();
        for (String key : keys) {
            UpgradeConfigItem item = items.get(key);
            // Visible in this stage when the item lists the loaded type or ALL among its formats.
            boolean matchType = item.getFileFormat().stream().
                    filter(i -> (i.equals(fileType) || i.equals(FirmwareType.ALL)))
                    .findAny().isPresent();
            if (matchType) {
                item.setVisible(true);
            } else {
                item.setVisible(false);
            }
            // In developer mode the first stage's result stands; otherwise DEVELOPER items are
            // hidden and all other matching items stay visible.
            if (item.isVisible()) {
                if (isDeveloperMode) {
                    if (item.getMode().equals(UpgradeConfigItem.Mode.DEVELOPER)) {
                        item.setVisible(true);
                    }
                } else {
                    if (item.getMode().equals(UpgradeConfigItem.Mode.DEVELOPER)) {
                        item.setVisible(false);
                    } else {
                        item.setVisible(true);
                    }
                }

            }
            // Protocol filtering applies only to items still visible and only when the loaded file
            // is DFW type.
            if (item.isVisible() && usingFWFileType().equals(FirmwareType.DFW)) {

                //filter Protocol
                String fileProtocolStr = firmwareData.protocol;
                FirmwareProtocol fileProtocol = null;

                // Matches the file's protocol string against each enum's toString, ignoring case;
                // the last match wins.
                for (FirmwareProtocol fp : FirmwareProtocol.values()
                ) {
                    if (fileProtocolStr.equalsIgnoreCase(fp.toString())) {
                        fileProtocol = fp;
                    }
                }
                // Outside developer and macro mode with a 1.1 or 1.2 file, _1D_1_1 items are
                // hidden, ALL items are shown, and other items keep their visibility; for example,
                // a _1D_1_0 item stays visible.
                if (isDeveloperMode == false && !MacroConfigManager.getInstance().isMacro()) {
                    if (fileProtocol.equals(FirmwareProtocol._1D_1_1) || fileProtocol.equals(FirmwareProtocol._1D_1_2)) {
                        if (item.getProtocol().equals(FirmwareProtocol._1D_1_1)) {
                            item.setVisible(false);
                        } else {
                            if (item.getProtocol().equals(FirmwareProtocol.ALL)) {
                                item.setVisible(true);
                            }

                        }
                    } else {
                        // A _1D_1_0 file shows only _1D_1_0 and ALL items; any other protocol
                        // shows only ALL items, the same as in the developer or macro branch
                        // below.
                        if (fileProtocol.equals(FirmwareProtocol._1D_1_0)) {
                            if (item.getProtocol().equals(FirmwareProtocol._1D_1_0) || item.getProtocol().equals(FirmwareProtocol.ALL)) {
                                item.setVisible(true);
                            } else {
                                item.setVisible(false);
                            }
                        } else {
                            if (item.getProtocol().equals(FirmwareProtocol.ALL)) {
                                item.setVisible(true);
                            } else {
                                item.setVisible(false);
                            }

                        }
                    }
                } else {
                    // In developer or macro mode with a 1.1 or 1.2 file, only _1D_1_0 items are
                    // hidden and all other items are shown.
                    if (fileProtocol.equals(FirmwareProtocol._1D_1_1) || fileProtocol.equals(FirmwareProtocol._1D_1_2)) {
                        if (item.getProtocol().equals(FirmwareProtocol._1D_1_0)) {
                            item.setVisible(false);
                        } else {
                            item.setVisible(true);
                        }
                    } else {
                        if (fileProtocol.equals(FirmwareProtocol._1D_1_0)) {
                            if (item.getProtocol().equals(FirmwareProtocol._1D_1_0) || item.getProtocol().equals(FirmwareProtocol.ALL)) {
                                item.setVisible(true);
                            } else {
                                item.setVisible(false);
                            }
                        } else {
                            if (item.getProtocol().equals(FirmwareProtocol.ALL)) {
                                item.setVisible(true);
                            } else {
                                item.setVisible(false);
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * Sets the RS232 button label for the loaded type, then runs that type's page setup; this is
     * reached only after the button element has been found in loadFirmwareFile.
     */
    private void setupGUI() throws Exception {
        switch (usingFWFileType()) {
            case DFW:
                // For DFW the page script runs before setupGuiDFW.
                String exeStr = "dfwSetupByJs('" + this.id + "')";
                upgradeButtonItems.get("configItem_rs232btn_" + this.id).getButtonElement()
                        .innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_RS232"));
                PAGE_FRAME.executeJavaScript(exeStr);
                setupGuiDFW();

                break;
            case S37:

                upgradeButtonItems.get("configItem_rs232btn_" + this.id).getButtonElement()
                        .innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_S37"));
                String[] curiePids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x47);//"CURIE",(byte)0x47
                String[] apolloPids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x45);//"APOLLO",(byte)0x45
                String[] apolloBPids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x46);//"APOLLOB",(byte)0x46
                String[] frs99Pids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x41);//"FRS99",(byte)0x41
                String[] frs96Pids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x40);//"FRS96",(byte)0x40
                String[] GEMINI_3600iPids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x48);//"GEMINI",(byte)0x48
                String[] GEMINI_3700iPids = FRSScannerTypes.scannerTypeToPid.get((byte) 0x49);//"GEMINI",(byte)0x49
                // Joins the PIDs listed under the scanner-type keys above into one array.
                String[] allPids = Stream.of(curiePids, apolloPids, apolloBPids, frs99Pids, frs96Pids, GEMINI_3600iPids, GEMINI_3700iPids)
                        .flatMap(Arrays::stream)
                        .toArray(String[]::new);
                // If the file's PID matches any of them, ignoring case, the bulk config item is
                // checked; otherwise it is left as it was.
                for (short i = 0; i < allPids.length; i++) {
                    if (this.s37FirmwareData.pid.equalsIgnoreCase(allPids[i])) {
                        upgradeConfigItems.get("config_ele_bulk_" + this.id).setInputElementChecked(true);
                    }
                }
                setupGuiS37();
                break;
            case SWU:
                upgradeButtonItems.get("configItem_rs232btn_" + this.id).getButtonElement()
                        .innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_SWU"));
                setupGuiSWU();
                break;
            // DAT hides the tab's ethernet trigger, shows the file name, sets the tab name to
            // "DAT_" and enables port selection.
            case DAT:
                upgradeButtonItems.get("configItem_rs232btn_" + this.id).getButtonElement()
                        .innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_DAT"));
                PAGE_ELEMENT.findElementById(this.htmlTabContainerId)
                        .ifPresent(divContainer -> {
                            divContainer.findElementById("ethernet_trigger_" + this.id).ifPresent(element ->
                                    hideElement(element));
                        });
                setElementText(mJxElementInputLoadFile, dfwFirmwareData.getName());
                setElementText(mJxElementTabName, "DAT_");
                enableElement(mJxElementSelectPort);
                break;
            // ZIP hides the same ethernet trigger before running its own setup.
            case ZIP:
                upgradeButtonItems.get("configItem_rs232btn_" + this.id).getButtonElement()
                        .innerHtml(LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_VIA_RS232"));
                PAGE_ELEMENT.findElementById(this.htmlTabContainerId)
                        .ifPresent(divContainer -> {
                            divContainer.findElementById("ethernet_trigger_" + this.id).ifPresent(element ->
                                    hideElement(element));
                        });
                setupGuiZIP();
                break;
            default:
                break;
        }
    }

    /**
     * Reads firmwareData, so it expects a DFW-type file to be loaded; it applies macro settings
     * only when the macro's md5 is present and accepted by isMD5OK.
     */
    private void macroSetupGUI(boolean inputElementEditable) throws MalformedURLException {
        try {

            String md5 = MacroConfigManager.getInstance().getValue("md5");
            if (md5 != null && firmwareData.isMD5OK(md5)) {
                setElementText(mJxElementTabName, "[MACRO] DFW_");

                // Disables every input whose id contains both "inputFWU" and this tab's id, so the
                // user cannot change values the macro sets.
                PAGE_ELEMENT.findElementsByTagName("input").forEach(inputElement -> {
                    if (inputElement.attributes().get("id").contains("inputFWU") && inputElement.attributes().
                            get("id").contains(this.id)) {
                        Log.info(CLASS_NAME, inputElement.attributes().get("id"));
                        disableElement(inputElement);
                    }
                });

                // Six flags are read from the macro config and written to the matching checkboxes
                // below, the PID check through its config item and the rest directly.
                boolean checkPid = MacroConfigManager.getInstance().getConfigValueByName("CheckPID");
                boolean checkVersion = MacroConfigManager.getInstance().getConfigValueByName("CheckVERSION");
                boolean checkUpgradeApp = MacroConfigManager.getInstance().getConfigValueByName("CheckUpgradeApp");
                boolean checkUpgradeBoot = MacroConfigManager.getInstance().getConfigValueByName("CheckUpgradeBoot");
                boolean checkUpgradeAppEth = MacroConfigManager.getInstance().getConfigValueByName("CheckUpgradeAppEth");
                boolean checkUpgradeBackupEth = MacroConfigManager.getInstance().getConfigValueByName("CheckUpgradeBackupEth");

                this.upgradeConfigItems.get("configItem_checkPid_" + this.id).setInputElementChecked(checkPid);
                PAGE_ELEMENT.findElementById("inputFWUCheckVERSION_" + this.id).ifPresent(
                        btnElement -> {
                            setElementCheck(btnElement, checkVersion);
                        });
                setElementCheck(mJxElementInputCheckBoot, checkUpgradeBoot);
                setElementCheck(mJxElementInputCheckApp, checkUpgradeApp);

                setElementCheck(mJxElementInputCheckAppEth, checkUpgradeAppEth);
                setElementCheck(mJxElementInputCheckBackupEth, checkUpgradeBackupEth);
                // Application and boot pages are processed only when the protocol string is
                // exactly "1D-1.1" or "1D-1.2".
                if (firmwareData.protocol.contentEquals("1D-1.1")
                        || firmwareData.protocol.contentEquals("1D-1.2")) {
                    processFirmwarePages(firmwareData.getApplicationPages());
                    processFirmwarePages(firmwareData.getBootPages());
                }


            } else {
                // A missing or mismatched md5 hides developer-only content and shows an error, so
                // none of the macro values are applied.
                hideTabContentElement();
                tabMonitor.showNotification("MACRO  FILE ERROR", "Failed to apply the macro file. MD5 checksum mismatch detected!!!", FwuMonitorInterface.NOTI_LEVEL.ERROR);
            }
        } catch (DocumentException ex) {
            // A DocumentException from the calls above is reported in the same way, and its
            // message is also logged.
            hideTabContentElement();
            tabMonitor.showNotification("MACRO  FILE ERROR", "Failed to apply the macro file!!!", FwuMonitorInterface.NOTI_LEVEL.ERROR);
            Log.error(CLASS_NAME, ex.getMessage());

        }
    }

	/**
	 * This method generates a macro XML document based on the firmware data and
	 * configuration options set in the FwuTab object.
	 * 
	 * @return The generated XML document or NULL if an error occurred.
	 */
	public org.w3c.dom.Document generateMacroDoc() {
		// Any exception, including one from a null firmwareData, is logged and becomes a null
		// return, so callers must handle null.
		try {
			// Create a new instance of DocumentBuilderFactory.
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// Create a DocumentBuilder.
			final DocumentBuilder builder = factory.newDocumentBuilder();

			// Create a new XML document.
			final org.w3c.dom.Document doc = builder.newDocument();

			// Create the root element and its sub-elements.
			final org.w3c.dom.Element rootElement = doc.createElement("firmwareUpgradeConfig");
			// Sub-elements are created here but appended in the order product, release, protocol,
			// md5, and that append order is the order they take in the output.
			final org.w3c.dom.Element md5Element = doc.createElement("md5");
			final org.w3c.dom.Element protocolElement = doc.createElement("protocol");
			final org.w3c.dom.Element releaseElement = doc.createElement("release");
			final org.w3c.dom.Element productElement = doc.createElement("product");

			// Append the root element to the document.
			doc.appendChild(rootElement);

			// Add the sub-elements to the root element.
			productElement.appendChild(doc.createTextNode(firmwareData.deviceName));
			rootElement.appendChild(productElement);

			releaseElement.appendChild(doc.createTextNode(firmwareData.release));
			rootElement.appendChild(releaseElement);

			protocolElement.appendChild(doc.createTextNode(firmwareData.protocol));
			rootElement.appendChild(protocolElement);

			md5Element.appendChild(doc.createTextNode(firmwareData.getMD5()));
			rootElement.appendChild(md5Element);

			// Define the default values for the firmware upgrade options based on the
			// protocol.
			final String[] protocol_0_Default = { "CheckPID", "CheckUpgradeApp",
					"CheckUpgradeBoot", "CheckUpgradeAppEth",
					"CheckUpgradeBackupEth" };

			// Each name in these arrays also forms a checkbox id, inputFWU + name + _ + id; for
			// example, CheckPID with id 2 gives inputFWUCheckPID_2.
			final String[] protocol_1_Default = { "CheckPID", "CheckVERSION" };

			// Check the protocol of the firmware data and generate the XML document
			// accordingly.
			if (firmwareData.protocol.contentEquals("1D-1.1")
					|| firmwareData.protocol.contentEquals("1D-1.2")) {
				// Process the protocol, application pages, and boot pages.
				processProtocolDefaults(doc, rootElement, protocol_1_Default);
				// Application pages are written before boot pages, and each list is numbered from
				// 0 on its own, which matches the index used when the page rows were created.
				final List<FirmwarePage> applicationPages = firmwareData.getApplicationPages();
				processFirmwareOptions(applicationPages, rootElement, doc);
				final List<FirmwarePage> bootPages = firmwareData.getBootPages();
				processFirmwareOptions(bootPages, rootElement, doc);
			}
			// Protocol matching here is exact and case-sensitive. A protocol other than these
			// three yields a document with only the four header elements.
			if (firmwareData.protocol.contentEquals("1D-1.0")) {
				// Process the protocol and the default values for the firmware upgrade options.
				processProtocolDefaults(doc, rootElement, protocol_0_Default);
			}
			return doc;
		} catch (final Exception e) {
			Log.error(CLASS_NAME, e.getMessage());
			return null;
		}
	}

	/**
	 * This method generates an XML configuration file based on the firmware data
	 * and allows the user to choose where to save it.
	 */
	public void generateXMLConfig() {
		final org.w3c.dom.Document doc = generateMacroDoc();

		// Let the user choose where to save the file
		final JFileChooser fileChooser = new JFileChooser();
		// The suggested name joins device name and release; for example, device D and release R1
		// give Macro_D_R1.xml.
		fileChooser.setSelectedFile(new File("Macro_" + firmwareData.deviceName + "_" + firmwareData.release + ".xml"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("*.xml", "xml"));
		fileChooser.setDialogTitle("Specify where to save the XML configuration");

		// showSaveDialog blocks until the dialog closes; a null parent means it has no owner
		// window.
		final int userSelection = fileChooser.showSaveDialog(null);

		if (userSelection == JFileChooser.APPROVE_OPTION) {
			File fileToSave = fileChooser.getSelectedFile();

			// Check if the file has the desired extension
			if (!fileToSave.getAbsolutePath().endsWith(".xml")) {
				fileToSave = new File(fileToSave + ".xml");
			}

			try {
				// write the content into xml file
				final TransformerFactory transformerFactory = TransformerFactory.newInstance();
				final Transformer transformer = transformerFactory.newTransformer();
				// Without INDENT the transformer writes the whole tree on one line; with yes,
				// nested elements go on separate indented lines.
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");

				final DOMSource source = new DOMSource(doc);
				final StreamResult result = new StreamResult(fileToSave);

				// Writes the whole tree in one call. Failures are only logged, and no error
				// reaches the caller.
				transformer.transform(source, result);
				Log.info(CLASS_NAME, "XML configuration saved to: " + fileToSave.getAbsolutePath());
			} catch (final Exception e) {
				Log.error(CLASS_NAME, e.getMessage());
			}
		} else {
			Log.info(CLASS_NAME, "Save command canceled by user.");
		}
	}

	/**
	 * This method processes the default values for the firmware upgrade options
	 * based on the protocol.
	 * 
	 * @param doc:              The XML document to which the options will be added.
	 * @param rootElement:      The root element of the XML document.
	 * @param protocolDefaults: The default values for the firmware upgrade options.
	 */
	private void processProtocolDefaults(org.w3c.dom.Document doc, org.w3c.dom.Element rootElement,
			String[] protocolDefaults) {
		// Each option's value is the checkbox state on the page at call time, not a stored
		// setting, so it reflects the user's latest clicks.
		for (String name : protocolDefaults) {
			// Create the sub-elements for each option
			final org.w3c.dom.Element optionElement = doc.createElement("firmwareUpgradeOption");
			final org.w3c.dom.Element nameElement = doc.createElement("name");
			final org.w3c.dom.Element valueElement = doc.createElement("value");

			// Add the name and value to the sub-elements
			nameElement.appendChild(doc.createTextNode(name));
			// A checked box writes enable and anything else writes disable; for example,
			// CheckVERSION with id 2 is read from inputFWUCheckVERSION_2.
			valueElement
					.appendChild(doc.createTextNode(getElementCheck("inputFWU" + name + "_" + id) ? "enable" : "disable"));

			// Append the sub-elements to the option element.
			optionElement.appendChild(nameElement);
			optionElement.appendChild(valueElement);

			// Append the option element to the root element.
			rootElement.appendChild(optionElement);
		}
	}

	/**
	 * This method processes the firmware options for the application and boot
	 * pages.
	 * 
	 * @param pages:       The list of firmware pages.
	 * @param rootElement: The root element of the XML document.
	 * @param doc:         The XML document to which the options will be added.
	 */
	private void processFirmwareOptions(List<FirmwarePage> pages, org.w3c.dom.Element rootElement,
			org.w3c.dom.Document doc) {
		// The index is the page's position in its own list, so the id rebuilt here matches the one
		// processFirmwarePages sets. For example, label app, pid 7, index 0 and tab id 2 give
		// inputFWUCheckAPP7_0_2. A null pid is joined as the text null.
		for (int index = 0; index < pages.size(); index++) {
			// Get the current firmware page
			final FirmwarePage fp = pages.get(index);

			// Generate a unique ID for the element based on the page's label, PID, index,
			// and the ID of the tab
			final String dynamicId = "inputFWUCheck" + fp.getLabelBlock().toUpperCase() + fp.getPid() + "_" + index + "_"
					+ id;

			// Create the sub-elements for the option
			final org.w3c.dom.Element optionElement = doc.createElement("firmwareUpgradeOption");
			final org.w3c.dom.Element nameElement = doc.createElement("name");
			final org.w3c.dom.Element valueElement = doc.createElement("value");
			// The id, version and pid elements are created for every page but appended only when
			// their value is non-null, so an option holds two to five children.
			final org.w3c.dom.Element idElement = doc.createElement("id");
			final org.w3c.dom.Element versionElement = doc.createElement("version");
			final org.w3c.dom.Element pidElement = doc.createElement("pid");

			// Add the name and value to the sub-elements
			nameElement.appendChild(doc.createTextNode(fp.getLabelBlock().toUpperCase()));
			valueElement.appendChild(doc.createTextNode(getElementCheck(dynamicId) ? "enable" : "disable"));

			// Append the sub-elements to the option element
			optionElement.appendChild(nameElement);
			optionElement.appendChild(valueElement);

			// If the page has an ID, add it to the option element
			if (fp.getId() != null) {
				idElement.appendChild(doc.createTextNode(fp.getId()));
				optionElement.appendChild(idElement);
			}

			// If the page has a SAP number, add it to the option element
			if (fp.getSapNumber() != null) {
				// The version element carries the page's SAP number, not a release string.
				versionElement.appendChild(doc.createTextNode(fp.getSapNumber()));
				optionElement.appendChild(versionElement);
			}

			// If the page has a PID, add it to the option element
			if (fp.getPid() != null) {
				pidElement.appendChild(doc.createTextNode(fp.getPid()));
				optionElement.appendChild(pidElement);
			}

			// Append the option element to the root element
			rootElement.appendChild(optionElement);
		}
	}

	/**
	 * Does the reverse of processFirmwareOptions: it sets each page checkbox from the macro config
	 * entry named by the page's upper-cased label. Ids are built the same way in both methods, so
	 * they stay in step only while the page lists and their order match.
	 */
	private void processFirmwarePages(List<FirmwarePage> pages) {
		for (int index = 0; index < pages.size(); index++) {
			final FirmwarePage fp = pages.get(index);
			final String label = fp.getLabelBlock().toUpperCase();
			final String dynamicId = "inputFWUCheck" + label + fp.getPid() + "_" + index + "_" + id;
			// The lookup uses the label alone, without pid or index, so pages that share a label
			// always receive the same value.
			final boolean isEnabled = MacroConfigManager.getInstance().getConfigValueByName(label);
			setElementCheck(dynamicId, isEnabled);
		}
	}

	/**
	 * Runs only in developer mode or while a macro is active. Otherwise no extra rows are created,
	 * and later lookups of their ids find nothing.
	 */
	private void addMoreConfigItemsForDFW() {
		if (isDeveloperMode || MacroConfigManager.getInstance().isMacro()) {
			// All row creation happens inside this callback, so nothing is built when the
			// container id is not found.
			PAGE_ELEMENT.findElementById(htmlTabContainerId).ifPresent(divContainer -> {
				// Create new config item for checking version
				String configItemCheckVersionId = createNewConfigItemGUI("VERSION",
						LRes.getString("FIRMWARE_UPGRADE_LBL_CHECK_VERSION"),
						firmwareData.protocol.toUpperCase(), "dfw");

				// createNewConfigItemGUI only asks the page to build the row. The returned id is
				// then searched in the container, and the row is registered and checked only if it
				// was found.
				divContainer.findElementById(configItemCheckVersionId).ifPresent(element -> {
					upgradeConfigItems.put(configItemCheckVersionId,
							new UpgradeConfigItem(element, UpgradeItemType.CONFIG));
					upgradeConfigItems.get(configItemCheckVersionId).setInputElementChecked(true);

					InputElement inputCheckVersion = upgradeConfigItems.get(configItemCheckVersionId).getInputElement();
					// A listener is added only when the input has none, so running setup again
					// does not stack a second change handler on the same input.
					if (inputCheckVersion.eventListeners(EventType.CHANGE, false).size() == 0) {
						inputCheckVersion.addEventListener(EventType.CHANGE,
								event -> _lambda$addMoreConfigItemsForDFW$115(inputCheckVersion, event), false);
					}
				});

				// Needs the checkPid row to be registered already under configItem_checkPid_ + id.
				// Its change handler also receives the version row id, which links the two
				// checkboxes.
				InputElement inputCheckPid = upgradeConfigItems.get("configItem_checkPid_" + id).getInputElement();
				if (inputCheckPid.eventListeners(EventType.CHANGE, false).size() == 0) {
					inputCheckPid.addEventListener(EventType.CHANGE,
							event -> _lambda$addMoreConfigItemsForDFW$117(inputCheckPid, configItemCheckVersionId, event),
							false);
				}

				List<FirmwarePage> appPageList = firmwareData.getApplicationPages();
				// Row names join the upper-cased label, pid and list index; for example, APP7_0
				// becomes configItem_APP7_0_2 for tab id 2, the same id pattern
				// processFirmwareOptions reads back.
				for (int index = 0; index < appPageList.size(); index++) {
					FirmwarePage fp = firmwareData.getApplicationPages().get(index);
					String label = fp.getLabelBlock().toUpperCase();
					String text = LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_BLOCK") + label + " [pid: " + fp.getPid() + "]";
					String configItemId = createNewConfigItemGUI(label + fp.getPid() + "_" + index, text, firmwareData.protocol.toUpperCase(), "dfw");
					divContainer.findElementById(configItemId).ifPresent(element -> {
						upgradeConfigItems.put(configItemId, new UpgradeConfigItem(element, UpgradeItemType.CONFIG));
					});
					// A row starts checked only when developer_only is the text false, in any
					// letter case; any other value leaves it unchecked.
					if (fp.getDeveloper_only().equalsIgnoreCase("false"))
						upgradeConfigItems.get(configItemId).setInputElementChecked(true);
					else
						upgradeConfigItems.get(configItemId).setInputElementChecked(false);
				}

				List<FirmwarePage> bootPageList = firmwareData.getBootPages();
				// The boot list is handled like the application list, with its index restarting at
				// 0.
				for (int index = 0; index < bootPageList.size(); index++) {
					FirmwarePage fp = firmwareData.getBootPages().get(index);
					String label = fp.getLabelBlock().toUpperCase();
					String text = LRes.getString("FIRMWARE_UPGRADE_LBL_UPGRADE_BLOCK") + label + " [pid: " + fp.getPid() + "]";
					String configItemId = createNewConfigItemGUI(label + fp.getPid() + "_" + index, text, firmwareData.protocol.toUpperCase(), "dfw");
					divContainer.findElementById(configItemId).ifPresent(element -> {
						upgradeConfigItems.put(configItemId, new UpgradeConfigItem(element, UpgradeItemType.CONFIG));
					});
					if (fp.getDeveloper_only().equalsIgnoreCase("false"))
						upgradeConfigItems.get(configItemId).setInputElementChecked(true);
					else
						upgradeConfigItems.get(configItemId).setInputElementChecked(false);
				}
			});
		}
	}

	/*
	 * This method set value of all necessary elements for DFW file
	 */
	private void setupGuiDFW() {
		// Create new elements for "Check Version 1D Config" if the protocol is 1D-1.1 or 1D-1.2
		if (firmwareData.protocol.equalsIgnoreCase(FirmwareProtocol._1D_1_1.toString())
				|| firmwareData.protocol.equalsIgnoreCase(FirmwareProtocol._1D_1_2.toString())) {
			// Extra rows are added only for protocols 1.1 and 1.2, compared without regard to
			// case; for 1.0 the page keeps only its fixed rows.
			addMoreConfigItemsForDFW();
		}

		// Set class attribute for the "Save Macro" button if in developer mode
		if (isDeveloperMode) {
			// The Save Macro button gets the action_btn class only in developer mode; otherwise
			// its class is left as the page set it.
			PAGE_ELEMENT.findElementById("btnSaveMacro_" + id).ifPresent(savemacropElement ->
				savemacropElement.attributes().put("class", "action_btn")
			);
		}

		// Set text for various elements based on the properties of the firmwareData object
		setElementText(mJxElementInputLoadFile, dfwFirmwareData.getName());
		setElementText(mJxElementLblDevice, firmwareData.deviceName);
		// When the tab-name element takes the anchor branch of setElementText, the current time is
		// appended, so DFW_ shows as, for example, DFW_140509.
		setElementText(mJxElementTabName, "DFW_");
		setElementText(mJxElementLblSwRelease, firmwareData.release);
		setElementText(mJxElementLblBootVersion, firmwareData.releaseBoot);
		setElementText(mJxElementLblPID, firmwareData.pid);

		// Set the check state for various elements
		upgradeConfigItems.get("configItem_checkPid_" + id).setInputElementChecked(firmwareData.checkPid);
		// Initial check states come straight from the file's flags; the linear block below may
		// then override the boot and application boxes.
		setElementCheck(mJxElementInputCheckBoot, firmwareData.sendBoot);
		setElementCheck(mJxElementInputCheckApp, firmwareData.sendApplication);
		setElementCheck(mJxElementInputCheckAppEth, firmwareData.sendImageBin);
		setElementCheck(mJxElementInputCheckBackupEth, firmwareData.sendBackupImageBin);

		// Enable or disable elements based on the properties of the firmwareData object
		if (firmwareData.linear) {
			if (firmwareData.getBootNumBlock() > 0) {
				enableElement(mJxElementInputCheckBoot);
				setElementCheck(mJxElementInputCheckBoot, true);
			} else {
				disableElement(mJxElementInputCheckBoot);
				setElementCheck(mJxElementInputCheckBoot, false);
				isBootUpgraded = false;
			}
			if (firmwareData.getApplicationNumBlock() > 0) {
				enableElement(mJxElementInputCheckApp);
				setElementCheck(mJxElementInputCheckApp, true);
			} else {
				disableElement(mJxElementInputCheckApp);
				setElementCheck(mJxElementInputCheckApp, false);
			}
		}

		// Remove the "Usb" option from the mJxElementSelectPort element
		mJxElementSelectPort.findElementsByTagName("option").forEach(optionElement ->  {
			// The DFW, S37 and ZIP setups remove every option whose value is exactly Usb; among
			// these setups, only setupGuiZIP adds one back, with its own recovery label.
			String optionValue = optionElement.attributes().get("value");
			if (optionValue.equals("Usb")) {
					mJxElementSelectPort.removeChild(optionElement);
			}
		});

		// Enable the mJxElementSelectPort, mJxElementBtnUpgradeViaUSB, and mJxElementBtnUpgradeViaRS232NonSTD elements
		enableElement(mJxElementSelectPort);
		enableElement(mJxElementBtnUpgradeViaUSB);
		enableElement(mJxElementBtnUpgradeViaRS232NonSTD);

		// Enable or disable elements based on whether the firmwareData object is of type DFX
		if (firmwareData.isDFX) {
			enableElement(mElementSelectHost);
			enableElement(mJxElementInputHost);
			enableElement(mJxElementBtnUpgradeViaEth);
			enableElement(mJxElementBtnRemoteUpgradeViaEth);

			// Each Ethernet image box can be used only when the DFX reader found that image in the
			// file.
			if (firmwareData.dfxReader.getFileImageBin() != null) {
				enableElement(mJxElementInputCheckAppEth);
			} else {
				disableElement(mJxElementInputCheckAppEth);
			}

			if (firmwareData.dfxReader.getFileBackupBin() != null) {
				enableElement(mJxElementInputCheckBackupEth);
			} else {
				disableElement(mJxElementInputCheckBackupEth);
			}

			// These two rows are shown for DFX and hidden otherwise; both must already be
			// registered in upgradeConfigItems, or the get returns null.
			upgradeConfigItems.get("config_ele_upgema_" + id).setVisible(true);
			upgradeConfigItems.get("config_ele_upgemb_" + id).setVisible(true);
		} else { // For non-DFX files
			enableElement(mElementSelectHost);
			enableElement(mJxElementInputHost);
			enableElement(mJxElementBtnUpgradeViaEth);
			disableElement(mJxElementBtnRemoteUpgradeViaEth);
			disableElement(mJxElementInputCheckAppEth);
			disableElement(mJxElementInputCheckBackupEth);

			upgradeConfigItems.get("config_ele_upgema_" + id).setVisible(false);
			upgradeConfigItems.get("config_ele_upgemb_" + id).setVisible(false);
		}
	}

	/*
	 * This method set value of all necessary elements for S37 file
	 */
	private void setupGuiS37() {
		// Set text for various elements based on the properties of the s37FirmwareData object
		setElementText(mJxElementInputLoadFile, dfwFirmwareData.getName());
		// The S37 setup fills release and PID but leaves the device and boot labels untouched.
		setElementText(mJxElementTabName, "S37_");
		setElementText(mJxElementLblSwRelease, s37FirmwareData.release);
		setElementText(mJxElementLblPID, s37FirmwareData.pid);

		// Set the check state for the "Check PID" element
		upgradeConfigItems.get("configItem_checkPid_" + id)
				.setInputElementChecked(s37FirmwareData.checkPid);

		// Remove the "Usb" option from the mJxElementSelectPort element
		mJxElementSelectPort.findElementsByTagName("option").forEach(optionElement ->  {
			String optionValue = optionElement.attributes().get("value");
			if (optionValue.equals("Usb")) {
					mJxElementSelectPort.removeChild(optionElement);
			}
		});

		// Enable the mJxElementSelectPort, mElementSelectHost, mJxElementInputHost, and mJxElementBtnUpgradeViaEth elements
		enableElement(mJxElementSelectPort);
		// The S37 setup enables the port and Ethernet controls but does not touch the USB, RS232
		// or remote buttons.
		enableElement(mElementSelectHost);
		enableElement(mJxElementInputHost);
		enableElement(mJxElementBtnUpgradeViaEth);
	}

	/*
	 * This method set value of all necessary elements for ZIP file
	 */
	private void setupGuiZIP() {
		// Set text for the input load file element, device label, and tab name based on the properties of the zipFirmwareData object
		setElementText(mJxElementInputLoadFile, dfwFirmwareData.getName());
		setElementText(mJxElementLblDevice, zipFirmwareData.deviceName);
		// The ZIP setup relabels the RS232 button for OEM upgrade; that button must be registered
		// under configItem_rs232btn_ + id.
		setElementText(mJxElementTabName, "ZIP_");

		// Set the label of the RS232 button to the OEM upgrade text
		upgradeButtonItems.get("configItem_rs232btn_" + id).getButtonElement()
				.textContent(LRes.getString("UPGRADE_FIRMWARE_OEM_UPGRADE_BUTTON"));

		// Remove the "Usb" option from the mJxElementSelectPort element
		mJxElementSelectPort.findElementsByTagName("option").forEach(optionElement ->  {
			// Removing first means the add below leaves exactly one Usb entry, even when setup
			// runs again.
			String optionValue = optionElement.attributes().get("value");
			if (optionValue.equals("Usb")) {
					mJxElementSelectPort.removeChild(optionElement);
			}
		});

		// Add a new option to the mJxElementSelectPort element for the "Usb" port
		addSelectOption(mJxElementSelectPort, "Usb", LRes.getString("FIRMWARE_UPGRADE_LBL_RECOVERY_PORT"), false);

		// Enable the mJxElementSelectPort element
		enableElement(mJxElementSelectPort);
	}

	/*
	 * This method set value of all necessary elements for SWU file
	 */
	private void setupGuiSWU() {
		// Set text for various elements based on the properties of the dfwFirmwareData object
		setElementText(mJxElementInputLoadFile, dfwFirmwareData.getName());
		setElementText(mJxElementTabName, "SWU_");

		// Enable the mJxElementSelectPort, mElementSelectHost, mJxElementInputHost, and mJxElementBtnUpgradeViaEth elements
		enableElement(mJxElementSelectPort);
		// The SWU setup leaves the port options as they are and only enables the port and Ethernet
		// controls.
		enableElement(mElementSelectHost);
		enableElement(mJxElementInputHost);
		enableElement(mJxElementBtnUpgradeViaEth);
	}

	/*
	 * This method create new UI element on GUI
	 * 
	 * @return id of UI element on GUI
	 */
	private String createNewConfigItemGUI(String name, String text, String protocol, String fileFormat) {
		// Escape backslashes and single quotes so the values stay inside the JS string literals
		name = "'" + String.valueOf(name).replace("\\", "\\\\").replace("'", "\\'") + "'";
		// Backslashes are doubled before quotes are escaped; the other order would double the
		// backslash just added for each quote. For example, it's becomes 'it\'s'. A null argument
		// becomes the text null through String.valueOf.
		text = "'" + String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'") + "'";
		protocol = "'" + String.valueOf(protocol).replace("\\", "\\\\").replace("'", "\\'") + "'";
		fileFormat = "'" + String.valueOf(fileFormat).replace("\\", "\\\\").replace("'", "\\'") + "'";

		// Get id of Html tab container
		String tabId = "'" + id + "'";

		// Get id of elemnet on GUI
		String configItemId = "'configItem_" + name + "_" + id + "'";

		// Call JS function to create new UI element on GUI
		String str = "addNewElementToConfigTabByJs(";
		// Builds a call such as addNewElementToConfigTabByJs('2','VERSION','Check','1D-1.1','dfw')
		// for tab id 2. Callers then search for configItem_VERSION_2, so the page function must
		// give the row that id.
		str += tabId + ",";
		str += name + ",";
		str += text + ",";
		str += protocol + ",";
		str += fileFormat;
		str += ")";

		PAGE_FRAME.executeJavaScript(str);

		// Strip the quotes again
		name = name.replace("'", "");
		// configItemId was built from the already quoted name, so removing every quote turns
		// 'configItem_'VERSION'_2' into configItem_VERSION_2.
		configItemId = configItemId.replace("'", "");

		return configItemId;
	}

	/**
	 * This method sets the text content of an HTML element.
	 *
	 * @param element The HTML element whose text content will be set.
	 * @param text    The text to be set as the element's content.
	 */
	private void setElementText(Element element, String text) {
		// A null element or null text makes the call do nothing.
		if (element == null || text == null) {
			return;
		}
		// The branch is chosen from substrings of the element's XPath, tested in order: a text
		// input gets its value set, a path containing td gets its text content, and otherwise a
		// path containing the letter a gets text plus the time. An earlier match wins, so a path
		// with both td and a takes the td branch.
		final String xPath = element.xPath();
		if (xPath.contains("input")
				&& element.attributes().get("type").equalsIgnoreCase("text")) {
			((InputElement) element).value(text);
		} else if (xPath.contains("td")) {
			element.textContent(text);
		} else if (xPath.contains("a")) {
			// The time is formatted as HHmmss, so text DFW_ at 09:07:03 becomes DFW_090703.
			final LocalDateTime now = LocalDateTime.now();
			final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HHmmss");
			final String formattedNow = now.format(formatter);
			element.textContent(text + formattedNow);
		}
	}

	/**
	 * This method returns the text of an HTML input or label element.
	 *
	 * @param element The HTML element whose text will be read.
	 * @return The text of the element, or an empty string.
	 */
	private String getElementText(Element element) {
		if (element == null)
			return "";
		String text = "";
		// Only text inputs and paths containing label yield text; every other element returns the
		// empty string.
		String xPath = element.xPath();
		if (xPath.contains("input")
				&& element.attributes().get("type").equalsIgnoreCase("text")) {
			text = ((InputElement) element).value();
		} else if (xPath.contains("label")) {
			text = element.textContent();
		}
		return text;
	}

	/**
	 * This method hides an HTML element by setting its class and style attributes.
	 *
	 * @param element The HTML element to be hidden.
	 */
	private void hideElement(Element element) {
		if (element == null)
			return;
		// Both class and style are overwritten, so any earlier class on the element is lost.
		element.attributes().put("class", "hidden");
		element.attributes().put("style", "display:none");
	}

	/**
	 * This method shows an HTML element by setting its class and style attributes.
	 *
	 * @param element The HTML element to be shown.
	 */
	private void showElement(Element element) {
		 if (element == null) {
			 return;
		 }
		 // The style becomes display with no value, which replaces display:none. The class set
		 // depends on the path: button groups and other items get their layout classes back, while
		 // table rows keep their class.
		 final String xPath = element.xPath();
		 if (xPath.contains("info_btn_group")) {
			 element.attributes().put("class", "fwu_item form-group align-items-center");
			 element.attributes().put("style", "display");
		 } else if (xPath.contains("tr")) {
			 element.attributes().put("style", "display");
		 } else {
			 element.attributes().put("class", "fwu_item form-group row d-flex align-items-center");
			 element.attributes().put("style", "display");
		 }
	}

	/**
	 * This method enables an HTML element by setting the class of buttons
	 * and removing its "disabled" attribute.
	 *
	 * @param element The HTML element to be enabled.
	 */
	private void enableElement(Element element) {
		if (element == null)
			return;
		String xPath = element.xPath();
		if (xPath.contains("button")) {
			// Buttons get the plain class, which replaces any class containing disabled that
			// disableElement set.
			element.attributes().put("class", "fwu_btn btn btn-lg");
		}
		element.attributes().remove("disabled");
	}

	/**
	 * This method disables an HTML element by setting the class of buttons
	 * and adding the "disabled" attribute.
	 *
	 * @param element The HTML element to be disabled.
	 */
	private void disableElement(Element element) {
		if (element == null)
			return;
		String xPath = element.xPath();
		if (xPath.contains("button")) {
			element.attributes().put("class", "fwu_btn btn btn-lg disabled");
		}
		// An HTML boolean attribute is active whenever present, so an empty value is enough to
		// disable the element.
		element.attributes().put("disabled", "");
	}

	/**
	 * Lets outside code re-enable the port selector; when the field is null, enableElement makes
	 * this a no-op.
	 */
	public void enablePortSelection() {
		enableElement(mJxElementSelectPort);	
	}

    public void setCurrentPortSelected(String name) {
        currentPortSelected = name;
    }

    /**
     * Always ends by throwing, so the caller's upgrade flow unwinds. The monitor is marked stopped
     * and failed and gets the message before the connection is closed, so anything watching sees
     * the failure even if closing fails quietly.
     */
    private void stopUpgrade (String errMess) throws InterruptedException {
        Log.info(CLASS_NAME, "stopUpgrade");
        tabMonitor.setStopped(true);
        tabMonitor.setState(FwuMonitor.STATE.UPGRADED_FAIL);
        tabMonitor.setMonitor(errMess, FwuMonitorInterface.STATUS.FAIL);
        closeConnection();
        throw new InterruptedException(errMess);
    }

    /**
     * check whether selected blocks share the same block id
     *
     * @return true when more than one selected block has the same id
     */
    public boolean checkBlockSameID() {
        // Counts checked pages per block id, across application and boot pages together.
        HashMap<String, Integer> blockIdCounts = new HashMap<>();
        boolean check = false;
        String informText = LRes.getString("FIRMWARE_UPGRADE_SAME_BLOCK_ID_ERROR") + "\n";
        for (int index = 0; index < firmwareData.getApplicationPages().size(); index++) {
            FirmwarePage fp = firmwareData.getApplicationPages().get(index);
            // A checkbox id is "inputFWUCheck" + upper-cased block label + PID + "_" + index +
            // "_" + id, and the index starts again at 0 for boot pages, so label and PID keep the
            // two lists apart.
            if (getElementCheck("inputFWUCheck" + fp.getLabelBlock().toUpperCase() + fp.getPid() + "_" + index + "_" + id)) {
                if (blockIdCounts.containsKey(fp.getId())) {
                    blockIdCounts.put(fp.getId(), blockIdCounts.get(fp.getId()) + 1);
                } else {
                    blockIdCounts.put(fp.getId(), 1);
                }
            }
        }
        // Boot pages feed the same counter, so an application page and a boot page with the same
        // block id also count as duplicates.
        for (int index = 0; index < firmwareData.getBootPages().size(); index++) {
            FirmwarePage fp = firmwareData.getBootPages().get(index);
            if (getElementCheck("inputFWUCheck" + fp.getLabelBlock().toUpperCase() + fp.getPid() + "_" + index + "_" + id)) {
                if (blockIdCounts.containsKey(fp.getId())) {
                    blockIdCounts.put(fp.getId(), blockIdCounts.get(fp.getId()) + 1);
                } else {
                    blockIdCounts.put(fp.getId(), 1);
                }
            }
        }

        // Iterates over a copy of the keys because the loop removes entries from the map itself.
        // For example, two checked pages with id "A" give count 2, set check to true and add "Have
        // 2 "A" blockIds are selected".
        List<String> list = new ArrayList<>(blockIdCounts.keySet());
        for (String item : list) {
            if (blockIdCounts.get(item) > 1) {
                check = true;
                informText = informText + String.format("Have %s \"%s\" blockIds are selected\n", blockIdCounts.get(item), item);
            } else {
                blockIdCounts.remove(item);
            }
        }
        if (check) {
            JTextArea jt = new JTextArea(informText);
            jt.setRows(10);
            jt.setEditable(false);

            JScrollPane jScrollPane1 = new JScrollPane();
            jScrollPane1.setPreferredSize(new Dimension(300, 200));
            jScrollPane1.setViewportView(jt);
            JOptionPane.showMessageDialog(jFrameMain, jScrollPane1);
        }
        return check;
    }

    /**
     * get Check of element<br>
     * The element must be INPUT with Checkbox
     *
     * @param elementId id
     * @return checked state, false when not found
     */
    private boolean getElementCheck(String elementId) {
        if (PAGE_DOCUMENT == null) {
            return false;
        }
        // Returns false both when the page is not loaded and when no element has this id, so a
        // missing checkbox reads as unchecked.
        Optional<Element> elm = PAGE_ELEMENT.findElementById(elementId);
        if (elm == null || !elm.isPresent()) {
            return false;
        }
        return getElementCheck(elm.get());
    }

    private boolean getElementCheck(Element element) {
        if (element == null) {
            return false;
        }
        // An xPath containing "input" is taken as proof of an input element before the cast to
        // InputElement.
        String xPath = element.xPath();
        if (xPath.contains("input")) {
            InputElement inputElm = (InputElement) element;
            if (inputElm.isCheckbox()) {
                return inputElm.isChecked();
            }
        }
        return false;
    }

    // An element is enabled when it has no "disabled" attribute
    private boolean isElementEnable(Element element) {
        if (element == null) {
            return false;
        }
        // Only whether the attribute is present matters; its value is never read.
        boolean isDisabled = element.attributes().contains("disabled");
        return !isDisabled;
    }

    public Element getElementSelectHost() {
        return mElementSelectHost;
    }

    /**
     * Append an option to a select element
     *
     * @param element          select element
     * @param val              option value
     * @param text             option text
     * @param defaultSelection select the new option
     */
    public void addIpSelectOption(Element element, String val, String text, Boolean defaultSelection) {
        if (element == null) {
            return;
        }
        // The caller must pass a select element, since it is cast without a check. The new option
        // is appended after the existing ones.
        SelectElement selectElement = (SelectElement) element;
        OptionElement opt = (OptionElement) PAGE_DOCUMENT.createElement("option");
        opt.attributes().put("value", val);
        opt.textContent(text);
        selectElement.appendChild(opt);
        if (defaultSelection) {
            opt.select();
        }
    }

    /**
     * set Check of element<br>
     * The element must be INPUT with Checkbox
     *
     * @param elementId id
     * @param isCheck   checked state
     */
    private void setElementCheck(String elementId, boolean isCheck) {
        if (PAGE_DOCUMENT == null) {
            return;
        }
        // Does nothing when the page is not loaded or the id is not found.
        PAGE_ELEMENT.findElementById(elementId).ifPresent(consumer -> setElementCheck(consumer, isCheck));
    }

    private void setElementCheck(Element element, boolean isCheck) {
        if (element == null) {
            return;
        }
        String xPath = element.xPath();
        // Checks the type attribute text here, whereas the getter uses isCheckbox; an input with
        // no type attribute is never toggled here.
        if (xPath.contains("input") && element.attributes().get("type").equalsIgnoreCase("checkbox")) {
            if (isCheck) {
                ((InputElement) element).check();
            } else {
                ((InputElement) element).uncheck();
            }
        }
    }

    /**
     * input Branch level is a level input block<br>
     * input Node level is a level contain elem
     * input element is find in this node
     *
     * @param parent
     * @param element
     * @return Node level is a level contain elem
     */
    private Node getChildNodeByElement(Element parent, Element element) {
        if (parent == null || element == null) {
            return null;
        }
        // Returns the first direct child of parent whose subtree holds an element with the same id
        // as element, which is not necessarily element itself. It returns null when no child
        // matches.
        for (Node node : parent.children()) {
            Log.info(CLASS_NAME, "node.xPath = " + node.xPath());
            Log.info(CLASS_NAME, "elem.xPath = " + element.xPath());

            if (node.findElementById(element.attributes().get("id")).isPresent()) {
                Log.info(CLASS_NAME, "return " + node.xPath());
                return node;
            }
        }
        Log.info(CLASS_NAME, "return NULL");
        return null;
    }

    /**
     * @return USB Hid Task
     */
    public UsbHidTask getUsbHidTask() {
        return usbHIDTask;
    }

    public FwuMonitor.STATE getState() {
        return tabMonitor.getState();
    }

    /**
     *
     * @return True only when the current tab is upgrading a DFW with protocol 1D-1.1 or 1D-1.2
     */
    public boolean isRunningProtocol_1_1or1_2() {
        FirmwareType fileType = null;
        // A failure while finding the file type is logged and treated as "not DFW", so the method
        // returns false instead of throwing.
        try {
            fileType = usingFWFileType();
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
        if (fileType != null && fileType.equals(FirmwareType.DFW)) {
            boolean isRunning = tabMonitor.getState() == FwuMonitor.STATE.UPGRADING;
            // Both a DFW file and the UPGRADING state are needed; a DFW file on protocol 1D-1.1
            // that is idle still gives false.
            boolean isProtocol_1_1or1_2 = (firmwareData.protocol.contentEquals("1D-1.1")
                    || firmwareData.protocol.contentEquals("1D-1.2"));
            if (isProtocol_1_1or1_2 && isRunning) {
                return true;
            }
            return false;
        }
        return false;
    }

    public boolean isRunningOEM() {
        FirmwareType fileType = null;
        try {
            // Same fallback as the protocol check, except that the failure is logged at info
            // level.
            fileType = usingFWFileType();
        } catch (Exception ex) {
            Log.info(CLASS_NAME, ex.getMessage());
        }
        boolean isZipFile = fileType != null && fileType.equals(FirmwareType.ZIP);
        boolean isRunning = tabMonitor.getState() == FwuMonitor.STATE.UPGRADING;
        if (isRunning && isZipFile) {
            return true;
        }
        return false;
    }

    private boolean isConnectionUsedInConfigPage(String type, String port, String host) {
        // The keys of the product tab map are connection strings of the tabs that are open;
        // matching uses substring containment, not equality.
        Map tabMap = DeviceConnectionDetectAndMonitor.getProductTabMap();
        Set<String> keys = tabMap.keySet();
        if (type.equalsIgnoreCase("ETH")) {
            for (String key : keys) {
                // An Ethernet host may arrive as "host_port_N". It is turned into "host:N", and
                // only the text before the colon is compared with the keys.
                if (host.contains("_port_")) {
                    host = host.replace("_port_", ":");
                }
                String ip = host.contains(":") ? host.substring(0, host.indexOf(":")) : host;
                if (key.contains(ip)) {
                    return true;
                }
            }
        } else {
            // For non-Ethernet connections, a key matches when it contains the port name anywhere.
            for (String key : keys) {
                if (key.contains(port)){
                    return true;
                }
            }
        }
        return false;
    }

    private void closeTab(int retStatus) {
        Connection connection;
        // A serial default line is only closed when no HID PID is set, and Ethernet lines are
        // skipped. Any failure in this branch is dropped silently.
        if (pidHidString == null) {
            try {
                String defConnectionLine = getDefaultConnectionLine();
                if (!defConnectionLine.contains("ETHERNET")) {
                    connection = Connection.get(defConnectionLine);
                    DeviceManagerList.get().closeConnection(connection);
                }
            } catch (Exception e) {
            }
        }

        try {
            // Runs in every case, after the serial branch, so the USB HID task is always ended and
            // its device search suspended.
            usbHIDTask.end(5000, 50);
            usbHIDTask.setSuspendFind(true);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    private String getDefaultConnectionLine() {
        // Uses the firmware data's own default line for portString, not the public overload below.
        return firmwareData.getDefaultConnectionLine(portString);
    }

    public String getDefaultConnectionLine(String port) {
        // A linear tab uses 9600 baud and any other tab uses 115200, both N-8-1. For example, port
        // "COM3" gives "RS232:COM3:9600:N:8:1".
        if (linear) {
            return "RS232:" + port + ":9600:N:8:1";
        }
        return "RS232:" + port + ":115200:N:8:1";
    }

    /**
     * Get next block from sequence block
     *
     * @return String Block name or null(no more block)
     */
    public String goToNextBlock() {
        if (mArrSequenceBlock == null || mArrSequenceBlock.length == 0) {return null;}
        // Stops at the last entry without moving the index. With three blocks and index 0, calls
        // return entries 1 and 2, and after that always null.
        if (mArrSequenceBlock.length <= (miCurrentBlockIndex + 1)) {return null;}
        miCurrentBlockIndex++;
        return mArrSequenceBlock[miCurrentBlockIndex];
    }

    /**
     * Remove temp folders only when a DFW file was loaded
     */
    public void clearDfwData() {
        try {
            FirmwareType type = usingFWFileType();
            if (type != null && type.equals(FirmwareType.DFW)) {
                List<String> paths = firmwareData.getDataPaths();
                // Each path is cut back to the folder directly under its "barcode" segment. For
                // example, "/tmp/barcode/abc/x.bin" splits into "/tmp" and "abc/x.bin", which
                // gives "/tmp/barcode/abc".
                paths.parallelStream().forEach(
                        path -> {
                            try {
                                // The separator is escaped so that a backslash separator is read
                                // literally by the regular expression in split.
                                String splitter =
                                        File.separator.replace("\\", "\\\\");
                                String cutter = splitter + "barcode" + splitter;
                                String[] split = path.split(cutter);
                                // A path without a barcode segment makes split[1] throw an index
                                // exception. That is not an IOException, so it leaves the per-path
                                // catch and is logged by the outer catch.
                                String[] tail = split[1].split(splitter);
                                String dir = split[0] + cutter + tail[0];
                                FileUtils.delDir(dir);
                            } catch (IOException ex) {
                                Log.error(CLASS_NAME, ex.getMessage());
                            }
                        }
                );
                Log.info(CLASS_NAME, "Clear all Dfw firmware data");
            }
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    private void closeConnection() {
        // Only acts when the serial layer reports portString as in use.
        if (HHRSerial.isInUse(portString)) {
            try {
                Connection connection = null;
                if (!portNameToDevId.isEmpty()) {
                    // Prefers the connection line of the device detected on this port, and falls
                    // back to initConnection when no device is mapped.
                    DeviceId devId = portNameToDevId.getOrDefault(portString, null);
                    if (devId != null) {
                        String connectString = devId.getConnectionLine();
                        connection = Connection.get(connectString);
                    }
                }
                if (connection == null) {
                    connection = initConnection();
                }
                Log.info(CLASS_NAME, "closeConnection connection: " + connection);
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            }
        }
    }

    private Connection initConnection() throws Exception {
        String port = "";
        String defaultConnectionLine = null;
        String deviceConnectionLine;

        // A full RS232 line is used as it is, and only its port is extracted.
        if (portString.startsWith("RS232")) {
            deviceConnectionLine = portString;
            port = ConnectionLine.getPortName(deviceConnectionLine);
            defaultConnectionLine = firmwareData.getDefaultConnectionLine(port);
        } else {
            // Ethernet lines are used as they are. A bare port name is expanded into the
            // firmware's default line, and Museo firmware then switches that line to the Museo
            // service.
            if (isETH()) {
                deviceConnectionLine = portString;
                defaultConnectionLine = portString;
            } else {
                deviceConnectionLine = firmwareData.getDefaultConnectionLine(portString);
                defaultConnectionLine = firmwareData.getDefaultConnectionLine(portString);
            }

            if (firmwareData.isMuseo) {
                deviceConnectionLine = ConnectionLine.setMuseoService(deviceConnectionLine);
            }
        }
        Log.info(CLASS_NAME, "initConnection deviceConnectionLine: " + deviceConnectionLine);

        // The defaultConnectionLine values worked out above are not passed on; only
        // deviceConnectionLine reaches Connection.get.
        return Connection.get(deviceConnectionLine, false);
    }


    //Get the upgrade configuration items
    public LinkedHashMap<String, UpgradeConfigItem> getUpgradeConfigItems() {
        // Returns the live map itself, so changes made by the caller affect this tab.
        return upgradeConfigItems;
    }

    /**
     * Set the serial connection ratios, keeping the current fixed-ratio flag.
     * Null or empty values keep the current ones.
     * @param baudRate baud rate
     * @param parity   parity
     * @param dataBits data bits
     * @param stopBits stop bits
     */
    public void setConnectionRatios(String baudRate, String parity, String dataBits, String stopBits) {
        // Passes the current fixed-ratio flag back in, so this overload only changes the four
        // serial values.
        setConnectionRatios(baudRate,parity,dataBits,stopBits,useFixedRatio);
    }

    /**
     * Set the serial connection ratios. Null or empty values keep the current ones.
     * @param baudRate       baud rate
     * @param parity         parity
     * @param dataBits       data bits
     * @param stopBits       stop bits
     * @param useFixedRatio  whether the ratios are fixed
     */
    public void setConnectionRatios(String baudRate, String parity, String dataBits, String stopBits, boolean useFixedRatio) {
        // Null or empty arguments leave the field unchanged. For example, ("115200", null, "",
        // "2") gives baud 115200, parity "none", data bits "8" and stop bits "2". The fixed-ratio
        // flag is always overwritten.
        if (  baudRate == null || baudRate.isEmpty()) {
        } else {
            this.connectionBaudRate = baudRate;
        }
        if (  parity == null || parity.isEmpty()) {
        } else {
            this.connectionParity = parity;
        }
        if (  dataBits == null || dataBits.isEmpty()) {
        } else {
            this.connectionDataBits = dataBits;
        }
        if (  stopBits == null || stopBits.isEmpty()) {
        } else {
            this.connectionStopBits = stopBits;
        }
        this.useFixedRatio = useFixedRatio;
    }

    public String getConnectionBaudRate() {
        return connectionBaudRate;
    }

    public String getConnectionParity() {
        return connectionParity;
    }

    public String getConnectionDataBits() {
        return connectionDataBits;
    }

    public String getConnectionStopBits() {
        return connectionStopBits;
    }

    public boolean isUseFixedRatio() {
        return useFixedRatio;
    }

    public String getConnectionRatiosAsJson() {
        // With the defaults the result is
        // {"baudRate":"9600","parity":"none","dataBits":"8","stopBits":"1","useFixedRatio":false},
        // where the flag is written as a bare JSON boolean and the other values as strings.
        return String.format("{\"baudRate\":\"%s\",\"parity\":\"%s\",\"dataBits\":\"%s\",\"stopBits\":\"%s\",\"useFixedRatio\":%s}",
                connectionBaudRate, connectionParity, connectionDataBits, connectionStopBits, Boolean.toString(useFixedRatio));
    }



    private void onPidCheckClicked(InputElement inputCheckPid, String configItemCheckVersionId, Event event) {
        // Clearing the PID check also clears the version check, so a version check never stays on
        // without a PID check.
        if (!inputCheckPid.isChecked()) {
            upgradeConfigItems.get(configItemCheckVersionId).setInputElementChecked(false);
        }
    }

    private void onVersionCheckClicked(InputElement inputCheckVersion, Event event) {
        // The reverse link: checking the version check turns the PID check on.
        if (inputCheckVersion.isChecked()) {
            upgradeConfigItems.get("configItem_checkPid_" + id).setInputElementChecked(true);
        }
    }

    private void onRemoteEthUpgradeClicked(Event eClick) {
        Log.info(CLASS_NAME, ">>>>>> btnFWURemoteUpgradeViaEthernet is clicked <<<<<<<");
        // The disabled attribute is checked here, so a click on a disabled button does nothing.
        if (!isElementEnable(mJxElementBtnRemoteUpgradeViaEth)) {
            return;
        }

        // Hands the "ETHREMOTE" tag to startUpgrade through the async progress wrapper, which
        // shows the given message.
        runAsyncWithProgress("Preparing remote Ethernet upgrade...", () -> startUpgrade("ETHREMOTE"));
    }

    private void onEthUpgradeClicked(Event eClick) {
        Log.info(CLASS_NAME, ">>>>>> btnFWUUpgradeViaEthernet is clicked <<<<<<<");
        if (!isElementEnable(mJxElementBtnUpgradeViaEth)) {
            return;
        }
        runAsyncWithProgress("Preparing Ethernet upgrade...", () -> startUpgrade("ETH"));
    }

    private void onRs232NonStdUpgradeClicked(Event eClick) {
        // Same guard as the other buttons, then the "RS232NONSTD" tag is sent to startUpgrade.
        if (!isElementEnable(mJxElementBtnUpgradeViaRS232NonSTD)) return;
        runAsyncWithProgress("Preparing non standard RS232 upgrade...", () -> startUpgrade("RS232NONSTD"));
    }

    private void onRs232UpgradeClicked(Element rs232Btn, Event eClick) {
        // Cleared before the disabled check, so even a click on a disabled button resets the
        // manual-reset flag.
        isManualReset = false;
        if (!isElementEnable(rs232Btn)) {
            return;
        }
        String initRS232Message = "Preparing upgrade...";
        FirmwareType typeOfFw = usingFWFileType();
        // DFW files get a longer message that mentions the Manual Reset option.
        if (typeOfFw == FirmwareType.DFW) {
            initRS232Message = "<html>Finding the RS232 setting to reset device.<br>Click the Manual Reset if device is not supported reset command.</html>";
        }

        runAsyncWithProgressRS232(initRS232Message, () -> {
            FirmwareType fileType = usingFWFileType();
            // The detected-device scan only runs for files that are neither DFW nor ZIP.
            if (!fileType.equals(FirmwareType.DFW) && !fileType.equals(FirmwareType.ZIP)) {
                for (String key : DeviceConnectionDetectAndMonitor.detectedDevIdList.keySet()) {
                    DeviceId id = DeviceConnectionDetectAndMonitor.detectedDevIdList.get(key);
                    if (id != null) {
                        if (id.isOEMDevice()) {
                            // OEM devices are matched on their whole connection line and all other
                            // devices on the port name, both without regard to case.
                            if (id.getConnectionLine().equalsIgnoreCase(currentPortSelected)) {
                                isDetectedPort = true;
                                Log.info(CLASS_NAME, currentPortSelected + " is detected.");
                            }
                        } else {
                            if (id.getPortName().equalsIgnoreCase(currentPortSelected)) {
                                isDetectedPort = true;
                                Log.info(CLASS_NAME, currentPortSelected + " is detected.");
                            }
                        }
                    } else {
                        Log.info(CLASS_NAME, "No detected device");
                    }
                }
            }
            FirmwareType type = usingFWFileType();


            // DFW, S37, SWU and DAT files all use the standard RS232 path and ZIP files use
            // "ZIPUSART"; any other type starts nothing.
            switch (type) {
                case DFW:
                case S37:
                case SWU:
                case DAT:
                    startUpgrade("RS232STD");
                    break;
                case ZIP:
                    startUpgrade("ZIPUSART");
                    break;
                default:
                    break;
            }
        });
    }

    private void onUsbUpgradeClicked(Event eClick) {
        InputElement inputCheckPid = upgradeConfigItems.get("configItem_checkPid_" + id).getInputElement();
        // When both the PID and version checks are off, duplicate block ids are checked first and
        // stop the upgrade; when either check is on, that test is skipped.
        if (inputCheckPid != null && mJxElementInputCheckVersion != null &&
                !inputCheckPid.isChecked() && !((InputElement) mJxElementInputCheckVersion).isChecked()) {
            if (checkBlockSameID()) {
                return;
            }
            if (!isElementEnable(mJxElementBtnUpgradeViaUSB)) {
                return;
            }
            selectedConnection = "USB-HID";
            startUpgrade("USBHID");
            return;
        }
        if (!isElementEnable(mJxElementBtnUpgradeViaUSB)) {
            return;
        }
        selectedConnection = "USB-HID";
        startUpgrade("USBHID");
    }

    private void onBulkTransferChanged(Event event) {
        // Passes the bulk-transfer input element to the developer configuration whenever it
        // changes.
        developerConfiguration.setBulkTransferGUI(element_inputBulkTransfer);
    }

    private void onGenerateXmlClicked(Event eClick) {
        generateXMLConfig();
    }

    private void onTestLoadFileClicked(Event eClick) {
        // Loads the path typed into the test input field, whereas the plain load button passes an
        // empty path.
        loadFirmwareFile(getElementText(mJxElementInputTestLoadFile), true);
    }

    private void onLoadFileClicked(Event eClick) {
        loadFirmwareFile("", true);
    }

    // Listener bodies registered in buildConfigItemMaps, onUpgradeButtons and
    // addMoreConfigItemsForDFW; each hands the event to its handler above.
    private void _lambda$buildConfigItemMaps$42(Event clickEvent) {
        onLoadFileClicked(clickEvent);
    }

    private void _lambda$buildConfigItemMaps$45(Event clickEvent) {
        onTestLoadFileClicked(clickEvent);
    }

    private void _lambda$buildConfigItemMaps$47(Event clickEvent) {
        onGenerateXmlClicked(clickEvent);
    }

    private void _lambda$buildConfigItemMaps$63(Event changeEvent) {
        onBulkTransferChanged(changeEvent);
    }

    private void _lambda$onUpgradeButtons$75(Event clickEvent) {
        onUsbUpgradeClicked(clickEvent);
    }

    private void _lambda$onUpgradeButtons$78(Element rs232Btn, Event clickEvent) {
        onRs232UpgradeClicked(rs232Btn, clickEvent);
    }

    private void _lambda$onUpgradeButtons$80(Event clickEvent) {
        onRs232NonStdUpgradeClicked(clickEvent);
    }

    private void _lambda$onUpgradeButtons$84(Event clickEvent) {
        onEthUpgradeClicked(clickEvent);
    }

    private void _lambda$onUpgradeButtons$87(Event clickEvent) {
        onRemoteEthUpgradeClicked(clickEvent);
    }

    private void _lambda$addMoreConfigItemsForDFW$115(InputElement inputCheckVersion, Event event) {
        onVersionCheckClicked(inputCheckVersion, event);
    }

    private void _lambda$addMoreConfigItemsForDFW$117(InputElement inputCheckPid, String configItemCheckVersionId, Event event) {
        onPidCheckClicked(inputCheckPid, configItemCheckVersionId, event);
    }
}
