/*
 * Runs a device firmware upgrade over a serial or socket Connection, sending host frames through
 * HostFrame and reading device replies through DeviceFrame. The constructor can probe for the
 * device first, which may swap the connection for one at another speed and parity, and it records
 * the default and programming connection lines. The request methods (PID echo, version, join, data
 * block, end) all follow one pattern: send a frame, poll readDataInBytes until bytes arrive or the
 * timeout ends, and retry up to the given attempt count. setMaxSpeed and resetDevice change the
 * connection line in place, so the order of calls decides which speed later frames use.
 */
package legacy.smart.hhr.upfirmware.linear;

import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.prd.AladdinPrd;
import com.belnozo.utilities.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.util.ByteArrayBuilder;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.HexUtil;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;

public class UpgradeFirmwareLinearTask {
    private static final String CLASS_NAME = UpgradeFirmwareLinearTask.class.getSimpleName();
    /**
     * Result codes returned by sendData. Inside sendData, RESULT_ETX also serves as a state
     * meaning an ETX has already been seen and a bare ACK or NAK is now enough.
     */
    public static final int RESULT_ETX = 0;
    public static final int RESULT_ACK = 1;
    public static final int RESULT_NACK = 2;
    public static final int RESULT_TIMEOUT = 3;
    public static final int RESULT_ERROR = 4;
    /**
     * Connection line as it was at construction, before any autodetect. The non-Museo reset
     * switches back to it afterwards, and setMaxSpeed falls back to it when no speed test
     * succeeds.
     */
    public String defConnectionLine;
    private Connection connection;
    /**
     * Set on the first Museo reset and reused on every later one, so repeated resets always start
     * from the same line, even after the connection was moved to the Museo service line.
     */
    private String oldConnectionLine;
    private String _defConnectionLineMuseoMuseo;
    private String progConnectionLine;
    private HostFrame hf;
    private DeviceFrame df;
    private boolean deviceFound = false;
    private boolean debug = false;
    /**
     * Probe sent by foundDevice. Any non-empty reply counts as a device being present. The
     * constructor replaces it when isMuseo is set.
     */
    private String cmdDeviceFound = "\r#+ABD\r";
    private boolean isMuseo = false;
    private boolean isETH;

    /**
     * Exceptions thrown during detection are only logged, so deviceFound stays false and
     * construction still completes.
     */
    public UpgradeFirmwareLinearTask(Connection connection, boolean isMuseo, boolean _debug, boolean skipAutodetect) {
        this.debug = _debug;
        this.connection = connection;

        this.isMuseo = isMuseo;

        this.defConnectionLine = connection.getConnectionLine();
        this.progConnectionLine = defConnectionLine;

        this.isETH = connection.isSocket();

        if (isMuseo) {
            // Museo mode is set on the connection before the probe so that detection already runs
            // in that mode.
            connection.setMuseo(true);
            this.cmdDeviceFound = "$+$!";
        }
        if (!skipAutodetect) {
            try {
                deviceFound = foundDevice();
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            }
        }

        if (deviceFound) {
            // Reads the line of the connection foundDevice settled on, which may have replaced
            // the field.
            this.progConnectionLine = this.connection.getConnectionLine();
            connection = this.connection;
        }

        // The frame helpers are built last and wrap the found connection, or the one passed in as
        // the argument when no device was found.
        this.hf = new HostFrame(connection);
        this.df = new DeviceFrame(connection);
    }

    public UpgradeFirmwareLinearTask(Connection connection, boolean isMuseo, boolean _debug) {
        this(connection, isMuseo, _debug, false);
    }

    public String getActualConnectionLine() {
        return connection.getConnectionLine();
    }

    /**
     * Sends the two sub-system frames in order, with a 50 ms pause after each one.
     */
    public void subSys() throws Exception {
        hf.send(legacy.smart.hhr.upfirmware.linear.HostFrame.SUBSYS1_BEGIN_B);
        Thread.sleep(50);
        hf.send(legacy.smart.hhr.upfirmware.linear.HostFrame.SUBSYS1_END_B);
        Thread.sleep(50);
    }

