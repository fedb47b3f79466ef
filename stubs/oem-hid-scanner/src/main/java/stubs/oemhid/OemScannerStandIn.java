/*
 * Stand-in for a scanner on USB HID (an OEM scan engine or an FRS base): a stand-in scanner
 * answering the OEM identification report (OEMData.IDENTIFICATION) and the daisy-chain get-info
 * report. It is a hid4java HidDevice whose open, close, write and read are kept in memory, so no
 * hidapi device is opened. A reply is cut into 64-byte input reports of the OEMFrame layout
 * (length, three status bytes, continuation, data; the status starts with 'P', the header noise
 * "@P" that TelemetryUtils.trimNoise drops from raw reports); a command without a reply reads as
 * a timeout.
 */
package stubs.oemhid;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hid4java.HidDevice;
import org.hid4java.jna.HidDeviceInfoStructure;

public class OemScannerStandIn extends HidDevice {

    private static final int REPORT = 64;
    private static final int HEADER = 5;

    private final Map<String, byte[]> replies = new HashMap<>();
    private final Deque<byte[]> pending = new ArrayDeque<>();
    private final List<byte[]> written = new ArrayList<>();
    private boolean open;

    public OemScannerStandIn(String path, int vendorId, int productId) {
        super(info(path, vendorId, productId), null);
    }

    private static HidDeviceInfoStructure info(String path, int vendorId, int productId) {
        HidDeviceInfoStructure info = new HidDeviceInfoStructure();
        info.path = path;
        info.vendor_id = (short) vendorId;
        info.product_id = (short) productId;
        return info;
    }

    /**
     * An identification reply as the scanner sends it: records such as "S" + serial number
     * between 0x01 0x02 and 0x03 0x04, separated by 0x03 0x02.
     */
    public static byte[] identificationReply(String... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {0x01, 0x02});
        for (int i = 0; i < records.length; i++) {
            if (i > 0) {
                out.writeBytes(new byte[] {0x03, 0x02});
            }
            out.writeBytes(records[i].getBytes(StandardCharsets.US_ASCII));
        }
        out.writeBytes(new byte[] {0x03, 0x04});
        return out.toByteArray();
    }

    /** The scanner answers the given command report with this reply. */
    public OemScannerStandIn answer(byte[] command, byte[] reply) {
        replies.put(Arrays.toString(command), reply);
        return this;
    }

    /** The command reports written to the scanner, in order. */
    public List<byte[]> written() {
        return written;
    }

    @Override
    public boolean open() {
        open = true;
        return true;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
        pending.clear();
    }

    @Override
    public int write(byte[] message, int packetLength, byte reportId) {
        if (!open) {
            return -1;
        }
        byte[] command = Arrays.copyOf(message, packetLength);
        written.add(command);
        byte[] reply = replies.get(Arrays.toString(command));
        if (reply != null) {
            for (int from = 0; from < reply.length; from += REPORT - HEADER) {
                int n = Math.min(REPORT - HEADER, reply.length - from);
                byte[] report = new byte[REPORT];
                report[0] = (byte) (HEADER + n);
                report[1] = 'P';
                report[4] = (byte) (from + n < reply.length ? 1 : 0);
                System.arraycopy(reply, from, report, HEADER, n);
                pending.add(report);
            }
        }
        return packetLength;
    }

    @Override
    public int read(byte[] data, int timeoutMillis) {
        if (!open) {
            return -1;
        }
        byte[] report = pending.poll();
        if (report == null) {
            return 0;
        }
        System.arraycopy(report, 0, data, 0, Math.min(data.length, REPORT));
        return REPORT;
    }

    @Override
    public String getLastErrorMessage() {
        return open ? null : "not open";
    }
}
