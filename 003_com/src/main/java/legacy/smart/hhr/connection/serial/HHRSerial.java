/*
 * Used by Connection (its RS232 branch) and, through casts, by FwuTab,
 * Upgrade, Upgrade2D, UpgradeLinearCommand, ReadImageTaskMuseo, ReadImageTaskOEM and
 * JViewImageMuseoPanel; it shares the protocol of its Ethernet sibling HHRSocket: a
 * scanner on a serial port (RS232 or USB-COM) through jssc.
 *
 * Connection line: RS232:<port>:<baud>:<parity N|E|O|M|S>:<data bits>:<stop bits 1|1.5|2>.
 * Commands are framed like HHRSocket's ("cmd\r" for museo devices, "\rcmd\r" otherwise) and the
 * answer is one line ended by CR or LF. One instance is kept per port while it is open.
 */
package legacy.smart.hhr.connection.serial;

import com.belnozo.utilities.Log;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;
import org.apache.commons.lang.StringUtils;

/** Serial connection to a scanner. */
public class HHRSerial extends Connection {
    private static final String CLASS_NAME = HHRSerial.class.getSimpleName();

    public static final String CONN_NAME = "RS232";

    /** Reply wait of a command, and of the commands of SLOW_COMMANDS (four times longer). */
    private static final int REPLY_TIMEOUT_MS = 3000;

    /** Longest wait of one blocking read() of the input stream. */
    private static final int STREAM_READ_TIMEOUT_MS = 5000;

    /** Commands that get four times the reply wait (same list as HHRSocket). */
    private static final String[] SLOW_COMMANDS = {"$AE", "$Ae", "$a", "$JE", "$JD", "$u"};

    private static final String XMODEM_CONN = "$?@CONN\r";
    private static final String XMODEM_DISC = "$?@DISC";

    private static final byte[] NO_BYTES = new byte[0];

    /** Open instances by port name. */
    private static final Map<String, HHRSerial> IN_USE = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Ports marked as USB-COM (a USB device seen as a serial port). */
    private static final Set<String> USB_COM_PORTS = Collections.synchronizedSet(new HashSet<>());

    private final String portName;
    private SerialPort serialPort;
    private InputStream inputStream;
    private OutputStream outputStream;
    private HHRXModem1K xModem1K;

    /**
     * The open connection of the line's port; a new one is opened when the port has none. An
     * existing connection takes the line's settings.
     */
    public static HHRSerial getHHRSerial(String connectionLine) throws Exception {
        String port = portOf(connectionLine);
        synchronized (IN_USE) {
            HHRSerial hhr = IN_USE.get(port);
            if (hhr != null && hhr.isOpen()) {
                if (!connectionLine.equals(hhr.getConnectionLine())) {
                    hhr.setConnectionLine(connectionLine);
                }
                return hhr;
            }
            hhr = new HHRSerial(connectionLine);
            hhr.open();
            IN_USE.put(port, hhr);
            return hhr;
        }
    }

    /** True when this program holds the port open. */
    public static boolean isInUse(String portName) {
        HHRSerial hhr = IN_USE.get(portName);
        return hhr != null && hhr.isOpen();
    }

    /** Closes every serial connection. */
    public static void end() throws Exception {
        List<HHRSerial> all;
        synchronized (IN_USE) {
            all = new ArrayList<>(IN_USE.values());
        }
        for (HHRSerial hhr : all) {
            hhr.close();
        }
    }

    /** Closes the connection of one port, if any. */
    public static void end(String portName) throws Exception {
        HHRSerial hhr = IN_USE.get(portName);
        if (hhr != null) {
            hhr.close();
        }
    }

    private static String portOf(String connectionLine) {
        String[] p = SmartUtil.splitAndTrim(connectionLine, ":");
        if (p.length < 2 || !CONN_NAME.equals(p[0])) {
            throw new IllegalArgumentException("Not a serial connection line: " + connectionLine);
        }
        return p[1];
    }

    public HHRSerial(String connectionLine) {
        this.connectionLine = connectionLine;
        this.portName = portOf(connectionLine);
    }

    public String getPortName() {
        return portName;
    }

