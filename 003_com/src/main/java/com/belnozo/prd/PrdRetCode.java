/*
 * Defines the numeric return codes reported by the PRD tool, grouped as general results,
 * command-line parameter errors (-100 to -119) and execution errors (-1001 to -1009), with zero
 * meaning success. returnCode uses reflection to build a map from each code back to its constant
 * name, and getErrorsCodes formats that map as a printable table. getInt and getLong turn text
 * into numbers and fall back to a supplied default on any parse failure.
 */
package com.belnozo.prd;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

/**
 * Only static constants and static helpers live here, so the class is used without creating an
 * instance.
 */
public class PrdRetCode
{
    /**
     * The command/s has successfully been performed
     */
    public static final int PRD_ERR_NONE	= 0;

    /**
     * Communication error with device (socket/serial).*
     */
    public static final int PRD_ERR_CONNECTION = -1;

    /**
     * No reply from the device during firmware update
     */
    public static final int PRD_ERR_FWUP_MISSING_REPLY = -2;

    /**
     * Errors during firmware update 
     */
    public static final int PRD_ERR_FWUP = -3;

    /**
     * Specified command not executed because the device is currently under
     * firmware update process
     */
    public static final int PRD_ERR_SERVICE_MODE	= -4;

    /**
     * Unrecognized command.*
     */
    public static final int PRD_ERR_UNKOWN_COMMAND = -5;

    /**
     * Missing parameters in the command line.*
     */
    public static final int PRD_ERR_MISSING_PARAMETER = -14;

    /**
     * Bad parameters and/or combination of parameters.*
     */
    public static final int PRD_ERR_BAD_PARAMETERS = -15;

    /*
    ***************************************************************************+
    Errors on parameters
    ***************************************************************************+
    */
    /**
     * The parameter -a (required action) is not present.
     */
    public static final int PRD_ERR_PARM =			-100;

    /**
     * Missing or bad syntax for -a parameter.
     */
    public static final int PRD_ERR_PAR_ACTION =	-101;

    /**
     * Missing or bad syntax for -p parameter.*
     */
    public static final int PRD_ERR_PAR_PORT	=	-102;

    /**
     * Missing or bad syntax for -c parameter.*
     */
    public static final int PRD_ERR_PAR_FILE	=	-103;

    /**
     * Missing or bad syntax for -b parameter.*
     */
    public static final int PRD_ERR_PAR_BAUDRATE =-104;

    /**
     * Bad syntax for -y parameter.
     */
    public static final int PRD_ERR_PAR_PARITY =	-105;

    /**
     * Missing or bad syntax for -d parameter.
     */
    public static final int PRD_ERR_PAR_DATABITS =	-106;

    /**
     * Missing or bad syntax for -s parameter.
     */
    public static final int PRD_ERR_PAR_STOPBITS =	-107;

    /**
     * Missing or bad syntax for -o parameter.
     */
    public static final int PRD_ERR_PAR_SECTION =	-108;

    /**
     * Bad syntax for flag -m parameter.
     */
    public static final int PRD_ERR_PAR_CHECKPID =	-109;

    /**
     * Bad syntax for -w parameter.
     */
    public static final int PRD_ERR_PAR_WAIT =	-110;

    /**
     * Bad syntax for -e parameter.
     */
    public static final int PRD_ERR_PAR_OPTO =	-111;

    /**
     * Bad syntax for -r parameter.
     */
    public static final int PRD_ERR_PAR_RETO =	-112;

    /**
     * Bad syntax for -t parameter.
     */
    public static final int PRD_ERR_PAR_BCTO =	-113;

    /**
     * Bad syntax for -l parameter.
     */
    public static final int PRD_ERR_PAR_LOG =	-114;

    /**
     * Bad syntax for -k parameter.
     */
    public static final int PRD_ERR_PAR_MESSAGE =	-115;

    /**
     * Bad syntax for -z parameter.
     */
    public static final int PRD_ERR_PAR_ERASE =	-116;

    /**
     * Bad syntax for -I parameter.
     */
    public static final int PRD_ERR_PAR_SETIF =	-117;

    /**
     * Wrong or missing DFX audio file.
     */
    public static final int PRD_ERR_PAR_AUDIO_NOT_DFX = -118;

    /**
     * Bad syntax for -s parameter.
     */
    public static final int PRD_ERR_PAR_PORT_AUDIO =	-119;

