/*
 * Wraps one Log4j logger behind static info, error, debug and warn calls. Each call prefixes the
 * message with a fixed layer tag, an area tag chosen from the caller's class name, and that class
 * name in brackets. setLogInstance can replace the logger.
 */
package com.belnozo.utilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Log {
    private static String LAYER = "[Aladdin-Lib]";
    private static String FW_UPGRADE = "[FirmwareUpgrade]";
    private static String CONFIG = "[Configuration]";
    private static String DETECT = "[DeviceDetection]";
    private static String GENERAL = "[General]";

    private static Logger log = LogManager.getLogger(Log.class);

    public static void setLogInstance(Logger log) {
        Log.log = log;
    }

    public static void info(String className, String message) {
        log.info(formatMessage(className, message));
    }

    public static void error(String className, String message) {
        log.error(formatMessage(className, message));
    }

    public static void debug(String className, String message) {
        log.debug( formatMessage(className, message));
    }

    public static void warn(String className, String message) {
        log.warn(formatMessage(className, message));
    }

    private static String formatMessage(String className, String message ) {
        String classTag ="[" + className + "]";
        // For class PreventPortsManager and message x, this yields LAYER + "
        // [General][PreventPortsManager] x", because getTag finds none of its keywords in that
        // name.
        String logMsg = LAYER + " " + getTag(className) + classTag + " "+ message;
        return logMsg;
    }

    private static String getTag(String className){
        // The checks run in order and the first match wins, so a name containing both "upgrade"
        // and "config" is tagged as firmware upgrade. A null className throws here.
        if(className.toLowerCase().contains("upgrade") || className.toLowerCase().contains("firmware") || className.toLowerCase().contains("fw")){
            return FW_UPGRADE;
        }
        else if(className.toLowerCase().contains("config")){
            return CONFIG;
        }
        else if(className.toLowerCase().contains("detect")){
            return DETECT;
        }
        else{
            return GENERAL;
        }
    }
}
