/*
 * Manages a TCP link to a device, addressed by a connection line of the form TYPE:ip:port, and
 * holds the static helpers that find such devices on the local network. Instances are cached in
 * connectionInUse by connection line; getHHRSocket opens a new one and registers it, and close
 * removes it. Text commands go through sendReceive and _sendReceive, which frame the command,
 * write it and read back one line under the lock from getSynchronizedReader(); byte traffic uses
 * sendBytes with receive, receiveFast or receiveImage, and file transfer uses an HHRXModem1K built
 * over the same streams. Discovery runs through AddpClient, UDP broadcast subservices, follow-up
 * TCP probes and mDNS, and fills caller lists plus the shared maps mapIPpAndMacAddress and
 * mapHostName.
 */
package legacy.smart.hhr.connection.socket;

import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.FRSScannerTypes;
import com.belnozo.model.resource.ConfigProps;
import com.belnozo.run.MainClass;
import com.belnozo.utilities.Log;
import com.pelviza.addp.AddpClient;
import com.pelviza.addp.AddpDevice;
import com.pelviza.addp.DeviceFoundListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.serial.HHRXModem1K;
import legacy.smart.util.ARes;
import legacy.smart.util.HexUtil;
import legacy.smart.util.MTime;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;

public class HHRSocket extends Connection {

	/**
	 * Port text taken from the third field of the connection line in open(); reOpen parses it
	 * again to reconnect.
	 */
	protected String portS;
	/**
	 * Host taken from the second field of the connection line in open(); reOpen reuses it.
	 */
	protected String ip;
	/**
	 * Shared across all discovery calls: device IP to MAC text, filled by searchSyncByTCPSocket
	 * and the NP40 TCP probe; insertion order is kept by the LinkedHashMap.
	 */
	public static Map<String, String> mapIPpAndMacAddress = new LinkedHashMap<String, String>();
	/**
	 * Device IP to the printable host name read with $cETHN during the NP40 TCP probe; an entry is
	 * added only when the decoded name is non-empty.
	 */
	public static Map<String, String> mapHostName = new LinkedHashMap<String, String>();
	/**
	 * Streams of the main socket; set by open() and reOpen(), set back to null by close(), so any
	 * use after close fails until open() runs again.
	 */
	protected InputStream inputStream;
	protected OutputStream outputStream;
	/**
	 * Tag passed to every Log call in this class.
	 */
	private final static String CLASS_NAME = HHRSocket.class.getSimpleName();

	/**
	 * Size of the scratch buffer that receive, receiveImage and receiveImageEthernetBox allocate
	 * on every call; at most this many bytes come back from one call.
	 */
	protected final int INPUT_BUFFER_SIZE = 10 * 1024 * 1024; // 10 Mbyte

	/**
	 * Main command socket; null before open() and after close(), which is what isOpen() checks.
	 */
	protected Socket socket;
	// Parameters for the image socket
	private InputStream inputStreamImage;
	/**
	 * The image socket and its streams are separate from the main socket and are managed only by
	 * openImageSocket and closeImageSocket.
	 */
	private OutputStream outputStreamImage;
	private Socket socketImage;

	/**
	 * Connect timeout in milliseconds used by open(); reads in _sendReceive set their own timeout
	 * on the socket.
	 */
	protected int timeout = 3000;
	
	/**
	 * Any command that contains one of these substrings gets four times the normal read wait in
	 * _sendReceive. The match is by substring, so "$AE01" counts as slow because it contains
	 * "$AE".
	 */
	static private final String cmdSlowList[] = {
		"$AE",
		"$Ae",
		"$a",
		"$JE",
		"$JD",
		"$u"};

	/**
	 * Transfer helper bound to the current streams; null until startXM1K, startXM1KMuseo2D or
	 * receiveXM1K2 builds it, and stopXM1K clears it.
	 */
	private HHRXModem1K xModem1K = null;
	/**
	 * Sent through sendReceive by startXM1K before the transfer helper is created; the paired
	 * disconnect text is sent by stopXM1K.
	 */
	private static final String XMODEM_CONN = "$?@CONN\r";
	private static final String XMODEM_DISC = "$?@DISC";
	private static final String READ_CONFIGURATION2D = "$?@GUI\r";
	private static final String READ_PARAM = "$?@READ\r";
	private static final String XMODEM_STATUS = "$?@GETS\r";

	/**
	 * Shared zero-length result returned by the receive methods when nothing was read, so callers
	 * test length instead of null.
	 */
	protected static byte nullRx[] = new byte[0];
	
