/*
 * Runs a firmware upgrade from a browser page. It reads the user's port, host and option choices
 * from DOM elements, then starts the transfer over USB HID, standard or non-standard RS232,
 * Ethernet, or an external updater executable. Each start method records its link in
 * selectedPortType and resolves its target into the shared portString or usedIPString. All but the
 * updater path then call countinueUpgrade with flags for that link. Progress, failures and
 * cancellation go through tabMonitor or the modal progressMonitor; the updater path instead reads
 * a child process's console output and sets the pass or fail state itself.
 */
package com.belnozo.model.firmware;

import com.belnozo.controller.upgrade.FwuController;
import com.belnozo.model.Model;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.utilities.Log;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.SelectElement;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import jssc.SerialPort;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;
import org.hid4java.HidDevice;

/**
 * Holds per-tab upgrade state in fields, so the start methods and the lambdas they pass to forEach
 * can share values such as the selected port and the monitor in use.
 */
public class FwuTab {

    private static final String CLASS_NAME = FwuTab.class.getSimpleName();
    public String id;
    /**
     * Root page element; startZipUSART looks up the baud-rate select "selectFWUBaudrate" through
     * it.
     */
    private Element PAGE_ELEMENT = null;
    /**
     * startUSBHID waits until this is non-null, then uses its reset_label and isMuseo fields to
     * choose which help text to show.
     */
    private FirmwareData firmwareData = null;
    /**
     * Package file handed to the updater after "-p"; while it is null, startZipUSART fails before
     * any process is launched.
     */
    private File dfwFirmwareData = null;
    private FwuMonitor tabMonitor = null;
    private Element mJxElementInputFWUPackageUpdate = null;
    private Element mJxElementSelectPort = null;
    private Element mElementSelectHost = null;
    private Element mJxElementInputHost = null;
    private PORT_TYPE selectedPortType = PORT_TYPE.UNKNOWN;
    private JFrame jFrameMain = null;
    /**
     * Shared by the start methods; each one that shows a modal monitor replaces this reference
     * with a new one before using it.
     */
    private JmProgressMonitor progressMonitor = null;
    /**
     * Address typed or selected on the page; usedIPString is the address actually used, which
     * startETH may clear after a failed probe or replace with the static recovery address.
     */
    private String iPString = "";
    private String usedIPString = "";
    /**
     * A field rather than a local because the forEach lambdas assign it, and Java lambdas cannot
     * assign enclosing locals; if no option is selected it keeps the value from an earlier call.
     */
    private String portString = "";
    /**
     * Only read in this class; volatile makes a value written by another thread visible to the
     * polling loops in startUSBHID.
     */
    private volatile String pidHidString = null;
    private UsbHidTask usbHIDTask = null;
    /**
     * Visible text of the selected port option; startZipUSART compares it with portString to
     * decide where the serial settings come from.
     */
    private String portStringHtml = "";
    private String baudrateHtml = "";
    /**
     * When true, startRS232STD opens a modal monitor whose stop button calls stopUpgrade.
     */
    private boolean isManualReset = false;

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
                    ImageIcon imageTemp = new ImageIcon(JUtil.getFirmware_Upgrade());

                    Thread.sleep(200);
                    progressMonitor.img = imageTemp;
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
                                    SerialPort serialPortTemp = new SerialPort(portString);
                                    serialPortTemp.openPort();
                                    serialPortTemp.closePort();
                                    serialPortTemp = null;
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
                        int c1 = copy.indexOf("[");
                        int c2 = copy.indexOf("]");
                        if (c1 != -1 && c2 != -1) {
                            copy = copy.substring(c1 + 1, c2);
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
                    Connection c;
                    try {
                        portString = HHRSocket.getConnectionLineByIp(usedIPString);
                        // DFW firmware opens the connection with false as the second argument;
                        // every other type uses true.
                        if (usingFWFileType().equals(FirmwareType.DFW)) {
                            c = Connection.get(portString, false);
                        } else {
                            c = Connection.get(portString, true);
                        }

                        // For DFW, an empty reply to the probe command clears usedIPString, which
                        // forces the recovery path below.
                        if (usingFWFileType().equals(FirmwareType.DFW)) {
                            Thread.sleep(1000);
                            String resp = c.sendReceive("$+$!");
                            if (StringUtils.isEmpty(resp)) {
                                usedIPString = "";
                            }
                        }
                        c.close();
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
                            // A failed attempt is logged and passed to stopUpgrade, but the loop
                            // keeps polling until the deadline or a stop.
                            Log.error(CLASS_NAME, x.getMessage());
                            stopUpgrade(x.getMessage());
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

    public enum PORT_TYPE {
        UNKNOWN, ETHERNET, ETHERNET_REMOTE, RS232_STD, RS232_NON_STD, USB_COM, USB_HID;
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
}
