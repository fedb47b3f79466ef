/*
 * Holds constants for HID communication with scanners: packet length, usage codes, fixed command
 * byte arrays, upgrade PIDs and product IDs. It also resolves a product name from
 * oem_mappings.json in the app-data resource folder. That file is parsed once, when the class
 * initializes, and getProductName reads three maps from the parsed tree in priority order. If
 * loading fails, the tree stays null and every lookup returns the default device name.
 */
package com.belnozo.model.oem;

import com.belnozo.utilities.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import legacy.smart.util.ARes;

public class OEMData {

    private static final String CLASS_NAME = OEMData.class.getSimpleName();

    public static final String OEM_DEVICE_DEFAULT_NAME = "Datalogic Scanner";

    /**
     * Fixed packet size in bytes for this HID exchange.
     */
    public static final int PACKET_LENGTH = 64;
    public static final short HHS_USAGE = (short) 0x4B00;
    public static final int HHS_FLASH_UPDATE_USAGE = 0xA000;
    public static final short FRS_USAGE = 0x4A00;
    /**
     * Every command array is 11 bytes long and is one shared static instance.
     */
    public static final byte[] IDENTIFICATION = {0x30,0,1,0,0,0,0,0,0,0,0};
    public static final byte[] HEALTH = {0x30,0,2,0,0,0,0,0,0,0,0};
    public static final byte[] STATISTICS = {0x30,0,3,0,0,0,0,0,0,0,0};
    public static final byte[] GOOD_BEEP = {0x30,0,4,0,0,0,0,0,0,0,0};
    public static final byte[] ENABLE_SCANNING = {0x11,0,0,0,0,0,0,0,0,0,0};
    public static final byte[] DISABLE_SCANNING = {0x12,0,0,0,0,0,0,0,0,0,0};
    public static final byte[] RESET = {0,0x40,0,0,0,0,0,0,0,0,0};
    /**
     * These three are not final, and getHidUpgradePids reads their current values on each call.
     */
    public static short OEM_HID_UPGRADE_PID = 0x5800;
    public static short FIRST_HID_UPGRADE_PID = 0x0700;
    public static short SECOND_HID_UPGRADE_PID = 0x5204;

/* Product IDs (pid) ======================================================== */ 
    public static final int MAGELLAN_900i = 0x1605;
    public static final int MAGELLAN_9600i = 0x1515;
    public static final int MAGELLAN_9550i = 0x05ed;
    public static final int TESSERA = 0x1512;
    public static final int POWERSCAN_PD9630 = 0x1233;
    public static final int BC9600_BT_BASE_CHARGER = 0x1235;
    public static final int WLC4690_BASE_WIRELESS_CHARGER = 0x1243;
    public static final int WLC4690_BT_BASE_WIRELESS_CHARGER = 0x1244;
    public static final int GRYPHON_GD4500 = 0x122F;
    public static final int GRYPHON_GD4600 = 0x1242;
    public static final int QUICKSCAN_QD2590 = 0x1239;
    public static final int MAGELLAN_3600i = 0x1518;

/* ======================================================== */    

    private static JsonNode MAPPINGS_ROOT = null;

    static {
        // Load mappings from JSON when the class is initialized
        boolean loaded = loadMappingsFromJson();
        // A failed load is not retried; the class works on without mappings for the rest of the
        // run.
        if (!loaded) {
            // no internal fallback - log and continue
            Log.info(CLASS_NAME, "oem_mappings.json not found or failed to load; lookups will return the default device name.");
        }
    }

