/*
 * Drives a firmware upgrade for one device tab: countinueUpgrade reads the chosen options, picks
 * the routine for the loaded firmware format (DFW, S37, SWU or DAT) and reports pass or fail on
 * the tab monitor. Each routine finds the device in the port-to-device map or, over Ethernet, by a
 * fresh search, then hands the transfer to a format-specific upgrader that writes progress to the
 * same monitor. The option flags set by countinueUpgrade are shared state that upgradeS37 and
 * upgradeLinear read later, so it has to run first. The DFW path splits further by protocol string
 * into 1D linear transfers over HID or serial/Ethernet, and 2D transfers over XModem-1K.
 */
package com.belnozo.model.firmware;

import com.belnozo.controller.dlrmus.DlrmusController;
import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.firmware.FirmwareData.S37FirmwareData;
import com.belnozo.model.firmware.configuration.DeveloperConfiguration;
import com.belnozo.model.firmware.configuration.UpgradeConfigItem;
import com.belnozo.utilities.Log;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.serial.HHRXModem1K;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.Upgrade2D;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.FileUtil;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

public class FwuTab {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String CLASS_NAME = FwuTab.class.getSimpleName();

    /**
     * Also forms the key suffix of this tab's check-PID setting in upgradeConfigItems.
     */
    public String id; // tab ID
    /**
     * Loaded DFW data. Besides the image it carries the protocol, linear, usb_kbd and isMuseo
     * flags and the per-block status list shown after a developer-mode success.
     */
    private FirmwareData firmwareData = null;
    /**
     * Firmware sources for the other formats; the chosen routine reads only the one matching
     * usingFWFileType().
     */
    private S37FirmwareData s37FirmwareData = null;
    private File swuFirmwareData = null;
    private File datFirmwareData = null;


    /**
     * Receives all progress, status and pass/fail state. Its isStopped() is polled so the user can
     * abort the waiting loops.
     */
    private FwuMonitor tabMonitor = null;

    // Device developer configuration
    private DeveloperConfiguration developerConfiguration = null;

    // Developer and standard upgrade settings
    private LinkedHashMap<String, UpgradeConfigItem> upgradeConfigItems =
            new LinkedHashMap<>();

    // Developer-mode input elements
    private Element element_inputBulkTransfer = null;
    /**
     * Developer-mode checkboxes, read through getElementCheck, that decide which images are sent:
     * application, boot, Ethernet application and Ethernet backup.
     */
    private Element mJxElementInputCheckApp = null;
    private Element mJxElementInputCheckBoot = null;
    private Element mJxElementInputCheckAppEth = null;
    private Element mJxElementInputCheckBackupEth = null;

    /**
     * Detected devices keyed by port name. The SWU, S37 and linear routines look up portString
     * here, while the DAT routine looks up currentPortSelected.
     */
    private LinkedHashMap<String, DeviceId> portNameToDevId = new LinkedHashMap<>();
    private String currentPortSelected = "";
    /**
     * Read once when the tab is created; the success text in countinueUpgrade asks the engine
     * again instead of using this field.
     */
    private boolean isDeveloperMode = ChromiumEngine.getInstance().IsDeveloperMode();

    private JFrame jFrameMain = null;
    private JmProgressMonitor progressMonitor = null;
    private String portString = "";
    /**
     * Cleared to null at the end of every SWU, S37 and block upgrade. It is volatile so that a
     * reset made on the upgrade thread is visible to other threads.
     */
    private volatile String pidHidString = null;
    private UsbHidTask usbHIDTask = null;

    private boolean isMacroEnable = false;
    /**
     * These defaults match the non-developer settings that countinueUpgrade restores: application
     * on, boot and Ethernet images off, PID check on.
     */
    private boolean mIsAppUpgraded = true;
    private boolean isBootUpgraded = false;
    private boolean isEthAppUpgraded = false;
    private boolean isEthBackupUpgraded = false;
    private boolean bCheckPid = true;

    /**
     * When true, upgradeLinear skips the automatic reset and goes straight to the manual-reset
     * prompt.
     */
    private boolean isManualReset = false;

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
        Upgrade2D u = null;
        try {

            connection = Connection.get(defConnectionLine);
            connection.suspendLog(true);

            u = new Upgrade2D(connection, this.tabMonitor);

            // Upgrade over a USB-COM connection is not supported.
            boolean isUsb = u.isUsbCom();
            // USB-COM links are refused before any PID is read.
            if (isUsb) {
                String text = MessageFormat.format(
                    LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), this.portString);
                stopUpgrade(text);
            }

            progressMonitor.setCurrent(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));

            String pid = u.searchPid();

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
            menuFound = u.resetDevice();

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

                    menuFound = u.resetDeviceManually();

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
            u.startUpgrade();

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
            String b;
            int ii;
            String data = FileUtil.readFully(this.firmwareData.hex);
            for (ii = 0; (ii + 2) <= this.firmwareData.hex.length(); ii += 2) {
                b = data.substring(ii, ii + 2);
                dataToSend[ii / 2] = (byte) Integer.parseInt(b, 16);
            }

            // The integer division happens before the conversion to double, so 2500 bytes give 2
            // blocks and a monitor of 3 steps. The same value drives the percentage below.
            double totBlocks = (dataToSend.length / 1024);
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

            if (u != null) {
                u.start2DAppl();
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
                devId = (DeviceId) this.portNameToDevId.values().iterator().next();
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
}
