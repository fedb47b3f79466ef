/*
 * The command-line production program (built as AladdinPrd.jar). It parses its options, runs one
 * AladdinPrdExecution action on a device and ends the process with a PrdRetCode code through
 * end(int).
 *
 *   java -jar AladdinPrd.jar -a ACTION -p PORT [options]
 *   ACTION  COMMAND          send the -k commands (service mode) and check their replies
 *           FORCECONNECTION  force the device into its application, then send the -k commands
 *           FIRMWAREUPGRADE  upgrade the firmware file -c
 *           AUDIO            download the jingles of the DFX file -c
 *   -p  COMn, /dev/ttyX, ETHERNET:host:port, USBHID or USBCOM
 *   -c  file (firmware or DFX)            -k  commands separated by ';'
 *   -b  baud rate (115200)  -y parity N|E|O (N)  -d data bits 7|8 (8)  -s stop bits 1|2 (1)
 *   -o  section application|boot|BOTH|ALL|ethImage|ethBackup (application)
 *   -m  check PID true|false (true)       -v  version control true|false (true)
 *   -block label[,pid][,false]  firmware block to send (repeatable; the pid picks one of blocks
 *                                that share a label, false turns its PID check off)
 *   -blockAll  send every block
 *   -w  HID wait ms (120000)  -r  new-port wait ms (15000)  -t  byte timeout ms (1000)
 *   -z  erase the configuration on forced connection true|false (false)
 *   -e  true: ask the user to reset the device and wait for Enter before the action
 *   -l  log level DEBUG|INFO|WARN|ERROR
 */
package com.belnozo.prd;

