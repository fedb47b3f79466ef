/*
 * Stand-in for a barcode scanner in firmware-download mode, for the linear firmware upgrade of the
 * 003 tool over Ethernet (ETHERNET:127.0.0.1:<port>). It listens on 127.0.0.1 only and answers the
 * host frames (start 0x45, end 0x0D) with device frames (start 0x4C, end 0x0D):
 *   ECHO  45 69 0D             -> 4C 42 <pid hi> <pid lo> 0D (new echo with its PID)
 *   JOIN  45 6D <pid> 0D       -> 4C 06 0D when the PID is its own, else 4C 15 0D
 *   DATA  45 6B len(2, LE) address(4) data checksum(4, LE) 0D
 *                              -> 4C 03 0D 4C 06 0D when the checksum is right (the data is kept
 *                                 by address), else 4C 03 0D 4C 15 0D
 *   VERSION 45 72 <id> 0D      -> 4C 26 <id> <pid hi> <pid lo> <version, 16 bytes> 0D (protocol 1D-1.1)
 *   JOIN_BLOCK 45 6F <id> 0D   -> 4C 06 0D
 *   END   45 6C 0D             -> 4C 24 0D 4C 25 0D (flash written); after block versions or
 *                                 block joins (1D-1.1) one step per END: 4C 24 0D (writing),
 *                                 4C 27 64 0D (installing, 100%), 4C 25 0D (written)
 *   other frames               -> 4C 06 0D
 * Text commands ending with CR ("$S", "#+PROG") get "$>" CR. It prints each step and, at END, the
 * number of bytes received.
 * Given a handheld software id (the hhsSwid of an S37 file), it also takes the S37 upgrade of a
 * handheld: "$+$!" -> <device .../> CR, "$yD" -> "$>" swid CR, "D" starts the download (no reply),
 * then each S-record line ending with CR gets ACK (06) when it is well formed with the right
 * checksum (its data kept by address), else NAK (15); "R" resets it (no reply) and, after an S7/S8/S9
 * end record, counts the data as written.
 * Usage: java -cp ... stubs.linearfw.LinearFirmwareDevice <port> [pid] [hhs swid]
 */
package stubs.linearfw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TreeMap;

public class LinearFirmwareDevice {
    /** Version the device reports for each of its firmware blocks. */
    static final String VERSION = "600000000";

    private final ServerSocket server;
    private final int pid;
    /** Received firmware bytes by address. */
    private final TreeMap<Long, byte[]> flash = new TreeMap<>();
    private volatile boolean written = false;
    /** The host asked for block versions (protocol 1D-1.1): END is then answered step by step. */
    private boolean blockMode = false;
    private int endStep = 0;
    /** Software id of the handheld for the S37 upgrade, or null. */
    private final String swid;
    private boolean s37Download = false;
    private boolean s37End = false;

    public LinearFirmwareDevice(int port, int pid) throws IOException {
        this(port, pid, null);
    }

