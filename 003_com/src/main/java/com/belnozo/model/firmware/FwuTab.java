/*
 * Runs one firmware-upgrade tab in an embedded browser page: it checks that an upgrade may start,
 * prepares shared state, and then runs the upgrade for the chosen connection type as a background
 * task. startUpgrade calls checkBeforeUpgrade and preUpgradeSetup on the caller's thread, then
 * submits a task to the firmware page controller's executor. The task reports progress and the
 * outcome to the tab's FwuMonitor, and it always closes the connection afterwards. Element ids in
 * the page carry the tab id as a suffix, so several tabs can share one document. translateTab
 * fills those elements with localized text.
 */
package com.belnozo.model.firmware;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.controller.upgrade.FwuController;
import com.belnozo.model.Model;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.firmware.FirmwareData.S37FirmwareData;
import com.belnozo.model.firmware.FirmwareData.ZipFirmwareData;
import com.belnozo.model.firmware.configuration.DeveloperConfiguration;
import com.belnozo.model.firmware.configuration.UpgradeConfigItem;
import com.belnozo.utilities.Log;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.event.Event;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.frame.Frame;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import javax.swing.JFrame;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;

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
                    connection = connection.substring(0, connection.indexOf(":"));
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
}
