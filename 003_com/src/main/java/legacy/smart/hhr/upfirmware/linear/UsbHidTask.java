/*
 * Finds a supported USB HID device and exchanges short firmware-update command frames with it,
 * using hid4java. A background ScanPIDThread polls the attached HID devices, probes each candidate
 * with an echo frame, and stores the first one that answers in hidDevice and pidHID. It then
 * reports the result through UsbHidFindEvent. The other methods read that shared state: each
 * reopens hidDevice if needed, patches bytes into a command array, sends it, and reads 64-byte
 * replies as hex strings through readDataInString. Callers must run startScanPidHID first, call
 * checkTaskBehavior before sendData, and finish with end, receiveEnd or one of the start-app
 * calls.
 */
package legacy.smart.hhr.upfirmware.linear;

import com.belnozo.controller.upgrade.FwuController;
import com.belnozo.utilities.Log;

import java.util.Arrays;
import java.util.List;

import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;
import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.HidServicesSpecification;
import org.hid4java.ScanMode;
import org.hid4java.event.HidServicesEvent;

public class UsbHidTask implements HidServicesListener {
    private static final String CLASS_NAME = UsbHidTask.class.getSimpleName();

    public static final String WINDOWS_OS ="Windows";
    public static final String LINUX_OS="Linux";
    // to hold the OS currently running this FWU task
    public static  String currentOs = WINDOWS_OS;
    /**
     * Every read uses a buffer of this size, so hex replies from readDataInString are always 128
     * characters long, whatever the device actually sent.
     */
    private static final int PACKET_LENGTH = 64;
    /**
     * These command frames are mutable instance arrays, and several methods overwrite bytes in
     * them before sending (VERSION, VERSION101, JOIN, JOIN_BLOCK). The synchronized methods keep
     * one frame from being patched and sent at the same time by two callers.
     */
    private byte[] ECHO = { 'E', 'i', '\r', 0, 0 };
    private byte[] END = { 'E', 'l', '\r', 0, 0 };
    private byte[] START_APP = { 'E', 'p', '\r', 0, 0 };
    private byte[] START_APP_AND_DELETE = { 'E', 'q', '\r', 0, 0 };
    private byte[] REJECT = { 'E', 'n', '\r', 0, 0 };
    private byte[] JOIN = { 'E', 'm', 0, 0, '\r'};
    private byte[] PKT_LEN = { 'E', 's', 0, 0, '\r'};
    /**
     * Only these vendor/product pairs count as supported devices in ScanPIDThread. A device must
     * match the first vendor with the first product, or the second vendor with the second product
     * or the OEM product.
     */
    private short FirstVendorID=(short)0x80c;
    private short SecondVendorID=(short) 0x5f9;
    private short SecondProductID=(short)0x5204;
    private short SecondProductIDForOEM=(short)0x5800;
    private short FirstProductID=(short)0x700;
    private byte[] JOIN_BLOCK = { 'E', 'o', 0, '\r', 0};
    private byte[] HOST_END = { 'E', 'l', 0, '\r', 0};
    private byte[] VERSION = { 'E', 'r', 0, '\r', 0};
    private byte[] INSTALLING = {0x45, 0x27, 0, '\r'};
    private byte[] etxBytes = { 'L', 0x03, 0 };
    private byte[] ackBytes = { 'L', 0x06, 0 };
    private byte[] nakBytes = { 'L', 0x15, 0 };
    //Version-101 bytes array.
    private byte[] VERSION101 = {'E', 'r', 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, '\r'};
    /**
     * Becomes non-null only when the scan thread gets an echo reply from a device. startApp,
     * startAppAndDelete, xend and end do nothing unless it is set.
     */
    String pidHID= null;
    /**
     * Receives hidFound(pid) when the scan thread succeeds and hidLose() when the device
     * disappears or probing throws.
     */
    UsbHidFindEvent usbHidFindEvent;
    private UsbHidTaskStrategy taskStrategy = new UsbHidTaskStrategy();
    /**
     * Created here but not started; setSuspendFind(false) starts it, or replaces it with a fresh
     * thread once it has finished or been told to quit, because a Java Thread cannot be restarted.
     */
    private ScanPIDThread scanThread = new ScanPIDThread();
    private HidServicesSpecification hidServicesSpecification = null;
    private HidServices hidServices = null;
    private HidDevice hidDevice = null;
    /**
     * Static, so the latest activeUsbHidTask call decides, for every instance's scan thread,
     * whether devices already listed in FwuController.hidDevicesInUse are skipped.
     */
    private static boolean isFWUTab=false;
    /**
     * Return codes of sendData; RESULT_ETX is also its internal state meaning an ETX frame was
     * seen and the ACK/NAK may arrive in a separate frame.
     */
    public static final int RESULT_ETX = 0;
    public static final int RESULT_ACK = 1;
    public static final int RESULT_NACK = 2;
    public static final int RESULT_TIMEOUT = 3;
    public static final int RESULT_ERROR = 4;

