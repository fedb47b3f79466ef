/*
 * Checks a device memory dump from the command line. It loads the dump text and the XML layout
 * into DeviceLinearMemoryMap, then logs the device info, the checksum result, every value by name
 * and by code, and the elapsed time.
 */
package legacy.smart.run;

import com.belnozo.utilities.Log;

import java.util.TreeSet;

import legacy.smart.hhr.device.DeviceLinearMemoryMap;

public class ReadMemDump {

    private static final String CLASS_NAME = ReadMemDump.class.getSimpleName();

    public ReadMemDump() {
    }

    public static void main(String[] args) throws Exception {
        long startTime = System.currentTimeMillis();
        DeviceLinearMemoryMap test = new DeviceLinearMemoryMap();
        if (args.length != 2) {
            Log.info(CLASS_NAME, "Usare due argomenti:");
            Log.info( CLASS_NAME, "[file xml] [dump txt]");
            System.exit(-1);
        }
        test.readDump(args[1]);
        try {
            // The dump is read before the configuration; a configuration failure is only logged
            // and the listing still runs.
            test.readConf(args[0]);
        } catch (Exception ex) {
            Log.error( CLASS_NAME, ex.getMessage());
        }
        Log.info( CLASS_NAME, "\n\n--------------------------------\nDevice Info:\n" + test.deviceInfos);
        try {
            // A result of -1 from testChecksum counts as a match; any other value is logged as the
            // read checksum beside the computed one.
            if (test.testChecksum() != -1) {
                Log.info( CLASS_NAME, "Checksum Errato " + "[letto:" + test.testChecksum() + " calcolato:" + test.checksum + "]");
            } else {
                Log.info( CLASS_NAME, "Checksum corretto [" + test.checksum + "]\n");
            }
            Log.info( CLASS_NAME, "------- by NAME --------");

            // Keys are copied into a TreeSet so the output comes in sorted order.
            for (Object o : new TreeSet(test.getNameMap().keySet())) {
                Log.info( CLASS_NAME, o.toString() + ":" + test.getValueByName(o.toString()));
            }
            Log.info( CLASS_NAME, "------- by CODE --------");
            for (Object o : new TreeSet(test.getCodeMap().keySet())) {
                Log.info( CLASS_NAME, o.toString() + ":" + test.getValueByCode(o.toString()));
            }

        } catch (Exception ex) {
            Log.error( CLASS_NAME, ex.getMessage());
        }
        Log.info( CLASS_NAME, "[" + (System.currentTimeMillis() - startTime) + "ms]");

    }
}
