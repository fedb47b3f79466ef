/*
 * Provides TimerTask helpers that each send a single carriage-return byte over a jssc SerialPort.
 * Each task opens the port, writes the byte and closes it again. TxTask also records whether it
 * has finished and whether it succeeded, so a caller can poll it.
 */
package legacy.smart.hhr.connection.serial;

import com.belnozo.utilities.Log;

import java.util.List;
import java.util.TimerTask;

import jssc.SerialPort;

public class HHRSerialUtility {
    private final static String CLASS_NAME = HHRSerialUtility.class.getSimpleName();

    /**
     * Math.random() is appended, so the string differs on every JVM run.
     */
    static final String aladdinOwner = "barcode Scanner Configuration" + Math.random();

    private static List portList;
    public static void clearPortList()
    {
        portList = null;
    }

    public static void main(String[] args)  throws Exception
    {
        // Exits at once with status 0 and does nothing else.
        System.exit(0);
    }


    /**
     * After run() returns, end is true, and ok is true only if open, write and close all succeeded
     * without an exception.
     */
    public static class TxTask extends TimerTask {
        SerialPort serialPort;
        boolean end = false;
        boolean ok = false;

        public TxTask(SerialPort port) {
            this.serialPort = port;
        }

        public void run() {
            try {
                serialPort.openPort();
                try {
                    serialPort.writeByte((byte)0x0d);
                } finally {
                    serialPort.closePort();
                }
                ok = true;
            } catch (Exception ex) {
                ok = false;
                Log.error(CLASS_NAME,"debug:"+serialPort.getPortName()+":TxTask exception: " + ex.getMessage());
            }finally {
                end = true;
                // Cancelling in finally means the task runs at most once, even if it was scheduled
                // with a period.
                cancel();
            }
        }


  }

    /**
     * Does the same open, write CR, close sequence as TxTask but keeps no result flags, so
     * failures show only in the log.
     */
    public static class WatchDogTxTask extends TimerTask {
        SerialPort serialPort;

        public WatchDogTxTask(SerialPort serialPort) {
            this.serialPort = serialPort;
        }

        public void run() {
            try {
                serialPort.openPort();
                try {
                    serialPort.writeByte((byte)0x0d);
                } finally {
                    serialPort.closePort();
                }
            } catch (Exception ex) {
                Log.error(CLASS_NAME,"debug:"+serialPort.getPortName()+":WatchDogTxTask exception: " + ex.getMessage());
            }finally {
                cancel();
            }
        }


  }



}
