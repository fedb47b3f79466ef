/*
 * Stand-in for a fixed retail scanner (FRS) on its service port, for the device detection and the
 * S37 and SWU firmware upgrades of the 003 tool over Ethernet (ETHERNET:127.0.0.1:<port>). It
 * listens on 127.0.0.1 only and speaks the framed binary protocol of DeviceFRS:
 *   host frames  81 <length, 4 bytes BE> <command> <check>   or   01 <length, 1 byte> <command> <check>
 *   replies      82 <length, 4 bytes BE> <data> <check>      or   02 <length, 1 byte> <data> <check>
 *                (in the form of the request), or a single control byte: 06 ACK, 15 NAK
 * The length counts the command (data) plus the check digit; the check digit makes the byte sum of
 * the whole frame 0 modulo 256. A frame with a wrong check digit gets NAK, other bytes (the one
 * letter telemetry query of an HHS) get NAK, a TLS hello closes the connection (no TLS here).
 * Commands:
 *   01 1B          READ_VERSION: 56 bytes, [1] the scanner type (hwid), [4..] the application
 *                  release, 0-terminated
 *   02 40 02/04/06/08  serial / model / board serial / hwid, 0-padded text
 *   00 11 <item>   READ_CONFIGURATION_ITEM (0060: configuration file id); 00 10 <item> <value>
 *                  writes one; 00 12 copy to user configuration; 00 08 configuration marker
 *   00 09 02       leave the service port; 00 14 00/01 scanning off/on
 *   15 01 00       reclaim the internal drive
 *   06 00 00 <rec> one S-record; 06 00 01 <rec> 0D 0A <rec>... buffered records: each is checked
 *                  (S0-S9 but S4, hex pairs, count, checksum) and kept, ACK when all are right,
 *                  else NAK and none is kept; an S0 record starts a new image on the drive
 *   06 00 02       submit the image to the updater: ACK when it runs from S0 to a termination
 *                  record (S7/S8/S9), else NAK
 *   06 10 00 00    SWU start; 06 10 01 <data> SWU data (empty: end, the package is checked: a
 *                  CPIO (newc) archive with a sw-description); 06 10 02 SWU status text:
 *                  IDLE, SUCCESS or FAILURE
 *                  (a good package is installed at once: the release of its sw-description)
 *   00 1A          reset: a submitted (or record by record complete) image is installed, the
 *                  release of its S0 header (App=) is reported from then on
 *   anything else  NAK
 * It prints each step. Usage: java -cp ... stubs.frs.FrsDevice <port> [hwid, default 0x48]
 */
package stubs.frs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.linearfw.LinearFirmwareDevice;

public class FrsDevice {
    static final byte ACK = 0x06;
    static final byte NAK = 0x15;
    /** Control replies, sent as a bare byte; every other reply is framed. */
    private static final byte[] ACK_REPLY = { ACK };
    private static final byte[] NAK_REPLY = { NAK };

    private final ServerSocket server;
    private final byte hwid;
    private String release = "FRS0100";
    private final String serial = "FRS-SN-0001";
    private final String model = "FRS STAND-IN";
    /** Records of the image on the internal drive, as received. */
    private final List<String> drive = new ArrayList<>();
    private boolean submitted = false;
    /** Image written record by record (06 00 00) up to its termination record. */
    private boolean completeByRecords = false;
    private ByteArrayOutputStream swu = null;
    private String swuStatus = "IDLE";
    private final Map<String, byte[]> config = new HashMap<>();