	private static final Pattern PATTERN = Pattern.compile(
	        "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	public static final String CONN_NAME = "ETHERNET";

	/**
	 * Where the UDP discovery and configuration requests go (system property discovery.address,
	 * the broadcast 255.255.255.255 unless set). A loopback address keeps every search, mDNS
	 * included, on the loopback interface.
	 */
	public static final String DISCOVERY_ADDRESS = System.getProperty("discovery.address", "255.255.255.255");

	private static boolean discoveryOnLoopback() {
		try {
			return InetAddress.getByName(DISCOVERY_ADDRESS).isLoopbackAddress();
		} catch (Exception ex) {
			return true;
		}
	}
	
	/**
	 * Cache of open instances keyed by connection line; getHHRSocket adds to it only after open()
	 * succeeds, and close() removes the entry.
	 */
	public static Map connectionInUse = new HashMap<String, HHRSocket>();
	/**
	 * Returns the cached instance for the line, or null when none is registered; it never opens a
	 * connection.
	 */
	public static HHRSocket getExistingHHRSocket(String con) 
			throws Exception {
		return (HHRSocket) connectionInUse.get(con);
	}

	/**
	 * Same as the two-argument form with a connect timeout of 5000 ms.
	 */
	public static HHRSocket getHHRSocket(String con) 
			throws Exception {
		return getHHRSocket(con, 5000);
	}

	/**
	 * Looks up the cache first, so the timeout only takes effect when a new instance is created; a
	 * cached one keeps the timeout it was opened with.
	 */
	public static HHRSocket getHHRSocket(String con, int timeout) 
			throws Exception {
		HHRSocket hhr = (HHRSocket) connectionInUse.get(con);
		if(hhr == null){
			hhr = new HHRSocket(con);
			hhr.timeout = timeout;
			// On Linux a new connection waits one extra second before connecting.
			if (MainClass.currentOs.equals("Linux")) {
				Thread.sleep(1000);
			}
			// If open() throws, nothing is put into the cache and the exception reaches the
			// caller, so the next call tries a fresh connect.
			hhr.open();
			connectionInUse.put(con, hhr);
		}
    	return hhr;
	}
	
	/**
	 * Only stores the line; no network activity happens until open() or a method that calls it.
	 */
	public HHRSocket(String _connectionLine) throws Exception {
		connectionLine = _connectionLine;
	}

	/**
	 * Returns the raw main socket, which is null before open() and after close().
	 */
	@Override
	public Object getConnection() {
		
		return socket;
	}

	@Override
	public boolean hasParameter(){
		return false;
	}
	
	@Override
	public boolean isUSBCOM() {
		return false;
	}

	@Override
	public void setUSBCOM() {
	}
	
	/**
	 * ethernetLines is a static list shared by all instances, so marking a line here is seen by every
	 * instance with the same connection line.
	 */
	@Override
	public void setEthernet() {
		ethernetLines.add(connectionLine);
	}

	@Override
	public boolean isEthernet() {
		return ethernetLines.contains(connectionLine);
	}
	
	@Override
	public boolean isRS232() {
		return false;
	}
	
	@Override
	public boolean isUSB() {
		return false;
	}
	
	public void setTimeout(int _timeout) {
		timeout = _timeout;
	}
	
	/**
	 * True only while a socket object exists and has not been closed; it does not check whether
	 * the peer is still reachable.
	 */
	@Override
	public boolean isOpen(){
		return socket != null && !socket.isClosed();
	}

	/**
	 * Does nothing if already open, so every send and receive method can call it first to
	 * reconnect after close().
	 */
	@Override
	public void open() throws Exception {
		if(isOpen())
			return;
		String[] param = SmartUtil.splitAndTrim(connectionLine, ":");
        ip = param[1];
		portS = param[2];
		Log.info(CLASS_NAME, "open  HHRSocket " + ip + ":" + portS + ", timeout " + timeout);
		MTime.resetmTime();
		int port = Integer.parseInt(portS);
		SocketAddress sockaddr = new InetSocketAddress(ip, port);
		socket = new Socket();
		// Fails with an exception if the peer does not accept within timeout milliseconds.
		socket.connect(sockaddr, timeout);
		MTime.dTime("time open socket");
		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();
		
		// Waits half a second, then reads and drops any bytes already sent by the device, so they
		// are not taken as the reply to the first command.
		Thread.sleep(500);
		while(inputStream.available() > 0){
			char c = (char)inputStream.read();
		}
	}

	/**
	 * Opens a second socket used only by receiveImageEthernetBox; the connection line has the same
	 * TYPE:ip:port form as the main line.
	 */
	public void openImageSocket(String connectionLineImage) throws Exception {
		// An image socket that is already open and connected is kept as it is.
		if(socketImage != null && !socketImage.isClosed() && socketImage.isConnected()){
			return;
		} 
		
		String[] param = SmartUtil.splitAndTrim(connectionLineImage, ":");
        String ipImage = param[1];
		String portSImage = param[2];
		Log.info(CLASS_NAME, "open  HHRSocket " + ipImage + ":" + portSImage);
		MTime.resetmTime();
		int port = Integer.parseInt(portSImage);
		SocketAddress sockaddr = new InetSocketAddress(ipImage, port);
		socketImage = new Socket();
		// Unlike open(), this connect passes no timeout, so it waits as long as the platform
		// allows.
		socketImage.connect(sockaddr);
		MTime.dTime("time open socket");
		inputStreamImage = socketImage.getInputStream();
		outputStreamImage = socketImage.getOutputStream();
		
		// Same half-second wait and discard of pending bytes as open(), here on the image stream.
		Thread.sleep(500);
		while(inputStreamImage.available() > 0){
			char c = (char)inputStreamImage.read();
		}
	}

	/**
	 * Shuts both directions before closing the streams and socket, then nulls the fields so
	 * openImageSocket will connect again; the main socket is not touched.
	 */
	public void closeImageSocket() throws Exception {
		Log.info(CLASS_NAME, "close " + socketImage);
		if (socketImage != null){
			socketImage.shutdownInput();
			socketImage.shutdownOutput();
			outputStreamImage.close();
			inputStreamImage.close();
			socketImage.close();
			inputStreamImage = null;
			outputStreamImage = null;
			socketImage = null;
		}
		else {
			Log.info(CLASS_NAME, "Socket already closed!");
		}

	}

	/**
	 * Reads only what the image stream already has buffered, pausing 10 ms between reads so more
	 * data can arrive; openImageSocket must have run first, since the stream is null otherwise.
	 */
	public byte[] receiveImageEthernetBox() throws Exception {

		int chNum = 0;
		byte[] rxFromHost = new byte[INPUT_BUFFER_SIZE];
		// Holds the same lock as the main-socket methods, so image reads and command traffic do
		// not interleave.
		synchronized (getSynchronizedReader()) {
			while (inputStreamImage.available() > 0) {
				if (chNum >= rxFromHost.length)
					break;

				int numR = inputStreamImage.read(rxFromHost, chNum, rxFromHost.length - chNum);

				if (numR <= 0)
					break;
				chNum += numR;
				Thread.sleep(10);
			}
		}
		// Copies just the received bytes into an array of exact length; when nothing was read, the
		// shared empty array is returned.
		if (chNum > 0) {
			byte[] rx = new byte[chNum];
			System.arraycopy(rxFromHost, 0, rx, 0, chNum);
			return rx;
		} else
			return nullRx;
	}
	
	/**
	 * Removes the cache entry before closing, so getHHRSocket creates and opens a new instance for
	 * this line next time.
	 */
	@Override
	public void close() throws Exception {
		
		Log.info(CLASS_NAME, "close " + connectionLine + " " + socket);

		if (socket != null){
			connectionInUse.remove(connectionLine);
			socket.shutdownInput();
			socket.shutdownOutput();
			outputStream.close();
			inputStream.close();
			socket.close();
			inputStream = null;
			outputStream = null;
			socket = null;
		}
		 else {
                Log.info(CLASS_NAME, connectionLine +  " already closed!");
        }

	}

	/**
	 * Replaces the main socket with a new connection to the stored ip and port, only when a socket
	 * exists; the new socket is made without a connect timeout and stays out of the cache
	 * bookkeeping.
	 */
	public void reOpen() throws Exception {
		if(socket != null){
			socket.shutdownInput();
			socket.shutdownOutput();
			outputStream.close();
			inputStream.close();
			socket.close();
			inputStream = null;
			outputStream = null;
			socket = null;
			// If this connect fails, socket is already null, so the next open() builds the
			// connection again from the connection line.
			socket = new Socket(ip, Integer.parseInt(portS));
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			Thread.sleep(500);
			while (inputStream.available()> 0) {
				char c = (char) inputStream.read();
			}
		}
	}

	public InputStream getInputStream() {

		return inputStream;
	}

	public OutputStream getOutputStream() {

		return outputStream;
	}

	@Override
	public String toString() {

		return connectionLine;
	}

	/**
	 * Bytes that can be read now without blocking; fails if the main socket was closed, since the
	 * stream is then null.
	 */
	public int available() throws IOException {
		return inputStream.available();
	}

	/**
	 * Opens the connection if needed, then drops pending input. A budget of 100 ms gives
	 * 100,000,000 ns and the drain stops when that time runs out; any negative value drains
	 * everything currently available with no time limit.
	 */
	@Override
	public void clearRx(long msec) throws Exception {
		open();
		if(inputStream.available() == 0)
			return;
		if (msec >= 0) {
			// Milliseconds become nanoseconds so the budget can be compared with System.nanoTime
			// differences.
			long nano = msec * 1000000;
			long startTime = System.nanoTime();
			long timeElaps = 0;
			while (inputStream.available() > 0 && (nano - timeElaps) > 0) {
				char x = (char) inputStream.read();
				timeElaps = System.nanoTime() - startTime;
			}
			if ((nano - timeElaps) <= 0){
				Log.info(CLASS_NAME, "clearRx timed out");
			}
		} else {
			while (inputStream.available() > 0) {
				char c = (char) inputStream.read();
			}
		}
	}
	
	/**
	 * Besides sending, a command that contains "CETAP" is scanned for a port value, which is
	 * stored as "socketDevicePort" for getPort() and the discovery probe to read later. The reply
	 * is logged and then passed through SmartUtil.removeComment.
	 */
	@Override
	public String sendReceive(String cmd) throws Exception {

		if (cmd != null && cmd.length() > 0) {
			notifyLogEvent(cmd.getBytes(), 1);
			if (cmd.contains("CETAP")) {
                // A command may hold several comma-separated parts; each part that contains
                // "CETAP" is handled on its own.
                String[] commandList = cmd.split(",");
                for (int il = 0; il < commandList.length; il++) {
                    if (commandList[il].contains("CETAP")) {
                        // Takes everything after the first six characters of that part as the port
                        // value.
                        String port = commandList[il].substring(6);
                        // An even-length value other than five characters is read as hex pairs:
                        // "3132" becomes the characters 0x31 and 0x32, giving "12". A
                        // five-character value such as "12345", or any odd length, is saved as it
                        // is.
                        if (port.length() != 5 && port.length() % 2 == 0) {
                            StringBuilder output = new StringBuilder("");
                            for (int i = 0; i < port.length(); i += 2) {
                                String str = port.substring(i, i + 2);
                                output.append((char) Integer.parseInt(str, 16));
                            }
                            port = output.toString();
                        }
                        ARes.saveData("socketDevicePort", port);
                    }
                }
            }

		}

		// The framing and the wire exchange are done by _sendReceive.
		String rx = _sendReceive(cmd);
		if (rx != null) {
			notifyLogEvent(rx.getBytes(), 0);
		}

		rx = SmartUtil.removeComment(rx);
		return rx;
	}
	
	/**
	 * The retry count is ignored; this is exactly sendReceive(cmd).
	 */
	@Override
	public String sendReceive(String cmd, String retryNumber) throws Exception {

		return sendReceive(cmd);
	}

	/**
	 * Frames a command for the wire: when isMuseo() is true only a trailing carriage return is
	 * added, giving "$!\r" for "$!"; otherwise the command is wrapped, giving "\r$!\r".
	 */
	private String getCmdElab(String cmd){
		if(isMuseo()) {
			cmd += "\r";
		}
		else {
			cmd  = "\r" + cmd + "\r";			
		}
		return cmd;
	}

	/**
	 * Sends one framed command and returns one reply line, trimmed, with "" when there is no
	 * reply. Any failure outside the reply read closes the connection and rethrows, so the next
	 * call reconnects through open().
	 */
	public String _sendReceive(String cmd) throws Exception {
		
		open();
		// The whole drain, write and read runs under the shared reader lock, so no other method
		// can consume this command's reply.
		synchronized (getSynchronizedReader()) {
		
				String data = new String();
				boolean cmdSlowB = false;
		
				try {
					
					if (cmd != null && cmd.length() > 0) {
						
						// Chooses the slow read timeout when any slow-list substring occurs
						// anywhere in the command.
						for (String cmdSlow : cmdSlowList) {
							if(cmd.indexOf(cmdSlow) >= 0){
								cmdSlowB = true;
								break;
						}
					}
					
					// Drains stale input first, so the line read below belongs to this command.
					clearRx(-1);
					String cmdToSend = getCmdElab(cmd);
					
					if(cmdSlowB)
						Log.info(CLASS_NAME,"cmd send slow " + cmdToSend);
					else
						Log.info(CLASS_NAME,"cmd send: " + cmdToSend);
					
					// Each char is cast to a byte, which keeps only its low 8 bits; commands are
					// expected to be single-byte text.
					StringBuffer bufOut = new StringBuffer(cmdToSend);
					byte[] dataOut = new byte[bufOut.length()];
					for (int i = 0; i < bufOut.length(); i++)
						dataOut[i] = (byte) bufOut.charAt(i);
					outputStream.write(dataOut);
					outputStream.flush();
				}
				// Reply wait is 3000 ms, or 12000 ms for slow commands; the value stays set on the
				// socket after this method returns.
				int sTimeout = 3000;
				if(cmdSlowB){
					sTimeout = 3000 * 4;
				}
					
				// A null or empty command sends nothing, but the method still waits for and
				// returns one line from the device.
				socket.setSoTimeout(sTimeout);
				// Reads up to the next line end with the platform default charset; a timeout or
				// read error is swallowed and leaves the reply empty.
				ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
				try {
					int b;
					while ((b = inputStream.read()) != -1 && b != '\r' && b != '\n')
						lineBytes.write(b);
					// End of stream with nothing read becomes "".
					data = StringUtils.trimToEmpty(lineBytes.toString());
				} catch (Exception ex) {
					// a missing answer leaves the response empty
				}
				Log.info(CLASS_NAME,"tx: "+ cmd + " rx: "+ data +"[0x0D]");
				return data;
					
			} catch (Exception ex) {
				// Close before rethrowing so the cached entry is dropped and a later call starts
				// from a fresh socket.
				Log.info(CLASS_NAME,"exception on " + this);
				close();
				throw ex;
			}
		}
	}

	/**
	 * Writes a framed command without reading any reply; null or empty commands only make sure the
	 * connection is open.
	 */
	@Override
	public void send(String cmd) throws Exception {
		open();
		Log.info(CLASS_NAME,"send tx data:" + cmd);
		if (cmd != null && cmd.length() > 0)
			notifyLogEvent(cmd.getBytes(), 1);
		synchronized (getSynchronizedReader()) {
			try {
				if (cmd != null && cmd.length() > 0) {
					StringBuffer bufOut = new StringBuffer(getCmdElab(cmd));
					for (int i = 0; i < bufOut.length(); i++)
						outputStream.write(bufOut.charAt(i));
					outputStream.flush();
				}
			} catch (Exception ex) {
				throw ex;
			}
		}
	}

	/**
	 * Writes raw bytes unframed and unlogged, opening the connection first if needed.
	 */
	@Override
	public void sendBytes(byte b[]) throws Exception {
		open();
		synchronized (getSynchronizedReader()) {
				outputStream.write(b);
			}
		outputStream.flush();
	}

	/**
	 * Returns whatever bytes are available now, up to the 10 MiB buffer, or the shared empty array
	 * when none are.
	 */
	@Override
	public byte[] receive() throws Exception {
		open();
		
		int chNum = 0;
		byte[] rxFromHost = new byte[INPUT_BUFFER_SIZE];
		synchronized (getSynchronizedReader()) {
			long curTime = System.currentTimeMillis();
			// A probe for a dropped peer runs at most once every 500 ms, or at once if the clock
			// went backwards and the difference is negative.
			long timeSinceLastDisconnectCheck = curTime - lastDisconnectCheck;
			if(timeSinceLastDisconnectCheck > timeBetweenDisconnectChecks ||
				timeSinceLastDisconnectCheck < 0) {
				// It's been a while since last disconnect check. Checking if it is detected.
				lastDisconnectCheck = curTime;
				// The probe uses a 1 ms read timeout and always restores the caller's timeout in
				// the finally block, so _sendReceive settings survive it.
				int originalTimeout = socket.getSoTimeout();
				try {
					socket.setSoTimeout(1);
					while (chNum < rxFromHost.length) {
						int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length - chNum);
						// End of stream means the peer closed the connection, and it is reported
						// through setDetectedDisconnect(true); a read timeout just means there was
						// nothing more to read.
						if(numR == -1) {
							// The host was disconnected
							setDetectedDisconnect(true);
							break;
						} else if (numR == 0){
							// Received everything
							break;
						} else {
							chNum += numR;
							Thread.sleep(10);
						}
					}
				} catch (SocketTimeoutException st){
					// all good...
				} catch(Exception ex) {
					// can't confirm the connection is still good,
					// keep previous state and let an upper level command inform us
					Log.info(CLASS_NAME, "Exception in SSLSocketConnection:");
					Log.error(CLASS_NAME, ex.getMessage());
				} finally {
					socket.setSoTimeout(originalTimeout);
				}
			}
			// After the probe, keeps reading buffered bytes, with 10 ms pauses that let a burst
			// finish arriving, until nothing is left or the buffer is full.
			while (inputStream.available() > 0) {
				if (chNum >= rxFromHost.length)
					break;
				int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length - chNum);
				if (numR <= 0)
					break;
				chNum += numR;
				Thread.sleep(10);
				}
			}
		// Copies just the received bytes into an array of exact length.
		if (chNum > 0) {
			byte[] rx = new byte[chNum];
			System.arraycopy(rxFromHost, 0, rx, 0, chNum);
			return rx;
		} else
			return nullRx;
	}
	
	/**
	 * Same steps as receive() but with a 256-byte buffer and no pauses, so one call returns at
	 * most 256 bytes and returns quickly.
	 */
	@Override
	public byte[] receiveFast() throws Exception {
		open();
		
		int chNum = 0;
		byte[] rxFromHost = new byte[256];
		synchronized (getSynchronizedReader()) {
			long curTime = System.currentTimeMillis();
			long timeSinceLastDisconnectCheck = curTime - lastDisconnectCheck;
			if(timeSinceLastDisconnectCheck > timeBetweenDisconnectChecks ||
				timeSinceLastDisconnectCheck < 0) {
				// It's been a while since last disconnect check. Checking if it is detected.
				lastDisconnectCheck = curTime;
				int originalTimeout = socket.getSoTimeout();
				try {
					socket.setSoTimeout(1);
					while (chNum < rxFromHost.length) {
						int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length - chNum);
						if(numR == -1) {
							// The host was disconnected
							setDetectedDisconnect(true);
							break;
						} else if (numR == 0){
							// Received everything
							break;
						} else {
							chNum += numR;
						}
					}
				} catch (SocketTimeoutException st){
					// all good...
				} catch(Exception ex) {
					// can't confirm the connection is still good,
					// keep previous state and let an upper level command inform us
					Log.info(CLASS_NAME, "Exception in SSLSocketConnection:");
					Log.error(CLASS_NAME, ex.getMessage());
				} finally {
					socket.setSoTimeout(originalTimeout);
				}
			}
			while (inputStream.available() > 0) {
				if (chNum >= rxFromHost.length)
					break;
				int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length - chNum);
				if (numR <= 0)
					break;
				chNum += numR;
				}
			}
		if (chNum > 0) {
			byte[] rx = new byte[chNum];
			System.arraycopy(rxFromHost, 0, rx, 0, chNum);
			return rx;
		} else
			return nullRx;
	}

	/**
	 * Collects a whole image: reads until the 10 MiB buffer is full or 2000 ms pass with no new
	 * bytes available, and each read that returns data restarts that 2000 ms window.
	 */
	@Override
	public byte[] receiveImage() throws Exception {
		open();

		int chNum = 0;
		byte[] rxFromHost = new byte[INPUT_BUFFER_SIZE];
		synchronized (getSynchronizedReader()) {
			long time = System.currentTimeMillis();
			Log.info(CLASS_NAME, "start receiveImage");
			while (chNum < rxFromHost.length) {
				// Only calls read when bytes are already available, so the stream never blocks
				// here and the idle timer stays accurate.
				if (inputStream.available() > 0) {
					int numR = inputStream.read(rxFromHost, chNum, rxFromHost.length - chNum);
					chNum += numR;
					time = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - time > 2000) {
					break;
				}
			}
		}
		Log.info(CLASS_NAME,"receiveFast chNum: " + chNum);
		if (chNum > 0) {
			byte[] rx = new byte[chNum];
			System.arraycopy(rxFromHost, 0, rx, 0, chNum);
			return rx;
		} else
			return nullRx;
	}

	/**
	 * Drains input and sends within one time budget, then polls receiveFast until the budget is
	 * spent. It returns the first non-empty chunk, which may be only part of the reply (at most
	 * 256 bytes), or null on timeout.
	 */
	@Override
	public byte[] sendReceive(byte[] cmd, long msec) throws Exception {
		long nano = msec * 1000000;
		long startTime = System.nanoTime();
		long timeElaps = 0;
		// The time taken by the drain counts against the same budget, so a slow drain leaves less
		// time for the reply.
		clearRx(msec);
		sendBytes(cmd);

		timeElaps = System.nanoTime() - startTime;
		while ((nano - timeElaps) > 0) {
			byte b[] = receiveFast();
			if (b.length > 0) {
				notifyLogEvent(b, 0);
				return b;
			}

			timeElaps = System.nanoTime() - startTime;
		}
		return null;
	}

	/**
	 * Sends three carriage returns and then the connect text, each through sendReceive, then binds
	 * the transfer helper to the current streams; sendReceiveXM1K and receiveXM1K need this to
	 * have run first.
	 */
	@Override
	public void startXM1K() throws Exception {
		Log.info(CLASS_NAME,"start XM1K");
		sendReceive("\r\r\r");
		String rx = sendReceive(XMODEM_CONN);
		Log.info(CLASS_NAME,"rx start XM1K: " + rx);
		xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
	}

	/**
	 * Binds the transfer helper without sending any connect command.
	 */
	public void startXM1KMuseo2D() throws Exception {
		xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
	}

	/**
	 * Sends the disconnect text and drops the helper, so transfer calls afterwards throw
	 * NullPointerException until a start method runs again.
	 */
	@Override
	public void stopXM1K() throws Exception {
		Log.info(CLASS_NAME,"end XM1K");
		String rx = sendReceive(XMODEM_DISC);
		Log.info(CLASS_NAME,"rx end XM1K: " + rx);
		xModem1K = null;
	}

	
	//xmodem read
	@Override
	public byte[] sendReceiveXM1K(String cmd,
			ProgressMonitorInterface _monitor) throws Exception {
		// Requires a prior start call; the monitor is attached only for this one transfer and
		// detached afterwards.
		xModem1K.setMonitor(_monitor);
		Log.info(CLASS_NAME,"read XM1K: " + cmd);
		xModem1K.send(cmd);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		return dataOutputStream.toByteArray();
	}

	/**
	 * Receives a transfer without sending a command first; the helper must already exist.
	 */
	public byte[] receiveXM1K(ProgressMonitorInterface _monitor)
			throws Exception {
		xModem1K.setMonitor(_monitor);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		return dataOutputStream.toByteArray();
	}

	/**
	 * Unlike receiveXM1K, builds the transfer helper on demand, so it works without a start call.
	 */
	public byte[] receiveXM1K2(ProgressMonitorInterface _monitor)
			throws Exception {
		if (xModem1K == null) {
			xModem1K = new HHRXModem1K(getInputStream(), getOutputStream());
		}
		xModem1K.setMonitor(_monitor);
		ByteArrayOutputStream dataOutputStream = xModem1K.receive();
		xModem1K.setMonitor(null);
		return dataOutputStream.toByteArray();
	}

	@Override
	public String getConnName() {
		return connectionLine;
	}

	@Override
	public boolean isSocket() {
		return true;
	}


	//***************Servizi***************
	public static int getPort(){
			// Port saved by sendReceive from a CETAP command, falling back to 1959 when none was
			// saved.
			return ARes.getInt("socketDevicePort", 1959);
	}

	public static String getConnectionLineByIp(String ip) {
		if(ip.contains("_port_")) {
			int startPortIndex = ip.indexOf("_port_");
			return CONN_NAME+":"+ip.substring(0, startPortIndex)+":"+ip.substring(startPortIndex+6, ip.length());
		}
		return CONN_NAME+":"+ip+":"+getPort();
	}

	public static String getConnectionLineByIpAndPortNumber(String ip, String portNumber) {
		if(ip.contains("_port_")) {
			int startPortIndex = ip.indexOf("_port_");
			return CONN_NAME+":"+ip.substring(0, startPortIndex)+":"+ip.substring(startPortIndex+6, ip.length());
		}
		if(ip.contains(":")){
			int startPortIndex = ip.indexOf(":");
			return CONN_NAME+":"+ip.substring(0, startPortIndex)+ip.substring(startPortIndex, ip.length());
		}

		return CONN_NAME+":"+ip+":"+portNumber;
	}

	public static String getIpByConnectionLine(String connectionLine) {
		// connectionLine is of form connection_type:ip:port
		String[] parts = connectionLine.split(":");
		if (parts.length == 3) {
			return parts[1] + "_port_" + parts[2];
		}

		Log.info(CLASS_NAME, "Expected three parts separated by ':'. Got: " + connectionLine);
		return null;
	}

	/**
	 * Starts an AddpClient search that reports devices on a callback, adding each found IP to the
	 * caller's list; the method returns before the search finishes, so the list grows later and
	 * the caller must allow for that.
	 */
	public static void searchASync(final List<String> list) {
		AddpClient client = new AddpClient();
		client.SearchForDevicesAsync(new DeviceFoundListener() {
			@Override
			public void onFound(String name, AddpDevice device) {

				Log.info(CLASS_NAME,"\n----------\n" + device);
				list.add(device.getIPAddress().toString());
				Log.info(CLASS_NAME,"\n  ---------> IP_ADDRESS: " + device.getIPAddress().toString());
			}

			@Override
			public void onSearchComplete() {
				Log.info(CLASS_NAME,"end search Async");
			}

		});
	}

	/**
	 * Cuts a list entry of the form "ip - mac - name" down to the IP. An entry without " - ", or
	 * one starting with it, is returned unchanged.
	 */
	public static String getIp(String item){
		int index = item.indexOf(" - ");
		if(index > 0){
			item = item.substring(0, index);
		}
		return item;
	}

	/**
	 * Blocking AddpClient search; each device becomes "ip - mac - name" in the list and its IP is
	 * mapped to its MAC in mapIPpAndMacAddress.
	 */
	public static void searchSyncByTCPSocket(List<String> list) {
		//get device using AddpClient
		Log.info(CLASS_NAME,"\n----------\n" + "Start Search for Ethernet Device");
		AddpClient client = new AddpClient();
		Boolean found = client.SearchForDevices();
		if(found){
			for (String key : client.getDevices().keySet()) {
				String name = client.getDevices().get(key).getHardwareName();
				String ip = client.getDevices().get(key).getIPAddress().toString();
				String mac = client.getDevices().get(key).getMAC().toString();
				name = StringUtils.trimToEmpty(name);
				mac = StringUtils.trimToEmpty(mac);
				list.add(ip + " - " + mac + " - " + name);
				mapIPpAndMacAddress.put(ip,mac);
			}
		}
	}

	/**
	 * Runs UDP discovery on every local interface. Any exception ends the whole scan after
	 * logging, so the list may hold only part of the results.
	 */
	public static void searchSyncByUDPSocket(List<String> list) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface n = interfaces.nextElement();
				byte[] macAddress = n.getHardwareAddress();
				// Outside Linux, interfaces whose MAC starts with one of the prefixes listed in
				// isVirtualMachineMac are skipped.
				if(!MainClass.currentOs.equals("Linux")) {
					if (isVirtualMachineMac(macAddress)) {
						continue;
					}
				}
				Enumeration<?> addresses = n.getInetAddresses();
				InetAddress lastRefIp = null;
				int startIpListLength = list.size();
				while (addresses.hasMoreElements()) {
					InetAddress ip = (InetAddress) addresses.nextElement();
					Log.info(CLASS_NAME,"udpSocketResearch::ipAddress = " + ip.getHostAddress());
					if (validate(ip.getHostAddress()) && ip.isLoopbackAddress() == discoveryOnLoopback()) {
						lastRefIp = ip;
						searchDeviceByNP40Subservice1(list, ip);
					}
				}
				int endIpListLength = list.size();
				// When no address on this interface added any entry, the second subservice is
				// tried once with the interface MAC and the last address that qualified.
				if (endIpListLength-startIpListLength <= 0
						&& lastRefIp != null){
					Log.info(CLASS_NAME,"udpSocketResearch::lastRefIp = " + lastRefIp.getHostAddress());
					searchDeviceByNP40Subservice2(list, macAddress, lastRefIp);
				}
			}
		} catch (Exception x) {
			Log.info(CLASS_NAME,"\n  ---------> Scan socket error " + x.toString());
		}
	}


	/**
	 * Follows up a UDP hit with TCP: connects on the saved device port, reads identification, adds
	 * an entry, then asks the device for its own port and host name and, if a port came back,
	 * identifies the device again on that port. Every error is logged and stops the probe.
	 */
	private static void searchDeviceByIpAfterExcuteNP40Subservice(List<String> list, String macAddress, String ip){
		Connection connBobolinkPort = null;
		Connection connDevicePort = null;
		try {
			// Same key and 1959 fallback as getPort().
			int bobolinkPort = ARes.getInt("socketDevicePort", 1959);
			String devicePort = null;
			connBobolinkPort = Connection.get("ETHERNET:" + ip + ":" + bobolinkPort, false);
			if (connBobolinkPort != null) {
				connBobolinkPort.setConnectionLine("ETHERNET:" + ip + ":" + bobolinkPort);
			}
			String idConnBobolinkPort = null;
			try {
				// A failed identification ends the probe for this address with no entry added.
				idConnBobolinkPort = Connection.readIdentification(connBobolinkPort);
			} catch (Exception ex) {
				Log.info(CLASS_NAME, "---------> Exception on readIdentification for idConnBobolinkPort: " + ex.toString());
				return;
			}

			Log.info(CLASS_NAME, "idConnBobolinkPort: " + idConnBobolinkPort);

			if (idConnBobolinkPort != null){
				// Adds "subservice1:ip_port_N - firstword", where firstword is the identification
				// up to its first space; an identification with no space makes substring throw,
				// and the outer catch then ends the probe.
				list.add(NP40ProtocolParameter.constSubservice1 + ":" + ip + "_port_" + bobolinkPort + " - " + idConnBobolinkPort.substring(0, idConnBobolinkPort.indexOf(" ")));
				mapIPpAndMacAddress.put(ip, macAddress);

				//Device port search
				String receive = connBobolinkPort.sendReceive("$S");
				// The port and host-name queries are sent only when the reply to "$S" contains
				// "$>"; "$s" is sent after them.
				Log.info(CLASS_NAME, "response for $S: " + receive);

				if (receive.contains("$>")) {
					receive = connBobolinkPort.sendReceive("$cETDP");
					Log.info(CLASS_NAME, "response for $cETDP: " + receive);
					// decode a hex-encoded device port
					if (receive.contains("$>")) {
						 // Drops the first two characters of the reply and decodes the rest with
						 // the same hex rule as sendReceive: an even length other than five is
						 // read as hex pairs.
						 devicePort = receive.substring(2);
						if (devicePort.length() != 5 && devicePort.length() % 2 == 0) {
							StringBuilder output = new StringBuilder("");
							for (int i = 0; i < devicePort.length(); i += 2) {
								String str = devicePort.substring(i, i + 2);
								output.append((char) Integer.parseInt(str, 16));
							}
							devicePort = output.toString();
						}
					}
					String receiveHostName = connBobolinkPort.sendReceive("$cETHN");
					Log.info(CLASS_NAME, "response for $cETHN: " + receiveHostName);
					if (receiveHostName != null && receiveHostName.contains("$>")) {
						String hostNameHex = receiveHostName.substring(2);
						if (hostNameHex != null && !hostNameHex.isEmpty()) {
							// Trailing "00" pairs are stripped before decoding, so "41420000"
							// gives "4142" and then "AB".
							String hostNameHexTrimEnd = removeSuffix(hostNameHex, "00");
							String hostNameAscii = hexToAscii(hostNameHexTrimEnd);
							if (hostNameAscii != null && !hostNameAscii.isEmpty()) {
								mapHostName.put(ip, hostNameAscii);
							}
						}
					}

					receive = connBobolinkPort.sendReceive("$s");
					Log.info(CLASS_NAME, "response for $s: " + receive);
				}

			}

			if(connBobolinkPort != null){
				connBobolinkPort.close();
			}

			// devicePort stays null unless the $cETDP reply held "$>", so the second
			// identification runs only in that case.
			if(devicePort != null){
				connDevicePort = Connection.get("ETHERNET:" + ip + ":" + devicePort, false);
				if (connDevicePort != null) {
					connDevicePort.setConnectionLine("ETHERNET:" + ip + ":" + devicePort);
				}
				// A failure here is not caught locally; the outer catch logs it, and the first
				// entry added above remains in the list.
				String idConnDevicePort = Connection.readIdentification(connDevicePort);

				if (idConnDevicePort != null){
					list.add(NP40ProtocolParameter.constSubservice1 + ":" + ip + "_port_" + devicePort + " - " + idConnDevicePort.substring(0, idConnDevicePort.indexOf(" ")));
				}

				if(connDevicePort != null){
					connDevicePort.close();
				}
			}

		}catch (Exception ex){
			Log.info(CLASS_NAME, "---------> Exception on searchDeviceByIpAfterExcuteNP40Subservice: " + ex.toString());
			closeProbeConnection(connBobolinkPort);
			closeProbeConnection(connDevicePort);
		}
	}

	private static void closeProbeConnection(Connection conn) {
		if (conn == null)
			return;
		try {
			conn.close();
		} catch (Exception ex) {
			Log.info(CLASS_NAME, "---------> Exception on probe connection close: " + ex.toString());
		}
	}

	/**
	 * Binds UDP port 505 on the given local address, broadcasts a text search to port 50555, and
	 * handles only the first reply that arrives within one second. A reply containing
	 * "MSGID=Hello" is split into key=value pairs, and its IP goes on to the TCP probe.
	 */
	private static void searchDeviceByNP40Subservice1(List<String> list, InetAddress ipAddress) {
		DatagramSocket clientSocket = null;
		try {
			clientSocket = new DatagramSocket(505, ipAddress);
			String psDiscoverSearch = "DISCOPEN=1;MSGSEQ=1;MSGID=Search;CLIENTNAME=Aladdin;ANSWERPORT=505;DISCCLOSE=SingleSeg;";

			Log.info(CLASS_NAME,"[searchDeviceByNP40Subservice1] sent --> " + psDiscoverSearch);
			byte[] dataOut = new byte[psDiscoverSearch.length()];
			for (int i = 0; i < psDiscoverSearch.length(); i++)
				dataOut[i] = (byte) psDiscoverSearch.charAt(i);

			// The search text is converted one char to one byte in the same way as commands in
			// _sendReceive.
			DatagramPacket sendPacket = new DatagramPacket(dataOut, dataOut.length, InetAddress.getByName(DISCOVERY_ADDRESS), 50555);
			clientSocket.send(sendPacket);
			clientSocket.setBroadcast(true);
			Thread.sleep(500);

			byte[] receiveData = new byte[1024];
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			clientSocket.setSoTimeout(1000);
			// Throws after 1000 ms with no reply; the catch logs it and the finally block closes
			// the socket.
			clientSocket.receive(receivePacket);
			String answer = new String(receivePacket.getData());

			Log.info(CLASS_NAME,"[searchDeviceByNP40Subservice1] recv <-- " + answer);

			// Reads FAMNAME, MAC and IP from pairs separated by ';'; a key present with no value
			// gives an empty string.
			if (answer.contains("MSGID=Hello")){
				String[] splittedpairs = answer.split(";");
				String name = "";
				String mac = "";
				String ip = "";
				for(String token : splittedpairs) {
					String[] field =  token.split("=");

					if (field[0].contentEquals("FAMNAME")) {
						if (field.length < 2) name = "";
						else name = field[1];
					}

					else if (field[0].contentEquals("MAC")) {
						if (field.length < 2) mac = "";
						else mac = field[1];
					}

					else if (field[0].contentEquals("IP")) {
						if (field.length < 2) ip = "";
						else ip = field[1];
					}
				}

				clientSocket.close();

				// Addresses that appear as a substring in any entry of mConnectionsInFWU are not
				// probed.
				boolean addIp = true;
				if(!DeviceConnectionDetectAndMonitor.mConnectionsInFWU.isEmpty()){
					// currently updating the device
					for (int i = 0; i < DeviceConnectionDetectAndMonitor.mConnectionsInFWU.size(); i++){
						if (DeviceConnectionDetectAndMonitor.mConnectionsInFWU.get(i).contains(ip)){
							addIp = false;
							break;
						}
					}

				} else {
					addIp = true;
				}

				if (addIp) {
					searchDeviceByIpAfterExcuteNP40Subservice(list, mac, ip);
				}
			}

		} catch (Exception ex) {
			//N.B.  We wish to silence this
			Log.info(CLASS_NAME,"---------> Exception on searchDeviceWithIpaddress: " + ex.toString());
		} finally {
			if (clientSocket != null){
				clientSocket.close();
				clientSocket = null;
			}
		}
	}

	/**
	 * Second discovery path using binary requests built by NP40ProtocolParameter; replies are
	 * decoded by processSub2DiscoveryRep. Found devices with an IP go through the TCP probe, and
	 * otherwise the module description itself is listed.
	 */
	private static void searchDeviceByNP40Subservice2(List<String> list, byte[] macAddress, InetAddress ipAddress) {
		int startIpListLength = list.size();
		DatagramSocket clientSocket = null;
		DatagramSocket clientSocketReceive = null; // port 3250

		try {
			boolean discoveredByHms = false;
			NP40ProtocolParameter protocolParameter = new NP40ProtocolParameter(ipAddress);

			if (MainClass.currentOs.equals("Linux")) {
				clientSocket = new DatagramSocket(3251, ipAddress);
				clientSocketReceive = new DatagramSocket(3250, InetAddress.getByName("0.0.0.0"));
			} else {
				clientSocket = new DatagramSocket(3250, ipAddress);
			}
			// The second request carries the interface MAC that was passed in.
			byte[] firstRequest = protocolParameter.getSub2DiscoveryFirstReq();
			byte[] secondRequest = protocolParameter.getSub2DiscoverySecondReq(macAddress);
			// Up to five rounds are made, repeating only while no device is found; the first
			// receive timeout throws out of both loops into the catch, which ends the search.
			int iRetry = 5;
			String recvDataString = "";
			do {
				if (MainClass.currentOs.equals("Linux")) {
					clientSocketReceive.setSoTimeout(1000);
					clientSocketReceive.setBroadcast(true);
				}

				DatagramPacket sendPacket = new DatagramPacket(firstRequest, firstRequest.length, InetAddress.getByName(DISCOVERY_ADDRESS), 3250);
				clientSocket.send(sendPacket);
				clientSocket.setSoTimeout(1000);
				clientSocket.setBroadcast(true);

				sendPacket = new DatagramPacket(secondRequest, secondRequest.length, InetAddress.getByName(DISCOVERY_ADDRESS), 3250);
				clientSocket.send(sendPacket);
				clientSocket.setSoTimeout(1000);
				clientSocket.setBroadcast(true);
				// Each round sends both requests, then waits one second before reading replies.
				Thread.sleep(1000);

				// Reads every reply of this round; the loop ends only on an empty packet or on the
				// exception thrown by a receive timeout.
				while (true) {
					byte[] recvBuffer = new byte[1024];
					DatagramPacket receivePacket = new DatagramPacket(recvBuffer, recvBuffer.length);
					if (MainClass.currentOs.equals("Linux")) {
						clientSocketReceive.receive(receivePacket);
					} else {
						clientSocket.receive(receivePacket);
					}

					if (receivePacket.getLength() <= 0) break;

					byte[] recvDataBytes = receivePacket.getData();
					recvDataString = new String(recvDataBytes);
					Log.info(CLASS_NAME,"---------> Search Bobolink device without ipaddress. answer = " + recvDataString + "[ " + HexUtil.toHexString(recvDataBytes) + " ]");

					//Discovery First Request
					if (HexUtil.toHexString(recvDataBytes).contains(HexUtil.toHexString(firstRequest))) {
						// Our own broadcasts come back on the same port; packets whose hex
						// contains a request's hex are skipped as echoes.
						Log.info(CLASS_NAME,"---------> Continue with answer is psDiscoverSearch_1");
						continue;
					}

					//Discovery Second Request
					if (HexUtil.toHexString(recvDataBytes).contains(HexUtil.toHexString(secondRequest))) {
						Log.info(CLASS_NAME,"---------> Continue with answer is psDiscoverSearch_2");
						continue;
					}

					// A reply counts as found when the parameter object accepts it for this MAC;
					// the decoded fields are then read through getModuleDescription().
					discoveredByHms = protocolParameter.processSub2DiscoveryRep(recvDataBytes, macAddress);
					if (discoveredByHms) {
						boolean addIp = true;

						Log.info(CLASS_NAME,"---------> Bobolink device is found: " + protocolParameter.getModuleDescription());
						startIpListLength = list.size();
						// Only descriptions containing "IP=" are parsed, using the same
						// FAMNAME/MAC/IP pairs as the first subservice.
						if (protocolParameter.getModuleDescription().contains("IP=")){
							String[] splittedpairs = protocolParameter.getModuleDescription().split(";");
							String name = "";
							String mac = "";
							String ip = "";
							for(String token : splittedpairs) {
								String[] field =  token.split("=");

								if (field[0].contentEquals("FAMNAME")) {
									if (field.length < 2) name = "";
									else name = field[1];
								}

								else if (field[0].contentEquals("MAC")) {
									if (field.length < 2) mac = "";
									else mac = field[1];
								}

								else if (field[0].contentEquals("IP")) {
									if (field.length < 2) ip = "";
									else ip = field[1];

									// With an empty IP, the description is listed only when at
									// least one decoded field is non-blank, and pair parsing stops
									// either way.
									if(ip.isEmpty()){

										// All decoded fields blank means an empty reply, which is
										// dropped.
										if(protocolParameter.subService.trim().isEmpty() && protocolParameter.deviceName.trim().isEmpty() &&
												protocolParameter.familyName.trim().isEmpty() && protocolParameter.modelName.trim().isEmpty() &&
												protocolParameter.serialNumber.trim().isEmpty() && protocolParameter.MACaddr.trim().isEmpty() &&
												protocolParameter.DHCP.trim().isEmpty() && protocolParameter.IPaddr.trim().isEmpty() &&
												protocolParameter.SNaddr.trim().isEmpty() && protocolParameter.GWaddr.trim().isEmpty() &&
												protocolParameter.DNS1addr.trim().isEmpty() && protocolParameter.DNS2addr.trim().isEmpty() &&
												protocolParameter.stationName.trim().isEmpty() && protocolParameter.stationType.trim().isEmpty()){

											break;
										} else {
											list.add(NP40ProtocolParameter.constSubservice2 + ":" + protocolParameter.getModuleDescription());
											break;
										}
									}
								}
							}

							// Addresses found in mConnectionsInFWU, and an empty IP, skip the TCP probe.
							if (ip.isEmpty()) {
								addIp = false;
							} else if(!DeviceConnectionDetectAndMonitor.mConnectionsInFWU.isEmpty()){
								// currently updating the device
								for (int i = 0; i < DeviceConnectionDetectAndMonitor.mConnectionsInFWU.size(); i++){
									if (DeviceConnectionDetectAndMonitor.mConnectionsInFWU.get(i).contains(ip)){
										addIp = false;
										break;
									}
								}

							} else {
								addIp = true;
							}

							if (addIp) {
								searchDeviceByIpAfterExcuteNP40Subservice(list, mac, ip);
							}
						}
						// When the TCP probe or the empty-IP case added nothing, the raw
						// description is listed so the device still shows up; a skipped address
						// adds nothing and resets addIp for the next reply.
						if (addIp){
							int endIpListLength = list.size();
							if (endIpListLength-startIpListLength <= 0) {

								list.add(NP40ProtocolParameter.constSubservice2 + ":" + protocolParameter.getModuleDescription());
							}
						} else {
							addIp = true;
						}
					}
				}

			} while (!discoveredByHms && --iRetry > 0);

		} catch (Exception ex) {
			//N.B.  We wish to silence this
			Log.info(CLASS_NAME,"---------> Exception on searchDeviceWithoutIpaddress: " + ex.toString());
		} finally {
			if (clientSocket != null){
				clientSocket.close();
				clientSocket = null;
			}
			if (clientSocketReceive != null){
				clientSocketReceive.close();
				clientSocketReceive = null;
			}
		}
	}

	/**
	 * Static, so the JmDNS instances created here persist across calls and are reused by later
	 * searches.
	 */
	private static List<JmDNS> jmdnsList = new ArrayList<JmDNS>();
	/**
	 * Prevents a second JmDNS instance on a local address that already has one.
	 */
	private static boolean inJmdnsList(InetAddress inet) throws IOException {
		for(JmDNS j : jmdnsList)
			if(j.getInetAddress().equals(inet))
				return true;
		return false;
	}

	/**
	 * Uses mDNS on every active, non-loopback interface. SSH services become "ip_port_24959" list
	 * entries when their IP is in ipWhitelist, and the second service type becomes DeviceId
	 * entries in mDNSFRSList. Addresses found in mConnectionsInFWU are left out of both lists.
	 */
	public static void searchDeviceByMDNS(List<String> list, List<DeviceId> mDNSFRSList) {
		try {
			List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface ni : nis) {

				try{

					// An error on one interface is logged and the loop moves to the next
					// interface.
					if (ni.isUp() && ni.isLoopback() == discoveryOnLoopback() && ni.getInetAddresses().hasMoreElements()) {

						// On Linux every address on the interface gets its own instance; elsewhere
						// only the first address of each interface does.
						if (System.getProperty("os.name").toLowerCase().contains("linux")){
							//IMPORTANT: on Linux we may have multiple ip addresses on one network interface, and jmdns
							//can only watch one such address. So we iterate over the ip addresses and create a separate jmdns for each one.

							Enumeration<InetAddress> inets = ni.getInetAddresses();
							while(inets.hasMoreElements()) {
								InetAddress localAddress = inets.nextElement();
								if(!inJmdnsList(localAddress)) {
									jmdnsList.add(JmDNS.create(localAddress));
									Log.info(CLASS_NAME, localAddress + " jmdns listener added");
								}
							}
						}
						else {
							InetAddress localAddress = ni.getInetAddresses().nextElement();
							if(!inJmdnsList(localAddress)) {
								//Now start a mDNS service that will discover all devices broadcasting services on local subnet.
								jmdnsList.add(JmDNS.create(localAddress));
								Log.info(CLASS_NAME, localAddress + " jmdns listener added");
							}
						}
					}
				}
				catch(Exception ex){
					Log.info(CLASS_NAME, "Exception when creating jmdns listener for network interface: " + ni.getDisplayName() );
					Log.error(CLASS_NAME, ex.getMessage());
				}
			}

			// TODO: Do we want to listen for device disconnect?
			// TODO: We don't have to, but if we add listeners
			// for device disconnect then we should listen indefinitely
			for(JmDNS jmdns : jmdnsList){
				String sshServiceType = "_ssh._tcp.local.";
				String datalogicServiceType = "_datalogicscanner._tcp.local.";
				String portNumber = "24959";
				ServiceInfo[] datalogicServices = jmdns.list(datalogicServiceType, 1000);
				ServiceInfo[] sshServices = jmdns.list(sshServiceType, 1000);

				for (ServiceInfo si : sshServices) {
					for(Inet4Address address : si.getInet4Addresses()) {
						// add to list
						String addressStr = address.getHostAddress();
						// Only IPs in ipWhitelist are listed; the others are logged and skipped.
						if(ipWhitelist.contains(addressStr)) {
							String s = addressStr + "_port_" + portNumber;

							boolean addIp = true;
							if(!DeviceConnectionDetectAndMonitor.mConnectionsInFWU.isEmpty()){
								// currently updating the device
								for (int i = 0; i < DeviceConnectionDetectAndMonitor.mConnectionsInFWU.size(); i++){
									if (DeviceConnectionDetectAndMonitor.mConnectionsInFWU.get(i).contains(addressStr)){
										addIp = false;
										break;
									}
								}

							} else {
								addIp = true;
							}
							if(addIp){
								list.add(s);
							}
						}
						else {
							Log.info(CLASS_NAME, "Skipping device with ip address: " + addressStr + " because it is not in whitelist.");
						}
					}
				}

				for (ServiceInfo si : datalogicServices) {
					if(si.getInet4Addresses().length > 0) {

						for(Inet4Address address : si.getInet4Addresses()) {
							String addressStr = address.getHostAddress();
							// add to list
							String hwid = si.getPropertyString("hardware_id");
							// hardware_id is mapped to a scanner type and then to model text
							// through FRSScannerTypes; an unknown id gives a null model and the
							// service is skipped.
							Byte scannerType = FRSScannerTypes.hwidToScannerType.get(hwid);
							String model = FRSScannerTypes.scannerTypeToText.get(scannerType);
							String swRelease = si.getPropertyString("application_version");

							// Both model and application_version are needed; device_id and
							// serial_no are added when present.
							if(model != null && swRelease != null) {
								DeviceId id = new DeviceId(model, swRelease, null);
								id.setFRS(true);
								id.setConnectionLine("ETHERNET:" + address.getHostAddress() + ":" + portNumber);

								String uniqueDeviceId = si.getPropertyString("device_id");
								if(uniqueDeviceId != null) {
									id.setId(uniqueDeviceId);
								}
								String serialNo = si.getPropertyString("serial_no");
								if(serialNo != null) {
									id.setSerialNumber(serialNo);
								}


								boolean addId = true;
								if(!DeviceConnectionDetectAndMonitor.mConnectionsInFWU.isEmpty()){
									// currently updating the device
									for (int i = 0; i < DeviceConnectionDetectAndMonitor.mConnectionsInFWU.size(); i++){
										if (DeviceConnectionDetectAndMonitor.mConnectionsInFWU.get(i).contains(addressStr)){
											addId = false;
											break;
										}
									}

								} else {
									addId = true;
								}
								if(addId){
									mDNSFRSList.add(id);
								}
							} else {
								Log.info(CLASS_NAME, "Unable to get model and swRelease for detected mDNS service:");
								Log.info(CLASS_NAME, si.getNiceTextString());
							}
						}
					}
					else {
						Log.info(CLASS_NAME, "Failed to get IP for service: " + si.getNiceTextString());
					}
				}
			}

		}
		catch(Exception ex) {
			Log.info(CLASS_NAME, "---------> Exception on mDNS searchDeviceWithoutIpaddress: " + ex.toString());
		}
	}

	/**
	 * Applies configuration with a two-step broadcast exchange on port 3250, bound to
	 * protocolParameter.ipLocalHost. It returns true only when the final reply passes
	 * validateSub2ConfigureLastRep; timeouts, a wrong reply length or an invalid reply give false.
	 */
	public static boolean configureDeviceByNP40Subservice2(NP40ProtocolParameter protocolParameter) {
		DatagramSocket clientSocket = null; // port 3250
		try {
			InetAddress ipEndPoint = InetAddress.getByName(protocolParameter.ipLocalHost);
			clientSocket = new DatagramSocket(3250, ipEndPoint);

			// The first request comes from the parameter object; the second request is built from
			// the device's reply to it.
			byte[] firstRequest = protocolParameter.getSub2ConfigureFirstReq();
			DatagramPacket sendPacket = new DatagramPacket(firstRequest, firstRequest.length, InetAddress.getByName(DISCOVERY_ADDRESS), 3250);
			clientSocket.send(sendPacket);
			clientSocket.setSoTimeout(500);
			clientSocket.setBroadcast(true);
			Thread.sleep(500);

			Log.info(CLASS_NAME,"---------> configureDeviceByUDPPacket sent first message.");
			int iRetry1 = 5;
			int iRetry2 = 5;
			// Starting from 5 with a pre-decrement, this loop runs at most 4 times (4, 3, 2, 1);
			// the inner loop is limited the same way. A 500 ms receive timeout throws into the
			// catch, which returns false.
			while (--iRetry1 > 0){
				byte[] recvBuffer = new byte[1024];
				DatagramPacket receivePacket = new DatagramPacket(recvBuffer, recvBuffer.length);
				clientSocket.receive(receivePacket);

				int recvLen = receivePacket.getLength();
				Log.info(CLASS_NAME,"---------> configureDeviceByUDPPacket: recvLen = " + recvLen);
				if (recvLen <= 0) break;

				byte[] recvDataBytes = receivePacket.getData();
				if (HexUtil.toHexString(recvDataBytes).contains(HexUtil.toHexString(firstRequest))) {
					Log.info(CLASS_NAME,"---------> configureDeviceByUDPPacket filtered first message: " + HexUtil.toHexString(recvDataBytes));
					continue;
				}
				// Any reply that is not an echo must be exactly 23 bytes long to continue.
				if (recvLen != 23) {
					Log.info(CLASS_NAME,"---------> configureDeviceByUDPPacket unexpected message length: " + HexUtil.toHexString(recvDataBytes));
					return false;
				}

				// Built from the whole receive buffer, whose bytes past the 23 received ones were
				// left zero.
				byte[] secondRequest = protocolParameter.getSub2ConfigureSecondReq(recvDataBytes);
				sendPacket = new DatagramPacket(secondRequest, secondRequest.length, InetAddress.getByName(DISCOVERY_ADDRESS), 3250);
				clientSocket.send(sendPacket);
				clientSocket.setSoTimeout(500);
				clientSocket.setBroadcast(true);
				Thread.sleep(500);

				Log.info(CLASS_NAME,"---------> configureDeviceByUDPPacket sent second message.");
				// Skips echoes of the second request; the first other reply decides the result.
				while (--iRetry2 > 0){
					byte[] recvBuffer2 = new byte[1024];
					DatagramPacket receivePacket2 = new DatagramPacket(recvBuffer2, recvBuffer.length);
					clientSocket.receive(receivePacket2);

					recvLen = receivePacket2.getLength();
					if (recvLen <= 0) break;

					byte[] recvDataBytes2 = receivePacket2.getData();
					if (HexUtil.toHexString(recvDataBytes2).contains(HexUtil.toHexString(secondRequest))) {
						Log.info(CLASS_NAME,"---------> configureDeviceByUDPPacket filtered second message: " + HexUtil.toHexString(recvDataBytes2));
						continue;
					}

					boolean validated = protocolParameter.validateSub2ConfigureLastRep(recvDataBytes2);
					if (validated){
						Log.info(CLASS_NAME,"---------> Configuration Applied Successfully");
						return true;
					} else {
						Log.info(CLASS_NAME,"---------> Response message is NOT valid.");
						break;
					}
				}
				break;
			}
			// Reached when the first phase runs out of attempts or the second phase breaks without
			// a valid reply.
			Log.info(CLASS_NAME,"---------> Cannot Apply the Configuration");
			return false;
		} catch (Exception ex) {
			Log.info(CLASS_NAME,"---------> Exception on configureDeviceByUDPPacket: " + ex.toString());
			return false;
		} finally {
			if (clientSocket != null){
				clientSocket.close();
				clientSocket = null;
			}
		}
	}

	/**
	 * Compares the first three bytes of the MAC with a fixed prefix table; null gives false.
	 * Interfaces that match are skipped by the UDP search outside Linux.
	 */
	public static boolean isVirtualMachineMac(final byte[] mac){
		if ( null == mac ) { return false; }
		final byte invalidMacs [][] = {
			{0x00, 0x05, 0x69}, // VMWare
			{0x00, 0x1C, 0x14}, // VMWare
			{0x00, 0x0C, 0x29}, // VMWare
			{0x00, 0x50, 0x56}, // VMWare
			{0x08, 0x00, 0x27}, // Virtualbox
			{0x0A, 0x00, 0x27}, // Virtualbox
			{0x00, 0x03, (byte)0xff}, // Virtual-pc
			{0x00, 0x15, 0x5d} // Hyper-v
		};
		for (byte[] invalid: invalidMacs){
			if (invalid[0] == mac[0]
					&& invalid[1] == mac[1]
					&& invalid[2] == mac[2]){ return true; }
		}
		return false;
	}

	/**
	 * Decodes hex pairs into characters, keeping only printable ASCII from 32 to 126 and dropping
	 * double quote, backslash and single quote: "41225A" gives "AZ". The input length must be
	 * even, or the last substring throws.
	 */
	private static String hexToAscii(String hexStr) {
		StringBuilder output = new StringBuilder("");
		for (int i = 0; i < hexStr.length(); i += 2) {
			String str = hexStr.substring(i, i + 2);
			int intCharacter = Integer.parseInt(str, 16);
			if (intCharacter >= 32 && intCharacter <=126) {
				// FILTER UNWANTED CHARACTERS
				char charCharacter = (char) intCharacter;
				String strCharacter = String.valueOf(charCharacter);
				if (!strCharacter.equals("\"") && !strCharacter.equals("\\") && !strCharacter.equals("\'")) {
					output.append(strCharacter);
				}
			}
		}
		return output.toString();
	}

	/**
	 * Removes a single copy of the suffix when present: trimEnd("4100", "00") gives "41".
	 */
	private static String trimEnd(final String s, final String suffix) {
		if (s.endsWith(suffix)) {
			return s.substring(0, s.length() - suffix.length());
		}
		return s;
	}

	/**
	 * Repeats trimEnd until the string stops changing, so "41420000" becomes "414200", then
	 * "4142", and stops there.
	 */
	private static String removeSuffix(String s, String suffix) {
		boolean checkPoint = true;
		String result = s;
		String resultCheck;
		while (checkPoint) {
			resultCheck = trimEnd(result, suffix);
			if (result.equals(resultCheck)) {
				checkPoint = false;
			}
			result = resultCheck;
		}
		return result;
	}
	//**************Servizi****************

	public static void main(String[] args) throws Exception {

		// Repeats the AddpClient search until some device reports an IP; when several are found,
		// the last one iterated is used.
		String ip = null;
		do {
			AddpClient client = new AddpClient();
			Boolean found = client.SearchForDevices();
			if(found){
				for (String key : client.getDevices().keySet()) {
					Log.info(CLASS_NAME,"found:\n "+client.getDevices().get(key));
					ip = client.getDevices().get(key).getIPAddress().toString();
				}
			}
		} while (ip==null || "null".equals(ip));
		// Builds the line with port 59180 and sends a fixed series of commands, storing the
		// labelled replies.
		String defConnectionLine = CONN_NAME+":" + ip + ":59180";
		Connection connection = Connection.get(defConnectionLine);
		Thread.sleep(1000);

		String rx = "";
		connection.sendReceive("$+$!");
		connection.sendReceive("$S");
		Thread.sleep(1000);
		// LinkedHashMap keeps the replies in the order they were requested, so the log follows
		// that order.
		Map<String, String> map = new LinkedHashMap<String, String>();
		rx = connection.sendReceive("$!");
		map.put("$! Appl base", rx);
		rx = connection.sendReceive("$yB");
		map.put("$yB! Boot base", rx);
		rx = connection.sendReceive("$Fa");
		map.put("$Fa Appl Digi", rx);
		rx = connection.sendReceive("$Fk" + (char)0);
		map.put("$Fk Backup Digi", rx);
		rx = connection.sendReceive("$R");

		for (String k : map.keySet()){
			Log.info(CLASS_NAME,k + ": "+map.get(k));
		}

		connection.close();
	}

	/**
	 * Validate ip address with regular expression
	 * @param ip ip address for validation
	 * @return true valid ip address, false invalid ip address
	 */
	public static boolean validate(final String ip){
		// Matches the whole string, so surrounding spaces or extra text make it fail.
		return PATTERN.matcher(ip).matches();
	}

	/**
	 * Time in milliseconds of the last disconnect probe, per instance; zero makes the first
	 * receive call probe at once.
	 */
	private long lastDisconnectCheck = 0;
	/**
	 * Minimum gap in milliseconds between disconnect probes in receive and receiveFast.
	 */
	private static final long timeBetweenDisconnectChecks = 500L;

	/**
	 * Both sets are read once from ConfigProps when the class loads; only the whitelist is
	 * consulted by the mDNS search.
	 */
	private static final Set<String> ipBlacklist = ConfigProps.get().getIpBlacklist();
	private static final Set<String> ipWhitelist = ConfigProps.get().getIpWhitelist();
	
	/**
	 * Raw list of connection lines marked as Ethernet, shared by all instances; setEthernet adds
	 * one entry on every call.
	 */
	private static List ethernetLines = new ArrayList<>();

}