    public LinearFirmwareDevice(int port, int pid, String swid) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.pid = pid;
        this.swid = swid;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int pid = args.length > 1 ? Integer.decode(args[1]) : 0x6699;
        LinearFirmwareDevice d = new LinearFirmwareDevice(port, pid, args.length > 2 ? args[2] : null);
        System.out.println("firmware-download device on 127.0.0.1:" + d.getPort() + ", pid " + String.format("0x%04x", pid)
                + (d.swid != null ? ", handheld swid " + d.swid : ""));
        d.serve();
    }

    /** Serves one host connection after another until the server socket is closed. */
    public void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                handle(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.out.println("connection ended: " + e.getMessage());
                }
            }
        }
    }

    /** Bytes written to the flash by the last END, or -1 before any END. */
    public synchronized int bytesWritten() {
        if (!written) {
            return -1;
        }
        int total = 0;
        for (byte[] d : flash.values()) {
            total += d.length;
        }
        return total;
    }

    public void close() throws IOException {
        server.close();
    }

    private static int u(byte b) {
        return b & 0xFF;
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
            byte[] b = buf.toByteArray();
            int used = process(b, out);
            buf.reset();
            buf.write(b, used, b.length - used);
        }
    }

    /** Answers every complete frame or text line at the head of b; returns the bytes used. */
    private synchronized int process(byte[] b, OutputStream out) throws IOException {
        int i = 0;
        while (i < b.length) {
            if (u(b[i]) == 0x45 && i + 1 < b.length && u(b[i + 1]) == 0x6B) {
                // a DATA frame may hold 0x0D bytes, so it is cut by its length
                if (i + 4 > b.length) {
                    return i;
                }
                int len = u(b[i + 2]) | u(b[i + 3]) << 8;
                int end = i + 4 + 4 + len + 4;
                if (end >= b.length) {
                    return i;
                }
                long sum = 0;
                for (int k = i + 2; k < i + 8 + len; k++) {
                    sum += u(b[k]);
                }
                long chk = 0;
                for (int k = 3; k >= 0; k--) {
                    chk = chk << 8 | u(b[i + 8 + len + k]);
                }
                long address = 0;
                for (int k = 3; k >= 0; k--) {
                    address = address << 8 | u(b[i + 4 + k]);
                }
                boolean ok = chk == sum && u(b[end]) == 0x0D;
                if (ok) {
                    byte[] data = new byte[len];
                    System.arraycopy(b, i + 8, data, 0, len);
                    flash.put(address, data);
                }
                out.write(new byte[] { 0x4C, 0x03, 0x0D, 0x4C, (byte) (ok ? 0x06 : 0x15), 0x0D });
                out.flush();
                i = end + 1;
                continue;
            }
            int cr = -1;
            for (int k = i; k < b.length; k++) {
                if (b[k] == 0x0D) {
                    cr = k;
                    break;
                }
            }
            if (cr < 0) {
                return i;
            }
            answer(java.util.Arrays.copyOfRange(b, i, cr + 1), out);
            i = cr + 1;
        }
        return i;
    }

    private synchronized void answer(byte[] f, OutputStream out) throws IOException {
        if (u(f[0]) != 0x45 || f.length < 3) {
            String text = new String(f, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
            if (swid != null && answerS37(text, out)) {
                return;
            }
            if (!text.isEmpty()) {
                System.out.println("text command " + text);
                out.write("$>\r".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
                out.flush();
            }
            return;
        }
        byte[] reply;
        switch (u(f[1])) {
            case 0x69: // echo
                reply = new byte[] { 0x4C, 0x42, (byte) (pid >> 8), (byte) pid, 0x0D };
                break;
            case 0x6D: { // join
                boolean own = f.length >= 5 && (u(f[2]) << 8 | u(f[3])) == pid;
                System.out.println("join " + (own ? "accepted" : "refused"));
                reply = new byte[] { 0x4C, (byte) (own ? 0x06 : 0x15), 0x0D };
                break;
            }
            case 0x6F: // join of one firmware block
                blockMode = true;
                reply = new byte[] { 0x4C, 0x06, 0x0D };
                break;
            case 0x72: { // version of a firmware block: id, pid, version text (16 bytes, 0-padded)
                blockMode = true;
                reply = new byte[22];
                reply[0] = 0x4C;
                reply[1] = 0x26;
                reply[2] = f.length > 2 ? f[2] : 0;
                reply[3] = (byte) (pid >> 8);
                reply[4] = (byte) pid;
                byte[] v = VERSION.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                System.arraycopy(v, 0, reply, 5, Math.min(16, v.length));
                reply[21] = 0x0D;
                System.out.println("version of block " + String.format("0x%02x", u(reply[2])) + ": " + VERSION);
                break;
            }
            case 0x6C: { // end: write the flash
                if (!blockMode) {
                    reply = new byte[] { 0x4C, 0x24, 0x0D, 0x4C, 0x25, 0x0D };
                } else if (endStep == 0) {
                    reply = new byte[] { 0x4C, 0x24, 0x0D }; // writing
                } else if (endStep == 1) {
                    reply = new byte[] { 0x4C, 0x27, 0x64, 0x0D }; // installing, 100%
                } else {
                    reply = new byte[] { 0x4C, 0x25, 0x0D }; // written
                }
                endStep++;
                if (!blockMode || endStep > 2) {
                    written = true;
                    endStep = 0;
                    System.out.println("end: " + flash.size() + " blocks, " + bytesWritten() + " bytes written to flash");
                }
                break;
            }
            default:
                reply = new byte[] { 0x4C, 0x06, 0x0D };
        }
        out.write(reply);
        out.flush();
    }

    /** The handheld's S37 upgrade commands; false for a text the plain answer takes. */
    private boolean answerS37(String text, OutputStream out) throws IOException {
        String reply;
        if (s37Download && text.matches("S[0-9].*")) {
            boolean ok = record(text);
            System.out.println("record " + text.substring(0, 2) + (ok ? " accepted" : " refused"));
            out.write(ok ? 0x06 : 0x15);
            out.flush();
            return true;
        } else if (text.equals("D")) {
            s37Download = true;
            s37End = false;
            flash.clear();
            written = false;
            System.out.println("S37 download started");
            return true;
        } else if (text.equals("R")) {
            written = s37Download && s37End;
            s37Download = false;
            System.out.println("reset: " + (written ? bytesWritten() + " bytes written to flash" : "no complete download"));
            return true;
        } else if (text.equals("$+$!")) {
            reply = "<device name=\"HHS\" model=\"" + String.format("%04X", pid) + "\" sw_release=\"" + VERSION + "\" serial=\"HHS0001\" />";
        } else if (text.equals("$yD")) {
            reply = "$>" + swid;
        } else {
            return false;
        }
        out.write((reply + "\r").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        out.flush();
        return true;
    }

    /** Keeps the data of one S-record and notes an end record; false when the record is bad. */
    private boolean record(String line) {
        if (checkRecord(line) != null) {
            return false;
        }
        char type = line.charAt(1);
        int addressBytes = addressBytes(type);
        byte[] b = new byte[(line.length() - 2) / 2];
        for (int k = 0; k < b.length; k++) {
            b[k] = (byte) Integer.parseInt(line.substring(2 + 2 * k, 4 + 2 * k), 16);
        }
        long address = 0;
        for (int k = 1; k <= addressBytes; k++) {
            address = address << 8 | u(b[k]);
        }
        if ("123".indexOf(type) >= 0) {
            flash.put(address, java.util.Arrays.copyOfRange(b, 1 + addressBytes, b.length - 1));
        } else if ("789".indexOf(type) >= 0) {
            s37End = true;
        }
        return true;
    }

    /** Bytes of the address field of an S-record type, or -1 when it is no type (S4 is reserved). */
    static int addressBytes(char type) {
        return "0159".indexOf(type) >= 0 ? 2 : "268".indexOf(type) >= 0 ? 3 : "37".indexOf(type) >= 0 ? 4 : -1;
    }

    /**
     * Null when the line is a well-formed S-record with a right count and checksum, else why not
     * (also used by the FRS stand-in, stubs/frs-device).
     */
    public static String checkRecord(String rec) {
        if (rec.length() < 4 || rec.charAt(0) != 'S' || addressBytes(rec.charAt(1)) < 0) {
            return "no record type";
        }
        String hex = rec.substring(2);
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]+")) {
            return "not hex pairs";
        }
        int count = Integer.parseInt(hex.substring(0, 2), 16);
        if (count != hex.length() / 2 - 1) {
            return "count " + count + " for " + (hex.length() / 2 - 1) + " bytes";
        }
        if (count < addressBytes(rec.charAt(1)) + 1) {
            return "too short";
        }
        int sum = 0;
        for (int k = 0; k < hex.length() - 2; k += 2) {
            sum += Integer.parseInt(hex.substring(k, k + 2), 16);
        }
        int checksum = Integer.parseInt(hex.substring(hex.length() - 2), 16);
        if (((~sum) & 0xFF) != checksum) {
            return "checksum";
        }
        return null;
    }
}