    public FrsDevice(int port, int hwid) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.hwid = (byte) hwid;
        config.put("0060", "CFG0001".getBytes(StandardCharsets.US_ASCII));
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int hwid = args.length > 1 ? Integer.decode(args[1]) : 0x48;
        FrsDevice d = new FrsDevice(port, hwid);
        System.out.println("FRS scanner on 127.0.0.1:" + d.getPort() + ", type " + String.format("0x%02x", hwid)
                + ", release " + d.release());
        d.serve();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Serves every host connection on its own thread until the server socket is closed. */
    public void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> {
                    try (Socket c = s) {
                        handle(c.getInputStream(), c.getOutputStream());
                    } catch (IOException e) {
                        if (!server.isClosed()) {
                            System.out.println("connection ended: " + e.getMessage());
                        }
                    }
                });
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("accept failed: " + e.getMessage());
                }
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }

    /** The records of the image now on the internal drive. */
    public synchronized List<String> records() {
        return new ArrayList<>(drive);
    }

    /** The release the scanner runs. */
    public synchronized String release() {
        return release;
    }

    private static int u(byte b) {
        return b & 0xFF;
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[65536];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
            byte[] b = buf.toByteArray();
            int used = process(b, out);
            if (used < 0) {
                return;
            }
            buf.reset();
            buf.write(b, used, b.length - used);
        }
    }

    /** Answers every complete frame at the head of b; returns the bytes used, -1 to hang up. */
    private int process(byte[] b, OutputStream out) throws IOException {
        int i = 0;
        while (i < b.length) {
            int start = u(b[i]);
            int headerLength;
            long length;
            if (start == 0x81) {
                if (b.length - i < 5) {
                    return i;
                }
                headerLength = 5;
                length = ByteBuffer.wrap(b, i + 1, 4).getInt() & 0xFFFFFFFFL;
            } else if (start == 0x01) {
                if (b.length - i < 2) {
                    return i;
                }
                headerLength = 2;
                length = u(b[i + 1]);
            } else if (start == 0x16 && i + 1 < b.length && u(b[i + 1]) == 0x03) {
                System.out.println("TLS hello: this scanner speaks no TLS, hanging up");
                return -1;
            } else {
                // not a frame: skip to the next frame start, answer NAK once
                int j = i;
                while (j < b.length && u(b[j]) != 0x81 && u(b[j]) != 0x01) {
                    j++;
                }
                System.out.println("not a frame (" + (j - i) + " bytes): NAK");
                out.write(NAK);
                out.flush();
                i = j;
                continue;
            }
            long end = i + headerLength + length;
            if (end > b.length) {
                return i;
            }
            byte[] frame = Arrays.copyOfRange(b, i, (int) end);
            i = (int) end;
            int sum = 0;
            for (byte x : frame) {
                sum += u(x);
            }
            if (length < 1 || (sum & 0xFF) != 0) {
                System.out.println("frame with a wrong check digit: NAK");
                out.write(NAK);
                out.flush();
                continue;
            }
            byte[] cmd = Arrays.copyOfRange(frame, headerLength, frame.length - 1);
            byte[] reply = answer(cmd);
            out.write(reply == ACK_REPLY || reply == NAK_REPLY ? reply : frame(start == 0x81, reply));
            out.flush();
        }
        return i;
    }

    /** A reply frame for the data, in the form (extended or not) of the request. */
    static byte[] frame(boolean extended, byte[] data) {
        int headerLength = extended ? 5 : 2;
        byte[] f = new byte[headerLength + data.length + 1];
        if (extended) {
            f[0] = (byte) 0x82;
            ByteBuffer.wrap(f, 1, 4).putInt(data.length + 1);
        } else {
            f[0] = 0x02;
            f[1] = (byte) (data.length + 1);
        }
        System.arraycopy(data, 0, f, headerLength, data.length);
        int sum = 0;
        for (int k = 0; k < f.length - 1; k++) {
            sum += u(f[k]);
        }
        f[f.length - 1] = (byte) -sum;
        return f;
    }

    private static boolean starts(byte[] cmd, int... prefix) {
        if (cmd.length < prefix.length) {
            return false;
        }
        for (int k = 0; k < prefix.length; k++) {
            if (u(cmd[k]) != prefix[k]) {
                return false;
            }
        }
        return true;
    }

    private static byte[] text(String s, int size) {
        byte[] t = new byte[size];
        byte[] v = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(v, 0, t, 0, Math.min(size, v.length));
        return t;
    }

    private static byte[] ack() {
        return ACK_REPLY;
    }

    private static byte[] nak() {
        return NAK_REPLY;
    }

    private synchronized byte[] answer(byte[] cmd) {
        if (starts(cmd, 0x01, 0x1B)) {
            System.out.println("read version: type " + String.format("0x%02x", u(hwid)) + ", release " + release);
            byte[] v = new byte[56];
            v[0] = 0x01;
            v[1] = hwid;
            System.arraycopy(text(release, 16), 0, v, 4, 16);
            return v;
        }
        if (starts(cmd, 0x02, 0x40, 0x02)) {
            System.out.println("read serial: " + serial);
            return text(serial, 20);
        }
        if (starts(cmd, 0x02, 0x40, 0x04)) {
            System.out.println("read model: " + model);
            return text(model, 20);
        }
        if (starts(cmd, 0x02, 0x40, 0x06)) {
            return text("BRD-" + serial, 20);
        }
        if (starts(cmd, 0x02, 0x40, 0x08)) {
            return new byte[] { hwid };
        }
        if (starts(cmd, 0x00, 0x11) && cmd.length == 4) {
            String item = String.format("%02X%02X", u(cmd[2]), u(cmd[3]));
            byte[] value = config.get(item);
            System.out.println("read configuration item " + item + (value == null ? ": none" : ""));
            return value == null ? nak() : value;
        }
        if (starts(cmd, 0x00, 0x10) && cmd.length > 4) {
            String item = String.format("%02X%02X", u(cmd[2]), u(cmd[3]));
            config.put(item, Arrays.copyOfRange(cmd, 4, cmd.length));
            System.out.println("write configuration item " + item);
            return ack();
        }
        if (starts(cmd, 0x00, 0x12)) {
            System.out.println("configuration copied to the user configuration");
            return ack();
        }
        if (starts(cmd, 0x00, 0x08)) {
            return new byte[] { 'f' };
        }
        if (starts(cmd, 0x00, 0x09, 0x02)) {
            System.out.println("service port left");
            return ack();
        }
        if (starts(cmd, 0x00, 0x14) && cmd.length == 3) {
            System.out.println("scanning " + (cmd[2] == 0 ? "disabled" : "enabled"));
            return ack();
        }
        if (starts(cmd, 0x15, 0x01, 0x00)) {
            System.out.println("internal drive reclaimed");
            return ack();
        }
        if (starts(cmd, 0x06, 0x00, 0x00)) {
            String rec = new String(cmd, 3, cmd.length - 3, StandardCharsets.US_ASCII);
            String error = LinearFirmwareDevice.checkRecord(rec);
            if (error != null) {
                System.out.println("record refused (" + error + "): " + rec);
                return nak();
            }
            keep(rec);
            completeByRecords = rec.matches("S[789].*");
            return ack();
        }
        if (starts(cmd, 0x06, 0x00, 0x01)) {
            String block = new String(cmd, 3, cmd.length - 3, StandardCharsets.US_ASCII);
            List<String> recs = new ArrayList<>();
            for (String rec : block.split("\r\n")) {
                if (rec.isEmpty()) {
                    continue;
                }
                String error = LinearFirmwareDevice.checkRecord(rec);
                if (error != null) {
                    System.out.println("block of " + recs.size() + "+ records refused, record " + (recs.size() + 1)
                            + " (" + error + "): " + rec);
                    return nak();
                }
                recs.add(rec);
            }
            for (String rec : recs) {
                keep(rec);
            }
            System.out.println("block of " + recs.size() + " records kept, " + drive.size() + " on the drive");
            return ack();
        }
        if (starts(cmd, 0x06, 0x00, 0x02)) {
            boolean whole = !drive.isEmpty() && drive.get(0).startsWith("S0")
                    && drive.get(drive.size() - 1).matches("S[789].*");
            submitted = whole;
            System.out.println("submit to the updater: " + (whole ? drive.size() + " records" : "no whole image"));
            return whole ? ack() : nak();
        }
        if (starts(cmd, 0x06, 0x10, 0x00)) {
            swu = new ByteArrayOutputStream();
            swuStatus = "IDLE";
            System.out.println("software update started");
            return ack();
        }
        if (starts(cmd, 0x06, 0x10, 0x01)) {
            if (swu == null) {
                return nak();
            }
            if (cmd.length > 3) {
                swu.write(cmd, 3, cmd.length - 3);
                return ack();
            }
            String description = swDescription(swu.toByteArray());
            swuStatus = description == null ? "FAILURE" : "SUCCESS";
            System.out.println("software update package of " + swu.size() + " bytes: " + swuStatus);
            if (description != null) {
                // the package installs at once (the scanner restarts on its own)
                Matcher m = Pattern.compile("version\\s*=\\s*\"([^\"]+)\"").matcher(description);
                release = m.find() ? m.group(1) : release;
                System.out.println("software update installed, running release " + release);
            }
            swu = null;
            return ack();
        }
        if (starts(cmd, 0x06, 0x10, 0x02)) {
            System.out.println("software update status: " + swuStatus);
            return swuStatus.getBytes(StandardCharsets.US_ASCII);
        }
        if (starts(cmd, 0x00, 0x1A)) {
            if (submitted || completeByRecords) {
                String app = header(drive.get(0), "App");
                release = app != null ? app : release;
                System.out.println("reset: image of " + drive.size() + " records installed");
            } else {
                System.out.println("reset");
            }
            submitted = false;
            completeByRecords = false;
            swuStatus = "IDLE";
            System.out.println("running release " + release);
            return ack();
        }
        StringBuilder hex = new StringBuilder();
        for (byte x : cmd) {
            hex.append(String.format("%02X ", u(x)));
        }
        System.out.println("unknown command " + hex.toString().trim() + ": NAK");
        return nak();
    }

    /** Puts a checked record on the drive; an S0 header starts a new image. */
    private void keep(String rec) {
        if (rec.startsWith("S0")) {
            drive.clear();
            submitted = false;
            completeByRecords = false;
        }
        drive.add(rec);
    }

    /** Value of a tag (PID=..;App=..) in the data of an S0 header record. */
    static String header(String s0, String tag) {
        StringBuilder text = new StringBuilder();
        for (int k = 8; k + 2 < s0.length(); k += 2) {
            text.append((char) Integer.parseInt(s0.substring(k, k + 2), 16));
        }
        Matcher m = Pattern.compile("(?:^|[;,\\s])" + tag + "=([^;,\\s]+)").matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** The sw-description of a CPIO (newc) archive, or null when the data is none or lacks it. */
    static String swDescription(byte[] a) {
        int p = 0;
        String description = null;
        while (p + 110 <= a.length) {
            String magic = new String(a, p, 6, StandardCharsets.US_ASCII);
            if (!magic.equals("070701") && !magic.equals("070702")) {
                return null;
            }
            int fileSize = Integer.parseInt(new String(a, p + 54, 8, StandardCharsets.US_ASCII), 16);
            int nameSize = Integer.parseInt(new String(a, p + 94, 8, StandardCharsets.US_ASCII), 16);
            if (nameSize < 1 || p + 110 + nameSize > a.length) {
                return null;
            }
            String name = new String(a, p + 110, nameSize - 1, StandardCharsets.US_ASCII);
            int data = (p + 110 + nameSize + 3) & ~3;
            if (name.equals("TRAILER!!!")) {
                return description;
            }
            if (data + fileSize > a.length) {
                return null;
            }
            if (name.equals("sw-description")) {
                description = new String(a, data, fileSize, StandardCharsets.US_ASCII);
            }
            p = (data + fileSize + 3) & ~3;
        }
        return null;
    }
}
