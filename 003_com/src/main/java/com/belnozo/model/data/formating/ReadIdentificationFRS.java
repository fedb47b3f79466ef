/*
 * Turns the raw reply of a read-identification request into aligned text lines. The byte[]
 * constructor splits the reply into records and fills the key-to-title map.
 * getIdentificationContent then formats one line per record and stores a sort key for each line in
 * a side map. It orders the lines with selectionSort, which asks compareSort about each pair. Each
 * record is one key char followed by its value; satellite records also carry a device number,
 * which the formatter skips. The formatter needs a non-empty record list and the title map, so it
 * relies on the byte[] constructor.
 */
package com.belnozo.model.data.formating;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.util.SmartUtil;

/**
 * Formats the reply of the read identification FRS into readable text. Each record of the reply starts with a
 * one-char key; the keys and their titles are listed as static variables in this class.
 *
 * @see ReadIdentificationFRS#titleData
 * @see ReadIdentificationFRS#getIdentificationContent()
 */
public class ReadIdentificationFRS {

    /*                                      Return data on readIdentification                                    */

    public static String applicationROMID = "Application ROM ID";
    /**
     * Titles shown for each key. They are public, static and not final; the map stores the String
     * each field holds at construction, so reassigning a field only affects instances built later.
     */
    public static String bootloaderROMID = "Bootloader ROM ID";
    public static String secondaryScannerBootloader = "Secondary scanner Bootloader";
    public static String satelliteAssemblySerialNumber = "Satellite Assembly Serial Number";
    public static String configurationFileID = "Configuration File ID";
    public static String universalInterfaceHardwareType = "Universal Interface Hardware Type";
    public static String digimarcVersion = "Digimarc Version";
    public static String remoteDisplayVersion = "Remote Display Version";
    public static String smartEASVersion = "Smart EAS version";
    public static String TDRFPGAVersionID = "TDR FPGA Version ID";
    public static String FPGAVersionID = "FPGA Version ID";
    public static String HardwareID = "Hardware ID";
    public static String numberOfSecondaryScanners = "Number of Secondary Scanners";
    public static String currentInterface = "Current Interface";
    public static String universalInterfaceHardwareDensity = "Universal Interface Hardware Density";
    public static String secondaryScannerApplication = "Secondary Scanner Application";
    /**
     * The trailing space stays in the title; %-40s pads every title to 40 chars, so the colon
     * stays aligned.
     */
    public static String USBLoaderVersionID = "USB Loader Version ID ";
    public static String modelNumber = "Model Number";
    public static String mainBoardSerialNumber = "Main Board Serial Number";
    public static String numberOfConnectedSatelliteDevices = "Number of connected satellite devices";
    public static String satelliteDeviceType = "Satellite Device Type";
    public static String IPE_ApplicationROM_ID = "IPE Application ROM ID";
    public static String satellitePCBSerialNumber = "Satellite PCB Serial Number";
    public static String scannerIPEApplication = "Scanner IPE Application";
    public static String SDRAMConfigurationFileID = "SDRAM Configuration File ID";
    public static String revisionLevel = "Revision Level";
    public static String RFScannerRadioversion = "RF Scanner radio version";
    public static String serialNumber = "Serial Number";
    public static String secondaryScannerSerial = "Secondary Scanner Serial";
    public static String formatterVersion = "Formatter Version";
    public static String TDRhardwareInformation = "TDR hardware Information";
    public static String interfaceApplicationROMID = "Interface Application ROM ID";
    public static String interfaceBootloaderROMID = "Interface Bootloader ROM ID";
    public static String VLVersion = "VL Version";
    public static String VSLversion = "VSL version";
    public static String internalScaleInformation = "Internal Scale Information";
    public static String secondaryScannerModelNumber = "Secondary Scanner Model Number";
    public static String satelliteFocusedPCBSerialNumber = "Satellite Focused PCB Serial Number";
    public static String secondaryScannerRevision = "Secondary Scanner Revision";
    public static String satelliteSoftwareVersion = "Satellite Software Version";
    public static String VALVersion = "VAL Version";

    /**
     * One string per record: the first char is the key and the rest is the value. Every entry must
     * be non-empty, because the formatter reads charAt(0).
     */
    private List<String> data;
    /**
     * Maps the one-char record key to its display title. It is set only by the byte[] constructor.
     */
    private Map<String, String> titleData;

    /**
     * Keeps the given records as the data of this FRS.
     *
     * @param someDataReturned List of every line on a FRS read Identification.
     */
    public ReadIdentificationFRS(List<String> someDataReturned) {

        // The list is stored as given, not copied, and titleData stays null here.
        data = someDataReturned;
    }

