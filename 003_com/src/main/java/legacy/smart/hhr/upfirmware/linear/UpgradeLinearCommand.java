/*
 * Runs a firmware upgrade from a .dfw file. upgradeFirmware parses the file into FirmwareData,
 * then uses its linear flag and the port prefix to pick a serial COM flow, a USB-HID flow or a 2D
 * serial flow, and turns that flow's boolean outcome into a status code. Each flow resets the
 * device, falling back to a manual reset when needed, then joins it, downloads the image and waits
 * for the end. Between steps it checks the monitor's stop flag, so a user stop returns false.
 * upgradeFirmwareTask runs the same work on a new thread, and the HID flow shares the static
 * pidHID with its discovery callback.
 */
package legacy.smart.hhr.upfirmware.linear;

import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.belnozo.utilities.Log;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import javax.swing.ImageIcon;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerial;
import legacy.smart.hhr.connection.serial.HHRXModem1K;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.Upgrade2D;
import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.swing.util.JUtil;
import legacy.smart.util.FileUtil;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;
import legacy.smart.util.ProgressMonitorInterface;
import legacy.smart.util.SmartException;

/**
 * 
 * Handles the firmware upgrade of linear (COM or USB-HID) and 2D (COM) devices.
 * 
 */
public class UpgradeLinearCommand {

	/** Class name. */
	private static final String CLASS_NAME = UpgradeLinearCommand.class.getSimpleName();

	/**
	 * Status codes returned by upgradeFirmware; zero means the chosen flow succeeded.
	 */
	final static int FIRMWARE_UPGRADE_OK = 0;
	final static int FIRMWARE_DATA_ERROR = 1;
	final static int PORT_ERROR = 2;
	
	/**
	 * Returned by upgradeFirmware whenever the selected COM, HID or 2D flow reports false.
	 */
	final static int FIRMWARE_UPGRADE_ERROR = 1;
	
	

	/**
	 * Sets the send flags on fwData before building UpgradeFirmwareLinear, which reads them;
	 * returns true only when waitInstallation1D10 reports 0.
	 */
	private static boolean upgradeCom(FwuMonitorInterface monitor, String port, FirmwareData fwData, boolean withBoot) {
		fwData.sendApplication = true;
		fwData.sendBoot = withBoot;
		UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(port, fwData);

		try {
			String pid = upgradeFirmware.resetDevice(monitor);

			if (monitor.isStopped()) {
				return false;
			}
			// A null PID from the automatic reset triggers the manual reset, and a second null
			// ends the upgrade with false.
			if (pid == null) {
				pid = upgradeFirmware.resetDeviceManually(monitor);

				if (monitor.isStopped()) {
					return false;
				}
			}
			if (pid == null) {
				return false;
			}
			upgradeFirmware.joinDevice(monitor, false);
			if (monitor.isStopped()) {
				return false;
			}
			upgradeFirmware.upgradeLinearDownload(monitor);
			int result = upgradeFirmware.waitInstallation1D10(monitor);
			if (result == 0) {
				return true;
			}
			return false;
		} catch (Exception x) {
			x.printStackTrace();
			// On any failure other than IOException it still waits for the installation to end,
			// but the result is false either way; an error during that wait is only logged.
			if (upgradeFirmware != null && !(x instanceof IOException)) {
				try {
					upgradeFirmware.waitInstallation1D10(monitor);
					return false;
				} catch (Exception ex) {
					Log.error(CLASS_NAME, ex.getMessage());
				}
			}
			return false;
		}
	}

	/**
	 * Set and cleared by the discovery callback in upgradeHid and polled by its wait loop; being
	 * static, it is shared by every HID upgrade in the process.
	 */
	private static volatile String pidHID = null;

	private static boolean upgradeHid(FwuMonitorInterface monitor, FirmwareData fwData, boolean withBoot) {
		pidHID = null;
		UsbHidTask usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {

			@Override
			public void hidFound(String pid) {
				pidHID = pid;
			}

			@Override
			public void hidLose() {
				pidHID = null;
			}

		}, true);