    /**
     * Museo path: on a 115200:N:8:1 line one combined command is sent. Otherwise "$S" is sent and
     * answered, and after 250 ms the line is switched to the Museo service line derived from
     * oldConnectionLine before "$i" is sent, leaving the connection on that service line. The
     * final receive drains whatever reply is pending. Non-Museo path: switch to the programming
     * line, send RESET_B, wait 50 ms, then restore defConnectionLine.
     */
    public void resetDevice() throws Exception {
        if (isMuseo) {

            if (oldConnectionLine == null) {
                oldConnectionLine = connection.getConnectionLine();
            } else {
                connection.setConnectionLine(oldConnectionLine);
            }
            this._defConnectionLineMuseoMuseo = ConnectionLine.setMuseoService(oldConnectionLine);
            String respone;

            Log.debug(CLASS_NAME, "[resetDevice] ConnectionLine: " + oldConnectionLine);
            if (oldConnectionLine.contains("115200:N:8:1")) {
                connection.send("$S,i");
            } else {
                Log.debug(CLASS_NAME, "[resetDevice] send $S");
                respone = connection.sendReceive("$S");
                Log.debug(CLASS_NAME, "[resetDevice] recv: " + respone);
                Thread.sleep(250);
                Log.debug(CLASS_NAME, "[resetDevice] setConnectionLine: " + this._defConnectionLineMuseoMuseo);
                connection.setConnectionLine(_defConnectionLineMuseoMuseo);
                Log.debug(CLASS_NAME, "[resetDevice] send $i");
                connection.send("$i");
            }
            Thread.sleep(250);
            connection.receive();


        } else {
            //set connection line to programming connection line, transmit reset
            Log.debug(CLASS_NAME, "[resetDevice] setConnectionLine: " + this.progConnectionLine);
            connection.setConnectionLine(progConnectionLine);
            Log.debug(CLASS_NAME, "[resetDevice] send RESET_B: " + SmartUtil.printBytesToHex(legacy.smart.hhr.upfirmware.linear.HostFrame.RESET_B));
            hf.send(legacy.smart.hhr.upfirmware.linear.HostFrame.RESET_B);
            Thread.sleep(50);
            connection.setConnectionLine(defConnectionLine);
        }
    }

    public void sendEchoB() throws Exception {
        hf.send(legacy.smart.hhr.upfirmware.linear.HostFrame.ECHO_B);
    }

    /**
     * Single-attempt PID query. The argument is multiplied by 10 to give the wait in milliseconds,
     * so getPID(250) waits 2.5 s and getPID(1000) waits 10 s before one receive. Returns "0x" plus
     * the hex PID, or null when there is no reply or DeviceFrame.getPID finds none.
     */
    private String getPID(long time) throws Exception {
        //send ECHO
        hf.send(legacy.smart.hhr.upfirmware.linear.HostFrame.ECHO_B);
        Thread.sleep(time * 10);
        byte[] b = df.receive();
        if (b.length > 0) {
            byte[] pid = DeviceFrame.getPID(b);
            if (pid != null) {
                return "0x" + HexUtil.toHexString(pid);
            }
        }
        return null;
    }

