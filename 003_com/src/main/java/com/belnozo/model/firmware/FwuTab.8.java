/*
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
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.firmware.configuration.DeveloperConfiguration;
import com.belnozo.model.firmware.configuration.UpgradeConfigItem;
import com.belnozo.utilities.FileUtils;
import com.belnozo.utilities.Log;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.dom.OptionElement;
import com.teamdev.jxbrowser.dom.SelectElement;
import com.teamdev.jxbrowser.dom.event.Event;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;

/**
 * Holds the DOM handles, the serial settings and the upgrade progress for a single tab, so several
 * instances can exist side by side without sharing these fields.
 */
public class FwuTab {
    private final static String CLASS_NAME = FwuTab.class.getSimpleName();

    /**
     * Tab identifier that is appended to DOM element ids and config-item keys, for example
     * "configItem_checkPid_" + id, so that the lookups only find this tab's controls.
     */
    public String id;

    // region JXElement

    private Document PAGE_DOCUMENT = null;
    /**
     * Root element that every findElementById lookup searches, while PAGE_DOCUMENT is used to
     * create new nodes and as the "page loaded" guard.
     */
    private Element PAGE_ELEMENT = null;
    private FirmwareData firmwareData = null;
    private FwuMonitor tabMonitor = null;
    private DeveloperConfiguration developerConfiguration = null;

    /**
     * Insertion-ordered upgrade options keyed by config-item id; the PID and version click
     * handlers read and write entries in it by key.
     */
    private LinkedHashMap<String, UpgradeConfigItem> upgradeConfigItems = new LinkedHashMap<String, UpgradeConfigItem>();

    private Element mJxElementInputTestLoadFile = null;
    private Element mJxElementInputCheckVersion = null;
    private Element element_inputBulkTransfer = null;        // input tag

    private Element mJxElementBtnUpgradeViaUSB = null;
    private Element mJxElementBtnUpgradeViaRS232NonSTD = null;
    private Element mElementSelectHost = null;
    private Element mJxElementBtnUpgradeViaEth = null;
    private Element mJxElementBtnRemoteUpgradeViaEth = null;

    // endregion JXElement

    // region Data
    private LinkedHashMap<String,DeviceId> portNameToDevId = new LinkedHashMap<>();

    /**
     * Compared with detected devices during an RS232 upgrade: with the full connection line for
     * OEM devices and with the port name for all others.
     */
    private String currentPortSelected = "";
    private String selectedConnection = "";
    /**
     * Either a full connection line (starting with "RS232") or a bare port name, and
     * initConnection builds a different line for each case.
     */
    private String portString = "";

    public void setCurrentPortSelected(String name) {
        currentPortSelected = name;
    }

    /**
     * Volatile so a change made on one thread is visible to another; when it is null, closeTab
     * treats the tab as a serial connection and closes the default line.
     */
    private volatile String pidHidString = null;
    private UsbHidTask usbHIDTask = null;
    // endregion Data

    private boolean linear = true;

    /**
     * Only ever set to true, by the RS232 click handler when the selected port matches a detected
     * device; this class never clears it.
     */
    private boolean isDetectedPort = false;

    private boolean isManualReset = false;
    /**
     * Serial defaults used until setConnectionRatios replaces them with non-empty values.
     */
    private String connectionBaudRate = "9600";
    private String connectionParity = "none";
    private String connectionDataBits = "8";
    private String connectionStopBits = "1";
    private boolean useFixedRatio = false;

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
        HashMap<String, Integer> blockIdList = new HashMap<>();
        boolean check = false;
        String informText = LRes.getString("FIRMWARE_UPGRADE_SAME_BLOCK_ID_ERROR") + "\n";
        for (int index = 0; index < firmwareData.getApplicationPages().size(); index++) {
            FirmwarePage fp = (FirmwarePage) firmwareData.getApplicationPages().get(index);
            // A checkbox id is "inputFWUCheck_" + id + upper-cased block label + PID + "_" +
            // index, and the index starts again at 0 for boot pages, so label and PID keep the two
            // lists apart.
            if (getElementCheck("inputFWUCheck_" + id + fp.getLabelBlock().toUpperCase() + fp.getPid() + "_" + index)) {
                if (blockIdList.containsKey(fp.getId())) {
                    blockIdList.put(fp.getId(), blockIdList.get(fp.getId()) + 1);
                } else {
                    blockIdList.put(fp.getId(), 1);
                }
            }
        }
        // Boot pages feed the same counter, so an application page and a boot page with the same
        // block id also count as duplicates.
        for (int index = 0; index < firmwareData.getBootPages().size(); index++) {
            FirmwarePage fp = (FirmwarePage) firmwareData.getBootPages().get(index);
            if (getElementCheck("inputFWUCheck_" + id + fp.getLabelBlock().toUpperCase() + fp.getPid() + "_" + index)) {
                if (blockIdList.containsKey(fp.getId())) {
                    blockIdList.put(fp.getId(), blockIdList.get(fp.getId()) + 1);
                } else {
                    blockIdList.put(fp.getId(), 1);
                }
            }
        }

        // Iterates over a copy of the keys because the loop removes entries from the map itself.
        // For example, two checked pages with id "A" give count 2, set check to true and add "Have
        // 2 "A" blockIds are selected".
        List<String> list = new ArrayList<>(blockIdList.keySet());
        for (String item : list) {
            if (blockIdList.get(item) > 1) {
                check = true;
                informText = informText + String.format("Have %s \"%s\" blockIds are selected\n", blockIdList.get(item), item);
            } else {
                blockIdList.remove(item);
            }
        }
        if (check) {
            JTextArea jt = new JTextArea(informText);
            jt.setRows(10);
            jt.setEditable(false);

            JScrollPane jScrollPane1 = new JScrollPane();
            jScrollPane1.setPreferredSize(new Dimension(300, 200));
            jScrollPane1.setViewportView(jt);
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
                String ip = host.substring(0, host.indexOf(":"));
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

    private String[] mArrSequenceBlock = null;
    /**
     * Index of the current entry in mArrSequenceBlock; it starts at 0, so the first block counts
     * as already current.
     */
    private int miCurrentBlockIndex = 0;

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
            FirmwareType fileTypeTmp = usingFWFileType();
            // The detected-device scan only runs for files that are neither DFW nor ZIP.
            if (!fileTypeTmp.equals(FirmwareType.DFW) && !fileTypeTmp.equals(FirmwareType.ZIP)) {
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

    /**
     * Transport kinds a tab can use, from Ethernet (local or remote) through standard and
     * non-standard RS232 to USB COM and USB HID, with UNKNOWN when none applies.
     */
    public enum PORT_TYPE {
        UNKNOWN,
        ETHERNET,
        ETHERNET_REMOTE,
        RS232_STD,
        RS232_NON_STD,
        USB_COM,
        USB_HID,
    }

}
