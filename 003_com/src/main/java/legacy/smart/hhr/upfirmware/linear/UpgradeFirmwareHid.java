/*
 * Runs a firmware upgrade of a USB HID device through a UsbHidTask. It checks the device PID,
 * negotiates with the device through joinDevice or joinDeviceExtended, and streams the chosen
 * firmware pages as hex blocks. It then waits for the device to report that flash writing or
 * installation has ended. The FirmwareData in fwData is shared state: the join phase marks its
 * FirmwarePage objects as processed and to-be-upgraded, and upgradeLinearDownload and
 * getTotalBlocks later read those marks to choose which pages to send. Callers join, then
 * download, then call a wait method; every failure goes through stopUpgrade, which marks the
 * monitor stopped and throws InterruptedException.
 */
package legacy.smart.hhr.upfirmware.linear;

import com.belnozo.utilities.Log;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.IllegalFormatCodePointException;
import java.util.Iterator;

import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.hhr.upfirmware.hex.HexBlock;
import legacy.smart.hhr.upfirmware.hex.HexPage;
import legacy.smart.util.ARes;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

/**
 * Holds one FirmwareData and one UsbHidTask; it is reused across phases, so fwData must be set
 * again with setFwData after end() clears it.
 */
public class UpgradeFirmwareHid {

	/**
	 * Tag passed to every Log.debug call so the log lines can be traced to this class.
	 */
	private static final String CLASS_NAME = UpgradeFirmwareHid.class.getSimpleName();
	//---- constants
	private static final int DEVICE_RESPONSE_ID = 0x4C;
	// common answers
	private static final int PID_RESPONSE = 0x42;
	/**
	 * Reply opcodes, compared with the byte parsed from hex characters 2-3 of a device reply
	 * string.
	 */
	private static final int ACK = 0x06;
	private static final int NACK = 0x15;
	private static final int ETX = 0x03;
	// join block answers
	private static final int SGN1_ERR = 0x21;
	/**
	 * Opcodes a device can return to a join request; the signature errors only update the monitor
	 * and the join is retried, while low battery ends the upgrade.
	 */
	private static final int SGN2_ERR = 0x22;
	private static final int LOW_BATTERY_ERR = 0x23;
	private static final int FLASH_WRITE_START = 0x24;
	private static final int FLASH_WRITE_END = 0x25;
	private static final int VERSION_RESPONSE = 0x26;
	private static final int INSTALLING_RESPONSE = 0x27;
	private static final int RESTART_RESPONSE = 0x31;
	private static final int GET_ID_RESPONSE = 0x43;

	/**
	 * Return codes of waitInstallation1D10.
	 */
	public static final int WRITE_FLASH_OK = 0;
	public static final int WRITE_FLASH_STOP_BY_USER = 1;
	public static final int WRITE_FLASH_TIMEOUT = 2;

	/**
	 * Shared upgrade description; its pages carry the processed and to-be-upgraded flags written
	 * during join and read during download.
	 */
	private FirmwareData fwData;
	/**
	 * Transport for every request and reply; discoverDevice and joinDevice read the PID it last
	 * found.
	 */
	private UsbHidTask usbHidTask;

	public UpgradeFirmwareHid(final FirmwareData fwData, final UsbHidTask usbHidTask) {
		this.fwData = fwData;
		this.usbHidTask = usbHidTask;
	}

	/**
	 * Replaces the firmware description, for example after end() has set it to null.
	 */
	public void setFwData(final FirmwareData _fwData) {
		fwData = _fwData;
	}

	// running block counter shared by the send methods
	private int calBlocks = 0;

	/**
	 * Always throws InterruptedException after flagging the monitor as stopped, so a call ends the
	 * current method and unwinds to the caller unless that caller catches it.
	 */
	private void stopUpgrade(final FwuMonitorInterface monitor, final String message) throws InterruptedException {
		Log.debug(CLASS_NAME, "[stopUpgrade] " + message);
		monitor.setStopped(true);
		throw new InterruptedException(message);
	}

	/**
	 * Counts blocks from the send flags only: with both sendApplication and sendBoot set it
	 * returns the sum of both counts, and with fwData null it returns 0.
	 */
	public int getNumBlock() {

		int n = 0;

		if (fwData != null) {

			if (fwData.sendApplication)
				n += fwData.getApplicationNumBlock();
			if (fwData.sendBoot)
				n += fwData.getBootNumBlock();
		}
		return n;
	}

	/**
	 * Sleeps for delay_ms first so a restarting device can re-enumerate, then rescans for the HID
	 * PID using the echo timeout and attempt count from fwData.
	 */
	private boolean discoverDevice(final FwuMonitorInterface monitor, final int delay_ms) throws Exception {
		boolean pidFound = false;
		final String msg = "Looking for device with PID = " + usbHidTask.getPidHID() + " after " + delay_ms + "ms";
		Log.debug(CLASS_NAME, "[discoverDevice]" + msg);

		Thread.sleep(delay_ms);

		usbHidTask.startScanPidHID(fwData.usbhidEchoTimeout, fwData.usbhidEchoAttempt);

		// A stop request from the user counts as not found even when the scan did find a PID.
		if (monitor.isStopped() || usbHidTask.getPidHID() == null) {
			pidFound = false;
		} else {
			pidFound = true;
		}

		return pidFound;
	}