    /**
     * Gets the product name based on product ID (pid) and top model number.
     * 
     * First priority: Searches the "model_pattern_to_product_name" map in oem_mappings.json
     * for the longest matching top model number prefix. If found, returns immediately.
     * 
     * Second priority: Searches the "top_model_to_product_name" map the same way and keeps
     * the result as the candidate name.
     * 
     * Third priority: Unless pid is -1, a match in the "pid_to_text" map replaces the
     * candidate name.
     * 
     * @param pid the product ID to look up
     * @param topModelNumber the top model number to match against (e.g., "GER1234567")
     * @return the associated product name, or the default name if not found
     */
    public static String getProductName(int pid, String topModelNumber) {
        // With no mapping tree, every pid and model number gives the default name.
        if (MAPPINGS_ROOT == null) return OEM_DEVICE_DEFAULT_NAME;

        // First, try to match by model number pattern (longest prefix match)
        // This takes priority over all other mappings
        if (topModelNumber != null && !topModelNumber.isEmpty()) {
            JsonNode modelNode = MAPPINGS_ROOT.path("model_pattern_to_product_name");
            String bestMatch = null;
            int bestLength = -1;
            // Keeps the longest key that is a prefix of the model number. Example: keys "GE" and
            // "GER12" with "GER1234567" both match, and "GER12" wins because it is longer. The
            // strict greater-than test means the first key seen wins among keys of equal length.
            Iterator<String> it = modelNode.fieldNames();
            while (it.hasNext()) {
                String candidate = it.next();
                if (topModelNumber.startsWith(candidate) && candidate.length() > bestLength) {
                    bestMatch = candidate;
                    bestLength = candidate.length();
                }
            }
            if (bestMatch != null) {
                // A match here returns at once, so neither the second map nor the pid map is
                // consulted; a null value gives the default name.
                return modelNode.path(bestMatch).asText(OEM_DEVICE_DEFAULT_NAME);
            }
        }

        // Second, look up the top model number map if model pattern didn't match
        String productName = OEM_DEVICE_DEFAULT_NAME;
        // The same prefix search runs on the second map, but the result only becomes the candidate
        // name, which a pid match below can still replace.
        if (topModelNumber != null && !topModelNumber.isEmpty()) {
            JsonNode modelNode = MAPPINGS_ROOT.path("top_model_to_product_name");
            String bestMatch = null;
            int bestLength = -1;
            Iterator<String> it = modelNode.fieldNames();
            while (it.hasNext()) {
                String candidate = it.next();
                if (topModelNumber.startsWith(candidate) && candidate.length() > bestLength) {
                    bestMatch = candidate;
                    bestLength = candidate.length();
                }
            }
            if (bestMatch != null) {
                productName = modelNode.path(bestMatch).asText(OEM_DEVICE_DEFAULT_NAME);
                Log.info(CLASS_NAME, "productName: " + productName + " got from new list - pid: " + pid);
            }
        }

        // A pid of -1 skips the pid map, so the result is the second map's match or the default
        // name.
        if (pid == -1)
            return productName;

        // Now look up the pid in the pid_to_text map
        JsonNode pidNode = MAPPINGS_ROOT.path("pid_to_text");
        // Keys are decimal strings of the pid. Example: POWERSCAN_PD9630, 0x1233, is looked up as
        // "4659".
        if (pidNode.has(String.valueOf(pid))) {
            return pidNode.path(String.valueOf(pid)).asText(OEM_DEVICE_DEFAULT_NAME);
        }

        return productName;
    }

    /**
     * Parses the file into a Jackson tree and stores it, returning true only when parsing
     * succeeds.
     */
    private static boolean loadMappingsFromJson() {
        ObjectMapper mapper = new ObjectMapper();
        FileInputStream is = null;
        try {
            is = new FileInputStream(ARes.getAppDataResourceFolder() + File.separator + "oem_mappings.json");
            
            if (is == null) {
                Log.info(CLASS_NAME, "oem_mappings.json not found in resources (tried /config and package path)");
                return false;
            }
            // read as tree so we can access nested nodes
            JsonNode root = mapper.readTree(is);
            // The static root is set only on success, so any failure leaves it null.
            MAPPINGS_ROOT = root;


            return true;
        } catch (Exception ex) {
            // Any exception, such as a missing file, a read error or malformed JSON, is logged and
            // reported as false.
            Log.info(CLASS_NAME, "Failed to load mappings from JSON (Jackson): " + ex.getMessage());
            return false;
        } finally {
            // The stream is closed on every path, and errors raised while closing are dropped.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore close errors
                }
            }
        }
    }
    
    /**
     * @return a fixed-size list of HID upgrade USB PIDs: {@code OEM_HID_UPGRADE_PID},
     * {@code FIRST_HID_UPGRADE_PID} and {@code SECOND_HID_UPGRADE_PID}.
     */
    public static List<Short> getHidUpgradePids() {
        // A new fixed-size list of boxed values is built on every call, so adding to it or
        // removing from it throws.
        return Arrays.asList(OEM_HID_UPGRADE_PID, FIRST_HID_UPGRADE_PID, SECOND_HID_UPGRADE_PID);
    }
}