    /** The jssc port; null while closed. */
    public SerialPort getSerialPort() {
        return serialPort;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public Object getConnection() {
        return serialPort;
    }

    @Override
    public synchronized void open() throws Exception {
        if (isOpen()) {
            return;
        }
        Log.info(CLASS_NAME, "open " + connectionLine);
        SerialPort port = new SerialPort(portName);
        port.openPort();
        try {
            applyParams(port, connectionLine);
        } catch (Exception e) {
            port.closePort();
            throw e;
        }
        serialPort = port;
        inputStream = new PortInputStream(port);
        outputStream = new PortOutputStream(port);
        IN_USE.put(portName, this);
    }

    private static void applyParams(SerialPort port, String line) throws SerialPortException {
        String[] p = SmartUtil.splitAndTrim(line, ":");
        int baud = p.length > 2 ? Integer.parseInt(p[2]) : SerialPort.BAUDRATE_9600;
        int parity = SerialPort.PARITY_NONE;
        if (p.length > 3 && !p[3].isEmpty()) {
            switch (Character.toUpperCase(p[3].charAt(0))) {
                case 'E':
                    parity = SerialPort.PARITY_EVEN;
                    break;
                case 'O':
                    parity = SerialPort.PARITY_ODD;
                    break;
                case 'M':
                    parity = SerialPort.PARITY_MARK;
                    break;
                case 'S':
                    parity = SerialPort.PARITY_SPACE;
                    break;
                default:
                    parity = SerialPort.PARITY_NONE;
            }
        }
        int data = p.length > 4 ? Integer.parseInt(p[4]) : SerialPort.DATABITS_8;
        int stop = SerialPort.STOPBITS_1;
        if (p.length > 5) {
            if ("2".equals(p[5])) {
                stop = SerialPort.STOPBITS_2;
            } else if ("1.5".equals(p[5])) {
                stop = SerialPort.STOPBITS_1_5;
            }
        }
        if (!port.setParams(baud, data, stop, parity)) {
            // jssc also answers false when the port has no modem control lines (RTS/DTR), as a
            // pseudo terminal has; the line settings themselves are applied before that step
            Log.warn(CLASS_NAME, "setParams incomplete on " + port.getPortName() + " (no modem control lines?): " + line);
        }
    }

    /** A new line on an open port changes the port's settings at once. */
    @Override
    public void setConnectionLine(String connectionLine) throws Exception {
        super.setConnectionLine(connectionLine);
        SerialPort port = serialPort;
        if (port != null && port.isOpened()) {
            applyParams(port, connectionLine);
        }
    }

    @Override
    public synchronized void close() throws Exception {
        Log.info(CLASS_NAME, "close " + connectionLine);
        IN_USE.remove(portName, this);
        SerialPort port = serialPort;
        serialPort = null;
        inputStream = null;
        outputStream = null;
        xModem1K = null;
        if (port != null && port.isOpened()) {
            port.closePort();
        }
    }

    /** Closes and opens the port again (after the device changed its speed, for example). */
    public void reopen() throws Exception {
        close();
        open();
    }

    @Override
    public boolean isOpen() {
        SerialPort port = serialPort;
        return port != null && port.isOpened();
    }

    @Override
    public String getConnName() {
        return connectionLine;
    }

    @Override
    public boolean hasParameter() {
        return true;
    }

    @Override
    public boolean isUSBCOM() {
        return USB_COM_PORTS.contains(portName);
    }

    @Override
    public void setUSBCOM() {
        USB_COM_PORTS.add(portName);
    }

    @Override
    public boolean isUSB() {
        return false;
    }

    @Override
    public boolean isEthernet() {
        return false;
    }

    @Override
    public boolean isRS232() {
        return !isUSBCOM();
    }

    private String frame(String cmd) {
        return isMuseo() ? cmd + "\r" : "\r" + cmd + "\r";
    }

    private static byte[] latin1(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    @Override
    public String sendReceive(String cmd) throws Exception {
        if (cmd != null && !cmd.isEmpty()) {
            notifyLogEvent(cmd.getBytes(), 1);
        }
        String rx = _sendReceive(cmd);
        if (rx != null) {
            notifyLogEvent(rx.getBytes(), 0);
        }
        return SmartUtil.removeComment(rx);
    }

    /** The retry count is not used, as on Ethernet. */
    @Override
    public String sendReceive(String cmd, String retryNumber) throws Exception {
        return sendReceive(cmd);
    }

    /** Sends one framed command (nothing for an empty one) and reads one answer line, trimmed. */
    public String _sendReceive(String cmd) throws Exception {
        open();
        synchronized (getSynchronizedReader()) {
            try {
                boolean slow = false;
                if (cmd != null && !cmd.isEmpty()) {
                    for (String s : SLOW_COMMANDS) {
                        if (cmd.contains(s)) {
                            slow = true;
                            break;
                        }
                    }
                    clearRx(-1);
                    String toSend = frame(cmd);
                    Log.info(CLASS_NAME, (slow ? "cmd send slow " : "cmd send: ") + toSend);
                    serialPort.writeBytes(latin1(toSend));
                }
                String data = readLine(slow ? REPLY_TIMEOUT_MS * 4 : REPLY_TIMEOUT_MS);
                Log.info(CLASS_NAME, "tx: " + cmd + " rx: " + data + "[0x0D]");
                return data;
            } catch (Exception ex) {
                Log.info(CLASS_NAME, "exception on " + connectionLine + ": " + ex.getMessage());
                close();
                throw ex;
            }
        }
    }

    /**
     * Reads up to the first CR or LF after some text (leading line ends are skipped); what came
     * before a timeout is returned as it is.
     */
    private String readLine(int timeoutMs) throws SerialPortException {
        StringBuilder sb = new StringBuilder();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            try {
                byte[] b = serialPort.readBytes(1, 50);
                char c = (char) (b[0] & 0xFF);
                if (c == '\r' || c == '\n') {
                    if (sb.length() > 0) {
                        break;
                    }
                    continue;
                }
                sb.append(c);
            } catch (SerialPortTimeoutException e) {
                // keep waiting until the reply timeout
            }
        }
        return StringUtils.trimToEmpty(sb.toString());
    }

    @Override
    public void send(String cmd) throws Exception {
        open();
        Log.info(CLASS_NAME, "send tx data:" + cmd);
        if (cmd != null && !cmd.isEmpty()) {
            notifyLogEvent(cmd.getBytes(), 1);
            synchronized (getSynchronizedReader()) {
                serialPort.writeBytes(latin1(frame(cmd)));
            }
        }
    }

    @Override
    public void sendBytes(byte[] cmd) throws Exception {
        open();
        synchronized (getSynchronizedReader()) {
            serialPort.writeBytes(cmd);
        }
    }

    /** Everything received so far (waiting while more keeps coming), or an empty array. */
    @Override
    public byte[] receive() throws Exception {
        open();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (getSynchronizedReader()) {
            int n;
            while ((n = serialPort.getInputBufferBytesCount()) > 0) {
                out.write(serialPort.readBytes(n));
                Thread.sleep(10);
            }
        }
        return out.size() == 0 ? NO_BYTES : out.toByteArray();
    }

    /** A jingle reply: its bytes up to the first CR or LF, as they come, waiting up to the reply timeout. */
    @Override
    public byte[] receiveJ() throws Exception {
        open();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (getSynchronizedReader()) {
            long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
            while (System.currentTimeMillis() < end) {
                try {
                    int b = serialPort.readBytes(1, 50)[0] & 0xFF;
                    if (b == '\r' || b == '\n') {
                        if (out.size() > 0) {
                            break;
                        }
                        continue;
                    }
                    out.write(b);
                } catch (SerialPortTimeoutException e) {
                    // keep waiting until the reply timeout
                }
            }
        }
        return out.toByteArray();
    }

    /** At most 256 bytes of what was received, without waiting. */
    @Override
    public byte[] receiveFast() throws Exception {
        open();
        synchronized (getSynchronizedReader()) {
            int n = Math.min(256, serialPort.getInputBufferBytesCount());
            return n > 0 ? serialPort.readBytes(n) : NO_BYTES;
        }
    }

    /** An image: reads until 2 s pass without new bytes. */
    @Override
    public byte[] receiveImage() throws Exception {
        open();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (getSynchronizedReader()) {
            long last = System.currentTimeMillis();
            while (System.currentTimeMillis() - last <= 2000) {
                int n = serialPort.getInputBufferBytesCount();
                if (n > 0) {
                    out.write(serialPort.readBytes(n));
                    last = System.currentTimeMillis();
                } else {
                    Thread.sleep(5);
                }
            }
        }
        return out.size() == 0 ? NO_BYTES : out.toByteArray();
    }

    /** Sends raw bytes and returns the first bytes received within the time, else null. */
    @Override
    public byte[] sendReceive(byte[] cmd, long timeoutInMs) throws Exception {
        long end = System.nanoTime() + timeoutInMs * 1_000_000L;
        clearRx(timeoutInMs);
        sendBytes(cmd);
        while (System.nanoTime() < end) {
            byte[] b = receiveFast();
            if (b.length > 0) {
                notifyLogEvent(b, 0);
                return b;
            }
            Thread.sleep(1);
        }
        return null;
    }

    /** Drops pending input: for at most msec ms, or everything when msec is negative. */
    @Override
    public void clearRx(long msec) throws Exception {
        open();
        long end = msec >= 0 ? System.nanoTime() + msec * 1_000_000L : Long.MAX_VALUE;
        int n;
        while ((n = serialPort.getInputBufferBytesCount()) > 0) {
            serialPort.readBytes(n);
            if (System.nanoTime() >= end) {
                Log.info(CLASS_NAME, "clearRx timed out");
                break;
            }
        }
    }

    @Override
    public void startXM1K() throws Exception {
        Log.info(CLASS_NAME, "start XM1K");
        sendReceive("\r\r\r");
        String rx = sendReceive(XMODEM_CONN);
        Log.info(CLASS_NAME, "rx start XM1K: " + rx);
        xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
    }

    /** Binds the XModem helper without the connect command (2D museo image transfer). */
    public void startXM1KMuseo2D() throws Exception {
        open();
        xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
    }

    @Override
    public void stopXM1K() throws Exception {
        Log.info(CLASS_NAME, "end XM1K");
        String rx = sendReceive(XMODEM_DISC);
        Log.info(CLASS_NAME, "rx end XM1K: " + rx);
        xModem1K = null;
    }

    @Override
    public byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface monitor) throws Exception {
        xModem1K.setMonitor(monitor);
        Log.info(CLASS_NAME, "read XM1K: " + cmd);
        xModem1K.send(cmd);
        ByteArrayOutputStream data = xModem1K.receive();
        xModem1K.setMonitor(null);
        return data.toByteArray();
    }

