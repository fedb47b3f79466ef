/*
 * Runs a firmware upgrade for one device tab over several paths: linear serial or Ethernet, USB
 * HID, USB COM, and Ethernet remote using FTP. In a macro run, startUpgradeMacro reads the current
 * block from mArrSequenceBlock, sets the app and boot flags, and runs upgradeBlock. On success it
 * advances to the next block and re-enters startUpgrade with a keyword taken from the remembered
 * selectedPortType. Progress and failures are reported through tabMonitor and the modal
 * progressMonitor. Single-port searches poll a static finish flag and rebuild portNameToDevId,
 * which upgradeLinear_1D11 later uses to choose its port.
 */
package com.belnozo.model.firmware;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.firmware.configuration.UpgradeConfigItem;
import com.belnozo.utilities.Log;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.SelectElement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.FTPUploader;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

public class FwuTab {

    /**
     * Tag passed to every Log call in the class.
     */
    private static final String CLASS_NAME = FwuTab.class.getSimpleName();

    /**
     * Suffix added to element and config keys, for example "inputFWUCheckVERSION_" + id, so each
     * tab reads only its own checkboxes.
     */
    public String id;

    private FirmwareData firmwareData = null;

    private FwuMonitor tabMonitor = null;

    /**
     * Looked up by keys such as "configItem_checkPid_" + id; the LinkedHashMap keeps insertion
     * order.
     */
    private LinkedHashMap<String, UpgradeConfigItem> upgradeConfigItems = new LinkedHashMap<>();

    private Element mElementSelectHost = null;

    private Element mJxElementInputHost = null;

    /**
     * Maps a raw name from ConnectionLine.portNames to the device found there; it is rebuilt on
     * each successful single-port search and read in insertion order.
     */
    private LinkedHashMap<String, DeviceId> portNameToDevId = new LinkedHashMap<>();

    /**
     * Read once when the tab is created; in developer mode, checkboxes decide PID check, version
     * control and page selection, otherwise fixed defaults are used.
     */
    private boolean isDeveloperMode = ChromiumEngine.getInstance().IsDeveloperMode();

    /**
     * Set by startUSBCOM and startETHRemote; startUpgradeMacro maps it back to a startUpgrade
     * keyword, and UNKNOWN closes the tab instead.
     */
    private PORT_TYPE selectedPortType = PORT_TYPE.UNKNOWN;

    private JFrame jFrameMain = null;

    private JmProgressMonitor progressMonitor = null;

    private String iPString = "";

    private String portString = "";

    /**
     * Volatile so the polling loop in startUSBCOM sees a write made by another thread; that loop
     * ends only once this is non-null or the monitor is stopped.
     */
    private volatile String pidHidString = null;

    private UsbHidTask usbHIDTask = null;

    public enum PORT_TYPE {
        UNKNOWN,
        ETHERNET,
        ETHERNET_REMOTE,
        RS232_STD,
        RS232_NON_STD,
        USB_COM,
        USB_HID
    }
    /**
     * Block flags copied into firmwareData by upgradeLinearHID; startUpgradeMacro resets all of
     * them to false before setting them from the current block name.
     */
    private boolean mIsAppUpgraded = true;
    private boolean isBootUpgraded = false;
    private boolean isEthAppUpgraded = false;
    private boolean isEthBackupUpgraded = false;
    private boolean bCheckPid = true;
    /**
     * Macro sequence of block names indexed by miCurrentBlockIndex; an index past the end makes
     * getCurrentBlock return null, which ends the macro.
     */
    private String[] mArrSequenceBlock = null;
    private int miCurrentBlockIndex = 0;
    /**
     * Tested by substring: when it contains "APP" (any case), an app block is upgraded with PID
     * check, and the same applies to "BOOT".
     */
    private String msCheckBlockPIDs = "";

    /**
     * When true, the automatic reset is skipped, and a null search result is only logged instead
     * of setting isStopScan.
     */
    private boolean isManualReset = false;

    private boolean isStopScan = false;

    /**
     * Default serial settings for searchSinglePort_FWU_WithSettings; parity is converted by
     * mapParityToLetter before use.
     */
    private String connectionBaudRate = "9600";
    private String connectionParity = "none";
    private String connectionDataBits = "8";
    private String connectionStopBits = "1";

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
                    stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " " + firmwareData.pid);
                    return;
                }

                rx = con.sendReceive("$e1" + pidToCheck);

                if (rx == null || !rx.startsWith("$>")) {
                    // On rejection "$R" is sent before aborting; its reply is not used.
                    rx = con.sendReceive("$R");
                    ProgressUtil.stopMonitor(progressMonitor);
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
}