	/**
	 * Checks the connected PID against the allowed values, then, for cradle upgrades only, repeats
	 * the join handshake until the device accepts. Any rejection throws through stopUpgrade.
	 */
	public void joinDevice(final FwuMonitorInterface monitor) throws Exception {

		monitor.setMonitor(LRes.getString("UPGRADE_FIRMWARE_READ_PID_LABEL"));
		final String pidHID = usbHidTask.getPidHID();
		Log.debug(CLASS_NAME, "[joinDevice] pidHID = " + pidHID);
		Log.debug(CLASS_NAME, "[joinDevice] fwData.byCradle = " + fwData.byCradle);
		Log.debug(CLASS_NAME, "[joinDevice] fwData.checkPid = " + fwData.checkPid);
		Log.debug(CLASS_NAME, "[joinDevice] fwData.pid = " + fwData.pid);

		// Direct connection: with checkPid set, the PID must be supported by fwData.pid under the
		// configured protocol; with checkPid clear nothing is checked.
		if (!fwData.byCradle) {
			if (fwData.checkPid) {
				final DevicePid dev_pid = new DevicePid(pidHID);
				if (!dev_pid.isSupportedIn(fwData.pid, fwData.protocol)) {
					final String msg = LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05") + " - " + LRes.getString("PID_LABEL") + " " + pidHID;
					Log.debug(CLASS_NAME, msg);
					stopUpgrade(monitor, msg);
					Log.debug(CLASS_NAME, "[joinDevice] " + msg);
				}
			}
		} else {
			// Through a cradle, ok starts true when checkPid is off, which skips the loop;
			// otherwise any single matching entry in validPidCradle is enough.
			boolean ok = !fwData.checkPid;
			final DevicePid dev_pid = new DevicePid(pidHID);
			for (int pi = 0; pi < fwData.validPidCradle.length && ok == false; pi++) {
				Log.debug(CLASS_NAME, "[joinDevice] fwData.validPidCradle[" + pi + "] = " + fwData.validPidCradle[pi]);
				if (dev_pid.isSupportedIn(fwData.validPidCradle[pi], fwData.protocol))
					ok = true;
			}
			if (!ok) {
				final String msg = LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05") + " - " + LRes.getString("PID_LABEL") + " " + pidHID;
				Log.debug(CLASS_NAME, msg);
				stopUpgrade(monitor, msg);
				Log.debug(CLASS_NAME, "[joinDevice] " + msg);
			}
		}

		// Only cradle upgrades run the join handshake; a direct connection returns right after the
		// PID check.
		if (fwData.byCradle) {

			boolean ok = false;
			// Overall limit of one hour (1 × 60 × 60 × 1000 = 3,600,000 ms), separate from the
			// per-request join timeout and attempt count passed to usbHidTask.join.
			long timeout = 1 * 60 * 60 * 1000;
			final long time = System.currentTimeMillis();

			Log.debug(CLASS_NAME, "[joinDevice] JOIN_TIMEOUT = " + fwData.usbhidJoinTimeout + "(ms); ATTEMPT = " + fwData.usbhidJoinAttempt);
			// Each pass sends one join request; an empty reply just repeats the loop, so only ACK,
			// NACK with checkPid off, a stop request or the hour limit end it.
			while (System.currentTimeMillis() - time < timeout && ok == false && !monitor.isStopped()) {

				String rx = usbHidTask.join(fwData.pid, fwData.usbhidJoinTimeout, fwData.usbhidJoinAttempt);
				Log.debug(CLASS_NAME, "[joinDevice] JOIN_Return: " + rx);
				if (StringUtils.isEmpty(rx))
					continue;

				// Hex characters 2-3 carry the opcode, for example a reply whose characters 2-3
				// are "06" parses to 6, which matches ACK.
				String b = rx.substring(2, 4);
				final byte answer = (byte) Integer.parseInt(b, 16);
				Log.debug(CLASS_NAME, "[joinDevice] JOIN_Answer = " + answer);
				// Cases cast the int constants to byte because answer is a byte; all the constants
				// are below 0x80, so the cast keeps their values.
				switch (answer) {
				case (byte) ACK:
					Log.debug(CLASS_NAME, "[joinDevice] ACK_RESPONSE");
					ok = true;
					break;
				case (byte) NACK:
					Log.debug(CLASS_NAME, "[joinDevice] NACK_RESPONSE");
					// A NACK fails the upgrade only when PIDs are being checked; otherwise it is
					// treated like an acceptance.
					if (fwData.checkPid)
						stopUpgrade(monitor, LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x05"));
					else
						ok = true;
					break;
				case (byte) SGN1_ERR:
					Log.debug(CLASS_NAME, "[joinDevice] SGN1_ERR_RESPONSE");
					monitor.setMonitor(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x21"));
					break;
				case (byte) SGN2_ERR:
					Log.debug(CLASS_NAME, "[joinDevice] SGN2_ERR_RESPONSE");
					monitor.setMonitor(LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x22"));
					break;
				case (byte) LOW_BATTERY_ERR:
					Log.debug(CLASS_NAME, "[joinDevice] LOW_BATTERY_ERR_RESPONSE");
					stopUpgrade(monitor, LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0x23")); // battery is very low
					break;
				// The restart reply carries a 16-bit delay as four hex characters after the
				// opcode, high byte first.
				case (byte) RESTART_RESPONSE:
					int iDelayTime = 0;

					// For example characters "0B" then "B8" give (11 << 8) + 184 = 2816 + 184 =
					// 3000 ms before rediscovery.
					b = rx.substring(4, 6);
					iDelayTime += Integer.parseInt(b, 16) << 8;
					b = rx.substring(6, 8);
					iDelayTime += Integer.parseInt(b, 16);

					Log.debug(CLASS_NAME, String.format("[joinDevice] RESTART_RESPONSE in %d ms.", iDelayTime));

					// After a successful rediscovery ok stays false, so the loop sends a new join
					// to the restarted device.
					if (!discoverDevice(monitor, iDelayTime)) {
						stopUpgrade(monitor, LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL")); // restart timeout
					}
					break;
				// Any opcode not listed ends the upgrade with the generic join error.
				default:
					Log.debug(CLASS_NAME, "[joinDevice] ERROR_RESPONSE: Stop Firmware Upgrade");
					stopUpgrade(monitor, LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0xXX")); // generic error
					break;
				}
			}

			// Reached when the hour limit passed or the user stopped without an accepted join.
			if (!ok) {
				stopUpgrade(monitor, LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			}

		}

	}

	/**
	 * Tracks, per firmware page, whether the device has been asked about it and whether it should
	 * be sent. It works over a single index space that covers application and boot pages together.
	 */
	private class FirmwareVersionController {
		/**
		 * Same FirmwareData the outer class uses, so the flags it writes are the ones
		 * upgradeLinearDownload later reads.
		 */
		private FirmwareData m_fwData;

		/**
		 * Creating an instance clears the flags on every page, which is why simply constructing
		 * one is used elsewhere as a reset.
		 */
		public FirmwareVersionController(final FirmwareData fwData) {
			m_fwData = fwData;
			ResetPages();
		}

		/**
		 * Total count of pages across both lists; indices 0 to this count minus one are looked up
		 * with GetFirmwarePage.
		 */
		public int NumberOfFirwmwarePages() {
			return m_fwData.getApplicationPages().size() + m_fwData.getBootPages().size();
		}

		/**
		 * Finds the page whose own index equals the argument, searching application pages first
		 * and then boot pages; the second loop is skipped once a match is found.
		 */
		public FirmwarePage GetFirmwarePage(final int index) {
			boolean indexFound = false;
			FirmwarePage fp = null;
			int id = 0;
			for (id = 0; (id < m_fwData.getApplicationPages().size()) && (indexFound == false); id++) {
				fp = m_fwData.getApplicationPages().get(id);
				if (fp.getIndex() == index)
					indexFound = true;
			}

			for (id = 0; (id < m_fwData.getBootPages().size()) && (indexFound == false); id++) {
				fp = m_fwData.getBootPages().get(id);
				if (fp.getIndex() == index)
					indexFound = true;
			}
			return fp;
		}

		/**
		 * Not processed and not to be upgraded is the starting state that joinDeviceExtended uses
		 * to know it must still query this page.
		 */
		private void MarkAsNotProcessed(final FirmwarePage fp) {
			fp.setProcessed(false);
			fp.setToBeUpgraded(false);
		}

		/**
		 * Processed and to be upgraded: the download phase will send this page.
		 */
		private void MarkAsAccepted(final FirmwarePage fp) {
			Log.debug(
					CLASS_NAME,
					String.format("[MarkAsAccepted] ctrl.version: accept fp[%d] .pid=%s, .id=%s", fp.getIndex(), fp.getPid(),
							fp.getId()));

			fp.setProcessed(true);
			fp.setToBeUpgraded(true);
		}

		/**
		 * Processed but not to be upgraded: the download phase skips this page and reports its
		 * discard reason.
		 */
		private void MarkAsDiscarded(final FirmwarePage fp) {
			Log.debug(
					CLASS_NAME,
					String.format("[MarkAsDiscarded] ctrl.version: discard fp[%d] .pid=%s, .id=%s", fp.getIndex(), fp.getPid(),
							fp.getId()));

			fp.setProcessed(true);
			fp.setToBeUpgraded(false);
		}

		/**
		 * Returns true in every case; pages not found by index are ignored.
		 */
		public boolean ResetPages() {

			for (int i = 0; i < NumberOfFirwmwarePages(); i++) {
				final FirmwarePage fp = GetFirmwarePage(i);
				if (fp != null)
					MarkAsNotProcessed(fp);
			}
			return true;
		}

		/**
		 * Decides every page with the given component id at once, so later pages with that id are
		 * already processed when joinDeviceExtended reaches them.
		 */
		public void AcceptPages(final String ComponentId, final String ProductId, final String rx_version) {
			final DevicePid dev_pid = new DevicePid(ProductId);

			for (int i = 0; i < NumberOfFirwmwarePages(); i++) {
				final FirmwarePage fp = GetFirmwarePage(i);
				if (fp == null)
					continue;

				if (fp.getId().equalsIgnoreCase(ComponentId)) {
					// The PID test applies only with checkPid on; a page whose PID the device does
					// not support is discarded with a conflict reason.
					if (!dev_pid.isSupportedIn(fp.getPid(), m_fwData.protocol) && m_fwData.checkPid) {
						MarkAsDiscarded(fp);
						final String blockName = fp.getLabelBlock() + " (id: " + fp.getId() + ", pid: " + fp.getPid() + ")";
						final String text = MessageFormat.format(
								LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FAIL_CONFLICT_PID"), blockName);
						fp.setDiscardReason(text);
					} else if (fwData.versionControl && fp.getSapNumber().equals(rx_version)) {
						MarkAsDiscarded(fp);
						final String blockName = fp.getLabelBlock() + " (id: " + fp.getId() + ", pid: " + fp.getPid() + ")";
						final String text = MessageFormat.format(
								LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FAIL_DUPLICATED_VERSION"), blockName);
						fp.setDiscardReason(text);
					} else {
						MarkAsAccepted(fp);
					}
				}
			}
		}

		/**
		 * Same decision as AcceptPages, but the PID test also uses the mask reported by a 1D-1.2
		 * device.
		 */
		public void AcceptPages12(final String ComponentId, final String ProductId, final String pid_mask,
				final String rx_version) {
			final DevicePid dev_pid = new DevicePid(ProductId);

			for (int i = 0; i < NumberOfFirwmwarePages(); i++) {
				final FirmwarePage fp = GetFirmwarePage(i);
				if (fp == null)
					continue;

				if (fp.getId().equalsIgnoreCase(ComponentId)) {
					if (!dev_pid.isSupportedIn12(fp.getPid(), m_fwData.protocol, pid_mask) && m_fwData.checkPid) {
						MarkAsDiscarded(fp);
						final String blockName = fp.getLabelBlock() + " (id: " + fp.getId() + ", pid: " + fp.getPid() + ")";
						final String text = MessageFormat.format(
								LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FAIL_CONFLICT_PID"), blockName);
						fp.setDiscardReason(text);
					} else if (fwData.versionControl && fp.getSapNumber().equals(rx_version)) {
						MarkAsDiscarded(fp);
						final String blockName = fp.getLabelBlock() + " (id: " + fp.getId() + ", pid: " + fp.getPid() + ")";
						final String text = MessageFormat.format(
								LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FAIL_DUPLICATED_VERSION"), blockName);
						fp.setDiscardReason(text);
					} else {
						MarkAsAccepted(fp);
					}
				}
			}
		}

		/**
		 * Accepts every page with this component id without any PID or version test; returns false
		 * when no page has that id.
		 */
		public boolean AcceptPages(final String ComponentId) {
			boolean res = false;

			for (int i = 0; i < NumberOfFirwmwarePages(); i++) {
				final FirmwarePage fp = GetFirmwarePage(i);
				if (fp == null)
					continue;

				if (fp.getId().equalsIgnoreCase(ComponentId)) {
					MarkAsAccepted(fp);
					res = true;
				}
			}
			return res;
		}

		/**
		 * Discards every page with this component id; returns false when no page has that id.
		 */
		public boolean DiscardPages(final String ComponentId) {
			boolean res = false;

			for (int i = 0; i < NumberOfFirwmwarePages(); i++) {
				final FirmwarePage fp = GetFirmwarePage(i);
				if (fp == null)
					continue;

				if (fp.getId().equalsIgnoreCase(ComponentId)) {
					MarkAsDiscarded(fp);
					res = true;
				}
			}
			return res;
		}

		/**
		 * Returns false when two pages share both id and PID but have different SAP numbers, or
		 * when a page index cannot be resolved.
		 */
		public boolean CheckPages() {
			boolean res = true;

			for (int id1 = 0; id1 < NumberOfFirwmwarePages() && res == true; id1++) {
				final FirmwarePage fp1 = GetFirmwarePage(id1);
				if (fp1 == null) {
					res = false;
					break;
				}
				// id2 starts at id1, so each pair is checked once and a page compared with itself
				// always matches.
				for (int id2 = id1; id2 < NumberOfFirwmwarePages() && res == true; id2++) {
					final FirmwarePage fp2 = GetFirmwarePage(id2);
					if (fp2 == null) {
						res = false;
						break;
					}
					// res is overwritten per match, and the loop conditions stop both loops as
					// soon as it turns false.
					if (fp1.getId().equals(fp2.getId()) && fp1.getPid().equals(fp2.getPid())) {
						res = fp1.getSapNumber().equals(fp2.getSapNumber());
					}
				}
			}

			return res;
		}
	}

	/**
	 * Parsed reply to a join-block request: the opcode plus any payload characters that follow it.
	 */
	private class CAnswer {
		/**
		 * Set to -1 by joinBlock when the device sent nothing, which matches none of the handled
		 * cases.
		 */
		public byte opcode;
		/**
		 * Holds the four hex delay characters for a RESTART reply and is empty otherwise.
		 */
		public String field;
		/**
		 * Opcodes a join-block reply can carry; ACK and NACK share their values with the outer
		 * constants.
		 */
		public static final byte ACK = 0x06;
		public static final byte NACK = 0x15;
		public static final byte SKIP = 0x28;
		public static final byte RESTART = 0x31;
		public static final byte FORCE = 0x34;

		public CAnswer() {
			opcode = 0x00;
			field = "";
		}
	}

	/**
	 * Sends a join-block request for one component id and turns the hex reply string into a
	 * CAnswer.
	 */
	private CAnswer joinBlock(final FirmwarePage fp) throws Exception {
		final CAnswer answer = new CAnswer();

		Log.debug(CLASS_NAME,
				"[joinBlock] JOIN_TIMEOUT = " + fwData.usbhidJoinBlockTimeout + "(ms); ATTEMPT = "
						+ fwData.usbhidJoinBlockAttempt);

		final String rx = usbHidTask.joinBlock(fp.getId(), fwData.usbhidJoinBlockTimeout, fwData.usbhidJoinBlockAttempt);
		Log.debug(CLASS_NAME, "[joinBlock] JOINBLOCK_Return: " + rx);

		if (StringUtils.isEmpty(rx)) {
			answer.opcode = (byte) -1;
			return answer;
		}

		// The opcode is in hex characters 2-3 of the reply, as in the device join replies.
		answer.opcode = (byte) Integer.parseInt(rx.substring(2, 4), 16);
		Log.debug(CLASS_NAME, "[joinBlock] JOINBLOCK_opcode = " + answer.opcode);

		switch (answer.opcode) {
		// Characters 4-7 are the restart delay, decoded by the caller as high byte then low byte.
		case (byte) RESTART_RESPONSE:
			answer.field = rx.substring(4, 8);
			break;

		default:
			answer.field = "";
			break;
		}

		return answer;
	}

	/**
	 * Joins the device, then asks it about each selected firmware component and records per page
	 * whether it should be sent. A RESTART reply rejoins and starts the page walk over.
	 */
	public void joinDeviceExtended(final FwuMonitorInterface monitor) throws Exception {

		boolean ok = true;
		// Runs the PID check and cradle join first; if that fails it throws and no page is
		// queried.
		joinDevice(monitor);

		// Builds the controller, which also clears every page's flags before the walk.
		final FirmwareVersionController fwCtrl = new FirmwareVersionController(fwData);

		// A conflict makes ok false, so the loop below never runs and the method ends through
		// stopUpgrade.
		if (fwCtrl.CheckPages() == false) {
			ok = false;
			Log.debug(CLASS_NAME,
					"[joinDeviceExtended] Invalid DFW Pages. Multiple version strings for given (ComponentID, ProductID) tuple.");
			monitor.setMonitor(
					"[joinDeviceExtended] Invalid DFW Pages. Multiple version strings for given (ComponentID, ProductID) tuple.",
					FwuMonitorInterface.STATUS.FAIL);
		}

		String b = "";
		int index = 0;
		int iDelayTime = 0;
		boolean restart = false;

		// index walks the combined page index space; it is reset to 0 after a restart.
		while (index < fwCtrl.NumberOfFirwmwarePages() && (ok == true)) {
			final FirmwarePage fp = fwCtrl.GetFirmwarePage(index);
			Log.debug(CLASS_NAME,
					String.format("[joinDeviceExtended] fpage[%d], pid:%s, id:%s", fp.getIndex(), fp.getPid(), fp.getId()));
			monitor.setMonitor(String.format("[joinDeviceExtended] fpage[%d], pid:%s, id:%s", fp.getIndex(), fp.getPid(),
					fp.getId()));

			if (fp == null) {
				Log.debug(CLASS_NAME, "[joinDeviceExtended] fp not available.");
				ok = false;
				continue;
			}

			// A page already decided, for example by an earlier page with the same component id,
			// is skipped without contacting the device.
			if (fp.getProcessed()) {
				Log.debug(CLASS_NAME,
						String.format("[joinDeviceExtended] fp[%d] id:%s . Id already processed.", fp.getIndex(), fp.getId()));
				index++;
				continue;
			}

			// Unselected pages send no request and only advance the index.
			if (fp.isSelected) {
				CAnswer answer = joinBlock(fp);
				switch (answer.opcode) {
				case (byte) ACK:
					Log.debug(CLASS_NAME, "[joinDeviceExtended] JOIN_BLOCK answer = ACK");
					// The version request differs by protocol; any protocol other than these two
					// sets ok false and ends the upgrade.
					if (fwData.protocol.contentEquals("1D-1.1")) {
						final byte[] rx_bytes = usbHidTask.getVersionIdPid(fp.getId(), fwData.usbhidVersionTimeout,
								fwData.usbhidVersionAttempt);
						if (rx_bytes == null) {
							ok = false;
						} else {
							// Reply layout for 1D-1.1: byte 2 is the component id, bytes 3-4 the
							// PID, and bytes 5-20 a version string ended by a zero byte. Each is
							// printed in the same "0x.." form as the page values so they can be
							// compared as text.
							final String rx_id = String.format("0x%02x", rx_bytes[2]);
							final String rx_pid = String.format("0x%02x%02x", rx_bytes[3], rx_bytes[4]);
							String rx_version = "";
							// Copies at most 16 characters, stopping at the first zero byte.
							for (int i = 5; (i < 21) && (rx_bytes[i] != 0x00); i++)
								rx_version += String.format("%c", rx_bytes[i] & 0xff);
							Log.debug(CLASS_NAME, String.format("[joinDeviceExtended] version - id:%s", rx_id));
							Log.debug(CLASS_NAME, String.format("[joinDeviceExtended] version - pid:%s", rx_pid));
							Log.debug(CLASS_NAME, String.format("[joinDeviceExtended] version - version:%s", rx_version));
							Log.debug(CLASS_NAME, String.format("[joinDeviceExtended] version - SAP:%s", fp.getSapNumber()));
							// The reply must be for the component that was asked about; a
							// different id ends the upgrade.
							if (fp.getId().equalsIgnoreCase(rx_id)) {
								fwCtrl.AcceptPages(rx_id, rx_pid, rx_version);
							} else {
								ok = false;
								Log.debug(CLASS_NAME, "[joinDeviceExtended] version - wrong id received.");
							}
						}
					} else if (fwData.protocol.contentEquals("1D-1.2")) {
						// 1D-1.2 sends the block version with the request, and its reply adds a
						// two-byte PID mask at bytes 5-6, moving the version string to byte 7
						// onward.
						final byte[] rx_bytes = usbHidTask.getVersionIdPid12(fp.getId(), fp.getBlockVersion12(),
								fwData.usbhidVersionTimeout, fwData.usbhidVersionAttempt);
						if (rx_bytes == null) {
							ok = false;
						} else {
							final String rx_id = String.format("0x%02x", rx_bytes[2]);
							final String rx_pid = String.format("0x%02x%02x", rx_bytes[3], rx_bytes[4]);
							final String rx_pid_mask = String.format("0x%02x%02x", rx_bytes[5], rx_bytes[6]);
							String rx_version = "";
							try {
								// Here the version runs to the end of the array or the first zero
								// byte, with no 16-character limit.
								for (int i = 7; (i < rx_bytes.length) && (rx_bytes[i] != 0x00); i++)
									rx_version += String.format("%c", rx_bytes[i]);
							} catch (final IllegalFormatCodePointException e) {
								e.printStackTrace();
								final byte temp_check[] = Arrays.copyOfRange(rx_bytes, 7, 23);
								final byte ignore_check[] = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
										(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
										(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
								if (Arrays.equals(temp_check, ignore_check) && !fwData.versionControl) {
									rx_version = "INVALID";
								} else {
									stopUpgrade(monitor, LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
								}
							}
							Log.debug(CLASS_NAME, String.format("[joinDeviceExtended] version - id:%s", rx_id));
							Log.debug(CLASS_NAME, String.format("[joinDeviceExtended] version - pid:%s", rx_pid));
							Log.debug(CLASS_NAME, String.format("[joinDeviceExtended] version - pid mask:%s", rx_pid_mask));
							Log.debug(CLASS_NAME, String.format("[joinDeviceExtended] version - version:%s", rx_version));
							Log.debug(CLASS_NAME, String.format("[joinDeviceExtended] version - SAP:%s", fp.getSapNumber()));
							// A matching id lets AcceptPages12 judge PID support with the mask and
							// compare versions.
							if (fp.getId().equalsIgnoreCase(rx_id)) {
								fwCtrl.AcceptPages12(rx_id, rx_pid, rx_pid_mask, rx_version);
							} else {
								ok = false;
								Log.debug(CLASS_NAME, "[joinDeviceExtended] version - wrong id received.");
							}
						}
					} else {
						ok = false;
						Log.debug(CLASS_NAME, "[joinDeviceExtended] version - wrong protocol.");
					}
					break;
				// A refusal discards the component's pages and ends the upgrade.
				case (byte) NACK:
					Log.debug(CLASS_NAME, "[joinDeviceExtended] JOIN_BLOCK answer = NACK");
					ok = false;
					fwCtrl.DiscardPages(fp.getId());
					stopUpgrade(monitor, LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
					break;
				// SKIP discards every page of this component without ending the upgrade, so the
				// download phase reports it with its discard text or the generic failure text.
				case CAnswer.SKIP:
					Log.debug(CLASS_NAME, "[joinDeviceExtended] JOIN_BLOCK answer = SKIP");
					fwCtrl.DiscardPages(fp.getId());
					break;
				// The device is restarting: wait the reported delay, find it again, repeat the
				// whole join, clear all flags, and restart the walk from index 0.
				case CAnswer.RESTART:
					Log.debug(CLASS_NAME, "[joinDeviceExtended] JOIN_BLOCK answer = RESTART");
					iDelayTime = 0;

					// Same high-byte-first decoding as joinDevice, for example "0BB8" gives 3000
					// ms.
					b = answer.field.substring(0, 2);
					iDelayTime += Integer.parseInt(b, 16) << 8;
					b = answer.field.substring(2, 4);
					iDelayTime += Integer.parseInt(b, 16);

					Log.debug(CLASS_NAME, String.format("[joinDeviceExtended] discovery device in %d ms.", iDelayTime));
					if (!discoverDevice(monitor, iDelayTime)) {
						stopUpgrade(monitor, LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
					}
					// A restarted device must pass the PID check and cradle join again before any
					// page is queried.
					joinDevice(monitor);
					fwCtrl.ResetPages();
					restart = true;
					break;
				// FORCE accepts all pages of this component, skipping the PID and version tests.
				case CAnswer.FORCE:
					Log.debug(CLASS_NAME, "[joinDeviceExtended] JOIN_BLOCK answer = FORCE");
					fwCtrl.AcceptPages(fp.getId());
					break;
				default:
					Log.debug(CLASS_NAME, "[joinDeviceExtended] JOIN_BLOCK answer = ERROR");
					stopUpgrade(monitor, LRes.getString("UPGRADE_JOIN_CRADLE_LABEL_0xXX")); // generic error
					break;
				}
			}

			// restart is cleared here so the next page follows the normal path.
			if (!restart)
				index++;
			else {
				index = 0;
				restart = false;
			}
		}
		// ok is false after a null page, a missing or mismatched version reply, an unknown
		// protocol or the page check failure.
		if (!ok) {
			stopUpgrade(monitor, LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
		}

	}

	/**
	 * Sends the firmware to the device. The 1D-1.1 and 1D-1.2 protocols select and send each page
	 * in index order; other protocols send whole application and boot lists.
	 */
	public void upgradeLinearDownload(final FwuMonitorInterface monitor) throws Exception {

		// Runs before any data is sent; what it checks is up to UsbHidTask.
		usbHidTask.checkTaskBehavior();
		calBlocks = 0;
		if (fwData.protocol.contentEquals("1D-1.1") || fwData.protocol.contentEquals("1D-1.2")) {
			// Walks the combined index space and finds each page in the application list first,
			// then in the boot list, the same lookup GetFirmwarePage uses.
			for (int dfwIndex = 0; dfwIndex < (fwData.getApplicationPages().size() + fwData.getBootPages().size()); dfwIndex++) {

				FirmwarePage fp = null;
				boolean indexFound = false;
				int index = 0;

				for (index = 0; (index < fwData.getApplicationPages().size()) && (indexFound == false); index++) {
					fp = fwData.getApplicationPages().get(index);
					if (fp.getIndex() == dfwIndex)
						indexFound = true;
				}

				for (index = 0; (index < fwData.getBootPages().size()) && (indexFound == false); index++) {
					fp = fwData.getBootPages().get(index);
					if (fp.getIndex() == dfwIndex)
						indexFound = true;
				}

				if (fp != null) {
					// Starts from the user selection; when PID or version checks are on, a page
					// already processed by the join phase is sent only if it was accepted.
					boolean sendBlock = fp.isSelected;

					// if it is selected and we are working with version
					// control check if it should be updated or not
					if ((fwData.versionControl || fwData.checkPid) && sendBlock && fp.getProcessed()) {
						sendBlock = fp.getToBeUpgraded();
					}

					// Each sent page is joined first with selectBlock, then streamed, and a pass
					// line is added to the final status list.
					if (sendBlock) {
						selectBlock(monitor, fp);
						sendBlock(monitor, fp);
						final String blockName = fp.getLabelBlock() + " (id: " + fp.getId() + ", pid: " + fp.getPid() + ")";
						final String text = MessageFormat.format(
								LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_PASS"), blockName);
						fwData.blockUpgradeFinalStatus.add(text);
					} else if (fp.isSelected) {
						// A selected but unsent page reports the reason recorded when it was
						// discarded, or the generic application error text when no reason was
						// recorded.
						if (fp.getDiscardReason().isEmpty()) {
							final String blockName = fp.getLabelBlock() + " (id: " + fp.getId() + ", pid: " + fp.getPid()
									+ ")";
							final String text = MessageFormat.format(
									LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FAIL_APPLICATION_ERROR"),
									blockName);
							fwData.blockUpgradeFinalStatus.add(text);
						} else {
							fwData.blockUpgradeFinalStatus.add(fp.getDiscardReason());
						}
					}
				}
			}
		} else {
			// Other protocols send no per-block join; the signed boot firmware, when used, goes
			// first as one sendData call.
			monitor.setMonitor(LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
			// sendData must return 1 for this block, the same success value sendHexPage checks.
			if (fwData.sendBoot && fwData.sendSignature) {
				final int result = usbHidTask.sendData(monitor, FirmwareData.addrBootFirm, FirmwareData.dataBootFirm,
						fwData.usbhidDataTimeout, fwData.usbhidDataAttempt);
				if (result != 1) {
					stopUpgrade(monitor, LRes.getString("UPGRADE_FIRMWARE_SEND_FILE_LABEL"));
				}
			}
			// Application pages go before boot pages, and both add to calBlocks, so progress keeps
			// counting across the two lists.
			if (fwData.sendApplication) {
				sendApplication(monitor);
			}
			if (fwData.sendBoot) {
				sendBoot(monitor);
			}
		}
	}

	/**
	 * Counts the blocks that upgradeLinearDownload will send, using the same selection rule, so
	 * progress percentages add up to 100 at the end. For any protocol other than 1D-1.1 or 1D-1.2
	 * it returns 0.
	 */
	private int getTotalBlocks() {

		int totalBlocks = 0;

		// For example two selected pages whose hex pages hold 120 and 80 blocks give a total of
		// 200.
		if (fwData.protocol.contentEquals("1D-1.1") || fwData.protocol.contentEquals("1D-1.2")) {
			for (int dfwIndex = 0; dfwIndex < (fwData.getApplicationPages().size() + fwData.getBootPages().size()); dfwIndex++) {

				FirmwarePage fp = null;
				boolean indexFound = false;
				int index = 0;

				for (index = 0; (index < fwData.getApplicationPages().size()) && (indexFound == false); index++) {
					fp = fwData.getApplicationPages().get(index);
					if (fp.getIndex() == dfwIndex)
						indexFound = true;
				}

				for (index = 0; (index < fwData.getBootPages().size()) && (indexFound == false); index++) {
					fp = fwData.getBootPages().get(index);
					if (fp.getIndex() == dfwIndex)
						indexFound = true;
				}

				if (fp != null) {

					boolean sendBlock = fp.isSelected;

					// if it is selected and we are working with version
					// control check if it should be updated or not
					if ((fwData.versionControl || fwData.checkPid) && sendBlock && fp.getProcessed()) {
						sendBlock = fp.getToBeUpgraded();
					}

					if (sendBlock)
						for (final HexPage hp : fp.getHPages()) {
							totalBlocks += hp.getNumBlock();
						}
				}
			}
		}

		return totalBlocks;
	}

	/**
	 * Asks the device to accept the next component; only ACK or FORCE let sending go on, and any
	 * other reply, including no reply, ends the upgrade.
	 */
	private void selectBlock(final FwuMonitorInterface monitor, final FirmwarePage fp) throws Exception {

		Log.debug(CLASS_NAME, String.format("selectBlock: fp .id=%s, .pid=%s", fp.getId(), fp.getPid()));
		final CAnswer answer = joinBlock(fp);
		switch (answer.opcode) {
		case (byte) ACK:
			Log.debug(CLASS_NAME, "ACK");
			break;
		case CAnswer.FORCE:
			Log.debug(CLASS_NAME, "FORCE");
			break;
		default:
			stopUpgrade(
					monitor,
					"FwuMonitorInterface,JoinBlock: " + LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " on ComponentID:"
							+ fp.getId());
			break;
		}
	}

	/**
	 * Streams every hex page of one firmware page, advancing the shared calBlocks counter after
	 * each. For 1D-1.2 it first confirms the device still reports the same component id.
	 */
	private void sendBlock(final FwuMonitorInterface monitor, final FirmwarePage fp) throws Exception {

		Log.debug(CLASS_NAME, String.format("[sendBlock] fp .id=%s, .pid=%s", fp.getId(), fp.getPid()));
		// The component id doubles as a resource key, giving the label shown in the progress text.
		final String applS = LRes.getString(fp.getId());
		final int totPage = fp.getHPages().size();

		Log.debug(CLASS_NAME, String.format("[sendBlock] appl.string=\"%s\", tot.page=%d", applS, totPage));

		if (fwData.protocol.contentEquals("1D-1.2")) {
			boolean ok = true;
			// Same request and reply layout as the 1D-1.2 query in joinDeviceExtended, but here
			// the result is only checked for the id, not used to accept pages.
			final byte[] rx_bytes = usbHidTask.getVersionIdPid12(fp.getId(), fp.getBlockVersion12(), fwData.usbhidVersionTimeout,
					fwData.usbhidVersionAttempt);
			if (rx_bytes == null) {
				ok = false;
			} else {
				final String rx_id = String.format("0x%02x", rx_bytes[2]);
				final String rx_pid = String.format("0x%02x%02x", rx_bytes[3], rx_bytes[4]);
				final String rx_pid_mask = String.format("0x%02x%02x", rx_bytes[5], rx_bytes[6]);
				String rx_version = "";
				// String.format with %c throws IllegalFormatCodePointException for a negative byte
				// such as 0xff, since it is not a valid code point; that exception leads to the
				// check below.
				try {
					for (int i = 7; (i < 23) && (rx_bytes[i] != 0x00); i++)
						rx_version += String.format("%c", rx_bytes[i]);
				} catch (final IllegalFormatCodePointException e) {
					// If all 16 version bytes (indices 7-22) are 0xff and version control is off,
					// the version is recorded as "INVALID" and sending continues; otherwise the
					// exception propagates.
					final byte temp_check[] = Arrays.copyOfRange(rx_bytes, 7, 23);
					final byte ignore_check[] = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
							(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
							(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff };
					if (Arrays.equals(temp_check, ignore_check) && !fwData.versionControl) {
						rx_version = "INVALID";
					} else {
						throw e;
					}
				}
				Log.debug(CLASS_NAME, String.format("[sendBlock] version - id:%s", rx_id));
				Log.debug(CLASS_NAME, String.format("[sendBlock] version - pid:%s", rx_pid));
				Log.debug(CLASS_NAME, String.format("[sendBlock] version - pid mask:%s", rx_pid_mask));
				Log.debug(CLASS_NAME, String.format("[sendBlock] version - version:%s", rx_version));
				Log.debug(CLASS_NAME, String.format("[sendBlock] version - SAP:%s", fp.getSapNumber()));
				// A reply for a different component ends the upgrade before any data is sent.
				if (!fp.getId().equalsIgnoreCase(rx_id)) {
					ok = false;
					Log.debug(CLASS_NAME, "[sendBlock] version - wrong id received.");
				}
			}

			if (!ok) {
				stopUpgrade(monitor, LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL"));
			}
		}

		// Recomputed for every page, so the percentage is relative to all blocks of the upgrade,
		// not this page alone.
		final int totalBlocks = getTotalBlocks();

		if (monitor != null && !monitor.isConsole()) {
		}

		// calBlocks is passed before being advanced, so each hex page's block numbers are offset
		// by the blocks already sent.
		for (final HexPage hp : fp.getHPages()) {

			Log.debug(CLASS_NAME, String.format("[sendBlock] sending block %d of %d.", calBlocks, totalBlocks));
			sendHexPage(monitor, applS, hp, calBlocks, totalBlocks);
			calBlocks += hp.getNumBlock();

		}
	}

	/**
	 * Total for the other protocols: application pages count only when sendApplication is set, and
	 * boot pages count only when sendBoot is set.
	 */
	private int getTotalBlocks10() {
		int totalBlocks = 0;

		if (fwData.sendApplication)
		for (final FirmwarePage fp : fwData.getApplicationPages())
			for (final HexPage hp : fp.getHPages()) {
				totalBlocks += hp.getNumBlock();
			}

		// Because application blocks are included, boot progress continues from where the
		// application left off when both are sent.
		if (fwData.sendBoot)
			for (final FirmwarePage fp : fwData.getBootPages())
				for (final HexPage hp : fp.getHPages()) {
					totalBlocks += hp.getNumBlock();
				}

		return totalBlocks;
	}

	/**
	 * Sends every boot page in list order, with no selection or version filtering.
	 */
	private void sendBoot(final FwuMonitorInterface monitor) throws Exception {

		final String bootS = LRes.getString("UPGRADE_BOOT");
		// Uses the combined total, so the boot percentages continue after the application ones.
		final int totalBlocks = getTotalBlocks10();

		Log.debug(CLASS_NAME, String.format("[sendBoot] block.string=\"%s\", block.total=%d", bootS, totalBlocks));

		if (monitor != null && !monitor.isConsole()) {
		}

		for (final FirmwarePage fp : fwData.getBootPages()) {

			// Protocol 1D-1.0.1 first sends each page's block version and needs an ACK before that
			// page's data.
			if (fwData.protocol.contentEquals("1D-1.0.1")) {
				Log.debug(CLASS_NAME, "[sendBoot] sending the VERSION message");
				final String rx = usbHidTask.sendVersion101(monitor, fp.getBlockVersion101(), fwData.usbhidDataTimeout,
						fwData.usbhidDataAttempt);
				Log.debug(CLASS_NAME, "[sendBoot] Block_Version_Return: " + rx);
				// Opcode is in hex characters 2-3 as in the other replies; any value but ACK ends
				// the upgrade.
				final String b = rx.substring(2, 4);
				final byte answer = (byte) Integer.parseInt(b, 16);
				switch (answer) {
				case (byte) ACK:
					Log.debug(CLASS_NAME, "[sendBoot] Block_Version_Return: ACK_RESPONSE");
					break;
				default:
					Log.debug(CLASS_NAME, "[sendBoot] Block_Version_Return: ERROR_RESPONSE. Stop Firmware Upgrade");
					stopUpgrade(monitor, LRes.getString("UPGRADE_ERROR_BLOCK_VERSION_LABEL_ANWSER"));
					break;
				}
			}

			// calBlocks carries over from sendApplication, keeping the block numbers continuous.
			for (final HexPage hp : fp.getHPages()) {
				Log.debug(CLASS_NAME, String.format("[sendBoot] sending block %d of %d.", calBlocks, totalBlocks));
				sendHexPage(monitor, bootS, hp, calBlocks, totalBlocks);
				calBlocks += hp.getNumBlock();
			}
		}
	}

	/**
	 * Sends every application page in list order; its total counts application blocks only, unlike
	 * sendBoot.
	 */
	private void sendApplication(final FwuMonitorInterface monitor) throws Exception {

		final String applS = LRes.getString("UPGRADE_APPLICATION");
		// For example hex pages of 150 and 50 blocks make a total of 200, so the percentage
		// reaches 100 on the last application block.
		int totalBlocks = 0;

		for (final FirmwarePage fp : fwData.getApplicationPages())
			for (final HexPage hp : fp.getHPages()) {
				totalBlocks += hp.getNumBlock();
			}

		Log.debug(CLASS_NAME, String.format("[sendApp] block.string=\"%s\", block.total=%d", applS, totalBlocks));

		if (monitor != null && !monitor.isConsole()) {
		}

		// The 1D-1.0.1 version exchange below matches the one in sendBoot.
		for (final FirmwarePage fp : fwData.getApplicationPages()) {
			if (fwData.protocol.contentEquals("1D-1.0.1")) {
				Log.debug(CLASS_NAME, "[sendApp] sending the VERSION message");
				final String rx = usbHidTask.sendVersion101(monitor, fp.getBlockVersion101(), fwData.usbhidDataTimeout,
						fwData.usbhidDataAttempt);
				Log.debug(CLASS_NAME, "[sendApp] Block_Version_Return: " + rx);
				final String b = rx.substring(2, 4);
				final byte answer = (byte) Integer.parseInt(b, 16);
				switch (answer) {
				case (byte) ACK:
					Log.debug(CLASS_NAME, "[sendApp] Block_Version_Return: ACK_RESPONSE");
					break;
				default:
					Log.debug(CLASS_NAME, "[sendApp] Block_Version_Return: ERROR_RESPONSE. Stop Firmware Upgrade");
					stopUpgrade(monitor, LRes.getString("UPGRADE_ERROR_BLOCK_VERSION_LABEL_ANWSER"));
					break;
				}
			}

			// Shown before each page's data, as removing the cable mid-transfer would leave the
			// page partly written.
			monitor.setMonitor(LRes.getString("UPGRADE_DONT_REMOVE_CABLE"));
			for (final HexPage hp : fp.getHPages()) {
				Log.debug(CLASS_NAME, String.format("[sendApp] sending block %d of %d.", calBlocks, totalBlocks));
				sendHexPage(monitor, applS, hp, calBlocks, totalBlocks);
				calBlocks += hp.getNumBlock();
			}
		}
	}

	/**
	 * Sends one hex page block by block until the block flagged last, updating the progress
	 * display. The calBlocks parameter hides the field of the same name, so the caller must
	 * advance the field itself.
	 */
	private void sendHexPage(final FwuMonitorInterface monitor, final String labelS, final HexPage hPage, final int calBlocks,
			final int totalBlocks) throws Exception {

		String data = hPage.getStringData();
		HexBlock hBlock = null;
		final String UPGRADE_DONT_REMOVE_CABLE = LRes.getString("UPGRADE_DONT_REMOVE_CABLE");
		int result;
		int oldPercentage = 0;

		// getNextHexBlock is given the same data string on every pass, so it is assumed to track
		// its own position within the page.
		do {
			hBlock = hPage.getNextHexBlock(data);

			// Turns the block number inside this page into a position in the whole upgrade.
			final int currentBlock = hBlock.numBlock + calBlocks;
			// For example calBlocks 40, block 10 of this page and a total of 200 give 50 × 100 /
			// 200 = 25%. A zero total makes the double division infinite, or NaN for block 0, and
			// the int cast then yields Integer.MAX_VALUE or 0.
			final int perc = (int) ((currentBlock * 100.0) / totalBlocks);

			if (monitor != null && !monitor.isConsole()) {
				// The page number shown never drops below 1, even for block 0 of the first page.
				monitor.setMonitor(UPGRADE_DONT_REMOVE_CABLE + "<br>" + LRes.getString("UPGRADE_PAGE") + " " + labelS + ": "
						+ (currentBlock == 0 ? 1 : currentBlock), FwuMonitorInterface.STATUS.PENDING, false);
				monitor.setTabPercentage(perc);
			}

			// The loader and text update only when the whole-number percentage changes, which
			// avoids a monitor call for every block.
			if (oldPercentage != perc) {
				monitor.setMonitor("[sendHexPage] sending hex page in " + perc + "%");
				monitor.setLoader(perc);
				oldPercentage = perc;
			}

			// A return value of 1 means the device accepted the block; anything else ends the
			// upgrade, naming the frame that failed.
			result = usbHidTask.sendData(monitor, hBlock.address, hBlock.data.toString(), fwData.usbhidDataTimeout,
					fwData.usbhidDataAttempt);
			if (result != 1) {
				final String msg = labelS + " " + LRes.getString("UPGRADE_ERROR_FIRMWARE_LABEL") + " on frame "
						+ hBlock.numBlock;
				Log.debug(CLASS_NAME, "[sendHexPage] stop firmware upgrade by result " + result + " not equal to ACK. " + msg);
				stopUpgrade(monitor, msg);
			}

		} while (!hBlock.last);
	}

	/**
	 * Clears fwData before ending the task, so every method that reads fwData except getNumBlock
	 * needs setFwData called first.
	 */
	public boolean end(final int xtimeout, final int iwaitperiod) throws Exception {
		fwData = null;
		return usbHidTask.end(xtimeout, iwaitperiod);
	}

	/**
	 * Passes the result of UsbHidTask.startApp through unchanged.
	 */
	public boolean startApp() throws Exception {
		return usbHidTask.startApp();
	}

	/**
	 * Passes the result of UsbHidTask.startAppAndDelete through unchanged.
	 */
	public boolean startAppAndDelete() throws Exception {
		return usbHidTask.startAppAndDelete();
	}

	/**
	 * Polls until the device reports the end of flash writing, the user stops, or the time limit
	 * passes; reaching the limit only logs and returns, with no error.
	 */
	public void waitEnd(final FwuMonitorInterface monitor, final int xtimeout, final int iwaitperiod) throws Exception {

		monitor.setMonitor(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"), FwuMonitorInterface.STATUS.WAIT_END_OPERATION);
		final long time = System.currentTimeMillis();
		// The limit comes from the "timeout_wait_flash_write" setting, 40 × 1000 = 40,000 ms when
		// it is not set.
		final long timeout = ARes.getInt("timeout_wait_flash_write", 40 * 1000);
		Log.debug(CLASS_NAME, "wait write flash ... timeout = " + timeout + "; xtimeout = " + xtimeout + "; iwaitperiod = "
				+ iwaitperiod);

		while ((System.currentTimeMillis() - time) < timeout) {
			// Each poll uses the caller's xtimeout and iwaitperiod, followed by a 10 ms pause
			// before the next poll.
			if (usbHidTask.receiveEnd(xtimeout, iwaitperiod) || monitor.isStopped()) {
				Log.debug(CLASS_NAME, "End waiting period");
				return;
			}
			Thread.sleep(10);
		}
		Log.debug(CLASS_NAME, "Exit loop");
	}

	/**
	 * Waits for installation to finish on a device that reports the flash write start (0x24) and
	 * end (0x25) opcodes, returning one of the WRITE_FLASH codes.
	 */
	public int waitInstallation1D10(final FwuMonitorInterface monitor) throws Exception {

		// Text forms of FLASH_WRITE_START and FLASH_WRITE_END, compared with hex characters 2-3 of
		// a reply.
		final String FLASH_WR_START = "24";
		final String FLASH_WR_END = "25";

		String deviceAnswer = "";
		String opcode = "";

		// The first reply decides the path: an end opcode finishes at once, and any other
		// non-empty reply moves on to the waiting loop.
		deviceAnswer = usbHidTask.host_end(fwData.usbhidEndTimeout, fwData.usbhidEndAttempt);
		if (!StringUtils.isEmpty(deviceAnswer)) {
			opcode = deviceAnswer.substring(2, 4);

			if (opcode.contentEquals(FLASH_WR_START)) {
				Log.debug(CLASS_NAME, "[waitInstallation1D10] FLASH_WR_START ...");
			} else if (opcode.contentEquals(FLASH_WR_END)) {
				if (monitor != null) {
					monitor.setMonitor(LRes.getString("FIRMWARE_UPGRADE_IS_COMPLETED"), FwuMonitorInterface.STATUS.SUCCESS);
				}
				Log.debug(CLASS_NAME, "[waitInstallation1D10] Upgrade is completed!");
				return WRITE_FLASH_OK;
			}

			// Extra pause applied after the end opcode arrives in the loop, not when it arrives as
			// the first reply.
			final long updateTimeout = fwData.usbhidFlashUpdateTimeout;

			// The "FWU_INSTALLATION_TIMEOUT" setting bounds the loop, with one hour (3,600,000 ms)
			// when not set.
			final long installationTimeout = ARes.getInt("FWU_INSTALLATION_TIMEOUT", 1 * 60 * 60 * 1000);
			final long installPeriod = System.currentTimeMillis();

			Log.debug(CLASS_NAME, "[waitInstallation1D10] installation timeout: " + installationTimeout + " (ms)");

			if (monitor != null) {
				monitor.setMonitor(LRes.getString("UPGRADE_LOAD_WAIT_FLASH_WRITE"),
						FwuMonitorInterface.STATUS.WAIT_END_OPERATION);
			}

			while ((System.currentTimeMillis() - installPeriod) < installationTimeout) {

				try {
					// Each read waits up to 1000 ms, so the stop check below runs at least about
					// once per second.
					String rx = usbHidTask.readDataInString(1000);
					Log.debug(CLASS_NAME, "[waitInstallation1D10] receiveEnd: " + rx);
					if (StringUtils.isNotBlank(rx)) {
						// Only the opcode characters are kept; any other value just means waiting
						// goes on.
						rx = rx.substring(2, 4);
						boolean ok = rx.equals("25");
						if (ok) {

							Log.debug(CLASS_NAME,
									"[waitInstallation1D10] waiting flash update in " + updateTimeout + " (ms)");
							// Sleeps the configured flash update time before reporting success.
							Thread.sleep(updateTimeout);

							Log.debug(CLASS_NAME, "[waitInstallation1D10] Upgrade is completed!");
							return WRITE_FLASH_OK;
						}
					}
				} catch (Exception ex) {
					// An exception while reading ends the wait with WRITE_FLASH_OK, not an error
					// code.
					Log.debug(CLASS_NAME, "[waitInstallation1D10] Stopped by EXCEPTION! " + ex.getMessage());
					return WRITE_FLASH_OK;
				}

				// Checked after each read attempt, so a stop request is noticed within about one
				// read timeout.
				if (monitor != null && monitor.isStopped()) {
					Log.debug(CLASS_NAME, "[waitInstallation1D10] Stopped by user!");
					return WRITE_FLASH_STOP_BY_USER;
				}

			}

			// Reached only when the installation time limit ran out without an end opcode.
			Log.debug(CLASS_NAME, "[waitInstallation1D10] Upgrade is timeout!");
			return WRITE_FLASH_TIMEOUT;
		}

		// An empty first reply ends the upgrade; stopUpgrade throws, so the caller sees
		// InterruptedException rather than the return value.
		final String msg = "No response from device, installation is stopping.";
		Log.debug(CLASS_NAME, "[waitInstallation1D10] " + msg);
		stopUpgrade(monitor, msg);
		return WRITE_FLASH_TIMEOUT;
	}

	/**
	 * Waits for a device to report the installing, restarting and completion phases, looping on
	 * each reply until completion or failure. Returns true on completion, and an error or stop
	 * throws through stopUpgrade.
	 */
	public boolean waitInstallation1D11(final FwuMonitorInterface monitor) throws Exception {

		// Integer.toHexString gives lowercase, unpadded text: 0x24, 0x25, 0x27 and 0x31 become
		// "24", "25", "27" and "31", all two digits, matching characters 2-3 of a reply.
		final String FLASH_WR_START = Integer.toHexString(FLASH_WRITE_START);
		final String FLASH_WR_END = Integer.toHexString(FLASH_WRITE_END);
		final String INSTALLING = Integer.toHexString(INSTALLING_RESPONSE);
		final String RESTART = Integer.toHexString(RESTART_RESPONSE);

		String deviceAnswer = "";
		String opcode = "";
		boolean isSuccess = true;
		boolean bStop = false;

		// Every reply is read again with a fresh timeout, so each phase resets the wait.
		while (!bStop) {
			int timeout = fwData.usbhidEndTimeout;
			// On Linux the end timeout comes from usbhidEndTimeoutLinux; other systems use
			// usbhidEndTimeout.
			if (System.getProperty("os.name").toLowerCase().contains("linux")) {
				timeout = fwData.usbhidEndTimeoutLinux;
			}
			// Uses the end attempt count from fwData whatever the OS.
			deviceAnswer = usbHidTask.host_end(timeout, fwData.usbhidEndAttempt);
			if (!StringUtils.isEmpty(deviceAnswer)) {
				opcode = deviceAnswer.substring(2, 4);
				Log.debug(CLASS_NAME, String.format("[waitInstallation1D11] answer: 0x%s", opcode));
				monitor.setMonitor(String.format("[waitInstallation1D11] answer: 0x%s", opcode),
						FwuMonitorInterface.STATUS.PENDING, false);

				// Start, installing and restart replies keep the loop going; only the end opcode
				// or an unknown opcode stops it.
				if (opcode.contentEquals(FLASH_WR_START)) {
					Log.debug(CLASS_NAME, "[waitInstallation1D11] phase: FLASH_WR_START ...");
					monitor.setMonitor("[waitInstallation1D11] phase: FLASH_WR_START ...");
					bStop = false;
				} else if (opcode.contentEquals(INSTALLING)) {
					// The installing reply carries the percent done as one hex byte after the
					// opcode, for example "3C" gives 60%.
					final int percentCompleted = Integer.parseInt(deviceAnswer.substring(4, 6), 16);
					monitor.setMonitor(String.format("INSTALLING... progress: %d%%", percentCompleted),
							FwuMonitorInterface.STATUS.PENDING, false);
					Log.debug(CLASS_NAME, String.format("[waitInstallation1D11] INSTALLING... progress: %d%%", percentCompleted));
					bStop = false;
				} else if (opcode.contentEquals(RESTART)) {
					Log.debug(CLASS_NAME, String.format("[waitInstallation1D11] RESTART"));
					monitor.setMonitor(String.format("[waitInstallation1D11] RESTART"));
					discoverDevice(monitor, 500);
					bStop = false;
				} else if (opcode.contentEquals(FLASH_WR_END)) {
					monitor.setMonitor(LRes.getString("FIRMWARE_UPGRADE_IS_COMPLETED"), FwuMonitorInterface.STATUS.SUCCESS);
					monitor.setLoader(100);
					monitor.setTabPercentage(100);
					Log.debug(CLASS_NAME, "[waitInstallation1D11] Upgrade Completed!");
					bStop = true;
				} else {
					// Any opcode other than the four known ones ends the installation through
					// stopUpgrade, which throws.
					final String msg = "Installation failed, stopping.";
					Log.debug(CLASS_NAME, "[waitInstallation1D11] " + msg);
					bStop = true;
					isSuccess = false;
					stopUpgrade(monitor, msg);
				}

				// A user stop is checked after every handled reply and also ends through
				// stopUpgrade, which throws.
				if (monitor != null && monitor.isStopped()) {
					final String msg = "Installation is stopped by user.";
					Log.debug(CLASS_NAME, "[waitInstallation1D11] " + msg);
					bStop = true;
					stopUpgrade(monitor, msg);
					isSuccess = false;
				}

			} else {
				// An empty reply means the device did not answer within the timeout, and the
				// upgrade is ended.
				final String msg = "No response from device, stopping.";
				Log.debug(CLASS_NAME, "[waitInstallation1D11] " + msg);
				stopUpgrade(monitor, msg);
				bStop = true;
				return false;
			}
		}
		// Only the completion path gets here normally, so this returns true; every failure path
		// leaves through stopUpgrade's exception.
		return isSuccess;

	}

}
