/*
 * Stand-in for a network device (an Ethernet scanner's network module) that answers ADDP discovery,
 * for part 003's com.pelviza.addp client. It listens on UDP 127.0.0.1 only and answers each
 * configuration request (type 0x0001) whose MAC field is the broadcast MAC or its own MAC with a
 * configuration reply (type 0x0002) describing itself: MAC, IP 127.0.0.1, mask, gateway, names,
 * firmware text, DHCP flag, port count and RealPort port. Other message types are not answered.
 *
 * Wire form (big-endian): magic cookie (4 bytes), message type (2), payload length (2), payload.
 * A reply payload is a list of fields: opcode (1), length (1), data.
 *
 * Usage: AddpDeviceStandIn [port] [name] [mac]   (defaults 2362, "SCANNER-1", 00:40:9D:00:00:01)
 */
package local.stubs.addpdevice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A device answering ADDP configuration requests on 127.0.0.1. */
public class AddpDeviceStandIn implements Closeable {
    static final int CONF_REQ = 0x0001;
    static final int CONF_REPLY = 0x0002;
    static final byte[] BROADCAST_MAC = {-1, -1, -1, -1, -1, -1};

    private final DatagramSocket socket;
    private final String name;
    private final byte[] mac;
    private final Thread thread;
    private volatile int answered;

    public AddpDeviceStandIn(int port, String name, byte[] mac) throws SocketException {
        this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.name = name;
        this.mac = mac.clone();
        this.thread = new Thread(this::serve, "addp-device-stand-in");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Number of discovery requests answered so far. */
    public int getAnswered() {
        return answered;
    }

    private void serve() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                byte[] reply = answer(Arrays.copyOf(in.getData(), in.getLength()));
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                    answered++;
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.err.println("addp-device: " + e);
                }
            }
        }
    }

    /** The reply to one request, or null when the request is not a discovery for this device. */
    byte[] answer(byte[] req) {
        if (req.length < 8) {
            return null;
        }
        ByteBuffer in = ByteBuffer.wrap(req);
        byte[] cookie = new byte[4];
        in.get(cookie);
        int type = in.getShort() & 0xFFFF;
        int len = in.getShort() & 0xFFFF;
        if (type != CONF_REQ || len < 6 || in.remaining() < 6) {
            return null;
        }
        byte[] target = new byte[6];
        in.get(target);
        if (!Arrays.equals(target, BROADCAST_MAC) && !Arrays.equals(target, mac)) {
            return null;
        }
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        field(p, 0x01, mac);                                   // MAC
        field(p, 0x02, new byte[] {127, 0, 0, 1});             // IP address
        field(p, 0x03, new byte[] {(byte) 255, 0, 0, 0});      // subnet mask
        field(p, 0x0b, new byte[] {127, 0, 0, 1});             // gateway
        field(p, 0x04, name.getBytes(StandardCharsets.US_ASCII));        // user name
        field(p, 0x0d, "ETH-MODULE".getBytes(StandardCharsets.US_ASCII)); // hardware name
        field(p, 0x08, "1.0.0 (stand-in)".getBytes(StandardCharsets.US_ASCII)); // firmware text
        field(p, 0x10, new byte[] {0});                        // DHCP off
        field(p, 0x12, new byte[] {1});                        // port count
        field(p, 0x0e, new byte[] {0x03, 0x03});               // RealPort port 771
        byte[] payload = p.toByteArray();
        ByteBuffer out = ByteBuffer.allocate(8 + payload.length);
        out.put(cookie).putShort((short) CONF_REPLY).putShort((short) payload.length).put(payload);
        return out.array();
    }

    private static void field(ByteArrayOutputStream p, int opcode, byte[] data) {
        p.write(opcode);
        p.write(data.length);
        p.write(data, 0, data.length);
    }

    @Override
    public void close() {
        socket.close();
    }

    static byte[] parseMac(String text) {
        String[] parts = text.split("[:-]");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2362;
        String name = args.length > 1 ? args[1] : "SCANNER-1";
        byte[] mac = parseMac(args.length > 2 ? args[2] : "00:40:9D:00:00:01");
        AddpDeviceStandIn device = new AddpDeviceStandIn(port, name, mac);
        System.out.println("ADDP device stand-in '" + name + "' answering on udp://127.0.0.1:"
                + device.getPort() + " (Ctrl+C to stop)");
        device.thread.join();
    }
}