    /**
     * Retrying PID query. Each attempt sends ECHO_B and polls in 10 ms steps, so a 500 ms timeout
     * gives up to 50 polls. The first reply from which a PID can be parsed wins. Replies with no
     * PID just move on to the next attempt.
     */
    public String getPID(long xtimeout, int iattempt) throws Exception {
        Log.debug(CLASS_NAME, String.format("[getPID] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout, iattempt));
        for (int cnt = 0; cnt < iattempt; cnt++) {
            Log.debug(CLASS_NAME, "[getPID] send[" + cnt + "]: " + SmartUtil.printBytesToHex(legacy.smart.hhr.upfirmware.linear.HostFrame.ECHO_B) + " " + this.connection.getConnectionLine());
            hf.send(legacy.smart.hhr.upfirmware.linear.HostFrame.ECHO_B);
            byte[] bytes = readDataInBytes((int) xtimeout, 10);
            if (bytes != null && bytes.length > 0) {
                Log.debug(CLASS_NAME, "[getPID] recv[" + cnt + "]: " + SmartUtil.printBytesToHex(bytes));
                byte[] pid = DeviceFrame.getPID(bytes);
                if (pid != null) {
                    return "0x" + HexUtil.toHexString(pid);
                }
            } else {
                Log.debug(CLASS_NAME, "[getPID] recv[" + cnt + "]: NULL");
            }
        }
        return null;
    }

    public byte[] getVersionIdPid(String id, int xtimeout, int iattempt) throws Exception {
        String sRet;
        String sCorrectAnswer;

        // Only the first two hex digits after an optional "0x" are used. For example, "0x3A7" puts
        // 0x3A into the frame, and an id shorter than two digits makes substring throw.
        if (id.startsWith("0x")) {
            id = id.substring(2);
        }

        clearRxBufer();
        // Writes into a static array, so the value stays in place for every later VERSION send
        // from any instance.
        legacy.smart.hhr.upfirmware.linear.HostFrame.VERSION[2] = (byte) Integer.parseInt(id.substring(0, 2), 16);
        int cnt = 0;
        Log.debug(CLASS_NAME, String.format("[getVersionIdPid] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout, iattempt));
        while (cnt < iattempt) {
            Log.debug(CLASS_NAME, "[getVersionIdPid] send[" + cnt + "]: " + SmartUtil.printBytesToHex(legacy.smart.hhr.upfirmware.linear.HostFrame.VERSION));
            hf.send(legacy.smart.hhr.upfirmware.linear.HostFrame.VERSION);
            byte[] bytes = readDataInBytes(xtimeout, 100);
            if (bytes != null && bytes.length > 0) {

                sRet = SmartUtil.byteArrayToHexString(bytes);
                Log.debug(CLASS_NAME, String.format("[getVersionIdPid] recv[%d]: %s", cnt, sRet));
                // The reply is handled as a hex string cut at each 0D byte. The first piece
                // containing "4C26" is turned back into bytes and returned. A reply with no such
                // piece counts as a failed attempt.
                String[] sWorkAround = splitHexAtCr(sRet.toUpperCase());
                for (String x : sWorkAround) {
                    Log.debug(CLASS_NAME, String.format("[getVersionIdPid] checking ... %s", x));
                    if (x.toUpperCase().contains("4C26")) {
                        sCorrectAnswer = x;
                        Log.debug(CLASS_NAME, String.format("[getVersionIdPid] correct answer :%s", sCorrectAnswer));
                        return SmartUtil.hexStringToByteArray(sCorrectAnswer);
                    }
                }

            }
            cnt++;
        }
        return null;
    }

    // Splits a hex string at each "0D" that starts on a byte boundary.
    private static String[] splitHexAtCr(String hex) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i + 2 <= hex.length(); i += 2) {
            if (hex.startsWith("0D", i)) {
                parts.add(hex.substring(start, i));
                start = i + 2;
            }
        }
        parts.add(hex.substring(start));
        return parts.toArray(new String[0]);
    }

    // Version 1.2 request: also carries the current flash block version.
    public synchronized byte[] getVersionIdPid12(String id, String blockVersion, int xtimeout, int iattempt) {
        String sRet;
        String sCorrectAnswer;

        if (id.startsWith("0x")) {
            id = id.substring(2);
        }

        try {
            clearRxBufer();
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }

        // Firmware version.
        hf.VERSION1_2[2] = (byte) Integer.parseInt(id.substring(0, 2), 16);

        // Current version of Flash Block
        for (int i = 0; i < blockVersion.length(); i++)
        {
            int index = 3 + i;
            hf.VERSION1_2[index] = (byte) blockVersion.charAt(i);
        }

        int cnt = 0;
        Log.debug(CLASS_NAME, String.format("[getVersionIdPid 1.2] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout, iattempt));
        while (cnt < iattempt) {
            try {
                Log.debug(CLASS_NAME, "[getVersionIdPid 1.2] send[" + cnt + "]: " + SmartUtil.printBytesToHex(hf.VERSION1_2));
                hf.send(hf.VERSION1_2);
                byte[] bytes = readDataInBytes(xtimeout, 100);
                if (bytes != null && bytes.length > 0) {

                    sRet = SmartUtil.byteArrayToHexString(bytes);
                    Log.debug(CLASS_NAME, String.format("[getVersionIdPid 1.2] recv[" + cnt + "]: %s", sRet));
                    String[] sWorkAround = splitHexAtCr(sRet.toUpperCase());
                    for (String x : sWorkAround) {
                        Log.debug(CLASS_NAME, String.format("[getVersionIdPid 1.2] checking ... %s", x));
                        if (x.toUpperCase().contains("4C26")) {
                            sCorrectAnswer = x;
                            Log.debug(CLASS_NAME, String.format("[getVersionIdPid 1.2] correct answer :%s", sCorrectAnswer));
                            return SmartUtil.hexStringToByteArray(sCorrectAnswer);
                        }
                    }

                } else {
                    Log.debug(CLASS_NAME, "recv: null");
                }
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            }
            cnt++;
        }

        return null;
    }
    
    
    /**
     * Puts the first id byte into the static JOIN_BLOCK frame and returns the first non-empty
     * reply as a hex string, without checking its content.
     */
    public String joinBlock(String id, int xtimeout, int iattempt) throws Exception {
        String sRet;
        if (id.startsWith("0x")) {
            id = id.substring(2);
        }
        Log.debug(CLASS_NAME, String.format("[joinBlock] id string : %s", id));
        HostFrame.JOIN_BLOCK[2] = (byte) Integer.parseInt(id.substring(0, 2), 16);

        int cnt = 0;
        Log.debug(CLASS_NAME, String.format("[joinBlock] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout, iattempt));
        while (cnt < iattempt) {
            Log.debug(CLASS_NAME, "[joinBlock] send[" + cnt + "]: " + SmartUtil.printBytesToHex(HostFrame.JOIN_BLOCK));
            hf.send(HostFrame.JOIN_BLOCK);
            byte[] bytes = readDataInBytes(xtimeout, 100);
            if (bytes != null && bytes.length > 0) {
                sRet = SmartUtil.byteArrayToHexString(bytes);
                Log.debug(CLASS_NAME, "[joinBlock] recv[" + cnt + "]: " + sRet);
                return sRet;
            }
            cnt++;
        }
        return null;

    }


    /**
     * Replies are added to sRet across attempts, and END_B is resent on each attempt until the
     * accumulated hex ends with "0D". For example, "06" on attempt 0 followed by "0D" on attempt 1
     * returns "060D". Null is returned if that ending never shows up.
     */
    public String host_end(int xtimeout, int iattempt) throws Exception {
        clearRxBufer();
        String sRet="";
        int cnt = 0;
        Log.debug(CLASS_NAME, String.format("[host_end] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout, iattempt));
        while (cnt < iattempt) {
            Log.debug(CLASS_NAME, "[host_end] send[" + cnt + "]: " + SmartUtil.printBytesToHex(legacy.smart.hhr.upfirmware.linear.HostFrame.END_B));
            hf.send(legacy.smart.hhr.upfirmware.linear.HostFrame.END_B);
            byte[] bytes = readDataInBytes(xtimeout, 100);
            if (bytes != null && bytes.length > 0) {
                sRet = sRet + SmartUtil.byteArrayToHexString(bytes);
                Log.debug(CLASS_NAME, "[host_end] recv[" + cnt + "]: " + sRet);
                if (sRet.endsWith("0D")) {
                    return sRet;
                }
            }
            cnt++;
        }
        return null;
    }

    /**
     * The device is told the new speed first and its reply is drained before the local line is
     * changed, so both ends then run at the same speed. The check uses getPID(250), a 2.5 s wait.
     * On failure the connection is left at the new speed and null is returned.
     */
    private String testSpeed(HostFrame.Speed speed) throws Exception {
        hf.sendSetSpeed(speed.speedB);
        Thread.sleep(200);
        df.receive();
        String connectionLine = connection.getConnectionLine();
        connectionLine = ConnectionLine.setSpeed(connectionLine, speed.speedS);
        connection.setConnectionLine(connectionLine);

        Thread.sleep(50);
        String pid = getPID(250);
        if (pid != null) {
            return connectionLine;
        }
        return null;
    }

    public String setMaxSpeed(String _maxSpeed) throws Exception {

        // A missing or non-numeric limit falls back to 115200.
        int maxSpeed = 115200;
        try {
            maxSpeed = Integer.parseInt(_maxSpeed);
        } catch (NumberFormatException ignored) {}

        // For Museo, 115200 is tried directly, and its line is returned at once if a PID answers.
        if (isMuseo) {
            HostFrame.Speed bestSpeed = HostFrame.s115200;
            String line = testSpeed(bestSpeed);
            if (line != null) {
                return line;
            }
        }

        String maxSpeedLine = this.defConnectionLine;
        HostFrame.Speed bestSpeed = HostFrame.s9600;

        // Walks speedList in order and skips entries above the limit. For example, with "57600",
        // faster entries are never tried. A speedS that cannot be parsed is logged and still
        // tested.
        Iterator it = HostFrame.speedList.iterator();
        while (it.hasNext()) {
            HostFrame.Speed speed = (HostFrame.Speed) it.next();
            try {
                int s = Integer.parseInt(speed.speedS);
                if (s > maxSpeed) {
                    continue;
                }
            } catch (NumberFormatException ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            }

            String line = testSpeed(speed);
            // Each success becomes the new best. The first failure ends the walk.
            if (line != null) {
                maxSpeedLine = line;
                bestSpeed = speed;
            } else {
                // The host line is restored first and then the device is told the last good speed
                // again, so both ends agree before the loop stops.
                connection.setConnectionLine(maxSpeedLine);
                testSpeed(bestSpeed);
                break;
            }
        }
        Thread.sleep(500);
        // A final 10 s PID exchange follows the 500 ms pause, and its result is ignored.
        getPID(1000);

        Log.debug(CLASS_NAME, "[setMaxSpeed] maxSpeedLine: " + maxSpeedLine);
        return maxSpeedLine;
    }

    /**
     * Frame layout: START, DATA, length, address, data, checksum, TERMINATOR. address and data are
     * hex strings, and the length is the data byte count, so "0102" gives 2. Returns RESULT_ACK or
     * RESULT_NACK. When attempts run out, or the monitor reports stopped, it returns
     * RESULT_TIMEOUT.
     */
    public int sendData(FwuMonitorInterface monitor, String address, String data, int xtimeout, int iattempt) throws Exception {

        int len = data.length() / 2;
        String lenS = SmartUtil.bigEndian(Integer.toHexString(len).toUpperCase());
        // The length field is padded on the right with zeros to four hex digits.
        lenS = StringUtils.rightPad(lenS, 4, "0");
        String frame = lenS + address + data;

        // Plain sum of every byte of length, address and data. For example, bytes 02 00 00 00 10
        // 00 01 02 add up to 0x15, giving "00000015" before bigEndian reorders it.
        int checksum = 0;
        for (int i = 0; i + 2 <= frame.length(); i += 2) {
            String b = frame.substring(i, i + 2);
            checksum += Integer.parseInt(b, 16);
        }
        String chkS = Integer.toHexString(checksum).toUpperCase();
        chkS = StringUtils.leftPad(chkS, 8, "0");
        chkS = SmartUtil.bigEndian(chkS);

        ByteArrayBuilder ba = new ByteArrayBuilder(1024);
        ba.append(hf.START);
        ba.append(hf.DATA);
        ba.append(this.getBytes(lenS));
        ba.append(this.getBytes(address));
        ba.append(this.getBytes(data));
        ba.append(this.getBytes(chkS));
        ba.append(hf.TERMINATOR);

        String etxString = SmartUtil.byteArrayToHexString(DeviceFrame.etxBytes);
        String ackString = SmartUtil.byteArrayToHexString(DeviceFrame.ackBytes);
        String nakString = SmartUtil.byteArrayToHexString(DeviceFrame.nakBytes);

        int result = RESULT_TIMEOUT;
        int cnt = 0;
        int iNAK = 0;

        Log.debug(CLASS_NAME, String.format("[sendData] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout, iattempt));
        while (cnt < iattempt) {
            if (monitor != null && monitor.isStopped()) {
                Log.debug(CLASS_NAME, "[sendData] STOP by user.");
                break;
            }
            Log.debug(CLASS_NAME, "[sendData] send[" + cnt + "]: address::" + address);
            // The same built frame is resent on every attempt. Each attempt then listens for the
            // full xtimeout, even after a NAK.
            hf.send(ba.toByteArray());

            long time = System.currentTimeMillis();

            while (System.currentTimeMillis() - time < xtimeout) {
                long period = xtimeout - (System.currentTimeMillis() - time);
                // Only the time left in the attempt is passed on, so reads never run past the
                // xtimeout window.
                String res = readDataInString((int) period, 100);
                if (StringUtils.isNotBlank(res)) {
                    res = res.toUpperCase();
                    Log.debug(CLASS_NAME, "[sendData] recv[" + cnt + "]: " + res);
                    if (result == RESULT_ETX) {
                        if (res.contains(ackString)) {
                            return RESULT_ACK;
                        }
                        if (res.contains(nakString)) {
                            // NAKs are counted across all attempts. Counts 0 to 2 are tolerated,
                            // and the fourth NAK returns RESULT_NACK.
                            if (iNAK++ > 2) {
                                return RESULT_NACK;
                            }
                        }
                    } else {
                        if (res.contains(etxString + ackString)) {
                            return RESULT_ACK;
                        }
                        if (res.contains(etxString + nakString)) {
                            if (iNAK++ > 2) {
                                return RESULT_NACK;
                            }
                        } else if (res.contains(etxString)) {
                            // A lone ETX is remembered, so a later read holding just the ACK or
                            // NAK is then enough.
                            result = RESULT_ETX;
                        }
                    }
                } else {
                    Log.debug(CLASS_NAME, "[sendData] recv[" + cnt + "]: TIMEOUT");
                }
            }
            cnt++;
        }
        return RESULT_TIMEOUT;
    }

    /**
     * Turns a hex string into bytes, two characters per byte. A trailing odd character is ignored,
     * and non-hex characters throw NumberFormatException.
     */
    private byte[] getBytes(String frame) {
        byte[] frameB = new byte[frame.length() / 2];

        for (int i = 0; i + 2 <= frame.length(); i += 2) {
            String b = frame.substring(i, i + 2);
            frameB[i / 2] = (byte) Integer.parseInt(b, 16);
        }
        return frameB;
    }

    /**
     * Sends the join frame for pid and returns the first non-empty raw reply, or null after all
     * attempts.
     */
    public byte[] join(String pid, long xtimeout, int iattempt) throws Exception {
        int cnt = 0;
        clearRxBufer();
        Log.debug(CLASS_NAME, String.format("[join] TIMEOUT = %d (ms); ATTEMPT = %d", xtimeout, iattempt));
        while (cnt < iattempt) {
            Log.debug(CLASS_NAME, "[join] send[" + cnt + "]: pid = " + pid);
            hf.sendJoin(pid);
            byte[] bytes = readDataInBytes((int) xtimeout, 100);
            if (bytes != null && bytes.length > 0) {
                Log.debug(CLASS_NAME, "[join] recv[" + cnt + "]: " + SmartUtil.printBytesToHex(bytes));
                return bytes;
            }
            Log.debug(CLASS_NAME, "[join] recv[" + cnt + "]: NULL");
            cnt++;
        }
        return null;
    }

    /**
     * Polls df.receive up to xtimeout / iperiod times, sleeping iperiod after each empty read. For
     * example, 1000 / 100 gives 10 polls, about one second. A zero period, or a timeout shorter
     * than the period, gives exactly one poll. Returns null instead of an empty array.
     */
    public byte[] readDataInBytes(int xtimeout, int iperiod) throws Exception {
        int cnt = 0;
        if (iperiod == 0 || xtimeout < iperiod) {
            cnt = 1;
        } else {
            cnt = xtimeout / iperiod;
        }
        while (cnt > 0) {
            byte[] b = df.receive();
            if (b.length > 0) {
                return b;
            }
            cnt--;
            Thread.sleep(iperiod);
        }
        return null;
    }

    /**
     * Same polling as readDataInBytes, with the reply given as a hex string, or null when nothing
     * came.
     */
    public String readDataInString(int xtimeout, int iperiod) throws Exception {
        byte[] data = readDataInBytes(xtimeout, iperiod);
        if (data != null) {
            return SmartUtil.byteArrayToHexString(data);
        }
        return null;
    }

    /**
     * Discards pending input with one receive, so that stale bytes are not taken as the reply to
     * the next request.
     */
    public void clearRxBufer() throws Exception {
        df.receive();
    }

    /**
     * Probes the current connection first. If it is silent and not a socket, it tries 9600 and
     * 115200, each with N, O and E parity, and stops at the first reply. If still not found, and
     * the static running flag checked below is false, it tries detected RS232 devices on the same
     * port.
     */
    public boolean foundDevice() throws Exception {
        String[] baudRate = {"9600", "115200"};
        String[] parity = {"N", "O", "E"};
        boolean devicefound = false;
        String line;
        String updatedLine;
        String cmd = connection.sendReceive(cmdDeviceFound);
        if (cmd != null && cmd.length() > 0) {
            devicefound = true;
        }
        if (!devicefound) {
            if(!isETH){
                line = connection.getConnectionLine();
                for (int i = 0; i < baudRate.length && !devicefound; i++) {
                    for (int j = 0; j < parity.length && !devicefound; j++) {
                        updatedLine = line;
        
                        updatedLine = ConnectionLine.setSpeed(updatedLine, baudRate[i]);
                        updatedLine = ConnectionLine.setParity(updatedLine, parity[j]);
        
                        // The field is replaced on every try. If nothing answers, it stays at the
                        // last combination, 115200 with parity E.
                        connection = Connection.get(updatedLine);
        
                        Log.debug(CLASS_NAME, "[foundDevice] Testing device at: " + updatedLine);
                        cmd = connection.sendReceive(cmdDeviceFound);
                        if (cmd != null && cmd.length() > 0) {
                            devicefound = true;
                            Log.debug(CLASS_NAME, "[foundDevice] Device found with baud rate: " + baudRate[i] + " and parity: " + parity[j]);
                        }
                    }
                }
        
                if (!devicefound) {
                    Log.debug(CLASS_NAME, "[foundDevice] No device found after checking all baud rates and parity combinations");
                }
            }
        }
        if (!AladdinPrd.isAladdinPrdRunning && !devicefound && !isETH) {
            {
                try {
                    if (DeviceConnectionDetectAndMonitor.detectedDevIdList != null &&
                            DeviceConnectionDetectAndMonitor.detectedDevIdList.size() > 0) {
                        for (int j = 0; j < DeviceConnectionDetectAndMonitor.detectedDevIdList.size(); j++) {
                            // Takes a copy of the detected-device values so each entry can be read
                            // by position.
                            List<DeviceId> listTmp = new ArrayList<DeviceId>(DeviceConnectionDetectAndMonitor.detectedDevIdList.values());
                            String connectionLine = listTmp.get(j).getConnectionLine();
                            if (connectionLine.startsWith("RS232:")) {
                                String[] lineParam = connectionLine.split(":");
                                // The port is the second colon-separated field of the detected
                                // line. A device is tried only if that port appears in the current
                                // connection line.
                                if (connection.getConnectionLine().contains(lineParam[1])) { //  only test the port of the current connection
                                    Connection tmpConnection = Connection.get(connectionLine);
                                    Log.debug(CLASS_NAME, "[foundDevice] test device at " + connectionLine);
                                    String tmpCmd = tmpConnection.sendReceive(cmdDeviceFound);
                                    if (tmpCmd != null && tmpCmd.length() > 0) {
                                        connection = tmpConnection;
                                        devicefound = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
            }
        }
        return devicefound;
    }

    /**
     * Exits at once with status 0.
     */
    public static void main(String[] args) throws Exception {
        System.exit(0);
    }
}