    /** Receives a transfer; startXM1K or startXM1KMuseo2D must have run. */
    public byte[] receiveXM1K(ProgressMonitorInterface monitor) throws Exception {
        xModem1K.setMonitor(monitor);
        ByteArrayOutputStream data = xModem1K.receive();
        xModem1K.setMonitor(null);
        return data.toByteArray();
    }

    /** Receives a transfer, binding the XModem helper first when needed. */
    public byte[] receiveXM1K2(ProgressMonitorInterface monitor) throws Exception {
        if (xModem1K == null) {
            startXM1KMuseo2D();
        }
        return receiveXM1K(monitor);
    }

    @Override
    public String toString() {
        return "HHRSerial[" + connectionLine + (isOpen() ? ", open" : "") + "]";
    }

    /** InputStream over a jssc port: available() is the port's buffer count. */
    private static final class PortInputStream extends InputStream {
        private final SerialPort port;

        PortInputStream(SerialPort port) {
            this.port = port;
        }

        @Override
        public int read() throws IOException {
            try {
                return port.readBytes(1, STREAM_READ_TIMEOUT_MS)[0] & 0xFF;
            } catch (SerialPortTimeoutException e) {
                throw new IOException("Serial read timed out on " + port.getPortName(), e);
            } catch (SerialPortException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            try {
                int n = Math.max(1, Math.min(len, port.getInputBufferBytesCount()));
                byte[] r = port.readBytes(n, STREAM_READ_TIMEOUT_MS);
                System.arraycopy(r, 0, b, off, r.length);
                return r.length;
            } catch (SerialPortTimeoutException e) {
                throw new IOException("Serial read timed out on " + port.getPortName(), e);
            } catch (SerialPortException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public int available() throws IOException {
            try {
                return Math.max(0, port.getInputBufferBytesCount());
            } catch (SerialPortException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /** OutputStream over a jssc port. */
    private static final class PortOutputStream extends OutputStream {
        private final SerialPort port;

        PortOutputStream(SerialPort port) {
            this.port = port;
        }

        @Override
        public void write(int b) throws IOException {
            try {
                port.writeByte((byte) b);
            } catch (SerialPortException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            byte[] part = new byte[len];
            System.arraycopy(b, off, part, 0, len);
            try {
                port.writeBytes(part);
            } catch (SerialPortException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