    /**
     * Builds a new task on each call and binds the find callback. If construction throws, for
     * example while hid4java services are set up, the error is logged and null is returned.
     */
    public static UsbHidTask activeUsbHidTask(UsbHidFindEvent _usbHidFind, boolean _isFWUTab) {
        isFWUTab=_isFWUTab;
        UsbHidTask usbHid = null;
        try	{
            if (usbHid == null) usbHid = new UsbHidTask();

            usbHid.usbHidFindEvent = _usbHidFind;
            return usbHid;
        }
        catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            return null;
        }
    }

    private UsbHidTask() {
        //Format the hid device specification object
        hidServicesSpecification = new HidServicesSpecification();

        // Use the custom definition (default)
        hidServicesSpecification.setAutoShutdown(false);
        // The scan and pause intervals are set, but NO_SCAN mode leaves device discovery to
        // ScanPIDThread, which calls getAttachedHidDevices itself. The listener callbacks below
        // are therefore empty.
        hidServicesSpecification.setScanInterval(1000);
        hidServicesSpecification.setPauseInterval(5000);
        hidServicesSpecification.setScanMode(ScanMode.NO_SCAN);

        // Get HID services
        hidServices = HidManager.getHidServices(hidServicesSpecification);

        // Add hid services listener
        hidServices.addHidServicesListener(this);

        // Start hid services
        Log.debug(CLASS_NAME, "Starting HID services.");
        hidServices.start();
    }

    /**
     * Get version & Id & Pid
     * @param xtimeout1_ms int
     * @param iattempt int
     * @return byte[]
     */

    public synchronized byte[] getVersionIdPid(String id, int xtimeout1_ms, int iattempt) {
        // Set return variable
        if (hidDevice == null) {
            Log.debug(CLASS_NAME, "[getVersionIdPid] ERROR: hidDevice is null");
            return null;
        }
        // Open the device
        if (!hidDevice.isOpen()) {
            hidDevice.open();
        }
        // Accepts ids with or without a "0x" prefix; only the first two hex digits are used, so
        // "0x1A05" puts 0x1A into VERSION[2]. A string shorter than two characters or with non-hex
        // digits throws.
        if (id.startsWith("0x")) {
            id = id.substring(2);
        }
        VERSION[2] = (byte) Integer.parseInt(id.substring(0, 2), 16);
        Log.debug(CLASS_NAME, String.format("[getVersionIdPid] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout1_ms, iattempt));
        // Sends the request and waits up to xtimeout1_ms for each attempt. The first positive read
        // returns the raw 64-byte buffer, a timeout (0) or error (negative) moves on to the next
        // attempt, and null comes back after iattempt failures.
        for (int cnt=0; cnt<iattempt; cnt++) {
            // Send a Feature Report to the device
            Log.debug(CLASS_NAME, "[getVersionIdPid] send[" + cnt + "]: " + SmartUtil.printBytesToHex(VERSION));
            hidDevice.sendFeatureReport(VERSION, (byte) 0x00);
            // Get the response
            byte[] data = new byte[PACKET_LENGTH];
            int res = hidDevice.read(data, xtimeout1_ms);
            // Unlike readDataInString, a negative read result here is only logged and retried, not
            // thrown.
            if (res > 0) {
                String sRet = SmartUtil.byteArrayToHexString(data);
                Log.debug(CLASS_NAME, String.format("[getVersionIdPid] recv["+cnt+"]: %s", sRet));
                return data;
            }
            else {
                if (res == 0) {
                    //TIMEOUT
                    Log.debug(CLASS_NAME, "[getVersionIdPid] recv["+cnt+"]: TIMEOUT");
                } else {
                    Log.debug(CLASS_NAME, "[getVersionIdPid] recv["+cnt+"] - ERROR:" + hidDevice.getLastErrorMessage());
                }
            }
        }
        return null;
    }

    /**
     * Get version & Id & Pid
     * @param xtimeout1_ms int
     * @param iattempt int
     * @return byte[]
     */

    public synchronized byte[] getVersionIdPid12(String id,String blockVersion, int xtimeout1_ms, int iattempt) {
        // Set return variable
        if (hidDevice == null) {
            Log.debug(CLASS_NAME, "[getVersionIdPid] ERROR: hidDevice is null");
            return null;
        }
        // Open the device
        if (!hidDevice.isOpen()) {
            hidDevice.open();
        }

        if (id.startsWith("0x")) {
            id = id.substring(2);
        }
        // blockVersion characters go in as raw character codes starting at index 3. Text longer
        // than the zero bytes before the closing '\r' overwrites the terminator, and longer still
        // throws ArrayIndexOutOfBoundsException.
        VERSION101[2] = (byte) Integer.parseInt(id.substring(0, 2), 16);
            Arrays.fill(VERSION101, 3, VERSION101.length - 1, (byte) 0);
            for (int i=0; i<blockVersion.length(); i++) {
                VERSION101[3 + i] = (byte)blockVersion.charAt(i);
            }

        Log.debug(CLASS_NAME, String.format("[getVersionIdPid] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout1_ms, iattempt));
        for (int cnt=0; cnt<iattempt; cnt++) {
            // Send a Feature Report to the device
            Log.debug(CLASS_NAME, "[getVersionIdPid] send[" + cnt + "]: " + SmartUtil.printBytesToHex(VERSION101));
            // to get os name it will return true or false according to os name
            boolean isWindowsOS=System.getProperty("os.name").contains("Windows");
            //identify the current os
            if(isWindowsOS){
                // The static currentOs is recomputed on every attempt from the os.name system
                // property and is shared by all instances.
                currentOs=WINDOWS_OS;
            }
            else
            {
                currentOs=LINUX_OS;
            }
            //if os is Windows
            if(currentOs.equals(WINDOWS_OS)){
                // On Windows the frame goes out with write (an output report on report id 0); on
                // other systems it goes out as a feature report, as the other commands do.
                int totalByteSent = hidDevice.write(VERSION101,VERSION101.length,(byte) 0x00);
                Log.debug(CLASS_NAME, String.format("[getVersionIdPid]totalByteSent = %d", totalByteSent));
            }
            else{
                //else its is on Linux
                int totalByteSent=hidDevice.sendFeatureReport(VERSION101, (byte) 0x00);
                Log.debug(CLASS_NAME, String.format("[getVersionIdPid]totalByteSent = %d", totalByteSent));
            }

            // Get the response
            byte[] data = new byte[PACKET_LENGTH];
            int res = hidDevice.read(data, xtimeout1_ms);
            if (res > 0) {
                String sRet = SmartUtil.byteArrayToHexString(data);
                Log.debug(CLASS_NAME, String.format("[getVersionIdPid] recv["+cnt+"]: %s", sRet));
                return data;
            }
            else {
                if (res == 0) {
                    //TIMEOUT
                    Log.debug(CLASS_NAME, "[getVersionIdPid] recv["+cnt+"]: TIMEOUT");
                } else {
                    Log.debug(CLASS_NAME, "[getVersionIdPid] recv["+cnt+"] - ERROR:" + hidDevice.getLastErrorMessage());
                }
            }
        }
        return null;
    }

    /**
     * Send Version
     * @param xtimeout1_ms int
     * @param iattempt int
     * @return String
     */
    public String sendVersion101(FwuMonitorInterface monitor,String blockVersion, int xtimeout1_ms, int iattempt) throws Exception {
        // Set return variable
        if (hidDevice == null) {
            Log.debug(CLASS_NAME, "[block_version] ERROR: hidDevice is null");
            return null;
        }
        // Open the device
        if (!hidDevice.isOpen()) {
            hidDevice.open();
        }
        // Each character must be a decimal digit, because it is parsed and turned back into its
        // ASCII digit: "105" writes '1','0','5' at indexes 3 to 5. A non-digit throws
        // NumberFormatException.
        Arrays.fill(VERSION101, 3, VERSION101.length - 1, (byte) 0);
        for (int i=0; i<blockVersion.length(); i++) {
            VERSION101[3 + i] = (byte)('0' + Integer.parseInt(blockVersion.substring(i, i + 1)));
        }
        String sRet = "";
        Log.debug(CLASS_NAME, String.format("[block_version] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout1_ms, iattempt));
        for (int cnt=0; cnt<iattempt; cnt++) {
            // Always sent with write, whatever the OS, and without setting index 2. Index 2 holds
            // 0x01 until getVersionIdPid12 overwrites it.
            int totalByteSent=hidDevice.write(VERSION101,VERSION101.length,(byte) 0x00);
            Log.debug(CLASS_NAME, String.format("[block_version]totalByteSent = %d", totalByteSent));
            // A timeout gives null and moves on to the next attempt. A device read error throws
            // out of this method instead of being retried.
            sRet = readDataInString(xtimeout1_ms);
                    if (StringUtils.isNotEmpty(sRet)) {
                                  Log.debug(CLASS_NAME, "[block_version] recv[" + cnt + "]: " + sRet);
                                   return sRet;
           }
        }
        return null;
    }

    /**
     * @param xtimeout int - read timeout (ms)
     * @param iattempt int - number of retry
     * @return String - low level bytes code
     * @throws Exception
     */
    public String host_end(int xtimeout, int iattempt) throws Exception {
        // Sends END as a feature report, repeating it until some reply arrives. Returns that
        // reply's hex string, or null after iattempt silent reads.
        if (hidDevice == null) {
            Log.debug(CLASS_NAME, "[host_end] ERROR: hidDevice is null.");
            return null;
        }
        // Open the device
        if (!hidDevice.isOpen()) {
            hidDevice.open();
        }
        String sRet = "";
        Log.debug(CLASS_NAME, String.format("[host_end] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout, iattempt));
        for (int cnt=0; cnt<iattempt; cnt++) {
            // Send end byte
            Log.debug(CLASS_NAME, "[host_end] send[" + cnt + "]: " + SmartUtil.printBytesToHex(END));
            hidDevice.sendFeatureReport(END, (byte) 0x00);
            sRet = readDataInString(xtimeout);
            if (StringUtils.isNotEmpty(sRet)) {
                Log.debug(CLASS_NAME, "[host_end] recv["+cnt+"]: " + sRet);
                return sRet;
            }
        }
        return null;
    }

    /**
     * Pauses or restarts the scan thread.
     * @param pause
     */
    public synchronized void setSuspendFind(boolean pause) {
        Log.debug(CLASS_NAME, "[setSuspendFind] " + pause);
        try {
            // Pausing only sets the thread's quit flag; the thread exits after its current trial,
            // so a probe already under way still completes.
            if (pause) {
                // stop the scan thread
                if (scanThread != null) scanThread.quit();
            }
            else {
                // start the scan thread
                if (scanThread == null || (scanThread != null && (!scanThread.isAlive() || scanThread.quit))) {
                    // A finished thread cannot be started again, so a new ScanPIDThread replaces
                    // it, inheriting the default 500 ms read timeout until setReadTimeout is
                    // called.
                    scanThread = new ScanPIDThread();
                    scanThread.start();
                }
            }
        }
        catch (IllegalThreadStateException itse) {
            // Thrown by start() on a thread that was already started; the state is only logged,
            // and the scan goes on in the running thread.
            Log.debug(CLASS_NAME, "[setSuspendFind] scanThread already running.");
            Log.debug(CLASS_NAME, "[setSuspendFind] thread is alive: " + scanThread.isAlive());
        }
    }

    /**
     *
     * @param xtimeout1_ms int - timeout (ms)
     * @param iattempt int - number of read timeouts to wait for the scan
     */
    public synchronized void startScanPidHID(int xtimeout1_ms, int iattempt) throws Exception {
        // Releases the previous device and removes it from the shared in-use list, so a later
        // FWU-tab scan can pick it up again.
        if (hidDevice != null && hidDevice.isOpen()) {
            hidDevice.close();
            FwuController.removeItem_hidDevicesInUse(hidDevice);
        }
        // Cleared before scanning, so getPidHID returns null until the new scan finds a device.
        hidDevice = null;
        pidHID = null;
        // Start scan thread
        setSuspendFind(false);
        // Total wait for the scan is the per-read timeout times the attempt count, for example 500
        // ms × 10 = 5000 ms before giving up.
        int scanTime_ms = xtimeout1_ms * iattempt;
        // Set after the thread has started, so a probe already in progress keeps the earlier
        // timeout; later probes use this one.
        scanThread.setReadTimeout(xtimeout1_ms);
        // join returns either when the thread found a device and ended, or when the wait runs out;
        // isAlive tells the two apart.
        scanThread.join(scanTime_ms);
        if (scanThread.isAlive()) {
            Log.debug(CLASS_NAME, "[startScanPidHID] join timeout expired");
            setSuspendFind(true);
        }
    }

    /**
     *
     * @throws Exception
     */
    public synchronized void checkTaskBehavior() throws Exception {
        // Set return variable
        if (hidDevice == null) {
            Log.debug(CLASS_NAME, "[checkTaskBehavior] ERROR: hidDevice is null");
            return;
        }
        // Open the device
        if (!hidDevice.isOpen()) {
            hidDevice.open();
        }
        // sendData writes through taskStrategy, so this must run after a device is found, to bind
        // a single-frame strategy to that hidDevice. After a new scan, call it again so the
        // strategy uses the new device.
        taskStrategy.setHidBehavior(new UsbHidTaskStrategyMonoFrame(hidDevice));
    }

    /**
     *
     * @return String
     */
    public synchronized String getPidHID() {
        // Holds the value the scan thread stored, in the "0x" plus four lowercase hex digits form
        // built by getPid.
        return pidHID;
    }

    /**
     *
     * @param pid String
     * @param xtimeout1_ms int
     * @return String
     */
    public synchronized String join(String pid, int xtimeout1_ms, int iattempt) throws Exception {
        // Set return variable
        if (hidDevice == null) {
            Log.debug(CLASS_NAME, "[join] ERROR: hidDevice is null");
            return null;
        }
        // Open the device
        if (!hidDevice.isOpen()) {
            hidDevice.open();
        }
        // Needs at least four hex digits after an optional "0x": "0x1234" puts 0x12 into JOIN[2]
        // and 0x34 into JOIN[3]. Shorter input throws StringIndexOutOfBoundsException.
        if (pid.startsWith("0x")) {
            pid = pid.substring(2);
        }
        String b="";
        b = pid.substring(0, 2);
        JOIN[2] = (byte) Integer.parseInt(b,16);
        b = pid.substring(2, 4);
        JOIN[3] = (byte) Integer.parseInt(b,16);
        Log.debug(CLASS_NAME, String.format("[join] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout1_ms, iattempt));
        // Stops at the first non-empty reply and returns it as hex. A read error propagates as an
        // exception from readDataInString.
        for (int cnt=0; cnt<iattempt; cnt++) {
            // Send a Feature Report to the device
            Log.debug(CLASS_NAME, "[join] send["+cnt+"]: " + SmartUtil.printBytesToHex(JOIN));

            hidDevice.sendFeatureReport(JOIN, (byte) 0x00);
            // Get the response
            String rx = readDataInString(xtimeout1_ms);
            Log.debug(CLASS_NAME, "[join] recv["+cnt+"]: " + rx);
            if (StringUtils.isNotEmpty(rx)) {
                Log.debug(CLASS_NAME, "[join] return: " + rx);
                return rx;
            }
        }
        Log.debug(CLASS_NAME, "[joinBlock] return: " + null);
        return null;
    }

    /**
     *
     * @param id String
     * @param xtimeout1_ms int
     * @return String
     */
    public synchronized String joinBlock(String id, int xtimeout1_ms, int iattempt) throws Exception {
        // Set return variable
        if (hidDevice == null) {
            Log.debug(CLASS_NAME, "[joinBlock] ERROR: hidDevice is null");
            return null;
        }
        // Open the device
        if (!hidDevice.isOpen()) {
            hidDevice.open();
        }
        if (id.startsWith("0x")) {
            id = id.substring(2);
        }
        Log.debug(CLASS_NAME, String.format("[joinBlock] id string : %s", id));
        // Only the first two hex digits of the id go into the frame, as in getVersionIdPid.
        JOIN_BLOCK[2] = (byte) Integer.parseInt(id.substring(0, 2), 16);
        Log.debug(CLASS_NAME, String.format("[join_block] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout1_ms, iattempt));
        for (int cnt=0; cnt<iattempt; cnt++) {
            // Send a Feature Report to the device
            Log.debug(CLASS_NAME, "[joinBlock] send["+cnt+"]: " + SmartUtil.printBytesToHex(JOIN_BLOCK));
            hidDevice.sendFeatureReport(JOIN_BLOCK, (byte) 0x00);
            // Get the response
            String rx = readDataInString(xtimeout1_ms);
            Log.debug(CLASS_NAME, "[joinBlock] recv["+cnt+"]: " + rx);
            if (StringUtils.isNotEmpty(rx)) {
                Log.debug(CLASS_NAME, "[joinBlock] return: " + rx);
                return rx;
            }
        }
        Log.debug(CLASS_NAME, "[joinBlock] return: " + null);
        return null;
    }

    /**
     * @param address String
     * @param data String
     * @param xtimeout_ms int - read timeout (ms)
     * @param iattempt int - number of retry
     * @return int - RESULT_ACK, RESULT_NACK or RESULT_TIMEOUT
     * @throws Exception
     */
    public synchronized int sendData(FwuMonitorInterface monitor, String address, String data, int xtimeout_ms, int iattempt) throws Exception {
        // Compares against DeviceFrame's ETX, ACK and NAK bytes in the same uppercase hex form
        // that replies are turned into below.
        String etxString = SmartUtil.byteArrayToHexString(DeviceFrame.etxBytes);
        String ackString = SmartUtil.byteArrayToHexString(DeviceFrame.ackBytes);
        String nakString = SmartUtil.byteArrayToHexString(DeviceFrame.nakBytes);
        // result works as a state that survives across attempts: RESULT_TIMEOUT means no ETX seen
        // yet, RESULT_ETX means ETX arrived and the verdict may come in a later frame.
        int result = RESULT_TIMEOUT;
        int cnt = 0;
        // NAKs are counted over the whole call, not per attempt, so a third NAK ends it with
        // RESULT_NACK.
        int iNAK = 0;
        Log.debug(CLASS_NAME, String.format("[sendData] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout_ms, iattempt));
        while (cnt < iattempt) {
            // Checked only before each resend, so a stop request takes effect after the current
            // read window ends.
            if (monitor != null && monitor.isStopped()) {
                Log.debug(CLASS_NAME, "[sendData] STOP by user.");
                break;
            }
            Log.debug(CLASS_NAME, "[sendData] send[" + cnt + "]: address::" + address);
            // Each attempt resends the same address and data through the strategy and then reads
            // until xtimeout_ms has passed since that send.
            taskStrategy.sendData(address, data);
            long time = System.currentTimeMillis();
            while (System.currentTimeMillis() - time < xtimeout_ms) {
                // Each read is given only the time left in the window: if 300 ms of a 1000 ms
                // window are used, the next read waits at most 700 ms.
                long period = xtimeout_ms - (System.currentTimeMillis() - time);
                Log.debug(CLASS_NAME, "[sendData] read in " + period + " (ms)");
                String res = readDataInString((int)period);

                if (StringUtils.isNotBlank(res)) {
                    res = res.toUpperCase();
                    Log.debug(CLASS_NAME, "[sendData] recv["+cnt+"]: " + res);

                    // With no ETX yet, only ETX followed directly by ACK or NAK counts. After a
                    // lone ETX, a later frame only needs to contain the ACK or NAK pattern.
                    switch(result){
                        case RESULT_ETX:
                                    if  (res.contains(ackString)) {
                                        result=RESULT_ACK;
                                        return result;
                                    }
                                    else if (res.contains(nakString)){
                                        // The first two NAKs only break out of the switch, so
                                        // reading continues in the same window, and a resend comes
                                        // only when the window runs out.
                                        iNAK++;
                                        if(iNAK>2){
                                            result=RESULT_NACK;
                                            return result;
                                        }
                                        break;
                                    }
                                    break;
                        default:
                                     if ((res.contains(etxString+ackString))) {
                                         result=RESULT_ACK;
                                         return result;
                                     }
                                     else if(res.contains(etxString+nakString))
                                     {
                                         iNAK++;
                                         if(iNAK>2){
                                             result=RESULT_NACK;
                                             return result;
                                         }
                                         break;
                                     }
                                     else if(res.contains(etxString)){
                                         // A reply holding ETX with no ACK/NAK right after it
                                         // moves to the ETX state, so the next frames are checked
                                         // for ACK or NAK alone.
                                         result=RESULT_ETX;
                                     }
                            break;
                    }
                } else {
                    Log.debug(CLASS_NAME, "[sendData] recv["+cnt+"]: " + "TIMEOUT");
                }


            }
            // When the window ends without ACK or a third NAK, the same data is sent again until
            // iattempt sends are used up.
            cnt++;
        }
        // Reached after all attempts or a user stop; RESULT_ETX is never returned, even if ETX was
        // the last thing seen.
        return RESULT_TIMEOUT;
    }



    /**
     * @param xtimeout_ms int - read timeout (ms)
     * @return String
     * @throws Exception
     */
    public synchronized String readDataInString(int xtimeout_ms) throws Exception {
        if(hidDevice == null){
            Log.debug(CLASS_NAME,"[readDataInString] ERROR: hidDevice is NULL");
            return null;
        }
        // Open the device
        if (!hidDevice.isOpen()) {
            hidDevice.open();
        }
        // Get the response
        byte[] data = new byte[PACKET_LENGTH];
        // hid4java's read returns the number of bytes read, 0 when the timeout passes, or a
        // negative value on error.
        int val = hidDevice.read(data, xtimeout_ms);
        if (val > 0) {
            // The whole buffer is converted, trailing zero bytes included, so callers look for
            // patterns or check fixed offsets rather than comparing whole strings.
            return SmartUtil.byteArrayToHexString(data);
        }
        else if (val == 0) {
            Log.debug(CLASS_NAME, "[readDataInString] TIMEOUT");
            return null;
        }
        else {
            Log.debug(CLASS_NAME, "[readDataInString] EXCEPTION: " + hidDevice.getLastErrorMessage());
            // Errors are thrown rather than returned as null, so callers can tell a failing device
            // from a silent one.
            throw new Exception(hidDevice.getLastErrorMessage());
        }
    }

    /**
     *
     * @return boolean
     */
    public synchronized boolean startApp() throws Exception {
        // Set return variable
        if (hidDevice == null) {
            Log.debug(CLASS_NAME, "[startApp] ERROR: hidDevice is null");
            return false;
        }
        // Requires a device that answered the scan probe; with no PID the command is not sent and
        // false is returned.
        if (pidHID != null) {
            // Open the device
            if (!hidDevice.isOpen()) {
                hidDevice.open();
            }
            // Start App packet
            Log.debug(CLASS_NAME, "[startApp] send: " + SmartUtil.printBytesToHex(START_APP));
            hidDevice.sendFeatureReport(START_APP, (byte) 0x00);
            // Wait for response
            try {
                String rx = readDataInString(5000);
                Log.debug(CLASS_NAME, "[startApp] recv: " + rx);
                // A timeout gives false; any reply counts as success, whatever its content.
                return StringUtils.isNotEmpty(rx);
            } catch (Exception e) {
                // exception if no values in stream
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @return boolean
     */
    public synchronized boolean startAppAndDelete() throws Exception {
        // Set return variable
        if (hidDevice == null) {
            Log.debug(CLASS_NAME, "[startAppAndDelete] ERROR: hidDevice is null");
            return false;
        }
        if (pidHID != null) {
            // Open the device
            if (!hidDevice.isOpen()) {
                hidDevice.open();
            }
            // Start App and Delete packet
            Log.debug(CLASS_NAME, "[startAppAndDelete] send: " + SmartUtil.printBytesToHex(START_APP_AND_DELETE));
            hidDevice.sendFeatureReport(START_APP_AND_DELETE, (byte) 0x00);
            // Wait for response
            try {
                String rx = readDataInString(5000);
                Log.debug(CLASS_NAME, "[startAppAndDelete] recv: " + rx);
                return StringUtils.isNotEmpty(rx);
            } catch (Exception e) {
                // a read error is treated as success: exit gracefully
                // without waiting to get a message back
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @return boolean
     */
    public synchronized boolean xend() throws Exception {
        // Set return variable
        if (hidDevice == null) {
            Log.debug(CLASS_NAME, "[xend] ERROR: hidDevice is null");
            return false;
        }
        if (pidHID != null) {
            // Open the device
            if (!hidDevice.isOpen()) {
                hidDevice.open();
            }
            // End packet
            Log.debug(CLASS_NAME, "[xend] send: " + SmartUtil.printBytesToHex(END));
            hidDevice.sendFeatureReport(END, (byte) 0x00);
            // Succeeds as soon as the report is sent; no reply is read.
            return true;
        }
        return false;
    }

    /**
     *
     * @return boolean
     */
    public synchronized boolean xreceiveEnd() throws Exception {
            // Always reports success without touching the device.
            return true;
    }

    /**
     *
     * @return boolean
     */
    public synchronized boolean end(int timeout_ms, int iwaitperiod) throws Exception {
        if (hidDevice == null) {
            Log.debug(CLASS_NAME, "[end] ERROR: hidDevice is null");
            return false;
        }
        if (pidHID != null) {
            // Open the device
            if (!hidDevice.isOpen()) {
                hidDevice.open();
            }
            // Reads are made one second at a time, with the count rounded up: timeout_ms = 2500
            // gives 2 + 1 = 3 sends of END.
            int iTimeoutPerRead = 1000;
            int iRetry = timeout_ms / iTimeoutPerRead;
            iRetry += timeout_ms % iTimeoutPerRead>0 ? 1:0;
            while (iRetry > 0) {
                Log.debug(CLASS_NAME, "[end] send["+iRetry+"]: " + SmartUtil.printBytesToHex(END));
                hidDevice.sendFeatureReport(END, (byte) 0x00);
                try {
                    String rx = readDataInString(iTimeoutPerRead);
                    Log.debug(CLASS_NAME, "[end] recv["+iRetry+"]: " + rx);
                    if (StringUtils.isNotBlank(rx)) {
                        // Characters 2–3 of the hex string are the reply's second byte; "25" there
                        // means false, and any other non-blank reply means true.
                        if(!rx.substring(2, 4).equals("25")) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                }
                catch (Exception ex) {
                    // A read error ends the loop right away with false, unlike startApp, which
                    // treats read errors as success.
                    return false;
                }
                iRetry--;
            }
        }
        return false;
    }

    /**
     *
     * @return boolean
     */
    public synchronized boolean receiveEnd(int timeout_ms, int iwaitperiod) throws Exception {
        boolean ok = false;
        try {
            String rx = readDataInString(timeout_ms);
            Log.debug(CLASS_NAME, "[receiveEnd] recv: " + rx);
            if (StringUtils.isNotBlank(rx)) {
                // The opposite test to end: true only when the second reply byte is "25", and
                // false on timeout or any other byte.
                ok = rx.substring(2,4).equals("25");
            }
        }
        catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            // A read error is logged but counted as success.
            ok = true;
        }
        return ok;
    }

    /**
     * Left empty because device changes are found by ScanPIDThread polling, not by these events.
     */
    @Override
    public synchronized void hidDeviceAttached(HidServicesEvent hse) {
    }

    @Override
    public synchronized void hidDeviceDetached(HidServicesEvent hse) {
    }

    @Override
    public synchronized void hidFailure(HidServicesEvent hse) {
    }

    /**
     *
     * @return HidDevice
     */
    public HidDevice getHidDevice() {
        // Not synchronized, so it returns whatever device the scan thread last stored, which may
        // be null.
        return this.hidDevice;
    }

    /**
     * Polls the attached HID devices until a supported device answers with its PID.
     */
    private class ScanPIDThread extends Thread {
        /**
         * Set by quit() from another thread and tested once per trial; run() resets it to false on
         * start.
         */
        private volatile boolean quit = false;
        /**
         * Read timeout for the echo probe in getPid; startScanPidHID replaces the 500 ms default.
         */
        private int readTimeout = 500;

        @Override
        public void run() {
            quit = false;
            int trialsCount = 0;
            while(!quit) {
                Log.debug(CLASS_NAME, "ScanPIDThread trial #" + trialsCount++ );
                try {
                    HidDevice _hidDevice = null;
                    List<HidDevice> hidDevices = hidServices.getAttachedHidDevices();

                    // Every matching device is checked, and the last match in the list is the one
                    // probed.
                    for (HidDevice _hidDev: hidDevices) {

                        // OEM devices are found only when not in FWU tab mode; in that mode they
                        // are always skipped.
                        boolean isOEM = _hidDev.getProductId()==SecondProductIDForOEM;
                        boolean isDatalogicProduct=(_hidDev.getVendorId()==FirstVendorID && _hidDev.getProductId()==FirstProductID) ||
                                (_hidDev.getVendorId()==SecondVendorID && (_hidDev.getProductId()==SecondProductID ||isOEM) 
                                );
                        if (isFWUTab) {
                            boolean isInUse = isHidDeviceInUse(_hidDev);
                            if(isDatalogicProduct && !isInUse&&!isOEM) {
                                _hidDevice = _hidDev;
                            }
                        }else{
                            if (isDatalogicProduct) {
                                _hidDevice = _hidDev;
                            }
                        }

                    }

                    // On success the device and PID are stored before hidFound fires, so the
                    // callback can already use getPidHID and the device methods.
                    if (_hidDevice != null) {
                        Log.debug(CLASS_NAME, "_hidDevice = " + _hidDevice.toString());
                        // A device that does not answer the echo leaves pidHID null, and the loop
                        // tries again after the 500 ms sleep.
                        // In FWU tab mode the chosen device is claimed in the shared in-use
                        // list while it is probed, and released if it does not answer.
                        boolean claimed = isFWUTab;
                        if (claimed) {
                            FwuController.hidDevicesInUse.add(_hidDevice);
                        }
                        pidHID = getPid(_hidDevice);
                        if (pidHID != null) {
                            hidDevice = _hidDevice;
                            usbHidFindEvent.hidFound(pidHID);
                            quit = true;
                            break;
                        }
                        else if (claimed) {
                            FwuController.removeItem_hidDevicesInUse(_hidDevice);
                        }
                    }
                    else {
                        Log.debug(CLASS_NAME, "_hidDevice = null");
                        // Loss is reported only when a PID had been found before, so polling with
                        // no device attached never fires hidLose.
                        if (pidHID != null) {
                            hidDevice = null;
                            pidHID = null;
                            usbHidFindEvent.hidLose();
                        }
                    }
                    // 500 ms pause between trials; the whole scan length is bounded by the join
                    // timeout in startScanPidHID.
                    Thread.sleep(500);
                } catch (Exception x) {
                    // Any failure in a trial clears the device and fires hidLose, even if nothing
                    // had been found, and then the loop retries.
                    Log.debug(CLASS_NAME, "HID detection error: " + x.getMessage());
                    hidDevice = null;
                    pidHID=null;
                    usbHidFindEvent.hidLose();
                }
            }
            Log.debug(CLASS_NAME, "Exiting find thread");
        }
        private boolean isHidDeviceInUse(HidDevice _hidDev){
            // Devices are matched by path, ignoring case, rather than by object identity, so a
            // fresh HidDevice object for an already claimed port still counts as in use.
            if(FwuController.hidDevicesInUse!=null && !FwuController.hidDevicesInUse.isEmpty()){
                boolean isInUse=false;
                for(int i=0; i< FwuController.hidDevicesInUse.size();i++){
                    HidDevice device= FwuController.hidDevicesInUse.get(i);
                    if (device.getPath().equalsIgnoreCase(_hidDev.getPath())){
                        isInUse=true;
                        break;
                    }
                }
                return isInUse;
            }
            return false;
        }
        public void quit() {
            quit = true;
        }

        public void setReadTimeout(int _timeout) {
            readTimeout = _timeout;
        }

        private String getPid(HidDevice _hidDevice) {
            String _pid = null;
            try {
                if (_hidDevice == null) {
                    return null;
                }
                // The device is closed and reopened before probing, so each probe starts on a
                // freshly opened handle.
                if (_hidDevice.isOpen()) {
                    _hidDevice.close();
                }
                // A failed open is only logged; the send and read below still run, and their
                // failure leaves the PID null.
                if (!_hidDevice.open()) {
                    Log.debug(CLASS_NAME, "getPid - open: err = " + _hidDevice.getLastErrorMessage());
                }
                else {
                    Log.debug(CLASS_NAME, "getPid - open: ok ");
                }
                // Send a Feature Report to the device
                _hidDevice.sendFeatureReport(ECHO, (byte) 0x00);
                // Get the response
                byte[] data = new byte[PACKET_LENGTH];
                int val = _hidDevice.read(data, readTimeout);
                if (val > 0) {
                    Log.debug(CLASS_NAME, "[echo] return: " + SmartUtil.printBytesToHex(data));
                    // Bytes 2 and 3 of the echo reply make the PID; Java's %02x prints a byte as
                    // unsigned, so bytes 0x12 and 0xA5 give "0x12a5".
                    _pid = String.format("0x%02x%02x", data[2], data[3]);
                    Log.debug(CLASS_NAME, "Found PID " + _pid);
                }
                else {
                    Log.debug(CLASS_NAME, "Can't read PID");
                }
            } catch (Exception x) {
                Log.debug(CLASS_NAME, "hidDeviceAttached exception: " + x.getMessage());
                _pid = null;
            }
            return _pid;
        }
    }
}