    /**
     * Splits the raw reply into records and builds the key to title map.
     *
     * @param data Raw reply; the framing control characters are removed and the records are split where one record
     *             ends and the next begins.
     */
    public ReadIdentificationFRS(byte[] data) {

        // The replacements below match control bytes in the {0xNN} form of this printable text:
        // the opening and closing pairs are dropped, and each 0x03 0x02 pair between records
        // becomes ';'.
        String hexString = SmartUtil.makePrintableString(data);
        hexString = hexString.replace("{0x01}{0x02}", "");
        hexString = hexString.replace("{0x03}{0x04}", "");
        hexString = hexString.replace("{0x03}{0x02}", ";");

        // Example: "A12;S99" gives the records "A12" and "S99"; a ';' inside a record value would
        // split that record too.
        String[] arrString = hexString.split(";");

        // Copied into an ArrayList, because the list from Arrays.asList alone is fixed-size.
        this.data = new ArrayList<>(Arrays.asList(arrString));

        // Keys are case sensitive, so 'S' and 's' are different records with different titles.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("A", applicationROMID);
        map.put("a", satelliteAssemblySerialNumber);
        map.put("B", bootloaderROMID);
        map.put("C", configurationFileID);
        map.put("c", universalInterfaceHardwareType);
        map.put("D", remoteDisplayVersion);
        map.put("d", digimarcVersion);
        map.put("E", smartEASVersion);
        map.put("F", FPGAVersionID);
        map.put("f", TDRFPGAVersionID);
        map.put("H", HardwareID);
        map.put("h", numberOfSecondaryScanners);
        map.put("I", currentInterface);
        map.put("k", universalInterfaceHardwareDensity);
        map.put("L", secondaryScannerApplication);
        map.put("l", USBLoaderVersionID);
        map.put("M", modelNumber);
        map.put("m", mainBoardSerialNumber);
        map.put("N", numberOfConnectedSatelliteDevices);
        map.put("n", satelliteDeviceType);
        map.put("P", IPE_ApplicationROM_ID);
        map.put("p", satellitePCBSerialNumber);
        map.put("Q", SDRAMConfigurationFileID);
        map.put("R", revisionLevel);
        map.put("r", RFScannerRadioversion);
        map.put("S", serialNumber);
        map.put("s", secondaryScannerSerial);
        map.put("T", TDRhardwareInformation);
        map.put("t", formatterVersion);
        map.put("U", interfaceApplicationROMID);
        map.put("u", interfaceBootloaderROMID);
        map.put("V", VLVersion);
        map.put("v", VSLversion);
        map.put("W", internalScaleInformation);
        map.put("w", VALVersion);
        map.put("X", secondaryScannerModelNumber);
        map.put("x", satelliteFocusedPCBSerialNumber);
        map.put("Z", secondaryScannerRevision);
        map.put("z", satelliteSoftwareVersion);


        titleData = map;
    }


