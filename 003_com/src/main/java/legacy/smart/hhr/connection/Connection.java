/*
 * Abstract base for device links, with static helpers that build a link from a connection line,
 * find out which device answers on it, and parse framed binary replies. get() reads the type field
 * of the line, builds the matching transport on a worker thread with a 40-second limit, and stores
 * the line on the result; subclasses supply the open, close, send and receive primitives. The
 * searchDevice helpers open a link and identify the device. They try the text command path with
 * retries, then the binary FRS path through telemetry and a timed byte read, build DeviceId
 * entries, and close the link through DeviceManagerList. While log listeners are registered, a
 * low-priority reader thread polls receive() under the shared reader lock and forwards bytes to
 * them unless logging is suspended. sendCommandToFRSConnection collects reply bytes until
 * extractFRSConnectionDataFromFullResponse yields a payload or the time budget runs out.
 */
package legacy.smart.hhr.connection;

import com.belnozo.model.connection.socket.SSLSocketConnection;
import com.belnozo.model.data.telemetry.DeviceNodeType;
import com.belnozo.model.data.telemetry.InfoCommand;
import com.belnozo.model.data.telemetry.TelemetryParameter;
import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.service.telemetry.ComHostTelemetryQueryService;
import com.belnozo.service.telemetry.TelemetryQueryService;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.telemetry.TelemetryUtils;

import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.connection.usb.HHRUsb;
import legacy.smart.hhr.device.DeviceManagerList;
import legacy.smart.util.ARes;
import legacy.smart.util.HexUtil;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * The main class which represents the setup level connection.<br>
 * Extend this class is it necessary to add a new connection type.
 */
public abstract class Connection implements RxTxLogSenderInterface {
    /**
     * Tag passed to every Log call in this class.
     */
    private final static String CLASS_NAME = Connection.class.getSimpleName();

    /**
     * Length reported when no frame length could be read, for example for empty, unknown or
     * single-byte replies.
     */
    private static final int INVALID_LENGTH = -1;
    /**
     * Standard frame: marker byte 2 plus one length byte, so the payload starts at index 2.
     */
    private static final int STANDARD_HEADER_MIN_LENGTH = 2;
    /**
     * Extended frame: marker byte plus a four-byte big-endian length, so the payload starts at
     * index 5.
     */
    private static final int EXTENDED_HEADER_MIN_LENGTH = 5;

    /**
     *
     * @param connectionLine the connection line
     * @return the Setup Connection
     * @throws Exception on error
     */
    public static Connection get(String connectionLine) throws Exception {
        // Same as get(connectionLine, true), so a TLS socket is tried first for ETHERNET lines.
        return get(connectionLine, true);
    }

    /**
     * Picks the transport from the first colon-separated field (OFFLINE, USB BULK, RS232 or
     * ETHERNET); any other type gives null. The work runs on a separate thread, and failures
     * inside it or a wait longer than 40 seconds also give null instead of an exception.
     */
    public static Connection get(String connectionLine, boolean tls) throws Exception {
        // A new cached pool is created for each call; the finally block shuts it down so no worker
        // outlives the call.
        ExecutorService executor = Executors.newCachedThreadPool();
        Callable<Connection> task = new Callable<Connection>() {
            @Override
            public Connection call() {
                try {
                    // Only param[0] is read here; the transport factories receive the whole line
                    // and parse the rest themselves.
                    String[] param = SmartUtil.splitAndTrim(connectionLine, ":");
                    Connection connection = null;
                    String type = param[0];
                    if (type.equals("OFFLINE")) {
                        connection = new ConnectionOffline();
                    } else if (type.equals("USB BULK")) {
                        // When no USB device is present, connection stays null and the method
                        // returns null.
                        if (HHRUsb.USBExist()) {
                            connection = HHRUsb.getHHRUsb();
                        }
                    } else if (type.equals("RS232")) {
                        connection = HHRSerial.getHHRSerial(connectionLine);
                    } else if (type.equals("ETHERNET")) {
                        boolean connected = false;
                        // An already registered socket for this same line is reused; new sockets
                        // are only tried when none is found.
                        connection = HHRSocket.getExistingHHRSocket(connectionLine);
                        if (connection == null) {
                            // With tls set, TLS is tried with a 500 ms timeout. An SSLException
                            // leads to one retry with the default timeout, while a
                            // SocketTimeoutException or any other exception goes straight to the
                            // plain socket.
                            if (tls) {
                                Log.info(CLASS_NAME, "Trying TLS 1.3 socket with 500 ms timeout.");
                                try {
                                    connection = SSLSocketConnection.getSSLSocketConnection(connectionLine, 500);
                                    Log.info(CLASS_NAME, "Using TLS 1.3 socket.");
                                    connected = true;
                                } catch (SSLException e) {
                                    Log.error(CLASS_NAME, e.getMessage());
                                    Log.info(CLASS_NAME, "TLS 1.3 socket with 500 ms timeout failed because of SSLException.");
                                    // try again with default timeout
                                    try {
                                        Log.info(CLASS_NAME, "Trying TLS 1.3 socket with default timeout.");
                                        connection = SSLSocketConnection.getSSLSocketConnection(connectionLine);
                                        Log.info(CLASS_NAME, "Using TLS 1.3 socket.");
                                        connected = true;
                                    } catch (Exception e2) {
                                        Log.error(CLASS_NAME, e2.getMessage());
                                        Log.info(CLASS_NAME, "TLS 1.3 socket failed twice.");
                                    }
                                } catch (SocketTimeoutException e) {
                                    Log.info(CLASS_NAME, "TLS 1.3 socket with 500 ms timeout timed out.");
                                } catch (Exception e) {
                                    Log.info(CLASS_NAME, e.getMessage());
                                }
                            }
                            // A plain socket is used when TLS was off or both TLS attempts failed;
                            // if it throws, the outer catch logs the error and returns null.
                            if (!connected) {
                                Log.info(CLASS_NAME, "Trying standard socket with default timeout.");
                                connection = HHRSocket.getHHRSocket(connectionLine);
                                Log.info(CLASS_NAME, "Using standard socket.");
                            }
                        }
                    }
                    // The line is stored so that discovery, the telemetry query and changeSpeed
                    // can read it later; a null result is left as is.
                    if (connection != null) {
                        connection.setConnectionLine(connectionLine);
                    }
                    return connection;
                } catch (Exception ex) {
                    Log.info(CLASS_NAME, ex.getMessage());
                    return null;
                }
            }
        };
        Connection connection = null;
        Future<Connection> future = executor.submit(task);
        try {
            // A timeout, interruption or execution error cancels the task with interruption and
            // yields null.
            connection = future.get(40, TimeUnit.SECONDS);
        } catch (Exception ex) {
            future.cancel(true);
            Log.info(CLASS_NAME, ex.getMessage());
            connection = null;
        } finally {
            // shutdownNow interrupts the worker if it is still connecting, so a hung connect does
            // not keep a pool thread.
            executor.shutdownNow();
        }
        return connection;
    }

