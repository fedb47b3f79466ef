/*
 * Drives a firmware upgrade of a linear device over a serial or Ethernet connection, using an
 * UpgradeFirmwareLinearTask to exchange frames with it. A caller first obtains the device PID with
 * resetDevice or resetDeviceManually. It then joins the device with joinDevice or
 * joinDeviceExtended, sends the firmware with upgradeLinearDownload, and waits for flashing with
 * waitInstallation1D10 or waitInstallation1D11, chosen by protocol. The connection, the task, the
 * PID and the progress counter live in fields set by earlier steps and reused by later ones, so
 * the steps must run in that order on one instance. Per-page accept and discard decisions made by
 * the nested FirmwareVersionController are stored on the FirmwarePage objects of FirmwareData, and
 * the download reads them back. Every fatal condition goes through stopUpgrade, which throws
 * InterruptedException to unwind the whole sequence.
 */
package legacy.smart.hhr.upfirmware.linear;

import com.belnozo.utilities.Log;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.IllegalFormatCodePointException;
import java.util.Iterator;

import javax.swing.ImageIcon;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.socket.HHRSocket;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.hhr.upfirmware.hex.HexBlock;
import legacy.smart.hhr.upfirmware.hex.HexPage;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.component.monitor.ProgressUtil;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @className UpgradeFirmwareLinear<br>
 *            <br>
 * 
 * @description update firmware in Linear Devices<br>
 * 
 */

public class UpgradeFirmwareLinear {
	private static final String CLASS_NAME = UpgradeFirmwareLinear.class
			.getSimpleName();

	/**
	 * Byte codes of device answers. joinDevice compares the second byte of a join reply with ACK,
	 * NACK and the error and restart codes below.
	 */
	private static final int DEVICE_RESPONSE_ID = 0x4C;
	private static final int PID_RESPONSE = 0x42; // B
	private static final int ACK = 0x06;
	private static final int NACK = 0x15;
	private static final int ETX = 0x03;

	/**
	 * Join error codes. SGN1_ERR and SGN2_ERR only update the monitor and let the join loop retry,
	 * while LOW_BATTERY_ERR aborts the upgrade.
	 */
	private static final int SGN1_ERR = 0x21;
	private static final int SGN2_ERR = 0x22;
	private static final int LOW_BATTERY_ERR = 0x23;
	private static final int FLASH_WRITE_START = 0x24;
	private static final int FLASH_WRITE_END = 0x25;
	private static final int VERSION_RESPONSE = 0x26;
	private static final int INSTALLING_RESPONSE = 0x27;
	private static final int RESTART_RESPONSE = 0x31;
	private static final int GET_ID_RESPONSE = 0x43;

	/**
	 * Return values of waitInstallation1D10: flash finished, stopped through the monitor, or the
	 * installation timeout elapsed.
	 */
	public static final int WRITE_FLASH_OK = 0;
	public static final int WRITE_FLASH_STOP_BY_USER = 1;
	public static final int WRITE_FLASH_TIMEOUT = 2;

	/**
	 * Opened by resetDevice or initFirmwareLinearTask and handed to the task; getConnection
	 * exposes it to callers.
	 */
	protected Connection connection;
	private FirmwareData fwData;
	private String port;
	/**
	 * Set by resetDevice or initFirmwareLinearTask. Every join, version, data and wait method
	 * dereferences it, so one of those two must run first.
	 */
	private UpgradeFirmwareLinearTask ufTask = null;
	/**
	 * PID read during reset. It persists across calls, so once set it ends the reset retry loops
	 * immediately, and joinDevice checks it against the firmware's supported PIDs.
	 */
	private String pid = null;
	/**
	 * Selects the Ethernet timeout and attempt values instead of the RS-232 ones for every
	 * exchange, and changes how the reset methods build the connection line.
	 */
	private boolean isETH;
	/**
	 * Running count of blocks already sent, used as the progress offset for each hex page. It is
	 * only ever added to, so progress continues across pages and across the application and boot
	 * parts.
	 */
	private int calBlocks = 0;

	/**
	 * Constructor
	 * 
	 * @param port
	 *            port name
	 * @param fwData
	 *            firmware request data
	 */
	public UpgradeFirmwareLinear(String port, FirmwareData fwData) {
		this.port = port;
		this.fwData = fwData;
		this.isETH = port.startsWith("ETHERNET");
	}

	/**
	 * Marks the monitor stopped and failed with the message, then always throws, so nothing after
	 * a call to it runs. Callers rely on this for control flow: for example, the 'break' after it
	 * in switch cases is never reached.
	 */
	private void stopUpgrade(FwuMonitorInterface monitor, String message)
			throws InterruptedException {
		monitor.setStopped(true);
		monitor.setMonitor(message, FwuMonitorInterface.STATUS.FAIL);
		throw new InterruptedException(message);
	}

	/**
	 * Return the number of blocks to be sent to the flash.
	 * 
	 * @return the number of blocks to be sent to the flash.
	 */
	public int getNumBlock() {
		// Counts only the parts flagged for sending, using the block totals FirmwareData reports;
		// the progress methods below count hex pages themselves instead.
		int n = 0;
		if (fwData.sendApplication)
			n += fwData.getApplicationNumBlock();
		if (fwData.sendBoot)
			n += fwData.getBootNumBlock();
		return n;
	}

	/**
	 * Reset the user.smart.swing.device and start the download of the firmware.
	 * 
	 * @param monitor
	 *            that monitors the operations.
	 * @param skipAutodetect
	 *            skip baudrate change procedure to find the right baudrate
	 * @return the user.smart.swing.device identifier or null if it will not be
	 *         polled.
	 * @throws Exception
	 *             in case of problems.
	 */
	public String resetDevice(FwuMonitorInterface monitor,
			boolean skipAutodetect) throws Exception {

		// Delegates with withReset set to true, so the device is actively reset.
		return resetDevice(monitor, skipAutodetect, true);
	}

	/**
	 * Reset the user.smart.swing.device and start the download of the firmware.
	 * 
	 * @param monitor
	 *            that monitors the operations.
	 * @param skipAutodetect
	 *            skip baudrate change procedure to find the right baudrate
	 * @return the user.smart.swing.device identifier or null if it will not be
	 *         polled.
	 * @throws Exception
	 *             in case of problems.
	 */
	public String resetDevice(FwuMonitorInterface monitor,
			boolean skipAutodetect, boolean withReset) throws Exception {

		// connectionLine is opened as the connection. connectionLineWithSpeed is kept only for
		// RS-232 ports, where it becomes the task's default line.
		String connectionLineWithSpeed;
		String connectionLine;

		// port = RS232_1
		if (port.startsWith("RS232")) {
			// An RS232 port is opened as given, while its speed-bearing default line is looked up
			// by the bare port name.
			connectionLine = port;
			String p = ConnectionLine.getPortName(connectionLine);
			connectionLineWithSpeed = fwData.getDefaultConnectionLine(p);
		} else {

			if (!isETH) {
				connectionLine = fwData.getDefaultConnectionLine(port);
				connectionLineWithSpeed = fwData
						.getDefaultConnectionLine(port);

			} else {
				connectionLine = port;
				connectionLineWithSpeed = port;

			}

			// Without a reset, a museo line is passed through ConnectionLine.setMuseoService
			// before the connection is opened.
			if (!withReset && fwData.isMuseo)
				connectionLine = ConnectionLine
						.setMuseoService(connectionLine); // clean connection
			// from "museo
			// service"
		}

		// Logging on the connection is suspended for the rest of the upgrade.
		connection = Connection.get(connectionLine, false);
		connection.suspendLog(true);

		if (!isETH) {
			monitor.setMonitor(LRes
					.getString("UPGRADE_FIRMWARE_SEARCH_DEVICE_SPEED_LABEL"));
		}

		ufTask = new UpgradeFirmwareLinearTask(connection, fwData.isMuseo,
				false, skipAutodetect);

		// Only RS-232 ports get the default line with speed on the task.
		if (port.startsWith("RS232")) {
			ufTask.defConnectionLine = connectionLineWithSpeed;
		}

		// case get pid because device already configured
		if (!withReset && !isETH) // TODO: verify if is possible to use this
									// sequence also for Ethernet
			return pid;

		// Reached only when withReset is true or the port is Ethernet. Otherwise the method
		// already returned the pid field as it stood: null unless an earlier call found one.
		monitor.setMonitor(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));

		// Sends the reset and polls the PID up to resetCommandRetries times. The loop stops as
		// soon as a PID arrives or the monitor is stopped; if every attempt fails, null is
		// returned.
		for (int cnt = 0; cnt < fwData.resetCommandRetries && pid == null
				&& !monitor.isStopped(); cnt++) {

			Log.debug(CLASS_NAME, "send $i to device");
			ufTask.resetDevice();

			if (connection.isSocket()) {
				// Socket links get a 250 ms pause between the reset and the PID request.
				Thread.sleep(250);
			}

			// read PID
			Log.debug(CLASS_NAME, "read PID");

			// The PID request uses the RS-232 or Ethernet echo timeout and attempt count depending
			// on the connection type, not on isETH.
			if (!connection.isSocket())
				pid = ufTask.getPID(fwData.rs232EchoTimeout,
						fwData.rs232EchoAttempt);
			else
				pid = ufTask.getPID(fwData.ethernetEchoTimeout,
						fwData.ethernetEchoAttempt);

			// Short pause before the next retry or the return.
			Thread.sleep(25);
			Log.debug(CLASS_NAME, "receive pid: " + pid);
		}