    /**
     * Builds one formatted line per record and sorts the lines by their key.
     *
     * <p>The satellite keys ('a', 'n', 'p', 'x', 'z') carry a device number after the key; their title gets that
     * running number appended. For any other key that appears more than once, a counter is appended to the title
     * of the repeated entries.
     *
     * @return Human readable identification data.
     */
    public String getIdentificationContent() {
        List<String> lines = new ArrayList<>();
        // Running device number for the satellite keys. It starts at 1 and resets when a satellite
        // key differs from the previous satellite key.
        int indexCheck = 1;
        // Title left-aligned and padded to 40 chars, then ':' and the value; e.g. "Serial Number"
        // gets 27 spaces before ":123".
        String formatString = "%-40s:%s";
        // Seeded from the first record, so data must not be empty, because get(0) throws. If the
        // first record is a satellite key, its group starts at 1 without a reset.
        char valueCheck = data.get(0).charAt(0);
        // Counts how often each non-satellite key has been seen: 0 on its first record, then 1, 2
        // and so on.
        Map<String, Integer> check = new LinkedHashMap<>();
        // Sort key per formatted line, such as "S", "S1" or "a2". It is keyed by the line text, so
        // identical lines share one entry.
        Map<String, String> saveIndexData = new LinkedHashMap<>();
        String line;

        for (String item : data) {
            // An unknown key falls back to the key char itself as the title.
            String title = titleData.get("" + item.charAt(0));
            if (title == null) {
                title = "" + item.charAt(0);
            }


            //exist more than ones for these index
            //'a' satelliteAssemblySerialNumber
            //'n' satellite device type
            //'p' satellite pcb serial number
            //'x' satellite focused pcb serial number
            //'z' Satellite Software Version

            if (item.charAt(0) == 'a' || item.charAt(0) == 'n' || item.charAt(0) == 'p' || item.charAt(0) == 'x'
                    || item.charAt(0) == 'z') {

                // Only satellite records update valueCheck, so other records in between do not
                // reset the count. For example, a, a, S, a numbers the a records 1, 2, 3, while a,
                // n, a restarts each group at 1.
                if (valueCheck != item.charAt(0)) {
                    valueCheck = item.charAt(0);
                    indexCheck = 1;
                }

                title += ' ' + String.valueOf(indexCheck);

                // Skips the key plus as many chars as the running number has digits, so the device
                // number in the record must match it. With indexCheck 2, "a2XYZ" gives "XYZ"; with
                // indexCheck 10, three chars are skipped.
                String value = item.substring(1 + String.valueOf(indexCheck).length());

                // The device type codes O, o and T on key 'n' are shown as names; any other value
                // is shown as received.
                if (item.charAt(0) == 'n' && value.equals("O")) value = "CCMH";
                else if (item.charAt(0) == 'n' && value.equals("o")) value = "CCMV";
                else if (item.charAt(0) == 'n' && value.equals("T")) value = "TDR";

                lines.add(line = String.format(formatString,
                        title, value));

                saveIndexData.put(line, item.charAt(0) + String.valueOf(indexCheck));

                ++indexCheck;

                // Satellite records skip the duplicate counter below, so their keys never enter
                // check.
                continue;
            }

            // Example: three 'S' records are titled "Serial Number", "Serial Number 1" and "Serial
            // Number 2", with sort keys "S", "S1" and "S2".
            String recordKey = "" + item.charAt(0);
            if (check.containsKey(recordKey)) {
                check.put(recordKey, check.get(recordKey) + 1);
            } else {
                check.put(recordKey, 0);
            }

            int value = check.get(recordKey);

            if (value > 0) {
                title += ' ' + String.valueOf(value);
            }

            String recordValue = item.substring(1);
            // An empty value is shown as two double quotes, so the line never ends at the colon.
            if (recordValue.isEmpty()) recordValue = "\"\"";

            lines.add(line = String.format(formatString, title, recordValue));

            saveIndexData.put(line, item.charAt(0) + (value > 0 ? String.valueOf(value) : ""));
        }

        lines = selectionSort(lines, saveIndexData);
        // Lines are joined with '\n', with no trailing newline.
        return String.join("\n", lines);

    }

    /**
     * Selection sort on a copy of the list, so the caller's list is unchanged. For each position
     * it finds the line that compareSort ranks first among the rest and swaps it in. This takes
     * O(n²) comparisons, and lines with equal keys may change order.
     */
    private List<String> selectionSort(List<String> data, Map<String, String> saveIndexData) {
        List<String> lines = new ArrayList<>(data);

        for (int i = 0; i < lines.size() - 1; ++i) {


            int min_idx = i;

            for (int j = i + 1; j < lines.size(); ++j) {
                if (compareSort(lines.get(j), lines.get(min_idx), saveIndexData)) {
                    min_idx = j;
                }
            }

            String temp = lines.get(min_idx);
            lines.set(min_idx, lines.get(i));
            lines.set(i, temp);
        }
        return lines;
    }

    // Orders keys alphabetically ignoring case, upper case before lower case, then by their number suffix.
    private boolean compareSort(String a, String b, Map<String, String> saveIndexData) {
        // Returns true when a ranks before b. Every line passed in must be in saveIndexData, since
        // the lookups are used without a null check.
        String checkA = saveIndexData.get(a);
        String checkB = saveIndexData.get(b);

        // Any key char above 'Z' is shifted down by 32, which maps 'a'..'z' onto 'A'..'Z' so that
        // letters compare without regard to case.
        char firstCharA = checkA.charAt(0) <= 'Z' ? checkA.charAt(0) : (char) (checkA.charAt(0) - 32);
        char firstCharB = checkB.charAt(0) <= 'Z' ? checkB.charAt(0) : (char) (checkB.charAt(0) - 32);

        // Different letters decide alphabetically. The same letter in both cases puts upper case
        // first, so "S" comes before "s". Only an identical key char goes on to compare the number
        // suffix.
        if (firstCharA < firstCharB)
            return true;
        else if (firstCharA == firstCharB && checkA.charAt(0) < checkB.charAt(0))
            return true;
        else if (checkA.charAt(0) == checkB.charAt(0)) {
            // A shorter sort key ranks first, so the unnumbered first entry "S" comes before "S1".
            if (checkA.length() != checkB.length())
                return checkA.length() < checkB.length();

            // Otherwise the chars after the key are compared from index 1 up to the first
            // difference; e.g. "a2" ranks before "a3".
            int i = 1;
            while (i < checkA.length() && i < checkB.length() && checkA.charAt(i) == checkB.charAt(i))
                ++i;


            if (i < checkA.length() && i < checkB.length()) {

                if (checkA.charAt(i) < checkB.charAt(i))
                    return true;
            }
        }

        // false means a does not rank before b; this includes equal keys and keys where one is a
        // prefix of the other.
        return false;
    }
}