import com.belnozo.model.firmware.FirmwareType;
import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.belnozo.utilities.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.util.ARes;
import legacy.smart.util.FwuMonitorInterface;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class AladdinPrd {
    private static final String CLASS_NAME = AladdinPrd.class.getSimpleName();

    /** True while the program runs (the upgrade then skips the desktop's detected-device fallback). */
    public static volatile boolean isAladdinPrdRunning = false;

    private static final List<String> ACTIONS = Arrays.asList("COMMAND", "FORCECONNECTION", "FIRMWAREUPGRADE", "AUDIO");

    public static void main(String[] args) {
        isAladdinPrdRunning = true;
        ARes.setPRD(true);
        end(run(args));
    }

    /** Prints the code with its name and ends the process with it. */
    public static void end(int code) {
        System.out.println("return code: " + code + " " + StringUtils.defaultString(PrdRetCode.returnCode().get(code)));
        System.out.flush();
        System.exit(code);
    }

    /** Parses the options and runs the action; returns its PrdRetCode code. */
    public static int run(String[] args) {
        Map<String, String> opt = new LinkedHashMap<String, String>();
        List<String> blocks = new ArrayList<String>();
        boolean blocksAll = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equalsIgnoreCase("-blockAll")) {
                blocksAll = true;
            } else if (a.equals("-block")) {
                if (i + 1 >= args.length) {
                    return PrdRetCode.PRD_ERR_MISSING_PARAMETER;
                }
                blocks.add(args[++i]);
            } else if (a.startsWith("-") && a.length() == 2 && "apcbydsomwertlkzve".indexOf(a.charAt(1)) >= 0) {
                if (i + 1 >= args.length) {
                    return PrdRetCode.PRD_ERR_MISSING_PARAMETER;
                }
                opt.put(a.substring(1), args[++i]);
            } else if (a.equals("-h") || a.equals("--help")) {
                System.out.println(usage());
                return PrdRetCode.PRD_ERR_NONE;
            } else {
                Log.error(CLASS_NAME, "unknown option " + a);
                return PrdRetCode.PRD_ERR_BAD_PARAMETERS;
            }
        }

        String action = opt.get("a");
        if (action == null) {
            System.out.println(usage());
            return PrdRetCode.PRD_ERR_PARM;
        }
        action = action.toUpperCase();
        if (!ACTIONS.contains(action)) {
            return PrdRetCode.PRD_ERR_PAR_ACTION;
        }
        String port = opt.get("p");
        if (StringUtils.isBlank(port)) {
            return action.equals("AUDIO") ? PrdRetCode.PRD_ERR_PAR_PORT_AUDIO : PrdRetCode.PRD_ERR_PAR_PORT;
        }
        String file = opt.get("c");
        if ((action.equals("FIRMWAREUPGRADE") || action.equals("AUDIO")) && (file == null || !new File(file).isFile())) {
            return action.equals("AUDIO") ? PrdRetCode.PRD_ERR_PAR_AUDIO_NOT_DFX : PrdRetCode.PRD_ERR_PAR_FILE;
        }
        if (action.equals("AUDIO") && !file.toLowerCase().endsWith(".dfx")) {
            return PrdRetCode.PRD_ERR_PAR_AUDIO_NOT_DFX;
        }
        String baudrate = opt.getOrDefault("b", "115200");
        if (!baudrate.matches("\\d{3,7}")) {
            return PrdRetCode.PRD_ERR_PAR_BAUDRATE;
        }
        String parity = opt.getOrDefault("y", "N").toUpperCase();
        if (!parity.matches("[NEO]")) {
            return PrdRetCode.PRD_ERR_PAR_PARITY;
        }
        String databits = opt.getOrDefault("d", "8");
        if (!databits.matches("[78]")) {
            return PrdRetCode.PRD_ERR_PAR_DATABITS;
        }
        String stopbits = opt.getOrDefault("s", "1");
        if (!stopbits.matches("[12]")) {
            return PrdRetCode.PRD_ERR_PAR_STOPBITS;
        }
        String section = opt.getOrDefault("o", "application");
        if (!Arrays.asList("application", "boot", "both", "all", "ethimage", "ethbackup").contains(section.toLowerCase())) {
            return PrdRetCode.PRD_ERR_PAR_SECTION;
        }
        String checkpid = opt.getOrDefault("m", "true");
        if (!isBoolean(checkpid)) {
            return PrdRetCode.PRD_ERR_PAR_CHECKPID;
        }
        String versionControl = opt.getOrDefault("v", "true");
        if (!isBoolean(versionControl)) {
            return PrdRetCode.PRD_ERR_BAD_PARAMETERS;
        }
        String wait = opt.getOrDefault("w", "120000");
        if (!wait.matches("\\d+")) {
            return PrdRetCode.PRD_ERR_PAR_WAIT;
        }
        String reto = opt.getOrDefault("r", "15000");
        if (!reto.matches("\\d+")) {
            return PrdRetCode.PRD_ERR_PAR_RETO;
        }
        String bcto = opt.getOrDefault("t", "1000");
        if (!bcto.matches("\\d+")) {
            return PrdRetCode.PRD_ERR_PAR_BCTO;
        }
        String erase = opt.getOrDefault("z", "false");
        if (!isBoolean(erase)) {
            return PrdRetCode.PRD_ERR_PAR_ERASE;
        }
        String opto = opt.getOrDefault("e", "false");
        if (!isBoolean(opto)) {
            return PrdRetCode.PRD_ERR_PAR_OPTO;
        }
        if (opt.containsKey("l")) {
            Level level = Level.getLevel(opt.get("l").toUpperCase());
            if (level == null) {
                return PrdRetCode.PRD_ERR_PAR_LOG;
            }
            Configurator.setRootLevel(level);
        }
        String[] commands = null;
        if (opt.containsKey("k")) {
            commands = StringUtils.split(opt.get("k"), ';');
            if (commands.length == 0) {
                return PrdRetCode.PRD_ERR_PAR_MESSAGE;
            }
        }
        if (action.equals("COMMAND") && commands == null) {
            return PrdRetCode.PRD_ERR_MISSING_PARAMETER;
        }
        if (Boolean.parseBoolean(opto) && !waitForUser()) {
            return PrdRetCode.PRD_ERR_OPTO;
        }

        AladdinPrdExecution execution = new AladdinPrdExecution(action, port, file, baudrate, databits, parity,
                stopbits, section, checkpid, wait, reto, bcto, erase, blocks, blocksAll, Boolean.parseBoolean(versionControl));
        try {
            switch (action) {
                case "COMMAND":
                    return execution.testCommand(commands);
                case "FORCECONNECTION":
                    return execution.forceConnection(commands);
                case "FIRMWAREUPGRADE": {
                    ConsoleMonitor monitor = new ConsoleMonitor();
                    // A DFW/DFX file runs the block upgrade directly, so that a block list the
                    // file cannot take (a duplicate label without its pid) is refused here.
                    PrdUpgradeService loader = new PrdUpgradeService(null, monitor);
                    if (loader.loadFirmwareFile(null, file) && loader.usingFWFileType() == FirmwareType.DFW) {
                        return execution.upgradeDFW(monitor, loader.getFirmwareData());
                    }
                    int rc = execution.upgrade(monitor);
                    // the generic upgrade answers 1 for done and -1 for not done
                    if (rc == 1 || (rc == 0 && !monitor.failed)) {
                        return PrdRetCode.PRD_ERR_NONE;
                    }
                    return rc < -1 ? rc : PrdRetCode.PRD_ERR_FWUP;
                }
                default:
                    return execution.upgradeAudio(new ConsoleMonitor());
            }
        } catch (IllegalArgumentException ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            return PrdRetCode.PRD_ERR_BAD_PARAMETERS;
        } catch (Exception ex) {
            Log.error(CLASS_NAME, action + ": " + ex);
            return PrdRetCode.PRD_ERR_CONNECTION;
        }
    }

    private static boolean isBoolean(String s) {
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false");
    }

    private static boolean waitForUser() {
        System.out.println("Reset the device keeping the trigger pulled, then press Enter");
        try {
            return new BufferedReader(new InputStreamReader(System.in)).readLine() != null;
        } catch (IOException ex) {
            return false;
        }
    }

    static String usage() {
        return "usage: java -jar AladdinPrd.jar -a COMMAND|FORCECONNECTION|FIRMWAREUPGRADE|AUDIO -p PORT [-c FILE] [-k CMD;CMD]"
                + " [-b BAUD] [-y N|E|O] [-d 7|8] [-s 1|2] [-o SECTION] [-m true|false] [-v true|false]"
                + " [-block LABEL[,PID][,false]]... [-blockAll] [-w MS] [-r MS] [-t MS] [-z true|false] [-e true|false] [-l LEVEL]"
                + PrdRetCode.getErrorsCodes();
    }

    /** Progress of an upgrade on the console. */
    static class ConsoleMonitor implements FwuMonitorInterface {
        private volatile boolean stopped = false;
        volatile boolean failed = false;
        private int lastPercent = -1;

        @Override
        public void setMonitor(String log) {
            System.out.println(log);
        }

        @Override
        public void setMonitor(String log, STATUS level) {
            if (level == STATUS.FAIL) {
                failed = true;
            }
            System.out.println(level + ": " + log);
        }

        @Override
        public void setMonitor(String log, STATUS level, boolean newline) {
            setMonitor(log, level);
        }

        @Override
        public void setTabPercentage(int percentage) {
            setLoader(percentage);
        }

        @Override
        public synchronized void setLoader(int percentage) {
            if (percentage != lastPercent) {
                lastPercent = percentage;
                System.out.println("progress " + percentage + "%");
            }
        }

        @Override
        public boolean isConsole() {
            return true;
        }

        @Override
        public boolean isStopped() {
            return stopped;
        }

        @Override
        public void setStopped(boolean stopped) {
            this.stopped = stopped;
        }

        @Override
        public void showNotification(String title, String log, NOTI_LEVEL level) {
            if (level == NOTI_LEVEL.ERROR) {
                failed = true;
            }
            System.out.println(level + ": " + title + ": " + log);
        }

        @Override
        public void showNotification(String log) {
            showNotification("", log, NOTI_LEVEL.INFO);
        }

        @Override
        public void showNotification(String title, String log) {
            showNotification(title, log, NOTI_LEVEL.INFO);
        }

        @Override
        public void showNotification(String log, NOTI_LEVEL level) {
            showNotification("", log, level);
        }

        @Override
        public void emit(String data, SDSPackageStatus status) {
            if (status == SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT || status == SDSPackageStatus.SDS_FIRMWARE_FAILED) {
                failed = true;
            }
            System.out.println("[" + status + "] " + data);
        }
    }
}
