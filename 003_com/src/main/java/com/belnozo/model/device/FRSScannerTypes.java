/*
 * The tables of the fixed retail scanner (FRS) types, for Connection, HHRSocket, ConfigRepository,
 * DeviceConnectionDetectAndMonitor, the FRS firmware upgrades, DeveloperConfiguration and
 * TerminalManagement.
 *
 * Only the type codes and names that the callers themselves name are built in (0x40 FRS96,
 * 0x41 FRS99, 0x45 APOLLO, 0x46 APOLLOB, 0x47 CURIE, 0x48 and 0x49 GEMINI). The other product
 * data (firmware PIDs, repository names, upgrade timeouts, mDNS hardware ids, scale
 * and SWU support) is read from resource/FRSScannerTypes.properties, first on the class path,
 * then in <user.dir>/resource, with keys:
 *   text.0x47=CURIE                 scanner type code -> model text
 *   pid.0x47=PID1,PID2              scanner type code -> firmware PIDs
 *   xml.CURIE=Magellan-9800i        model text -> name in the configuration repository
 *   hdlTimeout.0x47=90000           HDL upgrade timeout (ms)
 *   hdlFinalLineTimeout.0x47=90000  HDL final-line timeout (ms)
 *   hwid.ABC123=0x47                mDNS hardware_id -> scanner type code
 *   canHaveScale=0x40,0x41          types that may have a scale
 *   swuUpdate=0x48,0x49             types upgraded with SWU packages
 */
package com.belnozo.model.device;

import com.belnozo.utilities.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Tables of the FRS scanner types. */
public final class FRSScannerTypes {
    private static final String CLASS_NAME = FRSScannerTypes.class.getSimpleName();
    private static final String RESOURCE = "resource/FRSScannerTypes.properties";

    /** Scanner type code (second byte of the READ_VERSION answer) to model text. */
    public static final Map<Byte, String> scannerTypeToText = new LinkedHashMap<>();

    /** Scanner type code to the firmware PIDs it accepts. */
    public static final Map<Byte, String[]> scannerTypeToPid = new LinkedHashMap<>();

    /** Model text to the model name of the configuration repository. */
    public static final Map<String, String> scannerTextToXmlText = new HashMap<>();

    /** Scanner type code to HDL upgrade timeout, in ms. */
    public static final Map<Byte, Integer> scannerTypeToHDLTimeout = new HashMap<>();

    /** Scanner type code to HDL final-line timeout, in ms. */
    public static final Map<Byte, Integer> scannerTypeToHDLFinalLineTimeout = new HashMap<>();

    /** mDNS hardware_id to scanner type code. */
    public static final Map<String, Byte> hwidToScannerType = new HashMap<>();

    /** Scanner types that may carry a scale. */
    public static byte[] canHaveScale = new byte[0];

    /** Scanner types upgraded with SWU packages. */
    public static Byte[] swuUpdate = new Byte[0];

    static {
        scannerTypeToText.put((byte) 0x40, "FRS96");
        scannerTypeToText.put((byte) 0x41, "FRS99");
        scannerTypeToText.put((byte) 0x45, "APOLLO");
        scannerTypeToText.put((byte) 0x46, "APOLLOB");
        scannerTypeToText.put((byte) 0x47, "CURIE");
        scannerTypeToText.put((byte) 0x48, "GEMINI");
        scannerTypeToText.put((byte) 0x49, "GEMINI");
        load();
    }

    private FRSScannerTypes() {
    }

    private static void load() {
        Properties p = new Properties();
        try (InputStream in = FRSScannerTypes.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in != null) {
                p.load(in);
            }
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
        File f = new File(System.getProperty("user.dir"), RESOURCE);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Exception e) {
                Log.error(CLASS_NAME, e.getMessage());
            }
        }
        for (String key : p.stringPropertyNames()) {
            String v = p.getProperty(key).trim();
            try {
                if (key.startsWith("text.")) {
                    scannerTypeToText.put(code(key.substring(5)), v);
                } else if (key.startsWith("pid.")) {
                    scannerTypeToPid.put(code(key.substring(4)), list(v));
                } else if (key.startsWith("xml.")) {
                    scannerTextToXmlText.put(key.substring(4), v);
                } else if (key.startsWith("hdlTimeout.")) {
                    scannerTypeToHDLTimeout.put(code(key.substring(11)), Integer.parseInt(v));
                } else if (key.startsWith("hdlFinalLineTimeout.")) {
                    scannerTypeToHDLFinalLineTimeout.put(code(key.substring(20)), Integer.parseInt(v));
                } else if (key.startsWith("hwid.")) {
                    hwidToScannerType.put(key.substring(5), code(v));
                } else if (key.equals("canHaveScale")) {
                    String[] l = list(v);
                    canHaveScale = new byte[l.length];
                    for (int i = 0; i < l.length; i++) {
                        canHaveScale[i] = code(l[i]);
                    }
                } else if (key.equals("swuUpdate")) {
                    String[] l = list(v);
                    swuUpdate = new Byte[l.length];
                    for (int i = 0; i < l.length; i++) {
                        swuUpdate[i] = code(l[i]);
                    }
                }
            } catch (RuntimeException e) {
                Log.error(CLASS_NAME, "Bad entry " + key + "=" + v + ": " + e.getMessage());
            }
        }
    }

    /** "0x47" or "71" to a byte. */
    static byte code(String s) {
        String t = s.trim().toLowerCase();
        return (byte) (t.startsWith("0x") ? Integer.parseInt(t.substring(2), 16) : Integer.parseInt(t));
    }

    private static String[] list(String v) {
        List<String> out = new ArrayList<>();
        for (String s : v.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out.toArray(new String[0]);
    }
}
