/*
 * Runs Bluetooth discovery, pairing and unpairing as external command-line processes on a small
 * thread pool, and reports progress to an embedded browser page by executing JavaScript in a
 * Frame. executeTask queues one of three jobs. Each job first tells the UI it has begun, then
 * starts the command supplied by BluetoothDevicePairingTool. It reads the command's standard
 * output line by line until a recognised marker appears or a time limit passes. Finally it pushes
 * the outcome to window.deviceDetectionComponent inside its zone.run callback. setFrame must be
 * called before any job runs, because every job calls the frame.
 */
package com.belnozo.controller.detection;

import com.belnozo.model.connection.bluetooth.BluetoothDevice;
import com.belnozo.model.connection.bluetooth.BluetoothDevicePairingTool;
import com.belnozo.utilities.Log;
import com.teamdev.jxbrowser.frame.Frame;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothController {

    private static final String CLASS_NAME = BluetoothController.class.getSimpleName();
    /**
     * Target of every JavaScript notification; it stays null until setFrame is called, and a job
     * that runs before then throws NullPointerException at its first notification.
     */
    private Frame frame = null;

    /**
     * Up to three jobs run at once, so a scan can overlap a connect or a remove. Further jobs wait
     * in the pool's queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(3);

    /**
     * Set to SCANNING when a scan starts and back to NOT_SCANNING in the scan's finally block, so
     * it returns to NOT_SCANNING however the scan ends.
     */
    private State state = State.NOT_SCANNING;

    /**
     * Jobs executeTask can queue; the MAC address argument is used only by CONNECT_BY_MAC and
     * REMOVE_BY_MAC.
     */
    public enum Task {
        SCAN, CONNECT_BY_MAC, REMOVE_BY_MAC;
    }

    /**
     * toString gives the exact action name the page receives; STOP_SCAN is the only one this class
     * sends.
     */
    public enum Action {
        SCAN {
            @Override
            public String toString() { 
                return "scan";
            }
        },
        STOP_SCAN {
            @Override
            public String toString() { 
                return "stopScan";
            }
        },
        DETECT {
            @Override
            public String toString() { 
                return "detect";
            }
        }; 
    }

    /**
     * toString gives the strings passed to setScanStatusFromJava.
     */
    public enum State {
        SCANNING {
            @Override
            public String toString() { 
                return "scanning";
            }
        }, NOT_SCANNING {
            @Override
            public String toString() { 
                return "notScanning";
            }
        }; 
    }

    /**
     * Returns at once, and the job runs later on a pool thread, so results reach the UI only
     * through the frame. The terminated check only logs; it does not stop the job from being
     * submitted.
     */
    public void executeTask(Task task, String macAddress) {
        if (executorService.isTerminated()) {
            Log.info(CLASS_NAME, "ExecutorsService is terminated!");
        }
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // A null task throws NullPointerException here on the pool thread. The default
                // branch is never reached, because all three constants have cases.
                switch (task) {
                    case SCAN:
                        scan();
                        break;
                    case CONNECT_BY_MAC:
                        connectByMac(macAddress);
                        break;
                    case REMOVE_BY_MAC:
                        removeByMac(macAddress);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Runs the discover command for at most 30 seconds and parses its table output. Data rows are
     * the lines between the first and second separator lines of dashes. Only classic devices with
     * a MAC are sent to the UI.
     */
    private void scan() {
        Process process = null;
        try {
            Log.info(CLASS_NAME, "Start scan Bluetooth");
            state = State.SCANNING;
            long start = System.currentTimeMillis();
            // 1*30000 ms gives a 30-second deadline. It is checked on every pass, and a line is
            // read only when output is available.
            long end = start + (1*30000);
            // notify UI that scan is started
            frame.executeJavaScript("window.deviceDetectionComponent.zone.run(() => {window.deviceDetectionComponent.setScanStatusFromJava('"+State.SCANNING.toString()+"')});");       
            List<String> cmd = BluetoothDevicePairingTool.getDiscoverCmd();
            process = new ProcessBuilder(cmd).start();        
            InputStream stdout = process.getInputStream();
            InputStreamReader stdoutReader = new InputStreamReader(stdout);
            BufferedReader reader = new BufferedReader(stdoutReader);
            OutputStream stdin = process.getOutputStream();
            OutputStreamWriter stdinWriter = new OutputStreamWriter(stdin);
            BufferedWriter writer = new BufferedWriter(stdinWriter);
            String line;
            boolean checkStopProgress = false;
            // Counts separator lines: 0 means before the table body, so header lines are ignored;
            // 1 means device rows; 2 ends the loop.
            int signalLine = 0;
            List<BluetoothDevice> classicBTDevices = new ArrayList<BluetoothDevice>();
            while (checkStopProgress == false && System.currentTimeMillis() < end) {
                if (reader.ready() && (line = reader.readLine()) != null) {
                    Log.info(CLASS_NAME, line);
                    if (line.equalsIgnoreCase("-------------------------------------------------------------------------")) {
                        signalLine++;
                    } else if (signalLine == 1) {
                        // Fields are split on '|', and field 0 is not used. For a row like 'a | LE
                        // | m | Paired | n', parts[1] is ' LE ', parts[2] ' m ', parts[3] ' Paired
                        // ' and parts[4] ' n ' before trimming. A row with fewer than five fields
                        // is skipped.
                        String[] parts = line.trim().split("[|]");
                        if (parts.length < 5) {
                            continue;
                        }
                        // Any type text other than "LE" (compared case-insensitively) is treated
                        // as classic.
                        BluetoothDevice.Type type = BluetoothDevice.Type.CLASSIC;
                        if (parts[1].trim().equalsIgnoreCase("LE")) {
                            type = BluetoothDevice.Type.BLE;
                        }
                        String mac = parts[2].trim();
                        BluetoothDevice.Status status = BluetoothDevice.Status.NONE;
                        parts[3] = parts[3].trim();
                        // Status text is compared case-insensitively with the Status constants'
                        // toString values; any other text leaves the status as NONE.
                        if (parts[3].equalsIgnoreCase(BluetoothDevice.Status.CONNECTED.toString())) {
                            status = BluetoothDevice.Status.CONNECTED;
                        } else if (parts[3].equalsIgnoreCase(BluetoothDevice.Status.PAIRED.toString())) {
                            status = BluetoothDevice.Status.PAIRED;
                        }
                        String name = parts[4].trim();
                        BluetoothDevice btDevice = new BluetoothDevice(type, mac, status, name);
                        // collect Classic Bluetooth devices only
                        if (btDevice.getType().equals(BluetoothDevice.Type.CLASSIC) && !btDevice.getMacAddress().isEmpty()) {
                            classicBTDevices.add(btDevice);
                        }
                    }
                    // Checked after every line, so the second separator stops reading, and nothing
                    // after it is consumed.
                    if (signalLine == 2) {
                        checkStopProgress = true;
                    }
                }
                // sleep
                try {
                    // The 100 ms pause follows every line read and every pass with no output, so
                    // output of N lines costs at least N×100 ms of the 30-second budget; for
                    // example, 50 lines take about 5 s.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Log.error(CLASS_NAME, ex.getMessage());
                }
            }
            // send the collected BT devices to UI
            if (classicBTDevices.isEmpty() == false) {
                // Builds JSON array text inside a single-quoted JS string literal. Commas go only
                // between elements, so two devices give '[{…},{…}]'.
                String exe = "window.deviceDetectionComponent.zone.run(() => {window.deviceDetectionComponent.sendBluetoothDevicesFromJava('[";
                for (int i = 0; i < classicBTDevices.size(); i++) {
                    BluetoothDevice btDevice = classicBTDevices.get(i);
                    exe += "{";
                    exe += "\"name\":\"" + escapeForJs(btDevice.getName()) + "\",";
                    exe += "\"macAddress\":\"" + escapeForJs(btDevice.getMacAddress()) + "\",";
                    exe += "\"status\":\"" + btDevice.getStatus() + "\",";
                    // statusToRestore is always sent as an empty string.
                    exe += "\"statusToRestore\":\"\"";
                    if (i != classicBTDevices.size() - 1) {
                        exe += "},";
                    } else {
                        exe += "}";
                    }
                }
                exe += "]')});";
                frame.executeJavaScript(exe);
            }
        } catch (IOException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        } finally {
            destroyProcess(process);
            // notify UI that scan is finished
            state = State.NOT_SCANNING;
            // Runs after success, after an IOException and after any other exception thrown above,
            // so the UI always learns the scan stopped.
            frame.executeJavaScript("window.deviceDetectionComponent.zone.run(() => {window.deviceDetectionComponent.sendActionFromJava('"+Action.STOP_SCAN.toString()+"')});");
        }
    }

    // stops a finished or timed-out command and releases its pipes
    private static void destroyProcess(Process process) {
        if (process == null) {
            return;
        }
        process.destroy();
        try {
            process.getInputStream().close();
            process.getErrorStream().close();
            process.getOutputStream().close();
        } catch (IOException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    // escapes a value placed in a JSON string that is itself inside a single-quoted JS string
    private static String escapeForJs(String value) {
        if (value == null) {
            return null;
        }
        // The first pass makes the value a valid JSON string body by doubling backslashes and
        // escaping double quotes, with backslashes handled first so the added escapes are not
        // doubled. The second pass doubles every backslash again and escapes single quotes, so the
        // JS literal decodes back to that JSON text. Example: a"b becomes a\"b, then a\\"b. JS
        // reads that as a\"b, and JSON parsing yields a"b. A null value is returned as null, and
        // string concatenation then writes the text null.
        String json = value.replace("\\", "\\\\").replace("\"", "\\\"");
        return json.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Shows CONNECTING, runs the pair command for up to 15 seconds, and sends the status matched
     * from the first recognised output line. If no marker appears before the deadline, NONE is
     * sent.
     */
    private void connectByMac(String mac) {
        String exe;
        Process process = null;
        try {
            Log.info(CLASS_NAME, "Start connect Bluetooth mac = " + mac);
            long start = System.currentTimeMillis();
            long end = start + (15 * 1000);
            // notify UI that connect is started
            exe = "window.deviceDetectionComponent.zone.run(() => {window.deviceDetectionComponent.setDeviceStatusFromJava('"
                    + mac + "','" + BluetoothDevice.Status.CONNECTING.toString() + "')});";
            frame.executeJavaScript(exe);
            List<String> cmd = BluetoothDevicePairingTool.getPairByMacAddressCmd(mac);
            process = new ProcessBuilder(cmd).start();        
            InputStream stdout = process.getInputStream();
            InputStreamReader stdoutReader = new InputStreamReader(stdout);
            BufferedReader reader = new BufferedReader(stdoutReader);
            OutputStream stdin = process.getOutputStream();
            OutputStreamWriter stdinWriter = new OutputStreamWriter(stdin);
            BufferedWriter writer = new BufferedWriter(stdinWriter);
            String line;
            boolean checkStopProgress = false;
            BluetoothDevice.Status status = BluetoothDevice.Status.NONE;
            while (checkStopProgress == false && System.currentTimeMillis() < end) {
                if ((line = reader.readLine()) != null) {
                    Log.info(CLASS_NAME, line);
                    // Matching is case-sensitive substring matching, tried in this order. A line
                    // containing both "already connected" and "Status = Failed" therefore counts
                    // as CONNECTED.
                    if (line.contains("successfully paired") || line.contains("already connected")) {
                        status = BluetoothDevice.Status.CONNECTED;
                        checkStopProgress = true;
                    } else if (line.contains("already paired")) {
                        status = BluetoothDevice.Status.PAIRED;
                        checkStopProgress = true;
                    } else if (line.contains("Status = Failed")) {
                        status = BluetoothDevice.Status.FAILED;
                        checkStopProgress = true;
                    }
                    // sleep
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        Log.error(CLASS_NAME, ex.getMessage());
                    }
                }
            }
            // send status to UI
            exe = "window.deviceDetectionComponent.zone.run(() => {window.deviceDetectionComponent.setDeviceStatusFromJava('"
                    + mac + "','" + status.toString() + "')});";
            frame.executeJavaScript(exe);
        } catch (IOException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            // If the process cannot be started, an empty status string is sent instead of a Status
            // value.
            exe = "window.deviceDetectionComponent.zone.run(() => {window.deviceDetectionComponent.setDeviceStatusFromJava('"
                    + mac + "','')});";
            frame.executeJavaScript(exe);
            return;
        } finally {
            destroyProcess(process);
        }
    }

    /**
     * Shows REMOVING, then runs the unpair command for up to 15 seconds. The status starts as
     * FAILED, so a timeout and a "Status = Failed" line both report FAILED, while either success
     * marker reports NONE.
     */
    private void removeByMac(String mac) {
        String exe;
        Process process = null;
        try {
            Log.info(CLASS_NAME, "Start remove Bluetooth mac = " + mac);
            long start = System.currentTimeMillis();
            long end = start + (15 * 1000);
            // notify UI that remove is started
            exe = "window.deviceDetectionComponent.zone.run(() => {window.deviceDetectionComponent.setDeviceStatusFromJava('"
                    + mac + "','" + BluetoothDevice.Status.REMOVING.toString() + "')});";
            frame.executeJavaScript(exe);
            List<String> cmd = BluetoothDevicePairingTool.getUnpairByMacAddressCmd(mac);
            process = new ProcessBuilder(cmd).start();        
            InputStream stdout = process.getInputStream();
            InputStreamReader stdoutReader = new InputStreamReader(stdout);
            BufferedReader reader = new BufferedReader(stdoutReader);
            OutputStream stdin = process.getOutputStream();
            OutputStreamWriter stdinWriter = new OutputStreamWriter(stdin);
            BufferedWriter writer = new BufferedWriter(stdinWriter);
            String line;
            boolean checkStopProgress = false;
            BluetoothDevice.Status status = BluetoothDevice.Status.FAILED;
            while (checkStopProgress == false && System.currentTimeMillis() < end) {
                if ((line = reader.readLine()) != null) {
                    Log.info(CLASS_NAME, line);
                    if (line.contains("successfully unpaired")) {
                        status = BluetoothDevice.Status.NONE;
                        checkStopProgress = true;
                    } else if (line.contains("not paired")) {
                        status = BluetoothDevice.Status.NONE;
                        checkStopProgress = true;
                    } else if (line.contains("Status = Failed")) {
                        checkStopProgress = true;
                    } 
                    // sleep
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        Log.error(CLASS_NAME, ex.getMessage());
                    }
                }
            }
            // send status to UI
            exe = "window.deviceDetectionComponent.zone.run(() => {window.deviceDetectionComponent.setDeviceStatusFromJava('"
                    + mac + "','" + status.toString() + "')});";
            frame.executeJavaScript(exe);
        } catch (IOException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            // On an IOException the literal text 'failed' is sent, not a Status constant's
            // toString.
            exe = "window.deviceDetectionComponent.zone.run(() => {window.deviceDetectionComponent.setDeviceStatusFromJava('"
                    + mac + "','failed')});";
            frame.executeJavaScript(exe);
            return;
        } finally {
            destroyProcess(process);
        }
    }

    /**
     * Must be called before executeTask runs any job.
     */
    public void setFrame(Frame fr) {
        this.frame = fr;
    }

    public State getState() {
        return state;
    }

    /**
     * Overwrites the scan flag directly; a running or later scan sets it again at its start and in
     * its finally block.
     */
    public void setState(State state) {
        this.state = state;
    }

    /**
     * @return the executorService
     */
    public ExecutorService getExecutorService() {
        // Returns the shared pool itself, so shutting it down affects every later executeTask
        // call.
        return executorService;
    }

}
