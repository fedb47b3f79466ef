/*
 * Builds a comma-separated table of every configuration item read from a device, with one column
 * per interface. getCSVText switches the device to each listed interface in turn, reads its full
 * configuration and merges the tag values into configTable, keyed by parameter code. It then
 * writes a header row and one row per sorted code. At the end the device is switched back to the
 * initial interface, whether or not reading succeeded. Interfaces whose value is "0046" are
 * skipped both when reading and when building headers, so the two filters must stay in step.
 */
package com.belnozo.model.device;

import com.belnozo.controller.system.ChromiumEngine;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitorInterface;
import com.belnozo.view.jxbrowser.swing.HomePage;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;

public class FullConfigCSV {

    private static final String CLASS_NAME = FullConfigCSV.class.getSimpleName();
    /**
     * Maps each parameter code to a row map holding the name, the code and one entry per interface
     * view name. It is never cleared, so repeated calls on the same instance keep earlier rows.
     */
    private HashMap<String, HashMap> configTable = new HashMap<String, HashMap>();
    /**
     * These two strings are both the first CSV headers and keys in each row map, so
     * generateCSVText finds them through the same lookup it uses for interface columns.
     */
    private final String paramNameStr = "Parameter Name";
    private final String paramNameCode = "Parameter Code";

    public String getCSVText(DeviceManager dm, AngularProgressMonitorInterface monitor, ViewValue initialInterface, List<ViewValue> interfaces) throws Exception {
        DeviceFRS device = (DeviceFRS) dm.getDevice();
        // currentconf must be set before reading, because readConfigOnInterface resolves every tag
        // code against it.
        device.currentconf = dm.getConf();
        if (monitor == null) {
            monitor = HomePage.progressMonitor;
        }

        StringBuffer sb = new StringBuffer();

        // Any exception from reading or formatting is only logged, so the caller may get a partial
        // table, such as headers only or some rows missing.
        try {
            readConfigOnAllInterfaces(monitor, device, interfaces);
            generateCSVText(sb, interfaces);
        } catch (Exception e) {
            Log.debug(CLASS_NAME, e.getMessage());
        } finally {
            // restore the initial interface and always return what was collected
            device.sendReceive(
                    ArrayUtils.addAll(
                    ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, new byte[]{0x00, 0x01}), SmartUtil.hexStringToByteArray(initialInterface.getValue())));
            return sb.toString();
        }
    }

    private void readConfigOnAllInterfaces(AngularProgressMonitorInterface monitor, DeviceFRS device, List<ViewValue> interfaces) throws Exception {
        for (ViewValue inf : interfaces) {
            if (!inf.getValue().contentEquals("0046")) {
                monitor.sendMessageToAngular(LRes.getString("WRITE_CCF_IFTYPE") + ": " + inf.getView());
                readConfigOnInterface(device, inf);
            }
        }
    }

    /**
     * Selects the interface by writing WRITE_CONFIGURATION_ITEM followed by bytes 00 01 and the
     * interface value bytes. It then reads all tags and records each value under this interface's
     * view name.
     */
    private void readConfigOnInterface(DeviceFRS device, ViewValue currentInterface) throws Exception {
        boolean secureUser = ChromiumEngine.getInstance().IsSecureMode();

        device.sendReceive(
                ArrayUtils.addAll(ArrayUtils.addAll(DeviceFRS.WRITE_CONFIGURATION_ITEM, new byte[]{0x00, 0x01}), 
                    SmartUtil.hexStringToByteArray(currentInterface.getValue())));

        ByteBuffer responseBuffer = device.readAllConfigFromDevice();

        // A response of two bytes or fewer adds nothing for this interface.
        if (responseBuffer.remaining() > 2) {
            // The loop ends only once getNextTagFromBuffer has consumed the remaining bytes of the
            // buffer.
            while (responseBuffer.remaining() > 0) {
                AbstractMap.SimpleEntry<String, String> tagPair = device.getNextTagFromBuffer(responseBuffer);
                String code = tagPair.getKey();
                String value = tagPair.getValue();
                Parameter currentParam = device.currentconf.getParameterByCode(code);
                String line = null;

                if (currentParam != null) {
                    // if not in secure mode, skip secure items.
                    if (!secureUser && currentParam.getProtection().contentEquals("SECURE")) {
                        Log.debug(CLASS_NAME, "Skipping Secure Tag Item: " + code + " with value: " + value);
                        continue;
                    }

                    HashMap<String, String> tagMap;

                    // The first interface that reports a code creates its row, and later
                    // interfaces add their own column to the same map.
                    if (configTable.containsKey(code)) {
                        tagMap = configTable.get(code);
                    } else {
                        tagMap = new HashMap<String, String>() {
                            {
                                put(paramNameStr, currentParam.getContext());
                                put(paramNameCode, code);
                            }
                        };
                    }

                    tagMap.put(currentInterface.getView(), value);
                    // Storing the map back matters only for a newly created map; an existing one
                    // is replaced by itself.
                    configTable.put(code, tagMap);
                } else {
                    // create special record for unknown items.
                    Log.debug(CLASS_NAME, "Unknown Tag Item: " + code + " with value: " + value);

                    // Unknown codes still get a row, labelled "Unknown parameter", so values the
                    // configuration cannot resolve still appear in the export.
                    HashMap<String, String> tagMap;
                    if (configTable.containsKey(code)) {
                        tagMap = configTable.get(code);
                    } else {
                        tagMap = new HashMap<String, String>() {
                            {
                                put(paramNameStr, "Unknown parameter");
                                put(paramNameCode, code);
                            }
                        };
                    }

                    tagMap.put(currentInterface.getView(), value);
                    configTable.put(code, tagMap);
                }
            }
        }
    }

    private void generateCSVText(StringBuffer sb, List<ViewValue> interfaces) {
        List<String> headers = new ArrayList<String>();
        headers.add(paramNameStr);
        headers.add(paramNameCode);

        for (ViewValue inf : interfaces) {
            if (!inf.getValue().contentEquals("0046")) {
                headers.add(inf.getView());
            }
        }

        // separator hint for Excel
        sb.append("sep=,\n");
        sb.append(String.join(",", headers)).append("\n");

        // Codes sort as plain strings, so the order is lexicographic: for example "0100" comes
        // before "02".
        List<String> codes = new ArrayList<String>(configTable.keySet());
        Collections.sort(codes);
        
        for (String code : codes) {
            HashMap<String, String> rowMap = configTable.get(code);
            // Each row has one cell per header. A header with no value in the row map, such as an
            // interface that never reported this code, gives an empty cell.
            for(int i=0; i<headers.size(); i++){
                try{
                    String value = rowMap.get(headers.get(i));
                    if(value != null) {
                        // Embedded quotes are doubled for CSV quoting, so the value a"b is written
                        // as a quote, a tab, then a""b and a closing quote.
                        String displayValue = value.replace("\"", "\"\"");
                        // quoted value with a leading tab
                        sb.append("\"\t" + displayValue + "\"");
                    }
                }catch(Exception e){
                    Log.debug(CLASS_NAME, "Failed to record parameter with code: " + code + " on interface " + headers.get(i));
                }finally{
                    // Commas go only between cells. With three interfaces there are five headers,
                    // so each row gets four commas.
                    if(i != headers.size()-1)
                        sb.append(",");    
                }
            }
            sb.append("\n");                 
        }
    }
}