		return pid;
	}

	/**
	 * Reset the user.smart.swing.device and start the download of the firmware.
	 * 
	 * @param monitor
	 *            that monitors the operations.
	 * @return the user.smart.swing.device identifier or null if it will not be
	 *         polled.
	 * @throws Exception
	 *             in case of problems.
	 */
	public String resetDevice(FwuMonitorInterface monitor) throws Exception {

		return resetDevice(monitor, false);
	}

	/**
	 * Reset the user.smart.swing.device while we are showing to the user how to
	 * do that manually (when we are sure that the user.smart.swing.device is in
	 * that mode). This is used when user.smart.swing.device is already opened
	 * and come in field updating.
	 * 
	 * @param monitor
	 *            that monitors the operations.
	 * 
	 * @return the user.smart.swing.device identifier, or null if the device
	 *         did not answer.
	 * @throws Exception
	 *             in case of problems.
	 */
	public String resetDeviceManually(FwuMonitorInterface monitor)
			throws Exception {
		return resetDeviceManually(monitor, null);
	}

	/**
	 * Opens the connection and creates the task without sending any reset, so resetDeviceManually
	 * can poll a device that was reset by hand. It builds the line the same way resetDevice does,
	 * but it does not suspend logging, sets no default line, and creates the task with both flags
	 * false.
	 */
	private void initFirmwareLinearTask(boolean withReset, boolean skipAutodetect)
			throws Exception {

		String connectionLineWithSpeed;
		String connectionLineWithoutSpeed;

		if (port.startsWith("RS232")) {
			connectionLineWithoutSpeed = port;
			String p = ConnectionLine.getPortName(connectionLineWithoutSpeed);
			connectionLineWithSpeed = fwData.getDefaultConnectionLine(p);
		} else {

			if (!isETH) {
				connectionLineWithoutSpeed = fwData
						.getDefaultConnectionLine(port);
				connectionLineWithSpeed = fwData
						.getDefaultConnectionLine(port);
			} else {
				connectionLineWithoutSpeed = port;
				connectionLineWithSpeed = port;
			}

			// clean connection from "museo service"
			if (!withReset && fwData.isMuseo)
				connectionLineWithoutSpeed = ConnectionLine
						.setMuseoService(connectionLineWithoutSpeed);
		}

		connection = Connection.get(connectionLineWithoutSpeed, false);
		ufTask = new UpgradeFirmwareLinearTask(connection, fwData.isMuseo,
				false, false);
	}

	/**
	 * Reset the user.smart.swing.device while we are showing to the user how to
	 * do that manually (when we are sure that the user.smart.swing.device is in
	 * that mode). This is used when user.smart.swing.device is already opened
	 * and come in field updating.
	 * 
	 * @param monitor
	 *            that monitors the operations.
	 * @param progressMonitor
	 *            a {@link JmProgressMonitor} that is closed when the device
	 *            answers; it can also stop the wait. The default is null.
	 * @return the user.smart.swing.device identifier, or null if the device
	 *         did not answer.
	 * @throws Exception
	 *             in case of problems.
	 */
	public String resetDeviceManually(FwuMonitorInterface monitor,
			JmProgressMonitor progressMonitor) throws Exception {
		Log.info(CLASS_NAME, "resetDeviceManually");

		// The manual-reset button is hidden while this method waits for the device.
		if (progressMonitor != null) {
			progressMonitor.hideManualResetButton();
		}

		if (!isETH) {

			String helptext_QRscan = LRes
					.getString("UPGRADE_2D_RESETDEVICE_MUSEO_LABEL");
			String helptext_manually = LRes
					.getString("UPGRADE_RESETDEVICE_LABEL");

			// For museo devices, the upgrade image and the QR-scan help are shown only in GUI mode
			// with a progress monitor, and the help only while no PID is known; other devices get
			// the manual reset text on the monitor.
			if (fwData.isMuseo) {
				if (!monitor.isConsole() && progressMonitor != null) {
					progressMonitor.img = new ImageIcon(
							JUtil.getFirmware_Upgrade());

					if (pid == null) {
						progressMonitor.setCurrent(helptext_QRscan);
					}
				}
			} else {
				monitor.setMonitor(helptext_manually);
			}

			// Polls the PID for at most 50 seconds, stopping early when a PID arrives or either
			// monitor is stopped. Each round adds its own getPID time plus 50 ms.
			long timeS = System.currentTimeMillis();
			while (System.currentTimeMillis() - timeS < 50000 && pid == null
					&& !monitor.isStopped()
					&& (progressMonitor == null || !progressMonitor.isStopped())) {

				// The task is created lazily on the first round, with reset-style line handling.
				if (ufTask == null) {
					initFirmwareLinearTask(true, false);
				}

				// TODO solve double connection
				pid = ufTask.getPID(fwData.rs232EchoTimeout,
						fwData.rs232EchoAttempt);
				Thread.sleep(50);
			}

			// close progress monitor
			if (progressMonitor != null && pid != null) {
				ProgressUtil.stopMonitor(progressMonitor);
			}

		} else {
			monitor.setMonitor(LRes.getString("FIRMWARE_ETH_RECOVER"));


			// if device is initialized in recovery mode, device should have an
			// known static address
			long timeS = System.currentTimeMillis();
			// On Ethernet, a device started in recovery mode is expected at a static address read
			// from ARes, with a built-in default.
			String staticIp = ARes.getString("staticIpAddress",
					"192.168.187.31");

			// Each round tries a TCP connect to that address on the HHRSocket port with a 1 second
			// timeout. Only when the connect succeeds is the PID requested through the existing
			// task, which an earlier reset must have created.
			while (System.currentTimeMillis() - timeS < 50000 && pid == null
					&& !monitor.isStopped()) {
				try {
					// test if can ping connection line
					SocketAddress sockaddr = new InetSocketAddress(staticIp,
							HHRSocket.getPort());
					Log.debug(CLASS_NAME, "test connection to " + staticIp);
					Socket socket = new Socket();
					try {
						// A failed connect throws, and the catch below logs it, so the loop simply
						// retries until 50 seconds pass or a PID is read.
						socket.connect(sockaddr, 1000);

						pid = ufTask.getPID(fwData.ethernetEchoTimeout,
								fwData.ethernetEchoAttempt);
					} finally {
						socket.close();
					}

				} catch (Exception x) {
					Log.debug(CLASS_NAME, x.getMessage());
				}
			}
		}

		return pid;

	}

	/**
	 * Connect to the user.smart.swing.device and performs the join operation.
	 * 
	 * @param monitor
	 *            that monitors the operations.
	 * @throws Exception
	 *             in case of problems.
	 */
	public void joinDevice(FwuMonitorInterface monitor, boolean ethernet)
			throws Exception {
		Log.debug(CLASS_NAME, "debug: Begin joinDevice with check pid : "
				+ fwData.checkPid);

		// if join device " from cradle" not check the pid,
		// can be an upgrade to mobile version with a different pid from cradle,
		// or an incompatible user.smart.swing.device during the cradle join
		// operation.
		if (!fwData.byCradle) {
			// Outside the cradle path, the PID is validated only when checkPid is set. An
			// unsupported PID aborts the upgrade with the PID shown in the message.
			if (fwData.checkPid) {
				DevicePid dev_pid = new DevicePid(pid);
				if (!dev_pid.isSupportedIn(fwData.pid, fwData.protocol)) {
					stopUpgrade(monitor, LRes
							.getString("UPGRADE_ERROR_FIRMWARE_LABEL")
							+ " - "
							+ LRes.getString("PID_LABEL") + " " + pid);
				}
			}

		} else {
			// if join device " by cradle" always check pid

			boolean ok = !fwData.checkPid;

			// In the cradle path ok starts as true when checkPid is off, which skips the cradle
			// PID search entirely.
			DevicePid dev_pid = new DevicePid(pid);

			// search PID in valid cradle
			int pi = 0;
			// Accepts the PID if any entry of validPidCradle supports it under the current
			// protocol; an empty list with checkPid on always aborts.
			while (pi < fwData.validPidCradle.length && !ok) {
				if (dev_pid.isSupportedIn(fwData.validPidCradle[pi],
						fwData.protocol)) {
					ok = true;
				}
				pi++;
			}

			if (!ok)
				stopUpgrade(monitor, LRes
						.getString("UPGRADE_INVALID_CRADLE_LABEL")
						+ " - "
						+ LRes.getString("PID_LABEL") + " " + pid);

			if (ethernet) {
				// wait is required, DO NOT CHANGE!
				Thread.sleep(2000);
			}

			// ok is reused as the join-acknowledged flag. The loop repeats join until an ACK, or
			// an accepted NACK, arrives, the monitor stops, or an hour passes.
			ok = false;
			long time = System.currentTimeMillis(); // initial time
			long timeout = 1 * 60 * 60 * 1000; // timeout 1 hour

			while ((System.currentTimeMillis() - time) < timeout && !ok
					&& !monitor.isStopped()) {
				byte[] b = null;

				if (ethernet) {
					b = ufTask.join(fwData.pid, fwData.ethernetJoinTimeout,
							fwData.ethernetJoinAttempt);
				} else {
					b = ufTask.join(fwData.pid, fwData.rs232JoinTimeout,
							fwData.rs232JoinAttempt);
				}

				// A null reply means no answer within the join attempts, and the loop simply tries
				// again. Only the second byte of a reply is taken as the answer code.
				if (b != null) {

					Log.debug(CLASS_NAME, "join answer: "
							+ SmartUtil.bytesToHex(b));

					// log: join answer: 08 22 B8 0040 F8C28C32 03
					byte answer = b[1];
					Log.debug(
							CLASS_NAME,
							"debug: join answer code = "
									+ String.format("%02x",
											(answer & 0xff)));

					// case there is the answer from cradle or from modem
					switch (answer) {

					case ACK: // ACK received
						// On ACK the join succeeds and the loop ends.
						ok = true;
						break;

					case NACK: // NACK received
						// A NACK aborts only when PIDs are checked; otherwise it is treated like
						// an ACK.
						if (fwData.checkPid)
							stopUpgrade(monitor, LRes
									.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"));
						else
							ok = true;
						break;

					case SGN1_ERR: // Can't communicate wtih the user.smart.swing.device
						// Reported and retried. upgradeFwViaRadio is also set on the shared
						// FirmwareData.
						monitor.setMonitor(LRes
								.getString("UPGRADE_JOIN_CRADLE_LABEL_0x21"));
						// it can be possible flashed firmware via radio
						fwData.upgradeFwViaRadio = true;
						break;

					case SGN2_ERR: // No Signal received
						// Reported only; the loop sends join again.
						monitor.setMonitor(LRes
								.getString("UPGRADE_JOIN_CRADLE_LABEL_0x22"));
						break;

					case LOW_BATTERY_ERR: // Low Battery
						stopUpgrade(monitor, LRes
								.getString("UPGRADE_JOIN_CRADLE_LABEL_0x23"));
						break;

					case RESTART_RESPONSE: // in case of device restart
						// discover device
						int iDelayTime = 0;
						// The restart delay is a big-endian 16-bit millisecond value in bytes 2
						// and 3. For example, 0x01 and 0xF4 give 256 + 244 = 500 ms. A zero delay
						// skips the wait and the PID read.
						iDelayTime += ((b[2] & 0xff) << 8);
						iDelayTime += (b[3] & 0xff);
						if (iDelayTime > 0) {
							Thread.sleep(iDelayTime);

							// read PID
							String _pid = null;
							Log.debug(CLASS_NAME, "read PID");
							if (ethernet) {
								_pid = ufTask.getPID(fwData.ethernetEchoTimeout,
										fwData.ethernetEchoAttempt);
							} else {
								_pid = ufTask.getPID(fwData.rs232EchoTimeout,
										fwData.rs232EchoAttempt);
							}

							// The PID read after a restart is only logged; the pid field keeps its
							// earlier value and the loop sends join again.
							Log.debug(CLASS_NAME, "receive pid: " + _pid);
						}
						break;

					default:
						// Any other code aborts the upgrade.
						stopUpgrade(
								monitor,
								LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0xXX"));

					}// end switch
				} // end null check
			} // end while

			// Leaving the loop without ok means the hour ran out or the monitor was stopped.
			if (!ok)
				stopUpgrade(monitor,
						LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
		}

		// Non-museo devices are switched to fwData.maxSpeed after the join, whichever path was
		// taken.
		if (!fwData.isMuseo) {
			// set the user.smart.swing.device to the max speed
			monitor.setMonitor(LRes
					.getString("UPGRADE_FIRMWARE_MAXSPEED_LABEL"));
			ufTask.setMaxSpeed(fwData.maxSpeed);
		}
	}

	/**
	 * Wait for the device to answer with its PID<br>
	 * 
	 * @param monitor
	 *            Monitor to show info
	 * @param iDelayTime
	 *            Sleep time before polling the device
	 * @return True if host discover a device, false otherwise
	 * @throws Exception
	 */
	private boolean discoverDevice(FwuMonitorInterface monitor, int iDelayTime)
			throws Exception {
		// Sleeps the given delay, then polls the PID for up to 5 seconds with 50 ms pauses. It
		// returns true on the first answer and false on timeout or stop, and it does not store the
		// PID.
		if (iDelayTime > 0)
			Thread.sleep(iDelayTime);

		// read PID
		boolean pidFound = false;

		long localTime = System.currentTimeMillis();

		while (!monitor.isStopped()
				&& (System.currentTimeMillis() - localTime) < 5000) { // 5 second
																		// wait
																		// for
																		// PID
																		// response
			String _pid = null;

			if (!isETH) {
				_pid = ufTask.getPID(fwData.rs232EchoTimeout,
						fwData.rs232EchoAttempt);
			} else {
				_pid = ufTask.getPID(fwData.ethernetEchoTimeout,
						fwData.ethernetEchoAttempt);
			}

			if (_pid != null) {
				pidFound = true;
				break;
			}

			Thread.sleep(50);
		}

		if (pidFound) {
			Log.debug(CLASS_NAME, "[discoverDevice] device found!");

		} else {
			Log.debug(CLASS_NAME, "[discoverDevice] device not detected.");
		}

		return pidFound;
	}

	/**
	 * Connect to a 1D 1.1 user.smart.swing.device and perform the join
	 * operation.
	 * 
	 * @param monitor
	 *            that monitors the operations.
	 * @throws Exception
	 *             in case of problems.
	 */
	public void joinDeviceExtended(FwuMonitorInterface monitor, boolean ethernet)
			throws Exception {
		// Performs the plain join first, then asks the device about each firmware page by
		// component id and records an accept or discard decision on every page. Any failure leaves
		// ok false, and the method ends in stopUpgrade.
		boolean ok = true;
		Log.debug(CLASS_NAME, "**************************************************");
		Log.debug(CLASS_NAME, "***** debug[00]: start joinDeviceExtended");

		joinDevice(monitor, ethernet);

		// Constructing the controller clears the processed and to-be-upgraded flags on every page.
		FirmwareVersionController fwCtrl = new FirmwareVersionController(fwData);

		// CHECKING PAGES (ALL COMPONENT VERSIONS MUST BE EQUAL BEFORE STARTING)
		// THIS IS TO AVOID MISTAKES IN FIRMWARE FILES (DFWs or MAPs))
		//
		if (!fwCtrl.CheckPages()) {
			// CheckPages fails when two pages share a component id and PID but differ in SAP
			// number. In that case no page is queried.
			ok = false;
			Log.debug(
					CLASS_NAME,
					"Invalid DFW Pages. Multiple version strings for given (ComponentID, ProductID) tuple.");
		}

		int index = 0; // page index
		boolean restart = false;
		// Pages are visited by their own index values 0..N-1, not by list position. A RESTART
		// answer sets the index back to 0, so every page is queried again.
		while (index < fwCtrl.NumberOfFirwmwarePages() && ok) {
			FirmwarePage fp = fwCtrl.GetFirmwarePage(index);

			Log.debug(
					CLASS_NAME,
					String.format("- fpage[%d], pid:%s, id:%s", fp.getIndex(),
							fp.getPid(), fp.getId()));

			// fp should be always found, except for internal errors
			if (fp == null) {
				// Reached only if the lookup returns null, which happens when both page lists are
				// empty.
				Log.debug(CLASS_NAME, "fp not available.");
				ok = false;
				break;
			}

			// If DFW has been already processed, skip it.
			// This can happen due to 2D projects which use the standard
			// commands,
			// by sending the same version multiple times.
			if (fp.getProcessed()) {
				// A page already decided, for example through an earlier page with the same id, is
				// not joined again.
				Log.debug(
						CLASS_NAME,
						String.format(
								"fp[%d] id:%s . Id already processed.",
								fp.getIndex(), fp.getId()));
				index++;
				continue;
			}

			// check if this id has been deselected by the user (before starting
			// the firmware upgrade
			// operation channel)
			if (fp.isSelected) {

				// Unselected pages are never joined and keep their reset flags.
				CAnswer answer = JoinBlock(fp);
				Log.debug(CLASS_NAME, "join_block: answer = " + answer.opcode);

				switch (answer.opcode) {

				// ---------------------------------------------------------------------
				// ---------------------------------------------------------------------
				case CAnswer.NACK:
					// A NACK discards every page with this id and then aborts.
					ok = false;
					fwCtrl.DiscardPages(fp.getId());
					stopUpgrade(monitor,
							LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
					break;

				// The device restarts. The delay comes from the first four hex digits of the
				// answer field; for example, "01F4" gives (0x01 << 8) + 0xF4 = 500 ms.
				case CAnswer.RESTART:
					// discover device
					int iDelayTime = 0;
					String b = answer.field.substring(0, 2);
					iDelayTime += (Integer.parseInt(b, 16) << 8);
					b = answer.field.substring(2, 4);
					iDelayTime += Integer.parseInt(b, 16);
					Log.debug(
							CLASS_NAME,
							String.format("discovery device in %d ms.",
									iDelayTime));

					if (!discoverDevice(monitor, iDelayTime)) {
						stopUpgrade(
								monitor,
								LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
					}

					// After rediscovery the plain join is repeated with the same link settings, and
					// all page decisions are cleared so the scan starts again at index 0.
					joinDevice(monitor, ethernet);
					fwCtrl.ResetPages();
					restart = true;

					break;

				// ---------------------------------------------------------------------
				// ---------------------------------------------------------------------
				case CAnswer.ACK:
					if (fwData.protocol.contentEquals("1D-1.1")) {
						// get the version in order to verify the pid
						// compatibility

						byte[] rx_bytes = null;
						// Up to three version requests are made, 500 ms apart, until a non-empty
						// reply arrives.
						for (int i = 0; i < 3; ++i) {
							if (isETH) {
								rx_bytes = ufTask
										.getVersionIdPid(
												fp.getId(),
												fwData.ethernetVersionTimeout,
												fwData.ethernetVersionAttempt);
							} else {
								rx_bytes = ufTask
										.getVersionIdPid(
												fp.getId(),
												fwData.rs232VersionTimeout,
												fwData.rs232VersionAttempt);
							}
							if (rx_bytes != null && rx_bytes.length > 0) {
								break;
							} else {
								Thread.sleep(500);
							}
						}
						// stopUpgrade throws, so the indexing below runs only with a non-empty
						// reply.
						if (rx_bytes == null || rx_bytes.length < 1) {
							stopUpgrade(
									monitor,
									"Firmware Upgrade Error. Cannot get VERSION of block "
											+ fp.getId());
						}

						// Reply layout: byte 2 is the component id, bytes 3–4 the product id, and
						// bytes 5–20 a zero-terminated version string. For example, id 0x0A and
						// PID bytes 0x12 0x34 give "0x0a" and "0x1234".
						String rx_id = String.format("0x%02x", rx_bytes[2]);
						String rx_pid = String.format("0x%02x%02x",
								rx_bytes[3], rx_bytes[4]);

						String rx_version = "";
						// Each byte is formatted with %c as an unsigned value, so a byte with its
						// high bit set gives a character instead of an exception.
						for (int i = 5; (i < 21) && (rx_bytes[i] != 0); ++i) {
							rx_version += String.format("%c", rx_bytes[i] & 0xff);
						}

						Log.debug(CLASS_NAME,
								String.format("version - id:%s", rx_id));
						Log.debug(CLASS_NAME,
								String.format("version - pid:%s", rx_pid));
						Log.debug(CLASS_NAME, String.format(
								"version - version:%s", rx_version));
						Log.debug(CLASS_NAME, String.format("version - SAP:%s",
								fp.getSapNumber()));

						// The id echoed by the device must match the page id, ignoring case. On a
						// match, all pages with that id are accepted or discarded by PID and
						// version.
						if (fp.getId().equalsIgnoreCase(rx_id)) {
							fwCtrl.AcceptPages(rx_id, rx_pid, rx_version);

						} else {
							ok = false;
							Log.debug(CLASS_NAME,
									"version - wrong id received.");
							break; // exit from case ACK
						}
					} else if (fwData.protocol.contentEquals("1D-1.2")) {
						// get the version in order to verify the pid
						// compatibility
						byte[] rx_bytes = null;
						// Protocol 1D-1.2 sends the block version with the request and uses a
						// single call with the RS-232 timeouts, even on Ethernet.
						rx_bytes = ufTask.getVersionIdPid12(fp.getId(),
								fp.getBlockVersion12(),
								fwData.rs232VersionTimeout,
								fwData.rs232VersionAttempt);
						// Handle the case where the response to this command is
						// invalid.
						// This could happen if the user has specified a
						// component ID
						// and Block Version
						// that is not supported by this DCW device.
						if (rx_bytes == null) {
							// No valid reply ends the page scan with ok false, which leads to
							// stopUpgrade after the loop.
							ok = false;
							break; // we cannot upgrade any other DCW
									// component. so let's halt.
						}

						String rx_id = String.format("0x%02x", rx_bytes[2]);
						String rx_pid = String.format("0x%02x%02x",
								rx_bytes[3], rx_bytes[4]);
						// 1D-1.2 adds a two-byte PID mask at bytes 5–6, so the version string
						// starts at byte 7 and runs to a zero byte or the end of the reply.
						String rx_pid_mask = String.format("0x%02x%02x",
								rx_bytes[5], rx_bytes[6]);
						String rx_version = "";
						// If IllegalFormatCodePointException is caught, the version is set to
						// "INVALID" only when bytes 7–22 are all 0xFF and version control is off;
						// otherwise the upgrade stops.
						try {
							for (int i = 7; i < rx_bytes.length
									&& rx_bytes[i] != 0; ++i)
								rx_version += String.format("%c", rx_bytes[i]);
						} catch (IllegalFormatCodePointException e) {
							e.printStackTrace();
							byte[] temp_check = Arrays.copyOfRange(rx_bytes, 7,
									23);
							byte[] ignore_check = new byte[] { (byte) 0xFF,
									(byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
									(byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
									(byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
									(byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
									(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, };

							if (Arrays.equals(temp_check, ignore_check)
									&& !fwData.versionControl) {
								rx_version = "INVALID";
							} else {
								stopUpgrade(monitor,
										LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
							}
						}

						Log.debug(CLASS_NAME,
								String.format(
										"[joinDeviceExtended] version - id:%s",
										rx_id));
						Log.debug(CLASS_NAME,
								String.format(
										"[joinDeviceExtended] version - pid:%s",
										rx_pid));
						Log.debug(CLASS_NAME, String.format(
								"[joinDeviceExtended] version - pid mask:%s",
								rx_pid_mask));
						Log.debug(CLASS_NAME,
								String.format(
										"[joinDeviceExtended] version - version:%s",
										rx_version));
						Log.debug(CLASS_NAME,
								String.format(
										"[joinDeviceExtended] version - SAP:%s",
										fp.getSapNumber()));

						// On a matching id, pages are decided with the PID mask taken into
						// account.
						if (fp.getId().equalsIgnoreCase(rx_id)) {
							fwCtrl.AcceptPages12(rx_id, rx_pid, rx_pid_mask,
									rx_version);

						} else {
							ok = false;
							Log.debug(
									CLASS_NAME,
									"[joinDeviceExtended] version - wrong id received.");
							break; // exit from case ACK
						}

					} else {
						// Only 1D-1.1 and 1D-1.2 are handled here; any other protocol fails the
						// scan.
						ok = false;
						Log.debug(CLASS_NAME,
								"[joinDeviceExtended] version - wrong protocol.");
						break; // exit from case ACK
					}
					break;

				// ---------------------------------------------------------------------
				// ---------------------------------------------------------------------
				case CAnswer.FORCE:
					// FORCE accepts every page with this id without asking for the version.
					fwCtrl.AcceptPages(fp.getId());

					break;

				// ---------------------------------------------------------------------
				// ---------------------------------------------------------------------
				case CAnswer.SKIP:
					// SKIP discards every page with this id, leaving no reason text.
					fwCtrl.DiscardPages(fp.getId());
					break;

				// Unknown codes, including the -1 that JoinBlock sets when there is no reply,
				// abort the upgrade.
				default:
					stopUpgrade(monitor,
							LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0xXX"));
				}// end SWITCH
			}// end IF fp selected
			// After a restart the index goes back to 0 instead of advancing, so every page is
			// visited again.
			if (!restart) {
				index++; // non restart...go to next index
			} else {
				index = 0; // in case of restart, update index to 0
				restart = false; // ...and restore the value for boolean restart
			}
		}// end WHILE fp

		// info to possibile errors...
		if (!ok) {
			// Reports any failure that did not already abort inside the loop.
			stopUpgrade(monitor,
					LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));

		}

		Log.debug(CLASS_NAME, "**************************************************");
	}

	/**
	 * Send the firmware file to the user.smart.swing.device.
	 * 
	 * @param monitor
	 *            that monitors the operations.
	 * @throws Exception
	 *             in case of problems.
	 */
	public void upgradeLinearDownload(FwuMonitorInterface monitor)
			throws Exception {

		// Protocols other than 1D-1.1 and 1D-1.2 take the 1D-1.0 path: optional boot signature,
		// then the whole application, then the whole boot part.
		if (!fwData.protocol.contentEquals("1D-1.1")
				&& !fwData.protocol.contentEquals("1D-1.2")) // 1D-1.0
		{
			monitor.setMonitor(LRes
					.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));

			monitor.setLoader(0);
			monitor.setTabPercentage(0);

			// send the signature to the boot area
			if (fwData.sendBoot && fwData.sendSignature) {
				// sendData returns 1 on success; any other value, including this initial 3 if the
				// value is never replaced, aborts.
				int result = 3;

				if (isETH) {
					result = ufTask.sendData(monitor, FirmwareData.addrBootFirm,
							FirmwareData.dataBootFirm,
							fwData.ethernetDataTimeout,
							fwData.ethernetDataAttempt);
				} else {
					result = ufTask.sendData(monitor, FirmwareData.addrBootFirm,
							FirmwareData.dataBootFirm, fwData.rs232DataTimeout,
							fwData.rs232DataAttempt);
				}

				if (result != 1)
					stopUpgrade(monitor, LRes
							.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
			}

			// send the application to the Flash
			if (fwData.sendApplication) {
				// sendApplication and sendBoot share calBlocks, so boot progress continues from
				// where the application stopped.
				Log.debug(CLASS_NAME, "upgrade firmare: send application");
				sendApplication(monitor);
			}

			// send the boot to the user.smart.swing.device
			if (fwData.sendBoot) {
				Log.debug(CLASS_NAME, "upgrade firmare: send boot");
				sendBoot(monitor);
			}

		}
		// Protocol is 1D
		else {
			// The 1D path walks page indexes in order and sends each selected page with its own
			// join and data transfer.
			for (int dfwIndex = 0; dfwIndex < fwData.getApplicationPages()
					.size() + fwData.getBootPages().size(); ++dfwIndex) {

				monitor.setMonitor(LRes
						.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));

				monitor.setLoader(0);
				monitor.setTabPercentage(0);

				FirmwarePage fp = null;
				boolean indexFound = false;
				// Finds the page whose index equals dfwIndex, searching the application pages
				// first. If none matches, fp keeps the last page inspected.
				for (int index = 0; index < fwData.getApplicationPages().size()
						&& !indexFound; index++) {
					fp = fwData.getApplicationPages().get(index);
					if (fp.getIndex() == dfwIndex)
						indexFound = true;
				}

				for (int index = 0; index < fwData.getBootPages().size()
						&& !indexFound; index++) {
					fp = fwData.getBootPages().get(index);
					if (fp.getIndex() == dfwIndex)
						indexFound = true;
				}

				if (fp != null) {
					boolean sendBlock = fp.isSelected;

					// When versions or PIDs are checked, a page already decided during
					// joinDeviceExtended is sent only if it was accepted.
					if ((fwData.versionControl || fwData.checkPid)
							&& sendBlock && fp.getProcessed()) {
						sendBlock = fp.getToBeUpgraded();
					}

					// A page is first selected with join_block and then sent. Either step aborts
					// through stopUpgrade, so the pass line is written only after a complete
					// transfer.
					if (sendBlock) {
						// enter the user.smart.swing.device in selected mode
						selectBlock(monitor, fp);

						// send the fp to the user.smart.swing.device
						sendBlock(monitor, fp);

						// write OK message in the block final status
						final String blockName = fp.getLabelBlock() + " (id: "
								+ fp.getId() + ", pid: " + fp.getPid() + ")";
						// Builds the pass line for the final report, naming the block by label, id
						// and PID.
						final String text = MessageFormat
								.format(LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_PASS"),
										blockName);
						fwData.blockUpgradeFinalStatus.add(text);

					}// End: block was sent
					else {
						// Block was not sent
						if (fp.isSelected) {
							// For a selected page that was not sent, the discard reason set during
							// version checks is reported. Without one, a generic application-error
							// line is reported.
							if (fp.getDiscardReason().isEmpty()) {
								final String blockName = fp.getLabelBlock()
										+ " (id: " + fp.getId() + ", pid: "
										+ fp.getPid() + ")";
								final String text = MessageFormat
										.format(LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FAIL_APPLICATION_ERROR"),
												blockName);
								fwData.blockUpgradeFinalStatus.add(text);
							} else {
								// copy reason
								fwData.blockUpgradeFinalStatus.add(fp
										.getDiscardReason());
							}
						}
					}
				}
			} // End: dfwIndex Loop
		}
	}

	/**
	 * Sends join_block for the page and requires ACK or FORCE before data is sent. Any other
	 * answer, including no reply, aborts with the component id in the message.
	 */
	private void selectBlock(FwuMonitorInterface monitor, FirmwarePage fp)
			throws Exception {

		Log.debug(
				CLASS_NAME,
				String.format("selectBlock: fp .id=%s, .pid=%s", fp.getId(),
						fp.getPid()));

		CAnswer answer = JoinBlock(fp);

		// Process answer
		switch (answer.opcode) {
		case CAnswer.ACK:
			// proceed to send the block
			Log.debug(CLASS_NAME, "ACK");
			break;
		case CAnswer.FORCE:
			// proceed to send the block
			Log.debug(CLASS_NAME, "FORCE");
			break;
		default:
			// Stop the upgrade
			stopUpgrade(monitor, "JoinBlock: "
					+ LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL")
					+ " on ComponentID:" + fp.getId());
			break;
		}
	}

	// -----------------------------------
	// get total blocks for 1D protocols
	// -----------------------------------
	private int getTotalBlocks1D11() {
		// Applies the same page lookup and selection rules as the 1D branch of
		// upgradeLinearDownload, so the total matches the blocks that will actually be sent. It
		// returns 0 for other protocols.
		int totalBlocks = 0;
		if (fwData.protocol.contentEquals("1D-1.1")
				|| fwData.protocol.contentEquals("1D-1.2")) {
			for (int dfwIndex = 0; dfwIndex < fwData.getApplicationPages()
					.size() + fwData.getBootPages().size(); ++dfwIndex) {

				FirmwarePage fp = null;
				boolean indexFound = false;
				for (int index = 0; index < fwData.getApplicationPages().size()
						&& !indexFound; index++) {
					fp = fwData.getApplicationPages().get(index);
					if (fp.getIndex() == dfwIndex) {
						indexFound = true;
					}
				}

				for (int index = 0; index < fwData.getBootPages().size()
						&& !indexFound; index++) {
					fp = fwData.getBootPages().get(index);
					if (fp.getIndex() == dfwIndex) {
						indexFound = true;
					}
				}

				if (fp != null) {
					boolean sendBlock = fp.isSelected;

					if ((fwData.versionControl || fwData.checkPid)
							&& sendBlock && fp.getProcessed()) {
						sendBlock = fp.getToBeUpgraded();
					}

					// The block count of a page is the sum over its hex pages.
					if (sendBlock) {
						Iterator it = fp.getHPages().iterator();
						while (it.hasNext()) {
							HexPage hp = (HexPage) it.next();
							totalBlocks += hp.getNumBlock();
						}
					}
				}
			}
		}
		return totalBlocks;
	}

	// -----------------------------------
	// get total blocks for 1D 1.0 protocol
	// -----------------------------------
	private int getTotalBlocks1D10() {
		// Counts application pages only when sendApplication is set, and boot pages only when
		// sendBoot is set. This total is the denominator of 1D-1.0 progress.
		int totalBlocks = 0;

		// compute the total number of blocks to be sent
		Iterator ip = fwData.getApplicationPages().iterator();
		while (fwData.sendApplication && ip.hasNext()) {
			FirmwarePage fp = (FirmwarePage) ip.next();

			Iterator it = fp.getHPages().iterator();
			while (it.hasNext()) {
				HexPage hp = (HexPage) it.next();

				totalBlocks += hp.getNumBlock();
			}
		}

		if (fwData.sendBoot) {
			Iterator ip1 = fwData.getBootPages().iterator();
			while (ip1.hasNext()) {
				FirmwarePage fp = (FirmwarePage) ip1.next();

				Iterator it = fp.getHPages().iterator();
				while (it.hasNext()) {
					HexPage hp = (HexPage) it.next();

					totalBlocks += hp.getNumBlock();
				}
			}
		}
		return totalBlocks;
	}

	/**
	 * Sends every hex page of one firmware page. Under 1D-1.2 it first re-reads the component
	 * version and aborts if the reply is missing or carries a different id.
	 */
	private void sendBlock(FwuMonitorInterface monitor, FirmwarePage fp)
			throws Exception {

		Log.debug(
				CLASS_NAME,
				String.format("sendBlock: fp .id=%s, .pid=%s", fp.getId(),
						fp.getPid()));

		// The block label is looked up in LRes and shown in progress messages.
		String applS = " [" + LRes.getString(fp.getLabelBlock()) + " block] ";

		int totPage = fp.getHPages().size();

		Log.debug(
				CLASS_NAME,
				String.format("- appl.string=\"%s\", tot.page=%d", applS,
						totPage));

		// If protocol is 1D 1.2, send getVersion with additional parameters to
		// validate.
		//
		if (fwData.protocol.contentEquals("1D-1.2")) {
			// the processed state of all pages is kept as decided during the join

			boolean ok = true;
			// As in joinDeviceExtended, the block version is sent and the RS-232 version timeouts
			// are used.
			byte[] rx_bytes = ufTask.getVersionIdPid12(fp.getId(),
					fp.getBlockVersion12(), fwData.rs232VersionTimeout,
					fwData.rs232VersionAttempt);
			// Handle the case where the response
			// to this command is invalid.
			if (rx_bytes == null) {
				ok = false;

			} else {
				// Same layout as the 1D-1.2 reply in joinDeviceExtended: id, product id, PID mask,
				// then the version from byte 7.
				String rx_id = String.format("0x%02x", rx_bytes[2]);
				String rx_pid = String
						.format("0x%02x%02x", rx_bytes[3], rx_bytes[4]);
				String rx_pid_mask = String.format("0x%02x%02x", rx_bytes[5],
						rx_bytes[6]);
				String rx_version = "";
				try {
					// The version is read from bytes 7–22 only. A byte of 0x80 or above makes %c
					// throw IllegalFormatCodePointException, which the catch handles.
					for (int i = 7; (i < 23) && (rx_bytes[i] != 0); ++i) {
						rx_version += String.format("%c", rx_bytes[i]);
					}
				} catch (IllegalFormatCodePointException e) {
					// An all-0xFF version field is tolerated as "INVALID" when version control is
					// off; any other unreadable byte rethrows.
					byte[] temp_check = Arrays.copyOfRange(rx_bytes, 7, 23);
					byte[] ignore_check = new byte[] { (byte) 0xFF,
							(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
							(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
							(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
							(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, };

					if (Arrays.equals(temp_check, ignore_check)
							&& !fwData.versionControl) {
						rx_version = "INVALID";
					} else {
						throw e;
					}
				}

				Log.debug(CLASS_NAME,
						String.format("[sendBlock] version - id:%s", rx_id));
				Log.debug(CLASS_NAME,
						String.format("[sendBlock] version - pid:%s", rx_pid));
				Log.debug(CLASS_NAME, String.format(
						"[sendBlock] version - pid mask:%s", rx_pid_mask));
				Log.debug(CLASS_NAME, String.format(
						"[sendBlock] version - version:%s", rx_version));
				Log.debug(CLASS_NAME, String.format(
						"[sendBlock] version - SAP:%s", fp.getSapNumber()));

				if (!fp.getId().equalsIgnoreCase(rx_id)) {
					ok = false;
					Log.debug(CLASS_NAME,
							"[sendBlock] version - wrong id received.");
				}
			}

			// A missing reply or a mismatched id aborts before any data is sent.
			if (!ok) {
				stopUpgrade(monitor,
						LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			}
		}

		// The total is recomputed for each page, so the progress denominator covers all pages
		// being sent.
		int totalBlocks = getTotalBlocks1D11();

		if (monitor != null) {
			if (!monitor.isConsole())
				Log.debug(CLASS_NAME, "MONITOR IS NOT NULL with Total: "
						+ totalBlocks);
		} else
			Log.debug(CLASS_NAME, "MONITOR IS NULL");

		// calBlocks advances by each hex page's block count, so the next page's numbering
		// continues from there.
		Iterator it = fp.getHPages().iterator();
		while (it.hasNext()) {
			HexPage hp = (HexPage) it.next();
			sendHexPage(monitor, applS, hp, calBlocks, totalBlocks);
			calBlocks += hp.getNumBlock();
		}
	}

	/**
	 * Sends all boot pages in list order. Progress uses the 1D-1.0 total and continues from
	 * calBlocks.
	 */
	private void sendBoot(FwuMonitorInterface monitor) throws Exception {

		String bootS = LRes.getString("UPGRADE_BOOT");
		int totalBlocks = getTotalBlocks1D10();

		if (monitor != null) {
			if (!monitor.isConsole())

				Log.debug(CLASS_NAME, "MONITOR IS NOT NULL with Total: "
						+ totalBlocks);

		} else
			// monitor LIB is NULL !
			Log.debug(CLASS_NAME, "MONITOR IS NULL");

		Iterator ip = fwData.getBootPages().iterator();
		while (ip.hasNext()) {
			FirmwarePage fp = (FirmwarePage) ip.next();

			Iterator it = fp.getHPages().iterator();
			while (it.hasNext()) {
				HexPage hp = (HexPage) it.next();
				sendHexPage(monitor, bootS, hp, calBlocks, totalBlocks);

				calBlocks += hp.getNumBlock();
			}
		}
	}

	/**
	 * Sends all application pages in list order with the same progress numbering as sendBoot.
	 */
	private void sendApplication(FwuMonitorInterface monitor) throws Exception {

		String applS = LRes.getString("UPGRADE_APPLICATION");
		int totalBlocks = getTotalBlocks1D10();

		if (monitor != null) {
			if (!monitor.isConsole())

				Log.debug(CLASS_NAME, "MONITOR IS NOT NULL with Total: "
						+ totalBlocks);

		} else
			// monitor LIB IS NULL!
			Log.debug(CLASS_NAME, "MONITOR IS NULL");

		Iterator ip = fwData.getApplicationPages().iterator();
		while (ip.hasNext()) {
			FirmwarePage fp = (FirmwarePage) ip.next();

			Iterator it = fp.getHPages().iterator();
			while (it.hasNext()) {
				HexPage hp = (HexPage) it.next();
				sendHexPage(monitor, applS, hp, calBlocks, totalBlocks);

				calBlocks += hp.getNumBlock();
			}
		}
	}

	/**
	 * Splits one hex page into blocks, sends each block to its address, and updates the monitor.
	 * Any send that does not return 1 aborts with the frame number.
	 */
	private void sendHexPage(FwuMonitorInterface monitor, String labelS,
			HexPage hPage, int calBlocks, int totalBlocks) throws Exception {
		// Rewinds the page's block iterator before walking it, so a page can be sent more than
		// once.
		hPage.resetHexBlock();
		HexBlock hBlock = null;
		String data = hPage.getStringData();

		String UPGRADE_DONT_REMOVE_CABLE = LRes
				.getString("UPGRADE_DONT_REMOVE_CABLE");

		if (monitor != null) {

			if (!monitor.isConsole()) {

				Log.debug(CLASS_NAME, "MONITOR IS NOT NULL with Total: "
						+ totalBlocks);
			}

		} else {
			// monitor lib is null
			Log.debug(CLASS_NAME, "MONITOR IS NULL");
		}

		int oldPercentage = 0;

		// At least one block is always sent. The loop ends after the block flagged last, or once
		// the monitor is stopped.
		do {
			hBlock = hPage.getNextHexBlock(data);
			// Example: with 40 blocks already sent, block 10 of this page, and 200 blocks in
			// total, currentBlock is 50 and perc is (100.0 * 50) / 200 = 25.
			int currentBlock = hBlock.numBlock + calBlocks;
			int perc = (int) ((100.0 * currentBlock) / totalBlocks);

			if (monitor != null)

				if (!monitor.isConsole()) {
					monitor.setMonitor(UPGRADE_DONT_REMOVE_CABLE + "<br>"
							+ labelS + " " + LRes.getString("UPGRADE_PAGE")
							+ " " + currentBlock + "/" + totalBlocks,
							FwuMonitorInterface.STATUS.PENDING, false);

					monitor.setTabPercentage(perc);

				}

			// The loader bar and its message are updated only when the whole percentage changes,
			// not for every block.
			if (oldPercentage != perc) {

				monitor.setMonitor("[sendHexPage] sending hex page in " + perc
						+ "%");
				monitor.setLoader(perc);
				oldPercentage = perc;
			}

			// Each block's data is sent as a string with the timeout and attempt count for the
			// link type.
			int result = 3;

			if (isETH) {
				result = ufTask.sendData(monitor, hBlock.address,
						hBlock.data.toString(), fwData.ethernetDataTimeout,
						fwData.ethernetDataAttempt);

			} else {
				result = ufTask.sendData(monitor, hBlock.address,
						hBlock.data.toString(), fwData.rs232DataTimeout,
						fwData.rs232DataAttempt);
			}

			if (result != 1) {
				stopUpgrade(monitor, labelS + " "
						+ LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL")
						+ " on frame " + hBlock.numBlock);
			}

		} while (!hBlock.last && !monitor.isStopped());

		if (!hBlock.last) {
			stopUpgrade(monitor, labelS + " "
					+ LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL")
					+ " on frame " + hBlock.numBlock);
		}

		Log.debug(CLASS_NAME, "** sendHexPage: frame " + hBlock.numBlock
				+ " is the last block  ");
		Log.debug(CLASS_NAME, "*****************************************************************");
	}

	/**
	 * Open subsystem in the user.smart.swing.device
	 */
	public void subSys() throws Exception {
		ufTask.subSys();

	}

	/**
	 * Wait installation in the user.smart.swing.device for 1D 1.0 protocol
	 */
	public int waitInstallation1D10(FwuMonitorInterface monitor)
			throws Exception {
		// initialize constants
		final String FLASH_WR_START = "4C240D"; // initialization of flash
		// Both markers are searched as substrings of the hex text of the reply, so they match
		// anywhere in it.
		final String FLASH_WR_END = "4C250D";

		String deviceAnswer = "";

		// The first host_end reply decides the path. An empty reply aborts; a reply containing the
		// end marker means the flash is already written.
		if (isETH) {
			deviceAnswer = ufTask.host_end(fwData.ethernetEndTimeout,
					fwData.ethernetEndAttempt);
		} else {
			deviceAnswer = ufTask.host_end(fwData.rs232EndTimeout,
					fwData.rs232EndAttempt);
		}

		if (!StringUtils.isEmpty(deviceAnswer)) {
			if (deviceAnswer.contains(FLASH_WR_END)) {
				// update is completed.
				if (monitor != null) {
					monitor.setMonitor(LRes
							.getString("FIRMWARE_UPGRADE_IS_COMPLETED"));
				}
				Log.debug(CLASS_NAME, "[waitInstallation1D10] Upgrade is completed!");
				return WRITE_FLASH_OK;
			}

			// The start marker is only logged. Any non-empty reply without the end marker leads to
			// the wait loop below.
			if (deviceAnswer.contains(FLASH_WR_START)) {

				Log.debug(CLASS_NAME, "[waitInstallation1D10] FLASH_WR_START ...");

			}

			// wait installation...
			if (monitor != null) {
				monitor.setMonitor(LRes
						.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"),
						FwuMonitorInterface.STATUS.WAIT_END_OPERATION);
			}

			// updateTimeout is slept after the end marker is seen inside the wait loop, before OK
			// is returned.
			long updateTimeout = 0;
			if (isETH) {
				updateTimeout = fwData.ethernetFlashUpdateTimeout;
			} else {
				updateTimeout = fwData.rs232FlashUpdateTimeout;
			}

			// The total wait comes from the FWU_INSTALLATION_TIMEOUT setting; the default of
			// 3600000 ms is one hour.
			final long installationTimeout = ARes.getInt(
					"FWU_INSTALLATION_TIMEOUT", 3600000);

			Log.debug(CLASS_NAME, "[waitInstallation1D10] installation timeout: " + installationTimeout + " (ms)");

			long time = System.currentTimeMillis(); // initial time

			while ((System.currentTimeMillis() - time) < installationTimeout) {

				// Each read uses 1000 and 100 as its timing arguments, so the stop flag is checked
				// after every read.
				String readString = ufTask.readDataInString(1000, 100);

				// process device response if byte data is not empty.
				if (!StringUtils.isEmpty(readString)
						&& readString.contains(FLASH_WR_END)) {
					// wait elaboration update...
					Log.debug(CLASS_NAME, "[waitInstallation1D10] waiting flash update in "
							+ updateTimeout + " (ms)");

					Thread.sleep(updateTimeout);

					Log.debug(CLASS_NAME, "[waitInstallation1D10] Upgrade is completed!");
					return WRITE_FLASH_OK;
				}

				// A monitor stop ends the wait with WRITE_FLASH_STOP_BY_USER instead of throwing.
				if (monitor != null && monitor.isStopped()) {
					Log.debug(CLASS_NAME, "[waitInstallation1D10] Stopped by user!");
					return WRITE_FLASH_STOP_BY_USER;
				}
			}
			// timeout expired
			Log.debug(CLASS_NAME, "[waitInstallation1D10] Upgrade is timeout!");
			return WRITE_FLASH_TIMEOUT;
		}

		// no response from device
		String msg = "No response from device, installation is stopping.";
		Log.debug(CLASS_NAME, "[waitInstallation1D10] " + msg);
		// stopUpgrade throws, so this return is not reached.
		stopUpgrade(monitor, msg);
		return WRITE_FLASH_TIMEOUT;
	}

	/**
	 * Wait installation in the user.smart.swing.device for 1D 1.1 protocol
	 */
	public void waitInstallation1D11(FwuMonitorInterface monitor)
			throws Exception {

		// Repeats host_end and acts on the two-hex-digit opcode of each reply until the end code
		// arrives. Progress, restart and start codes keep the loop going; no reply or any other
		// code aborts.
		monitor.setMonitor(LRes.getString("WAIT_FOR_INSTALLING"));

		monitor.setLoader(0);
		monitor.setTabPercentage(0);

		// initialize constants
		final String FLASH_WR_START = "24"; // initialization of flash

		// The codes match FLASH_WRITE_END, INSTALLING_RESPONSE and RESTART_RESPONSE, written as
		// hex text.
		final String FLASH_WR_END = "25";
		final String INSTALLING = "27";
		final String RESTART = "31";

		String deviceAnswer = "";
		String opcode = "";
		boolean bStop = false;

		// No overall timeout is applied: the loop ends only through the end code or stopUpgrade.
		while (!bStop) { // untill update not finished or stopped by user

			if (isETH) {
				deviceAnswer = ufTask.host_end(fwData.ethernetEndTimeout,
						fwData.ethernetEndAttempt);
			} else {
				deviceAnswer = ufTask.host_end(fwData.rs232EndTimeout,
						fwData.rs232EndAttempt);
			}

			if (!StringUtils.isEmpty(deviceAnswer)) {

				final int ID_NUM = 4;
				// The opcode is characters 2–3 of the reply; for example, "4C2732" gives "27".
				opcode = deviceAnswer.substring(2, ID_NUM);
				Log.debug(CLASS_NAME, String.format(
						"[waitInstallation1D11] answer: 0x%s", opcode)
						+ FwuMonitorInterface.STATUS.PENDING);

				if (opcode.contentEquals(FLASH_WR_START)) {

					Log.debug(CLASS_NAME, "[waitInstallation1D11] FLASH_WR_START ...");
					bStop = false;
				}

				else if (opcode.contentEquals(INSTALLING)) {

					// The next two hex digits are the percentage; in "4C2732", "32" gives 50%.
					int percentCompleted = Integer.parseInt(
							deviceAnswer.substring(4, 6), 16);

					monitor.setMonitor(String.format(
							"INSTALLING... progress: %d%%", percentCompleted),
							FwuMonitorInterface.STATUS.PENDING, false);
					monitor.setLoader(percentCompleted);
					monitor.setTabPercentage(percentCompleted);

					Log.debug(CLASS_NAME, String.format(
							"[waitInstallation1D11] INSTALLING... progress: %d%%",
							Integer.parseInt(deviceAnswer.substring(4, 6), 16)));
					bStop = false;
				}

				else if (opcode.contentEquals(RESTART)) {

					Log.debug(CLASS_NAME, String.format("[waitInstallation1D11] RESTART"));

					// After a restart the device is polled for up to 5 seconds after a 500 ms
					// pause, and waiting then resumes whatever the result.
					discoverDevice(monitor, 500);

					bStop = false;
				}

				else if (opcode.contentEquals(FLASH_WR_END)) {

					// Completion sets both bars to 100 and ends the loop without throwing.
					monitor.setMonitor(LRes
							.getString("FIRMWARE_UPGRADE_IS_COMPLETED"));
					monitor.setLoader(100);
					monitor.setTabPercentage(100);
					Log.debug(CLASS_NAME, "[waitInstallation1D11] Upgrade Completed!");

					bStop = true;

				} else { // no codes are equals
					// Any unknown opcode aborts; stopUpgrade throws, so the stop check below is
					// skipped.
					String msg = "Installation failed, stopping.";
					Log.debug(CLASS_NAME, "[waitInstallation1D11] " + msg);
					bStop = true;
					stopUpgrade(monitor, msg);
				}

				// A monitor stop is checked only after a reply has been handled.
				if (monitor.isStopped()) {
					String msg = "Installation is stopped by user.";
					Log.debug(CLASS_NAME, "[waitInstallation1D11] " + msg);
					bStop = true;
					stopUpgrade(monitor, msg);
				}
			}

			else { // no response from device
				// An empty reply aborts at once; the break is never reached because stopUpgrade
				// throws.
				String msg = "No response from device, stopping.";
				Log.debug(CLASS_NAME, "[waitInstallation1D11] " + msg);
				stopUpgrade(monitor, msg);
				bStop = true;
				break;
			}
		}
	}

	public static void main(String[] args) {

	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Keeps per-page decisions for the version check in two flags on each FirmwarePage. Not
	 * processed is (false, false), accepted is (true, true), and discarded is (true, false). The
	 * download later sends processed pages only when the second flag is true.
	 */
	private class FirmwareVersionController {
		private FirmwareData m_fwData;

		public FirmwareVersionController(FirmwareData fwData) {
			m_fwData = fwData;
			// Every new controller clears all decisions.
			ResetPages();
		}

		/**
		 * Pages are addressed by index over both lists, so indexes are expected to run from 0 to
		 * this count minus one.
		 */
		public int NumberOfFirwmwarePages() {
			return m_fwData.getApplicationPages().size()
					+ m_fwData.getBootPages().size();
		}

		/**
		 * Returns the page with the given index, searching application pages before boot pages.
		 * When no index matches, the last page inspected is returned, and null only when both
		 * lists are empty.
		 */
		public FirmwarePage GetFirmwarePage(int index) {
			boolean indexFound = false;
			FirmwarePage fp = null;

			for (int id = 0; id < m_fwData.getApplicationPages().size()
					&& !indexFound; ++id) {
				fp = m_fwData.getApplicationPages().get(id);

				if (fp.getIndex() == index) {
					indexFound = true;
				}
			}

			for (int id = 0; id < m_fwData.getBootPages().size()
					&& !indexFound; ++id) {
				fp = m_fwData.getBootPages().get(id);

				if (fp.getIndex() == index) {
					indexFound = true;
				}
			}

			return fp;
		}

		// --- PRIVATE
		private void MarkAsNotProcessed(FirmwarePage fp) {
			// Returns the page to the undecided state.
			fp.setProcessed(false);
			// initialize the update flag
			fp.setToBeUpgraded(false);

		}

		// --- PRIVATE
		private void MarkAsAccpted(FirmwarePage fp) {

			// Marks the page decided and to be sent; it does the same as MarkAsAccepted below.
			Log.debug(CLASS_NAME, String.format(
					"### ctrl.version: accept fp[%d] .pid=%s, .id=%s",
					fp.getIndex(), fp.getPid(), fp.getId()));
			fp.setProcessed(true);
			fp.setToBeUpgraded(true);

		}

		// --- PRIVATE
		private void MarkAsDiscarded(FirmwarePage fp) {

			// Marks the page decided but not to be sent; callers set any discard reason
			// separately.
			Log.debug(CLASS_NAME, String.format(
					"### ctrl.version: discard fp[%d] .pid=%s, .id=%s",
					fp.getIndex(), fp.getPid(), fp.getId()));

			fp.setProcessed(true);
			fp.setToBeUpgraded(false);
		}

		// ---INTERFACE PUBLIC
		public boolean ResetPages() {
			// Clears every page and always returns true.
			boolean res = true;

			for (int i = 0; i < NumberOfFirwmwarePages(); ++i) {
				FirmwarePage fp = GetFirmwarePage(i);
				if (fp != null) {
					MarkAsNotProcessed(fp);
				}
			}

			return res;
		}

		// ---INTERFACE PUBLIC
		public void AcceptPages(String ComponentId, String ProductId,
				String rx_version) {

			// The device's product id is checked against each page with the given component id. A
			// page whose PID is not supported is discarded with a PID-conflict reason, even when
			// checkPid is off.
			DevicePid dev_pid = new DevicePid(ProductId);
			for (int i = 0; i < NumberOfFirwmwarePages(); ++i) {
				FirmwarePage fp = GetFirmwarePage(i);

				// if id is found in list, update its pid
				if (fp != null && fp.getId().equalsIgnoreCase(ComponentId)) {

					// VERIFY IF PAGE STANDARD VERSIONING
					if (dev_pid.isSupportedIn(fp.getPid(), m_fwData.protocol)) {
						// if flag is enabled, verify if current user.smart.swing.device
						// version is equal a new firmware version,
						// in this case we will not allow to upgrade user.smart.swing.device

						if (fwData.versionControl
								&& fp.getSapNumber().equals(rx_version)) {

							// With version control on, an equal SAP number and device version
							// means the page is already installed, so it is discarded with a
							// duplicated-version reason.
							MarkAsDiscarded(fp);
							final String blockName = fp.getLabelBlock()
									+ " (id: " + fp.getId() + ", pid: "
									+ fp.getPid() + ")";
							final String text = MessageFormat
									.format(LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FAIL_DUPLICATED_VERSION"),
											blockName);
							fp.setDiscardReason(text);

						} else {
							// A supported PID with a new version, or with version control off,
							// accepts the page.
							MarkAsAccpted(fp);
						}
					} else {
						MarkAsDiscarded(fp);
						final String blockName = fp.getLabelBlock() + " (id: "
								+ fp.getId() + ", pid: " + fp.getPid() + ")";
						final String text = MessageFormat
								.format(LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FAIL_CONFLICT_PID"),
										blockName);
						// copy text
						fp.setDiscardReason(text);
					}
				}
			}
		}

		// ---INTERFACE PUBLIC
		public void AcceptPages12(String ComponentId, String ProductId,
				String pid_mask, String rx_version) {

			// Like AcceptPages, but the PID test also uses the device's mask, and a PID mismatch
			// discards the page only when checkPid is set.
			DevicePid dev_pid = new DevicePid(ProductId);
			for (int i = 0; i < NumberOfFirwmwarePages(); ++i) {
				FirmwarePage fp = GetFirmwarePage(i);

				// if id is found in list, update its pid
				if (fp != null && fp.getId().equalsIgnoreCase(ComponentId)) {

					// VERIFY IF CHECK PRODUCT ID
					if (!dev_pid.isSupportedIn12(fp.getPid(),
							m_fwData.protocol, pid_mask) && m_fwData.checkPid) {
						// The PID-conflict reason is used later as the final status line for this
						// page.
						MarkAsDiscarded(fp);
						final String blockName = fp.getLabelBlock() + " (id: "
								+ fp.getId() + ", pid: " + fp.getPid() + ")";
						final String text = MessageFormat
								.format(LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FAIL_CONFLICT_PID"),
										blockName);
						fp.setDiscardReason(text);
					}
					// VERIFY IF CHECK VERSION
					else if (fwData.versionControl
							&& fp.getSapNumber().equals(rx_version)) {
						// if flag is enabled, verify if current user.smart.swing.device
						// version is equal a new firmware version,
						// in this case we will not allow to upgrade user.smart.swing.device

						MarkAsDiscarded(fp);
						final String blockName = fp.getLabelBlock() + " (id: "
								+ fp.getId() + ", pid: " + fp.getPid() + ")";
						final String text = MessageFormat
								.format(LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FAIL_DUPLICATED_VERSION"),
										blockName);
						fp.setDiscardReason(text);

					} else {
						// Pages that pass both checks are accepted.
						MarkAsAccepted(fp);
					}
				}
			}
		}

		// ---INTERFACE PUBLIC
		// returns if found at list one pid
		public boolean AcceptPages(String ComponentId) {
			// Accepts every page with the id without any checks; returns whether any page matched.
			boolean res = false;

			for (int i = 0; i < NumberOfFirwmwarePages(); ++i) {
				FirmwarePage fp = GetFirmwarePage(i);

				// if id is found in list, force his processing
				if (fp != null && fp.getId().equalsIgnoreCase(ComponentId)) {
					MarkAsAccpted(fp);
					res = true;
				}
			}
			return res;
		}

		// ---INTERFACE PUBLIC
		public boolean DiscardPages(String ComponentId) {
			// Discards every page with the id, without setting a reason; returns whether any page
			// matched.
			boolean res = false;

			for (int i = 0; i < NumberOfFirwmwarePages(); ++i) {
				FirmwarePage fp = GetFirmwarePage(i);

				// if id is found in list, discard his processing
				if (fp != null && fp.getId().equalsIgnoreCase(ComponentId)) {
					MarkAsDiscarded(fp);
					res = true;
				}
			}
			return res;
		}

		// ---INTERFACE PUBLIC
		public boolean CheckPages() {
			// Compares every pair of pages, including each page with itself. For example, two
			// pages with id "0x0a" and PID "0x1234" but SAP numbers "A" and "B" make it return
			// false; both loops stop as soon as res is false.
			boolean res = true;

			for (int id1 = 0; id1 < NumberOfFirwmwarePages() && res; ++id1) {
				FirmwarePage fp1 = GetFirmwarePage(id1);
				if (fp1 == null) {
					res = false;
					break;
				}

				// The inner index starts at id1, so each unordered pair is compared once.
				for (int id2 = id1; id2 < NumberOfFirwmwarePages() && res; ++id2) {
					FirmwarePage fp2 = GetFirmwarePage(id2);
					if (fp2 == null) {
						res = false;
						break;
					}

					if (fp1.getId().equals(fp2.getId())
							&& fp1.getPid().equals(fp2.getPid())) {
						res = fp1.getSapNumber().equals(fp2.getSapNumber());
					}
				}

			}

			return res;
		}

		private void MarkAsAccepted(FirmwarePage fp) {

			// Same effect as MarkAsAccpted; AcceptPages12 calls this one.
			Log.debug(CLASS_NAME, String.format(
					"[MarkAsAccepted] ctrl.version: accept fp[%d] .pid=%s, .id=%s",
					fp.getIndex(), fp.getPid(), fp.getId()));
			fp.setProcessed(true);
			fp.setToBeUpgraded(true);
		}
	}

	/**
	 * Decoded join_block answer: opcode is the answer code, and field carries the four hex digits
	 * of the restart delay for RESTART answers.
	 */
	private class CAnswer {
		/**
		 * JoinBlock sets this to -1 when no reply arrives, a value that matches none of the
		 * constants.
		 */
		public byte opcode = 0;
		public String field = "";

		public static final byte ACK = 0x06;
		public static final byte NACK = 0x15;
		public static final byte SKIP = 0x28;
		public static final byte RESTART = 0x31;
		public static final byte FORCE = 0x34;
	};

	// -----------------------------------
	// Linear - join_blocks
	// -----------------------------------
	private CAnswer JoinBlock(FirmwarePage fp) throws Exception {

		// Sends join_block for the page's component id with the join-block timeouts for the link,
		// then decodes the hex reply into a CAnswer.
		CAnswer answer = new CAnswer();

		// select this ComponentId by sending join_block
		int xtimeout = 0;
		int iattempt = 0;

		// configure RX timeouts
		if (isETH) {
			xtimeout = fwData.ethernetJoinBlockTimeout;
			iattempt = fwData.ethernetJoinBlockAttempt;
		} else {
			xtimeout = fwData.rs232JoinBlockTimeout;
			iattempt = fwData.rs232JoinBlockAttempt;
		}

		String rx = ufTask.joinBlock(fp.getId(), xtimeout, iattempt);

		// A null or empty reply leaves an answer that callers treat as an error.
		if (rx != null && !rx.isEmpty()) {
			Log.debug(CLASS_NAME, "join_block: rx = " + rx);

			// The opcode is the second hex byte of the reply; for example, "4C3101F4" gives 0x31,
			// which is RESTART.
			answer.opcode = (byte) Integer.parseInt(rx.substring(2, 4), 16);

			switch (answer.opcode) {
			case CAnswer.RESTART:
				// For RESTART the next four hex digits are kept, "01F4" in the example above, and
				// the caller turns them into a delay in milliseconds.
				answer.field = rx.substring(4, 8);
				break;
			default:
				answer.field = "";
				break;
			}
		} else {
			Log.debug(CLASS_NAME, "join_block: rx = null");
			answer.opcode = (byte) -1;
		}

		return answer;
	}

}