		// Discovery is resumed only for the wait below and suspended again right after it and in
		// the finally block.
		usbHidTask.setSuspendFind(false);

		long time = System.currentTimeMillis();
		// Polls every 250 ms for up to 15 seconds until a PID is reported or the user stops; an
		// interrupt ends the upgrade with false.
		while ((System.currentTimeMillis() - time) < 15000 && pidHID == null && !monitor.isStopped()) {
			try {
				monitor.setMonitor(LRes.getString("WAIT_HID"));
				Thread.sleep(250);
			} catch (InterruptedException ex) {
				Log.error(CLASS_NAME, ex.getMessage());
				usbHidTask.setSuspendFind(true);
				return false;
			}
		}
		usbHidTask.setSuspendFind(true);

		if (pidHID == null) {
			return false;
		}

		fwData.upgradeFwViaRadio = false;
		fwData.sendApplication = true;
		fwData.sendBoot = withBoot;
		UpgradeFirmwareHid ufHid = new UpgradeFirmwareHid(fwData, usbHidTask);
		try {
			ufHid.joinDevice(monitor);

			if (monitor.isStopped()) {
				return false;
			}
			ufHid.upgradeLinearDownload(monitor);

			// If end(5000, 50) returns false the upgrade counts as done; if it returns true,
			// waitEnd runs and the result then depends only on whether the user stopped meanwhile.
			boolean wait = ufHid.end(5000, 50);

			if (!wait) {
				return true;
			} else {
				ufHid.waitEnd(monitor, 500, 50);
				if (!monitor.isStopped()) {
					return true;
				}
				return false;
			}
		} catch (Exception x) {
			x.printStackTrace();
			// After an error it still calls end(5000, 50) before returning false; an exception
			// there is only logged.
			try {
				ufHid.end(5000, 50);
				return false;
			} catch (Exception ex) {
				Log.error(CLASS_NAME, ex.getMessage());
			}
			return false;
		} finally {
			usbHidTask.setSuspendFind(true);
		}
	}

	/**
	 * Aborts the upgrade by throwing an InterruptedException with the given message.
	 */
	private static void stopUpgrade(String message) throws InterruptedException {
		throw new InterruptedException(message);
	}

	/**
	 * Upgrades a 2D device over its default serial line. It rejects USB-COM ports, reads the PID
	 * and can match it, reaches the device menu, converts the hex image to bytes and streams it
	 * with 1K XModem. Every exception, including the InterruptedException from stopUpgrade,
	 * becomes false, and the finally block calls start2DAppl whenever Upgrade2D was created.
	 */
	private static boolean upgrade2D(FirmwareData fwData, String port, FwuMonitorInterface monitor) {

		String defConnectionLine = fwData.getDefaultConnectionLine(port);
		Connection connection = null;
		Upgrade2D u = null;

		try {

			connection = Connection.get(defConnectionLine);

			connection.suspendLog(true);

			ConnectionLine.readParamList();

			u = new Upgrade2D(connection, monitor);

			boolean isUsb = u.isUsbCom();

			if (isUsb) {
				String text = MessageFormat.format(LRes.getString("UPGRADE_FIRMWARE_ERROR_USBCOM_LABEL"), port);
				stopUpgrade(text);
			}

			monitor.setMonitor(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));

			String pid = u.searchPid();
			if (pid == null) {
				throw new SmartException(LRes.getString("UPGRADE_FIRMWARE_ERROR_READ_PID_LABEL"));
			}
			// The PID match runs only when checkPid is set, and it ignores case.
			if (fwData.checkPid && !pid.equalsIgnoreCase(fwData.pid)) {
				stopUpgrade(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " - " + LRes.getString("PID_LABEL") + " "
						+ pid);
			}

			boolean menuFound = false;

			monitor.setMonitor(LRes.getString("UPGRADE_FIRMWARE_INIT_LABEL"));

			menuFound = u.resetDevice();

			if (menuFound == false) {
				// Museum mode casts the monitor to JmProgressMonitor to show an image, so that
				// mode needs a monitor of that type.
				if (fwData.isMuseo) {
					((JmProgressMonitor) monitor).img = new ImageIcon(JUtil.getImageURL("../Firmware_Upgrade.gif"));

					((JmProgressMonitor) monitor).setCurrent(LRes.getString("UPGRADE_2D_RESETDEVICE_MUSEO_LABEL"));
				} else {
					monitor.setMonitor(LRes.getString("UPGRADE_RESETDEVICE_LABEL"));
				}

				long timeS = System.currentTimeMillis();
				// Retries the manual reset every 50 ms for up to 50 seconds, or until the menu is
				// found or the user stops.
				while (((System.currentTimeMillis() - timeS) < 50000) && !menuFound && !monitor.isStopped()) {
					menuFound = u.resetDeviceManually();
					Thread.sleep(50);
				}
			}

			if (menuFound == false) {
				throw new SmartException(LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			}

			// start upgrade
			u.startUpgrade();

			// read file binary
			monitor.setMonitor(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
			// Removes every non-hex character and writes the result back over the image file, so
			// the file on disk changes; "0A 1B" plus a line break becomes "0A1B".
			String hex = FileUtil.readFully(fwData.hex);
			hex = hex.replaceAll("[^0-9A-Fa-f]", "");
			FileUtil.writeEntireFile(fwData.hex, hex);

			// After the rewrite the file length counts hex digits, so half of it is the byte
			// count; "0A1B" gives the two bytes 0x0A and 0x1B, and the loop bound drops an odd
			// trailing digit.
			byte[] dataToSend = new byte[(int) fwData.hex.length() / 2];
			String data = FileUtil.readFully(fwData.hex);
			for (int ii = 0; ii + 2 <= fwData.hex.length(); ii += 2) {
				String b = data.substring(ii, ii + 2);
				dataToSend[ii / 2] = (byte) (Integer.parseInt(b, 16));
			}

			// Used only to compute the logged percentage in the progress callback.
			final double totBlocks = Math.ceil(dataToSend.length / 1024.0);

			// The cast requires the default connection line to produce an HHRSerial.
			HHRSerial serial = (HHRSerial) connection;
			serial.getInputStream();
			serial.getOutputStream();

			HHRXModem1K xm1k = new HHRXModem1K(serial.getInputStream(), serial.getOutputStream());

			xm1k.open();
			xm1k.setProperty("BLOCKSIZE", "1024");
			// This progress monitor only logs, and its isStopped always returns false, so the user
			// cannot stop the XModem transfer through it.
			xm1k.setMonitor(new ProgressMonitorInterface() {

				@Override
				public void setCurrent(String status, int current) {

					int perc = (int) ((current * 100.0) / totBlocks);
					Log.info(CLASS_NAME, LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL") + ": " + perc + "%"
							+ current);

				}

				@Override
				public void setCurrent(String status) {

				}

				@Override
				public boolean isStopped() {

					return false;
				}

				@Override
				public boolean isConsole() {

					return true;
				}
			});

			xm1k.getOutputStream().write(dataToSend);
			xm1k.getOutputStream().flush();
			xm1k.close();

			// Waits one second, then reads the device's reply; the method returns true once the
			// write and this read finish without an exception.
			Thread.sleep(1000);

			byte[] rxBuff = connection.receive();

			String resp = new String(rxBuff);

			return true;

		} catch (Exception x) {
			x.printStackTrace();
			return false;
		} finally {
			if (u != null) {
				u.start2DAppl();
			}
		}

	}

	/**
	 * Blocks until the chosen flow finishes. An unparsable file gives FIRMWARE_DATA_ERROR, and a
	 * port that is not COM (or USB-HID for linear images) gives PORT_ERROR; for example, a 2D
	 * image on USB-HID returns PORT_ERROR without contacting the device.
	 */
	public static int upgradeFirmware(String port, String fileDFW, boolean withBoot, FwuMonitorInterface monitor) {

		FirmwareData fwData = null;

		try {
			fwData = new FirmwareData(new File(fileDFW), true);
		} catch (Exception ex) {
			Log.error(CLASS_NAME, ex.getMessage());
			return FIRMWARE_DATA_ERROR;
		}

		if (fwData.linear) {
			if (port.startsWith("COM")) {
				boolean ok = upgradeCom(monitor, port, fwData, withBoot);
				if (ok == false) {
					return FIRMWARE_UPGRADE_ERROR;
				}
			} else if (port.startsWith("USB-HID")) {
				boolean ok = upgradeHid(monitor, fwData, withBoot);
				if (ok == false) {
					return FIRMWARE_UPGRADE_ERROR;
				}
			} else {
				return PORT_ERROR;
			}
		} else {
			if (port.startsWith("COM")) {
				boolean ok = upgrade2D(fwData, port, monitor);
				if (ok == false) {
					return FIRMWARE_UPGRADE_ERROR;
				}
			} else {
				return PORT_ERROR;
			}
		}

		return FIRMWARE_UPGRADE_OK;
	}

	/**
	 * Returns at once; the result code is only logged when the thread ends.
	 */
	public static void upgradeFirmwareTask(final String port, final String fileDFW, final boolean withBoot,
			final FwuMonitorInterface monitor) {

		Thread upgradeTask = new Thread() {
			public void run() {

				int ret = upgradeFirmware(port, fileDFW, withBoot, monitor);

				Log.info(CLASS_NAME, "upgradeFirmwareTask end: " + ret);
			}
		};
		upgradeTask.start();
	}

	/**
	 * Console driver with a monitor that logs status text and never reports a stop; it starts two
	 * upgrades concurrently on separate threads, one on COM1 and one on USB-HID.
	 */
	public static void main(String[] args) {

		FwuMonitorInterface monitor = new FwuMonitorInterface() {

			public void setCurrent(String status, int current) {
				Log.info(CLASS_NAME, status);
			}

			public void setCurrent(String status) {
				Log.info(CLASS_NAME, status);
			}

			public boolean isStopped() {
				return false;
			}

			public boolean isConsole() {
				return true;
			}

			@Override
			public void setMonitor(String text) {

			}

			@Override
			public void setMonitor(String text, STATUS status) {

			}

			@Override
			public void setTabPercentage(int index) {

			}

			@Override
			public void setLoader(int index) {

			}

			@Override
			public void setMonitor(String text, STATUS status, boolean isFlying) {

			}

			@Override
			public void showNotification(String path, String message, NOTI_LEVEL level) {

			}

			@Override
			public void showNotification(String text) {

			}

			@Override
			public void showNotification(String title, String text) {

			}

			@Override
			public void showNotification(String text, NOTI_LEVEL level) {

			}

			@Override
			public void setStopped(boolean isManualStop) {

			}

			@Override
			public void emit(String msg, SDSPackageStatus status) {

			}

		};

		final String ports[] = { "COM1", "USB-HID", };
		final String files[] = {
				"C:\\Documents and Settings\\user1\\Documenti\\Aladdin\\firmware\\HERON D130_1.0.1.dfw",
				"C:\\Documents and Settings\\user1\\Documenti\\Aladdin\\firmware\\GRYPHON D432_1.02.000.dfw",
				"C:\\Documents and Settings\\user1\\Documenti\\Aladdin\\firmware\\LYNX_D632.dfw",
				"C:\\Documents and Settings\\user1\\Documenti\\Aladdin\\firmware\\CATCHER D531 - DLL2220_1.1.0.001.DFW", };

		final String port = ports[1];
		final String file = files[0];
		final boolean withBoot = false;

		upgradeFirmwareTask(ports[0], files[3], withBoot, monitor);

		upgradeFirmwareTask(ports[1], files[0], withBoot, monitor);

	}
}