    /**
     * Only serial ports are released here, through HHRSerial; errors are logged and not rethrown.
     */
    public static void shutDown() {
        try {
            HHRSerial.end();
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    /**
     * Like shutDown(), but releases only the named serial port.
     */
    public static void shutDown(String portName) {
        try {
            HHRSerial.end(portName);
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }

    /**
     * open the connection.
     *
     * @throws Exception on error
     */
    public abstract void open() throws Exception;

    /**
     * close the connection.
     *
     * @throws Exception on error
     */
    public abstract void close() throws Exception;

    /**
     * @return true value if the connection is open otherwise false.
     */
    public abstract boolean isOpen();

    /**
     * @return the type of connection.
     */
    public abstract String getConnName();

    public abstract String sendReceive(String command) throws Exception;

    public abstract String sendReceive(String command, String parameter) throws Exception;

    /**
     * Binary exchange with a timeout in milliseconds; the FRS helpers below call it first and then
     * gather any missing bytes with receive() or receiveFast().
     */
    public abstract byte[] sendReceive(byte[] command, long timeoutInMs) throws Exception;

    public abstract void send(String command) throws Exception;

    public abstract byte[] receive() throws Exception;

    /**
     * Defaults to receive(); subclasses may give it a different behaviour.
     */
    public byte[] receiveJ() throws Exception {
        return receive();
    }

    public abstract byte[] receiveFast() throws Exception;

    public abstract byte[] receiveImage() throws Exception;

    public abstract void clearRx(long howLong) throws Exception;

    public abstract void sendBytes(byte[] cmd) throws Exception;

    public abstract void startXM1K() throws Exception;

    public abstract void stopXM1K() throws Exception;

    public abstract byte[] sendReceiveXM1K(String cmd, ProgressMonitorInterface monitor) throws Exception;

    public abstract Object getConnection();

    /**
     * Set by get() and changeSpeed(); discovery reads it to tag each DeviceId and to build the
     * telemetry service.
     */
    protected String connectionLine;

    public String getConnectionLine() {
        return connectionLine;
    }

    public void setConnectionLine(String connectionLine) throws Exception {
        this.connectionLine = connectionLine;
    }

    /**
     * Only read and written through its accessors in this class.
     */
    protected boolean detectedDisconnect = false;

    public boolean getDetectedDisconnect() {
        return detectedDisconnect;
    }

    public void setDetectedDisconnect(boolean detectedDisconnect) throws Exception {
        this.detectedDisconnect = detectedDisconnect;
    }

    /**
     * change the speed stored in the connection line
     */
    public void changeSpeed(String newSpeed) throws Exception {
        // modify the connection line with the new speed
        String newConLine = ConnectionLine.setSpeed(getConnectionLine(), newSpeed);
        // In this base class setConnectionLine only stores the string; subclasses may override it.
        setConnectionLine(newConLine);
    }

    public abstract boolean hasParameter();

    public abstract boolean isUSBCOM();

    public abstract boolean isUSB();

    public abstract boolean isEthernet();

    /**
     * RS232 is decided by elimination: any link that reports neither USB nor Ethernet counts as
     * RS232.
     */
    public boolean isRS232() {
        return !isUSB() && !isEthernet();
    }

    /**
     * The base answer is false; _readIdentificationFRS triples its time budget only when this
     * returns true.
     */
    public boolean isSocket() {
        return false;
    }

    /**
     * Empty hook; readIdentificationFRSBeforeSetId calls it for identified links whose line
     * contains "RS232:COM".
     */
    public void setUSBCOM() {
    }

    public void setEthernet() {
    }

    /**
     * Set by readIdentification and readIdentificationFRS, and left null when no device answered.
     */
    protected String identifier = null;

    public String getId() {
        return this.identifier;
    }

    public void setId(String id) {
        this.identifier = id;
    }

    // --------------------------------------------------------------
    // -------------------- reader thread ---------------------------------
    // --------------------------------------------------------------
    private Object reader = new Object();

    /**
     * Lock the reader thread holds around each receive(); other code that reads the link can lock
     * the same object so the log thread does not take its bytes.
     */
    public Object getSynchronizedReader() {
        return reader;
    }

    /**
     * list of log listeners.
     */
    protected List logListeners = new ArrayList(10);

    /**
     * Non-null while the polling thread runs. addLogListener creates it and the thread clears it
     * when the listener list is empty, both while holding the logListeners lock.
     */
    private ReaderThread readerThread;

    /**
     * Polls the link every 50 ms and passes any received bytes to the log listeners as event type
     * 2.
     */
    class ReaderThread extends Thread {
        ReaderThread() {
            // Runs at minimum priority so polling yields to the threads doing real exchanges.
            setPriority(MIN_PRIORITY);
        }

        @Override
        public void run() {
            try {
                Log.info(CLASS_NAME, "start ReaderThread for SerialTerminal");
                while (true) {
                    // The exit check and the clearing of readerThread happen under the same lock
                    // as addLogListener, so a listener added meanwhile either finds the thread
                    // still set or starts a new one.
                    synchronized (logListeners) {
                        if (logListeners.isEmpty()) {
                            readerThread = null;
                            break;
                        }
                    }
                    Thread.sleep(50); // !!! critical. With 10 col of HHD the
                    // delay must be very long for a good work (50)
                    if (isSuspend()) {
                        Thread.sleep(200);
                        continue;
                    }
                    byte b[];
                    // Holding the shared reader lock keeps this receive from interleaving with
                    // other code that synchronizes on getSynchronizedReader().
                    synchronized (getSynchronizedReader()) {
                        b = receive();
                    }
                    if (b.length > 0) {
                        notifyLogEvent(b, 2);
                    }
                }
            } catch (Exception e) {
                // Any exception, interruption included, prints its trace and ends the polling
                // loop.
                e.printStackTrace();
            }
        }
    }

    /**
     * @param log
     *          the new log listener
     */
    @Override
    public void addLogListener(RxTxLogEventListenerInterface log) {
        // A null listener is ignored and does not start the thread.
        if (log == null) {
            return;
        }
        synchronized (logListeners) {
            logListeners.add(log);
            // At most one reader thread is started per connection; later listeners reuse the one
            // already running.
            if (readerThread == null) {
                readerThread = new ReaderThread();
                readerThread.start();
            }
        }
    }

    /**
     * @param log remvove the log listener
     */
    @Override
    public void removeLogListener(RxTxLogEventListenerInterface log) {
        // Matching is by identity, and every occurrence of the same instance is removed. Once the
        // list is empty the reader thread stops at its next poll.
        if (log != null) {
            synchronized (logListeners) {
                Iterator iter = logListeners.iterator();
                while (iter.hasNext()) {
                    RxTxLogEventListenerInterface logListener = (RxTxLogEventListenerInterface) iter.next();
                    if (logListener == log) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * notify the event.
     *
     * @param b         the data.
     * @param eventType the event type.
     */
    protected void notifyLogEvent(byte[] b, int eventType) {
        // Null or empty data is never forwarded.
        if (b == null || b.length == 0) {
            return;
        }
        // While logging is suspended, data is dropped instead of queued.
        if (isSuspend()) {
            return;
        }
        Iterator iter;
        synchronized (logListeners) {
            // Iterating a copy lets listeners be removed, including by the catch below, without a
            // ConcurrentModificationException.
            iter = new ArrayList(logListeners).iterator();
        }
        RxTxLogEventListenerInterface logListener = null;
        while (iter.hasNext()) {
            try {
                logListener = (RxTxLogEventListenerInterface) iter.next();
                logListener.log(b, eventType);
            } catch (Exception x) {
                // A listener that throws is removed so it is not called again.
                x.printStackTrace();
                // !!! don't worry (see TerminalConsole!!)
                // in case "send" command is clicking about "stop"
                removeLogListener(logListener);
            }
        }
    }

    /**
     * Forwards bytes as event type 2 like notifyLogEvent, but ignores the suspend state, so it
     * delivers even while logging is suspended.
     */
    public void showsLog(byte[] b) {
        if (b == null || b.length == 0) {
            return;
        }
        Iterator iter;
        synchronized (logListeners) {
            iter = new ArrayList(logListeners).iterator();
        }
        RxTxLogEventListenerInterface logListener = null;
        while (iter.hasNext()) {
            try {
                logListener = (RxTxLogEventListenerInterface) iter.next();
                logListener.log(b, 2);
            } catch (Exception x) {
                x.printStackTrace();
                // !!! don't worry (see TerminalConsole!!)
                // in case "send" command is clicking about "stop"
                removeLogListener(logListener);
            }
        }
    }

    /**
     * Defaults to 1000 and is replaced at class load from the "connectionTimeout" resource.
     */
    public static int sleepDetection = 1000;

    static {
        try {
            // A missing or non-numeric resource value is swallowed and leaves the default of 1000.
            sleepDetection = Integer.parseInt(ARes.getString("connectionTimeout"));
        } catch (Exception x) {
        }
    }

    /**
     * Nesting count of suspend requests; logging resumes only when it returns to zero.
     */
    private int logSuspend = 0;

    /**
     * suspend the log operation.
     *
     * @param b true suspend.
     */
    @Override
    synchronized public void suspendLog(boolean b) {
        // Each true should be matched by a false. Extra false calls are clamped at zero: true,
        // false, false leaves 0, not -1, so the next true suspends again.
        if (b) {
            logSuspend++;
        } else {
            logSuspend--;
        }
        if (logSuspend < 0) {
            logSuspend = 0;
        }
    }

    /**
     * Wheather or not the log will be suspended
     *
     * @return true value if the log was suspended, otherwise false.
     */
    synchronized protected boolean isSuspend() {
        // The link counts as suspended when it is closed, when any suspend request is outstanding,
        // or when no listeners are registered.
        return !isOpen() || logSuspend > 0 || logListeners.size() == 0;
    }

    /**
     * Search the devices reachable through the given connection.
     *
     * @return the devices found, an empty list if none.
     * @throws Exception
     *           if an errror occurred.
     * @see DeviceId
     */
    public static List searchDevice(Connection connection) throws Exception {
        // Returns one DeviceId, or two when the first device is a cradle with a device that
        // answers on it. Null or offline links give an empty list without any I/O.
        String id = null;
        List deviceFound = new ArrayList();
        if (connection == null || connection instanceof ConnectionOffline) {
            return deviceFound;
        }
        // readIdentification also stores the result on the connection through setId.
        id = readIdentification(connection);
        if (id != null) {
            DeviceId deviceId = new DeviceId(id, connection.getConnectionLine());
            deviceFound.add(deviceId);
            // For a cradle the code waits 3 s, then asks through "$+RX1$-". When that answers, the
            // second entry is marked as on the cradle and the two entries are linked as siblings
            // of each other.
            if (deviceId.isCradle()) {
                // give the device on the cradle some time before asking for it
                Thread.sleep(3000);
                id = readIdentificationOnCradle(connection);
                if (id != null) {
                    DeviceId deviceIdOnCradle = new DeviceId(id, connection.getConnectionLine());
                    deviceIdOnCradle.setOnCraddle(true);
                    deviceFound.add(deviceIdOnCradle);
                    deviceIdOnCradle.addDeviceIdSibling(deviceId);
                    deviceId.addDeviceIdSibling(deviceIdOnCradle);
                }
            }
        }
        return deviceFound;
    }

    /**
     * FRS-only discovery that returns at most one DeviceId; null or offline links give an empty
     * list.
     */
    public static List searchDeviceFRS(Connection connection) throws Exception {
        String id = null;
        List deviceFound = new ArrayList();
        if (connection == null || connection instanceof ConnectionOffline) {
            return deviceFound;
        }
        id = readIdentificationFRS(connection);
        if (id != null) {
            // The DeviceId is built without a connection line, which is set on it on the next
            // line.
            DeviceId deviceId = new DeviceId(id, null);
            deviceId.setConnectionLine(connection.getConnectionLine());
            deviceFound.add(deviceId);
        }
        return deviceFound;
    }

    public static List searchDevice(String connectionLine) throws Exception {
        return searchDevice(connectionLine, true);
    }

    public static List searchDevice(String connectionLine, boolean tls) throws Exception {
        Connection connection;
        try {
            // get() returns null instead of throwing for most failures; the null check in
            // searchDevice(Connection) then turns that into an empty list.
            connection = get(connectionLine, tls);
        } catch (Exception ex) {
            Log.info(CLASS_NAME, "searchDevice " + ex.getMessage());
            return new ArrayList();
        }
        List deviceFound;
        try {
            deviceFound = searchDevice(connection);
        } finally {
            // The connection, possibly null, is handed to DeviceManagerList for closing even when
            // discovery throws.
            DeviceManagerList.get().closeConnection(connection);
        }
        return deviceFound;
    }

    public static List searchDeviceFRS(String connectionLine) throws Exception {
        Connection connection;
        try {
            // Uses the one-argument get(), so TLS is tried first for ETHERNET lines.
            connection = get(connectionLine);
        } catch (Exception ex) {
            Log.info(CLASS_NAME, "searchDevice " + ex.getMessage());
            return new ArrayList();
        }
        List deviceFound;
        try {
            deviceFound = searchDeviceFRS(connection);
        } finally {
            DeviceManagerList.get().closeConnection(connection);
        }
        return deviceFound;
    }

    /**
     * Read the Unit identification with the given command
     *
     * @param connection the connection.
     * @param cmd        the identification command.
     * @return the Unit identification.
     * @throws Exception if an error occurred
     */

    public static String _readIdentification(Connection connection, String cmd) throws Exception {
        // Sends cmd and trims the reply. If the reply is not a valid identifier, it reads once
        // more with receive(). The result is null when neither reply passes isIdentifierValid.
        String identifier = null;
        identifier = connection.sendReceive(cmd);
        identifier = StringUtils.trim(identifier);
        if (!isIdentifierValid(identifier)) {
            identifier = null;
            identifier = new String(connection.receive());
            identifier = StringUtils.trim(identifier);
            if (!isIdentifierValid(identifier)) identifier = null;
        }
        return identifier;
    }

    public static String _readIdentificationFRS(Connection connection, byte[] cmd) throws Exception {
        // With the defaults, the budget is 10 × 5 = 50, passed as milliseconds to sendReceive and
        // turned into nanoseconds below.
        int tryNumber = ARes.getInt("device_response_try_number_serial_discovery", 10);
        int tryTimeout = ARes.getInt("device_response_try_timeout", 5);
        int totalTimeout = tryNumber * tryTimeout;
        // Telemetry is queried first; its result decides whether the host path or the service-port
        // path is taken.
        TelemetryQueryService telemetryQueryService = new ComHostTelemetryQueryService(connection.getConnectionLine());
        List<TelemetryParameter> telemetryParameters = telemetryQueryService.queryInfo();
        // When the Aladdin service is enabled, a telemetry answer identifies the device directly
        // as host; a null answer falls through to the service-port read. When the service is
        // disabled, any telemetry answer ends with null.
        if (ARes.IsAladdinServiceEnabled()) {
            if (telemetryParameters != null){
                //Check connection filter
                String filterConfig = ConfigProps.get().getConnectionFilter();
                // Host identification only proceeds when the connection filter allows "Host".
                if (!isConnectionTypeAllowed("Host", filterConfig)) {
                    Log.info(CLASS_NAME, "[CONNECTION FILTER] Host connection prevented by filter={}" + filterConfig);
                    return null;
                }
                TelemetryUtils.printTelemetryTable(telemetryParameters);
                InfoCommand infoCommand = new InfoCommand(telemetryParameters, DeviceNodeType.ROOT_DEVICE);
                // Telemetry that carries neither a serial number nor a firmware release does not
                // count as a device.
                if (infoCommand.getSerialNumber() == null && infoCommand.getFirmwareRelease() == null){
                    return null;
                }
                return infoCommand.toTagString("host_frs>");
            }
        } else{
            if (telemetryParameters != null){
                return null;
            }
            // Socket links get three times the budget, so 50 ms becomes 150 ms with the defaults.
            if (connection.isSocket()) {
                Log.info(CLASS_NAME, "Timeout multiply x3");
                totalTimeout *= 3;
            }
        }
        //Check connection filter
        String filterConfig = ConfigProps.get().getConnectionFilter();
        // The service-port read only proceeds when the connection filter allows "Service".
        if (!isConnectionTypeAllowed("Service", filterConfig)) {
            Log.info(CLASS_NAME, "[CONNECTION FILTER] Service connection prevented by filter={}" + filterConfig);
            return null;
        }
        // the telemetry query above closes the link: it is opened again before the timed read
        connection.open();
        // Milliseconds to nanoseconds for comparison with System.nanoTime(): 50 becomes
        // 50,000,000.
        long nanoTimeout = totalTimeout * 1000000L;
        long startTime = System.nanoTime();
        long timeElapsed = 0;
        byte[] b = connection.sendReceive(cmd, totalTimeout);
        // Sized for the larger accepted reply of 62 bytes; the Math.min clamp drops any bytes
        // beyond capacity instead of overflowing.
        ByteBuffer bytesReceived = ByteBuffer.allocate(62);
        if (b != null)
            bytesReceived = bytesReceived.put(b, 0, Math.min(b.length, bytesReceived.remaining()));
        timeElapsed = System.nanoTime() - startTime;
        // Reading continues while the last read returned null or fewer than 59 bytes are buffered,
        // and stops once the time budget is used up.
        while ((b == null || bytesReceived.position() < 59) && (nanoTimeout - timeElapsed) > 0) {
            b = connection.receive();
            if (b != null)
                bytesReceived.put(b, 0, Math.min(b.length, bytesReceived.remaining()));
            timeElapsed = System.nanoTime() - startTime;
        }
        // Only two reply shapes are accepted: exactly 59 bytes starting with 2, or exactly 62
        // bytes starting with -126 (0x82 as a signed byte). These match the standard and extended
        // markers handled by processResponseByType.
        if ((bytesReceived.position() == 59 && bytesReceived.get(0) == 2) ||
                (bytesReceived.position() == 62 && bytesReceived.get(0) == -126)) {
            int dataOffset = 0;
            if (bytesReceived.get(0) == 2) {
                dataOffset = 2;
            } else if (bytesReceived.get(0) == -126) {
                dataOffset = 5;
            }
            // The scanner type byte sits one past the header, at index 3 for standard replies and
            // index 6 for extended ones. The application code copy runs from 4 + offset to the end
            // of the 62-byte backing array, so a 59-byte reply also carries the three zero bytes
            // left from allocation.
            byte scannerTypeCh = bytesReceived.get(1 + dataOffset);
            String scannerType = FRSScannerTypes.scannerTypeToText.get(scannerTypeCh);
            byte[] applicationCodeBytes = Arrays.copyOfRange(bytesReceived.array(), 4 + dataOffset, bytesReceived.array().length);
            String applicationCode = parseApplicationCode(applicationCodeBytes);

            // Unless the type byte is '?', a deactivate command (fixed prefix,
            // DEACTIVATE_SERVICEPORT, then its check digit) is sent before the link is closed.
            if (scannerTypeCh != '?') {
                byte[] prefixBytes = {(byte) 0x81, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x04};
                byte[] disconnectCommandWithoutCheck = ArrayUtils.addAll(prefixBytes, DeviceFRS.DEACTIVATE_SERVICEPORT);
                byte[] disconnectCommand = ArrayUtils.add(disconnectCommandWithoutCheck,
                        DeviceFRS.calculateCheckDigit(disconnectCommandWithoutCheck));
                connection.sendReceive(disconnectCommand, totalTimeout);
            }
            connection.close();
            // A type byte missing from FRSScannerTypes gives the localized UNKNOWN_DEVICE text
            // instead of an frs> tag.
            if (scannerType != null)
                return "frs>name=\"" + scannerType + "\" sw_release=\"" + applicationCode + "\"";
            else
                return LRes.getString("UNKNOWN_DEVICE");
        }
        return null;
    }

    /**
     * Cuts at the first zero byte that follows a non-zero byte; a zero at index 0 and runs of
     * zeros are skipped. For {'A','B',0,0} iNull becomes 2 and the code is "AB". With no such
     * zero, iNull stays 0 and the result is empty.
     */
    private static String parseApplicationCode(byte[] codeBytes) {
        int iNull = 0;
        byte nullByte = 0;
        for (int i = 0; i < codeBytes.length; i++) {
            if (i == 0 && codeBytes[i] == nullByte)
                continue;
            if (codeBytes[i] == nullByte && codeBytes[i - 1] == nullByte)
                continue;
            if (codeBytes[i] == nullByte) {
                iNull = i;
                break;
            }
        }
        String fullString = new String(codeBytes);
        String code = fullString.substring(0, iNull);
        // Codes longer than 11 characters are cut to their first 12, so a 15-character code keeps
        // 12.
        if (code.length() > 11) {
            code = code.substring(0, 12); // limit size
        }
        return code;
    }

    /**
     * Builds the read-version command as prefix {1, 3}, then DeviceFRS.READ_VERSION, then the
     * check digit computed over both, and runs the FRS identification with it.
     */
    public static String readIdentificationFRSBeforeSetId(Connection connection) throws Exception {
        String connectionln = connection.getConnectionLine();
        byte[] prefixBytes = {1, 3};
        byte[] commandWithoutCheck = ArrayUtils.addAll(prefixBytes, DeviceFRS.READ_VERSION);
        byte[] command = ArrayUtils.add(commandWithoutCheck, DeviceFRS.calculateCheckDigit(commandWithoutCheck));
        String identifier = _readIdentificationFRS(connection, command);
        // If the COM Port is a serial com, the connection type is explicitly set
        if (identifier != null && connectionln.contains("RS232:COM"))
            connection.setUSBCOM();
        return identifier;
    }

    /**
     * Text-protocol identification through SW_RELEASE. A reply that starts with the
     * HHD_II_IDENTIFIER resource is replaced by the value of the resource "HHD__" + hardware type,
     * as returned by "#+DEV"; when no such key exists, the plain HHD_II identifier is used.
     */
    public static String readIdentificationBeforeSetId(Connection connection) throws Exception {
        String identifier = null;
        identifier = _readIdentification(connection, CmdList.SW_RELEASE);
        if (identifier != null) {
            String HHDII = ARes.getString("HHD_II_IDENTIFIER");
            if (identifier.startsWith(HHDII)) {
                // search if write a specific HHD_II resource, described as HHD__???
                String value = null;
                String type = connection.sendReceive("#+DEV");
                // now we search in any HHD__??? resource if the type (looked
                // hw) is defined
                Enumeration keys = ARes.getResourceBundle().getKeys();
                // A key matches only when its text after "HHD__" equals the type exactly, and the
                // loop stops at the first match.
                while (keys.hasMoreElements() && value == null) {
                    String key = (String) keys.nextElement();
                    if (key.startsWith("HHD__")) {
                        String id = key.substring("HHD__".length()); // to search
                        // only the
                        // value, we
                        // cut "HHD__"
                        // string from
                        // key
                        if (type.equals(id)) {
                            value = ARes.getString(key);
                        }
                    }
                }
                if (value == null) {
                    value = HHDII;
                }
                identifier = value;
            }
        }
        return identifier;
    }

    /**
     * Runs FRS identification and stores the result, even when null, as the connection id.
     */
    public static String readIdentificationFRS(Connection connection) throws Exception {
        String identifier = readIdentificationFRSBeforeSetId(connection);
        connection.setId(identifier);
        return identifier;
    }

    /**
     * Up to three text attempts 100 ms apart, then one FRS binary probe; whatever comes back, null
     * included, is stored through setId.
     */
    public static String readIdentification(Connection connection) throws Exception {
        String identifier = readIdentificationBeforeSetId(connection);
        for (int retry = 0; identifier == null && retry < 2; retry++) {
            Thread.sleep(100);
            identifier = readIdentificationBeforeSetId(connection);
        }
        if (identifier == null){
            identifier = readIdentificationFRSBeforeSetId(connection);
        }
        connection.setId(identifier);
        return identifier;
    }

    public static String readIdentificationOnCradle(Connection connection) throws Exception {
        // The cradle reply must pass the same validity rule as a direct identification.
        String identifierOnCradle = connection.sendReceive("$+RX1$-");
        if (!isIdentifierValid(identifierOnCradle)) {
            identifierOnCradle = null;
        }
        return identifierOnCradle;
    }

    /**
     * Null or shorter than 15 characters is rejected, anything starting with "<device" is
     * accepted, and any other text must yield a software release name through
     * DeviceId.getSwRelName.
     */
    public static boolean isIdentifierValid(String identifier) {
        // note: id could be only a connection type
        // for example "<device port="RS232:COM2" sw_release="C" type="ADC9000"
        // serial="NONE" />"
        // so the id is == true
        if (identifier == null) {
            return false;
        }
        if (identifier.length() < 15) { // it is a fake id really too short :(
            return false;
        }
        if (identifier.startsWith("<device")) {
            // the type is present therefore it should be valid (cause it is an
            // xml)
            return true;
        }
        // otherwise it must contain a software release name
        if (DeviceId.getSwRelName(identifier) == null) {
            return false;
        }
        return true;
    }

    protected boolean museo = false;

    public boolean isMuseo() {
        return museo;
    }

    public void setMuseo(boolean museo) {
        this.museo = museo;
    }

    /**
     * Wraps cmd with createFullMessageFromCmd and sends it within a budget of 10 × 5 = 50 ms by
     * default. A DC3 header returns null at once, and a SYN header resends the command by
     * recursion. Otherwise the code appends receiveFast() bytes and reparses until a payload
     * appears or the budget is spent, then closes the link and returns the payload, which may be
     * null.
     */
    public static byte[] sendCommandToFRSConnection(Connection connection, byte[] cmd) throws Exception {
        // the timer is calculated as an approximation because the return responses can contain multiple
        // parts (multiple messages) that will be completed in subsequent receives so each message will not have the same single start or stop time.
        long responseTryNumber = ARes.getInt("device_response_try_number", 10);
        long responseTryTimeout = ARes.getInt("device_response_try_timeout", 5);
        long timeout = responseTryNumber * responseTryTimeout;
        long nanoTimeout = timeout * 1000000L;
        long startTime = System.nanoTime();
        long timeElapsed = 0;
        byte[] fullMessage = DeviceFRS.createFullMessageFromCmd(cmd);
        String strCmd = HexUtil.toHexString(fullMessage);
        // Hex text longer than 10000 characters is logged as its first 300 characters only.
        if (strCmd.length() > 10000)
            Log.info(CLASS_NAME, "Sending: " + strCmd.substring(0, 300) + "...truncated");
        else Log.info(CLASS_NAME, "Sending: " + strCmd);
        byte[] fullResponse = connection.sendReceive(fullMessage, timeout);
        // The first parse starts with no header; later parses receive the header found so far.
        FRSConnectionResponseData responseData = extractFRSConnectionDataFromFullResponse(fullResponse, null);
        Byte header = responseData.getHeader();
        byte[] formattedResponse = responseData.getResponse();
        if (header != null) {
            if (header == 0x13) {
                Log.info(CLASS_NAME, "Received DC3 (busy) response.");
                return null;
            } else if (header == 0x16) {
                Log.info(CLASS_NAME, "Received SYN (error reset) response.");
                // The recursive call does a full send, read and close of its own, and its result
                // replaces formattedResponse; if it is null, the loop below keeps reading.
                formattedResponse = sendCommandToFRSConnection(connection, cmd); //resend command
            }
        }
        timeElapsed = System.nanoTime() - startTime;
        while (formattedResponse == null && (nanoTimeout - timeElapsed) > 0) {
            //I use receive fast in this while cicle because the readImage method receives the command response and we need to receive the follow bytes
            //not only the first bytes.
            fullResponse = ArrayUtils.addAll(fullResponse, connection.receiveFast());
            // The whole collected buffer is parsed again each time, so a frame split across
            // several reads is recognised once its last bytes arrive.
            responseData = extractFRSConnectionDataFromFullResponse(fullResponse, header);
            header = responseData.getHeader();
            formattedResponse = responseData.getResponse();
            if (header != null) {
                if (header == 0x13) {
                    Log.info(CLASS_NAME, "Received DC3 (busy) response.");
                    return null;

                } else if (header == 0x16) {
                    Log.info(CLASS_NAME, "Received SYN (error reset) response.");
                    formattedResponse = sendCommandToFRSConnection(connection, cmd); //resend command
                }
            }
            timeElapsed = System.nanoTime() - startTime;
        }
        // After a SYN the received bytes are not logged here, since the recursive call logged its
        // own exchange.
        if (header == null || header != 0x16) {
            String strOut = HexUtil.toHexString(fullResponse);
            Log.info(CLASS_NAME, "Received: " + strOut);
        }
        connection.close();
        return formattedResponse;
    }

    /**
     * Null or empty input, and any exception raised while parsing, give an empty result that keeps
     * the given header. Otherwise a leading double-read header byte is split off and the rest is
     * parsed by its marker.
     */
    public static FRSConnectionResponseData extractFRSConnectionDataFromFullResponse(byte[] fullResponse, Byte header) {
        try {
            if (isInvalidResponse(fullResponse)) {
                return createEmptyResponse(header);
            }

            ResponseContext context = processHeaders(fullResponse, header);
            if (isInvalidResponse(context.response)) {
                return createEmptyResponse(context.header);
            }

            return processResponseByType(context);
        } catch (Exception e) {
            Log.info(CLASS_NAME, "Error processing response data " + e.getMessage());
            return createEmptyResponse(header);
        }
    }

    private static boolean isInvalidResponse(byte[] response) {
        return response == null || response.length == 0;
    }

    private static ResponseContext processHeaders(byte[] response, Byte header) {
        // A first byte in DeviceFRS.doubleReadHeaders becomes the header and is removed: {h, 2, 1,
        // x, k} gives header h and response {2, 1, x, k}. Otherwise the incoming header is kept
        // and the bytes are unchanged.
        if (DeviceFRS.doubleReadHeaders.contains(response[0])) {
            return new ResponseContext(response[0], Arrays.copyOfRange(response, 1, response.length));
        }
        return new ResponseContext(header, response);
    }

    private static FRSConnectionResponseData processResponseByType(ResponseContext context) {
        byte[] response = context.response;

        // Marker 2 selects the one-byte length, -126 the four-byte length; a lone byte is returned
        // as the payload with INVALID_LENGTH; anything else gives an empty result.
        if (response[0] == 2) {
            return processStandardHeader(response, context.header);
        }

        if (response[0] == -126) {
            return processExtendedHeader(response, context.header);
        }

        if (response.length == 1) {
            return new FRSConnectionResponseData(response, context.header, INVALID_LENGTH);
        }

        return createEmptyResponse(context.header);
    }

    private static FRSConnectionResponseData processStandardHeader(byte[] response, Byte header) {
        if (response.length < STANDARD_HEADER_MIN_LENGTH) {
            return createEmptyResponse(header);
        }

        // The length byte is read unsigned, so 0xFF means 255. When fewer bytes than that follow
        // the two header bytes, the payload is null and the caller keeps reading. Once enough have
        // arrived, the payload runs from index 2 up to, but not including, the final byte: {2, 3,
        // a, b, k} has 3 bytes after the header, so the payload is {a, b}.
        int expectedLength = Byte.toUnsignedInt(response[1]);
        if ((response.length - STANDARD_HEADER_MIN_LENGTH) < expectedLength) {
            return new FRSConnectionResponseData(null, header, expectedLength);
        }

        return new FRSConnectionResponseData(
                Arrays.copyOfRange(response, STANDARD_HEADER_MIN_LENGTH, response.length - 1),
                header,
                expectedLength
        );
    }

    private static FRSConnectionResponseData processExtendedHeader(byte[] response, Byte header) {
        if (response.length < EXTENDED_HEADER_MIN_LENGTH) {
            return createEmptyResponse(header);
        }

        // Bytes 1 to 4 are read big-endian and masked to an unsigned value, so 00 00 01 00 gives
        // 256. The completeness check and the dropping of the final byte work as in the standard
        // case.
        long expectedLength = ByteBuffer.wrap(response).getInt(1) & 0xFFFFFFFFL;
        if ((response.length - EXTENDED_HEADER_MIN_LENGTH) < expectedLength) {
            return new FRSConnectionResponseData(null, header, expectedLength);
        }

        return new FRSConnectionResponseData(
                Arrays.copyOfRange(response, EXTENDED_HEADER_MIN_LENGTH, response.length - 1),
                header,
                expectedLength
        );
    }

    private static FRSConnectionResponseData createEmptyResponse(Byte header) {
        return new FRSConnectionResponseData(null, header, INVALID_LENGTH);
    }

    // Helper class to maintain context between processing steps
    private static class ResponseContext {
        /**
         * Null until a double-read header byte has been seen in this or an earlier parse.
         */
        final Byte header;
        final byte[] response;

        ResponseContext(Byte header, byte[] response) {
            this.header = header;
            this.response = response;
        }
    }

    /**
     * A null filter or "All" in any letter case allows every type. Otherwise the filter is a
     * comma-separated list matched after trimming and ignoring case, so "Host, service" allows
     * both Host and Service. An empty filter splits to one empty entry and allows nothing.
     */
    private static boolean isConnectionTypeAllowed(String connectionType, String filterConfig) {
        // If "All" connections are allowed
        if (filterConfig == null || "All".equalsIgnoreCase(filterConfig)) {
            return true;
        }

        // Check if specific connection type is allowed
        String[] allowedTypes = filterConfig.split(",");
        for (String allowedType : allowedTypes) {
            if (connectionType.equalsIgnoreCase(allowedType.trim())) {
                return true;
            }
        }
        return false;
    }
}