    /*
    ***************************************************************************+
    Errors for executions
    ***************************************************************************+
    */
    /**
     * User action requested.
     */
    public static final int PRD_ERR_OPTO =			-1001;

    /**
     * Device not found.
     */
    public static final int PRD_ERR_DEVICE_NOT_FOUND =-1002;

    /**
     * Generic HID error.
     */
    public static final int PRD_ERR_HID_ERROR =		-1003;

    /**
     * Error on reset device.
     */
    public static final int PRD_ERR_RESET_DEVICE =	-1004;

    /**
     * Error on download execution.
     */
    public static final int PRD_ERR_EXECUTION =	-1005;

    /**
     * Error on communication.
     */
    public static final int PRD_ERR_DEVICE_COMMUNICATION =	-1006;

    /**
     * Audio file download error.
     */
    public static final int PRD_ERR_AUDIO_DOWNLOAD =	-1007;

    /**
     * ProductID not valid.
     */
    public static final int PRD_ERR_INVALIDPID =	-1008;

    /**
     * COM port can't be open.
     */
    public static final int PRD_ERR_COMPORT =	-1009;

    /** returns a Map for all the constants of this class: key=value of the constant, value = name of the constant
     * @return a Map with all the constants of this class
     * @throws IllegalArgumentException
     * @throws SecurityException
     */
    public static Map<Integer,String> returnCode() throws IllegalArgumentException,SecurityException {
        // A TreeMap keeps the keys sorted in ascending numeric order, so the most negative code
        // comes first and PRD_ERR_NONE (0) comes last, whatever order reflection returns the
        // fields in.
        Map<Integer,String> retCode = new TreeMap<Integer, String>();
        Class<?>c = PrdRetCode.class; // classe della quale voglio le costanti;
        Field[] fields;

        // Ricavo l'array dei campi della classe
        fields = c.getDeclaredFields();
        // Per ogni field ricavo i suoi modifiers (binari)
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            // Only fields whose names start with "PRD_" count as return codes; any other field is
            // ignored.
            if (field.getName().startsWith("PRD_")) {
                int modifier = field.getModifiers();
                // verifico se il field è final e non private
                if ( Modifier.isFinal(modifier) && (!Modifier.isPrivate(modifier))) {
                    try {
                        // Field.getLong widens the int constant to long, and the cast brings it
                        // back to int without loss, because every code fits in an int; an
                        // IllegalAccessException skips that field and the loop continues.
                        int v = (int) field.getLong(null);
                        // If two constants shared a value, the later field read would overwrite
                        // the earlier name under the same key; the codes shown are all distinct.
                        retCode.put(v, field.getName());
                    } catch (IllegalAccessException e) {
                    }
                }
            }
        }   // end-for i
        // The map is rebuilt on every call, so each caller gets its own copy and may change it
        // without affecting other callers.
        return retCode;
    }

    /**
     * Builds a header line followed by one "NAME:<tab>value" line per code, in ascending value
     * order; for example the first entry is "PRD_ERR_COMPORT:\t-1009" and the last is
     * "PRD_ERR_NONE:\t0".
     */
    public static String getErrorsCodes() {
        Map<Integer,String> map = returnCode();
        StringBuilder sb = new StringBuilder();
        sb.append("\nreturn codes:\n");
        // Iterating keySet of the TreeMap is what gives the sorted output; each key is then looked
        // up again to get its constant name.
        for (Integer v : map.keySet()) {
            sb.append(map.get(v)).append(":\t").append(v).append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns def whenever the text is not a valid decimal int: getInt("12", 5) gives 12, while
     * getInt("abc", 5), getInt("3.5", 5), getInt(null, 5) and the out-of-range
     * getInt("3000000000", 5) all give 5.
     */
    public static int getInt (String value,int def){
        int ret = def;
        try {
            // Integer.parseInt throws NumberFormatException for null, empty, non-numeric or
            // overflowing text; the catch below swallows it, so ret keeps def.
            ret = Integer.parseInt(value);
        } catch ( Exception ex){}
        return ret;
    }

    /**
     * Same rule as getInt but over the long range, so getLong("3000000000", 0) gives 3000000000
     * while getLong("x", 7) gives 7.
     */
    public static long getLong (String value,long def){
        long ret = def;
        try {
            ret = Long.parseLong(value);
        } catch ( Exception ex){}
        return ret;
    }
}
