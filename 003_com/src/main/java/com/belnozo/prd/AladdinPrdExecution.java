/*
 * Runs device operations from string settings: it forces a device to answer commands on a serial
 * line, sends command lists, upgrades firmware and downloads audio jingles. upgrade loads the
 * firmware file and, for DFW files, hands off to upgradeDFW. That method picks a serial, ethernet
 * or HID path from the port prefix and the file's protocol. For protocols 1D-1.1 and 1D-1.2,
 * fwUpgradeManagementExtended first marks which firmware pages are sent, using blocks. The HID
 * paths share pidHID, usbHidTask and ufHid, so initHID and one of the resetHID methods must run
 * before ufHid is used. Failures are reported as negative integer codes.
 */
package com.belnozo.prd;

import com.belnozo.model.firmware.FirmwareType;
import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.belnozo.utilities.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import legacy.smart.hhr.connection.CmdList;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.hhr.connection.serial.HHRSerialUtility;
import legacy.smart.hhr.upfirmware.DFXReader;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.hhr.upfirmware.FirmwarePage;
import legacy.smart.hhr.upfirmware.JingleDFX;
import legacy.smart.hhr.upfirmware.Upgrade;
import legacy.smart.hhr.upfirmware.linear.DeviceFrame;
import legacy.smart.hhr.upfirmware.linear.HostFrame;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareHid;
import legacy.smart.hhr.upfirmware.linear.UpgradeFirmwareLinear;
import legacy.smart.hhr.upfirmware.linear.UsbHidFindEvent;
import legacy.smart.hhr.upfirmware.linear.UsbHidTask;
import legacy.smart.jingle.DownloadAudio;
import legacy.smart.jingle.JingleProtocol;
import legacy.smart.jingle.JpUtil;
import legacy.smart.util.ARes;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.SmartUtil;

import org.apache.commons.lang.StringUtils;

public class AladdinPrdExecution {
	
	private final static String CLASS_NAME = AladdinPrdExecution.class.getSimpleName();
	private final String action;
	private final String port;
	private final String file;
	private final String baudrate;
	private final String databits;
	private final String parity;
	/**
	 * Each entry is a comma-separated string whose first field is a block label and whose last
	 * field, if "false", turns off the PID check for that block. Matched entries are removed by
	 * fwUpgradeManagementExtended, so the list must be mutable and is used up by one upgrade.
	 */
	private final List<String> blocks;
	private final boolean blocksAll;
	private final boolean versionControl;
	private final String stopbits;
	private final String section;
	private final String checkpid;
	private final String wait;
	private final String reto;
	private final String bcto;
	private final String erase; 
	/**
	 * Written only by the HID callbacks in initHID: a PID when a device is found, null when it is
	 * lost. The reset loops poll it to know when a device is present.
	 */
	private volatile String pidHID = null;
	private UsbHidTask usbHidTask;
	private UpgradeFirmwareHid ufHid;
	private final long waitTimeOut;
	private final long retoTimeOut;
	private final long bctoTimeOut;
	
	
	public AladdinPrdExecution(String action, String port, String file, String baudrate, String databits, String parity, String stopbits, String section, String checkpid, String wait, String reto, String bcto, String erase, List<String> blocks, boolean blocksAll, boolean versionControl) {
		this.action = action;
		this.port = port;
		this.file = file;
		this.baudrate = baudrate;
		this.databits = databits;
		this.parity = parity;
		this.blocks = blocks;
		this.blocksAll = blocksAll;
		this.versionControl = versionControl;
		this.stopbits = stopbits;
		this.section = section;
		this.checkpid = checkpid;
		this.wait = wait;
		this.reto = reto;
		this.bcto = bcto;
		this.erase = erase;
		
		// PrdRetCode.getLong receives 120000, 15000 and 1000 as its second argument. These values
		// are compared with System.currentTimeMillis differences, so they are milliseconds.
		// waitTimeOut limits the HID search and retoTimeOut limits the wait for a new serial port.
		this.waitTimeOut = PrdRetCode.getLong(wait, 120000L);
		this.retoTimeOut = PrdRetCode.getLong(reto, 15000L);
		this.bctoTimeOut = PrdRetCode.getLong(bcto, 1000L);
	}
		
	/**
	 * Retrieve a 'Vector' of SerialPorts.
	 * 
	 * @return {@code Vector}
	 */
	public static Vector getPorts() {
		
		// Clears the cached list and reads it again, so each call gives a fresh snapshot of the
		// current ports. resetHID compares two such snapshots to find a newly created port.
		HHRSerialUtility.clearPortList();
		ConnectionLine.readParamList();
		Vector ports = new Vector();			
		ports.addAll(Arrays.asList(ConnectionLine.portNames));
		return ports;
	}
	
	/**
	 * Registers a callback that keeps pidHID current, then turns searching on with
	 * setSuspendFind(false). If activation throws, the error is swallowed and usbHidTask keeps its
	 * previous value.
	 */
	private void initHID() {
		try {
			usbHidTask = UsbHidTask.activeUsbHidTask(new UsbHidFindEvent() {
				
				@Override
				public void hidLose() {
					pidHID = null;
				}
				
				@Override
				public void hidFound(String pid) {
					pidHID = pid;
				}
			}, false);
			usbHidTask.setSuspendFind(false);
		} catch (Exception ex) {
			// HID search is optional; failures are ignored
		}
	}
	
	/**
	 * Waits for an HID PID, starts the application (erasing too if erase is "true"), then looks
	 * for the serial port that appears afterwards. On that port it checks that the device answers.
	 * Returns -1003 if no HID is found, -4 if "$S" does not get exactly "$>", and the sendCommands
	 * result or 0 on success. It returns -1002 if startApp fails or no new port answers within
	 * retoTimeOut.
	 */
	private int resetHID(String[] commands) throws Exception{
		initHID();
		ufHid = new UpgradeFirmwareHid(null, usbHidTask);
		
		if (port.startsWith("USBCOM")) {
			Log.info(CLASS_NAME, "Reset device manually keeping trigger pulled");
		}else if(port.startsWith("USBHID")){
		}
		
		long timeS = System.currentTimeMillis();
		// Polls every 500 ms, so with the 120000 ms setting this makes at most about 240 checks
		// before giving up.
		while ((System.currentTimeMillis() - timeS < waitTimeOut) && pidHID == null) {
			Thread.sleep(500);
		}
		
		if(pidHID == null){
			Log.info(CLASS_NAME, "HID not found: timeout "+(System.currentTimeMillis() - timeS));
			return PrdRetCode.PRD_ERR_HID_ERROR;
		}
		
		Log.info(CLASS_NAME, "find pidHID: " + pidHID);
		
		// Snapshot taken before startApp, so that after removeAll only ports created later remain.
		// For example, [COM1, COM3] before and [COM1, COM3, COM7] after leaves [COM7].
		Vector startPorts = getPorts();
		
		boolean ok = false;
		if(erase.equalsIgnoreCase("true")){
			ok = ufHid.startAppAndDelete();
		}else{
			ok = ufHid.startApp();
		}
		
		if(ok){
			timeS = System.currentTimeMillis();
			while (System.currentTimeMillis() - timeS < retoTimeOut) {
				Vector endPorts = getPorts();
				endPorts.removeAll(startPorts);
				// Every pass sleeps 2 s after the comparison, so a 15000 ms retoTimeOut allows
				// about seven or eight polls.
				Thread.sleep(2000);					
				
				if (endPorts.size() > 0) {
					// Only the first new port is tried. If it gives no SW_RELEASE reply, the loop
					// polls again until the timeout.
					String newPort = (String) endPorts.get(0);					
					
					// The new port is always opened at a fixed 9600 baud, no parity, 8 data bits
					// and 1 stop bit. The configured serial settings are not used here.
					String connectionLine = "RS232:" + newPort + ":9600:N:8:1";					
					Connection connection = Connection.get(connectionLine);
					try {
					
					String id = connection.sendReceive(CmdList.SW_RELEASE);
					Log.info(CLASS_NAME, "device found: " + id);
					if(id != null){
						String response = connection.sendReceive("$S");
						Log.info(CLASS_NAME, "device service mode response: " + response);
						if(!StringUtils.equals(response, "$>")){
							return PrdRetCode.PRD_ERR_SERVICE_MODE;
						}
						
						if(commands != null){
							return sendCommands(connection, commands);
						}else{
							return 0;
						}
					}
					} finally {
						connection.close();
					}
				}					
			}
		}

		return PrdRetCode.PRD_ERR_DEVICE_NOT_FOUND;
	}
	
	
	
	
	/**
	 * Sends the commands in order and skips null entries. It returns -5 at the first response that
	 * contains "?" or "%", and later commands are not sent. It returns 0 if every command passes.
	 * A null response also returns -5.
	 */
	private int sendCommands(Connection connection, String[] commands) throws Exception{
		for (String command : commands) {
			if(command == null){
				continue;
			}
			
			String response = connection.sendReceive(command);
			Log.info(CLASS_NAME, "device command response: " + response);
			
			if(response == null || response.contains("?")){
				return PrdRetCode.PRD_ERR_UNKOWN_COMMAND;
			}
			if(response.contains("%")){
				return PrdRetCode.PRD_ERR_UNKOWN_COMMAND;
			}
		}
		return 0;
	}
	
	/**
	 * Does the same HID wait as resetHID but does not start the application or switch ports. It
	 * leaves ufHid bound to usbHidTask so upgradeDFW can give it firmware data. Returns 0 or
	 * -1003.
	 */
	private int resetHIDForFirmware() throws Exception{
		initHID();
		ufHid = new UpgradeFirmwareHid(null, usbHidTask);
		
		if (port.startsWith("USBCOM")) {
			Log.info(CLASS_NAME, "Reset device manually keeping trigger pulled");
		}else if(port.startsWith("USBHID")){
			Log.info(CLASS_NAME, "Start searching a USB HID device");
		}
		
		long timeS = System.currentTimeMillis();
		while ((System.currentTimeMillis() - timeS < waitTimeOut) && pidHID == null) {
			Thread.sleep(500);
		}
		
		if(pidHID == null){
			String err = "Reset HID for FirmwareUpgrade. No PID found. The device is not entered in boot or no device is available on the host. Timeout "+(System.currentTimeMillis() - timeS);
			Log.info(CLASS_NAME, err);
			return PrdRetCode.PRD_ERR_HID_ERROR;
		}
		
		String log = "Reset HID for FirmwareUpgrade. Find pidHID: " + pidHID;
		Log.info(CLASS_NAME, log);
		
		return 0;
	}
	
	
	/**
	 * Serial version of the forced connection. It opens the port at 9600, switches the line to
	 * 115200 and sends echo frames until a frame carries a PID. It then starts the application and
	 * waits a configured delay. Finally it checks that SW_RELEASE gets a reply before running the
	 * commands. Unlike resetHID, there is no "$S" check. Returns -1002 if no PID arrives or no
	 * release reply comes.
	 */
	private int resetCom(String[] commands) throws Exception{
		UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(port, null);
		String pid = null;
		
		Log.info(CLASS_NAME, "Reset device manually keeping trigger pulled");
		
		String defConnectionLine = "RS232:" + port + ":9600:N:8:1";		
		Connection connection = Connection.get(defConnectionLine);
		try {
		String resetConnectionLine = ConnectionLine.setSpeed(defConnectionLine, "115200");
		connection.setConnectionLine(resetConnectionLine);
		
		HostFrame hf = new HostFrame(connection);
		DeviceFrame df = new DeviceFrame(connection);
		
		byte[] b;	
		byte[] pidB;
		
		long timeS = System.currentTimeMillis();
		// A fixed 50000 ms limit, independent of waitTimeOut. With the 2 ms and 50 ms sleeps, one
		// pass takes at least 52 ms, so there are at most about 960 echo attempts.
		while (System.currentTimeMillis() - timeS < 50000 && pid == null) {
			Log.info(CLASS_NAME, "send " + new String(HostFrame.ECHO_B));
			hf.send(HostFrame.ECHO_B);
			Thread.sleep(2);
			
			b = df.receive();				
			if (b.length > 0) {
				pidB = DeviceFrame.getPID(b);
				if (pidB != null) {
					// The PID bytes are turned into a hex string; only whether it is non-null
					// matters for the rest of the method.
					pid = SmartUtil.bytesToHex(pidB);
				}
			}
			Thread.sleep(50);	
		}
		
		if(pid != null){
			if(erase.equalsIgnoreCase("true")){
				Log.info(CLASS_NAME, "send start app. and delete:" + new String(HostFrame.START_APP_AND_DELETE_B));
				hf.send(HostFrame.START_APP_AND_DELETE_B);
				// The ARes.getInt key names are used exactly as written, with 8000 ms as the
				// second argument. The thread sleeps for the returned value before querying the
				// device.
				long timeout = ARes.getInt("force_device_connectiom_delete_conf_timeout", 8000);
				Log.info(CLASS_NAME, "force_device_connectiom_delete_conf_timeout: "+timeout);
				Thread.sleep(timeout);
			}else{
				Log.info(CLASS_NAME, "send start app.:" + new String(HostFrame.START_APP_B));
				hf.send(HostFrame.START_APP_B);
				long timeout = ARes.getInt("force_device_connectiom_rs232_timeout", 8000);
				Log.info(CLASS_NAME, "force_device_connectiom_rs232_timeout: "+timeout);
				Thread.sleep(timeout);
			}
			
			String id = connection.sendReceive(CmdList.SW_RELEASE);
			if(id != null){
				
				if(commands != null){
					return sendCommands(connection, commands);
				}else{
					return 0;
				}
			}
		}
		return PrdRetCode.PRD_ERR_DEVICE_NOT_FOUND;
		} finally {
			connection.close();
		}
	}
	
	public int TestComPort() throws IOException
	{
		return 0;
	}
	
	/**
	 * Opens the port with every configured serial setting, for example "RS232:COM3:9600:N:8:1",
	 * and returns the sendCommands code.
	 */
	public int testCommand(String[] commands) throws Exception{
		String defConnectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits;
		Connection connection = Connection.get(defConnectionLine);
		try {
			return sendCommands(connection, commands);
		} finally {
			connection.close();
		}
	}
	
	/**
	 * Only ports starting with "COM" use the serial path. Every other name, including "/dev/tty"
	 * devices and "USBCOM"/"USBHID" ports, goes to resetHID.
	 */
	public int forceConnection(String[] commands) throws Exception {
		if(port.startsWith("COM")){
			return resetCom(commands);
		}else{
			return resetHID(commands);
		}
	}

	/**
	 * Any exception while loading, detecting the type or running upgradeDFW is logged. Control
	 * then falls through to upgradeByConnectionString, just as it does for non-DFW files. So a DFW
	 * upgrade that throws is followed by a generic attempt on the same file.
	 */
	public int upgrade(FwuMonitorInterface monitor) {
		PrdUpgradeService upgradeService = new PrdUpgradeService(null, monitor);
		try {
			upgradeService.loadFirmwareFile(null, this.file);
			FirmwareType fwType = upgradeService.usingFWFileType();
			if(fwType.equals(FirmwareType.DFW))
			{
				return upgradeDFW(monitor, upgradeService.getFirmwareData());
			}
		} catch (Exception ex) {
			Log.error(CLASS_NAME,ex.getMessage());  //NOSONAR
		}
		return upgradeService.upgradeByConnectionString(port, this.file);		
	}
	
	
	/**
	 * Maps section to flags. "application" sends only the application. "boot" sends only the boot.
	 * "BOTH" sends both. "ALL" sends both plus the image and backup image. "ethImage" and
	 * "ethBackup" send only the image or only the backup image. Any other value leaves all four
	 * flags false. The PID check is off only when checkpid is "false", ignoring case. section and
	 * checkpid must be non-null.
	 */
	public int upgradeDFW(FwuMonitorInterface monitor, FirmwareData fwData) throws Exception{
		
		boolean withApplication = false;
		boolean withBoot = false;
		boolean checkPid = true;
		boolean sendImageBin = false;
		boolean sendbackUpImageBin = false;
		
		if(section.equalsIgnoreCase("application")){
			withApplication = true;
			withBoot = false;
		}else if(section.equalsIgnoreCase("boot")){
			withApplication = false;
			withBoot = true;
		}else if(section.equalsIgnoreCase("BOTH")){
			withApplication = true;
			withBoot = true;
		}else if(section.equalsIgnoreCase("ALL")){
			withApplication = true;
			withBoot = true;
			sendImageBin = true;
			sendbackUpImageBin = true;
		}else if(section.equalsIgnoreCase("ethImage")){
			// only image
			sendImageBin = true;
		}else if(section.equalsIgnoreCase("ethBackup")){
			// only backup
			sendbackUpImageBin = true;
		}
		
		if(checkpid.equalsIgnoreCase("false")){
			checkPid = false;
		}
		
		// Serial and ethernet ports. "/dev/tty" ports get a full connection line built from the
		// settings. "COM" and "ETHERNET" ports are passed as they are, and only ETHERNET sets the
		// ethernet flag.
		if(port.startsWith("COM") || port.startsWith("/dev/tty") || port.startsWith("ETHERNET")) {
			// For 1D-1.1 and 1D-1.2, page selection comes from blocks and blocksAll through
			// fwUpgradeManagementExtended. The section flags computed above are not used on this
			// branch.
			if (fwData.protocol.contentEquals("1D-1.1") || fwData.protocol.contentEquals("1D-1.2")) {
				Log.info(CLASS_NAME, "SDS : protocol 1D-1.1");
				boolean bRet;
				fwUpgradeManagementExtended(fwData, checkPid);
				if (port.startsWith("/dev/tty")) {
					String defConnectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits;
					bRet = upgradeLinear_1D11(monitor, defConnectionLine, fwData, true, false);
				} else if(port.startsWith("ETHERNET")) {
					bRet = upgradeLinear_1D11(monitor, port, fwData, true, true);
				} else {
					bRet = upgradeLinear_1D11(monitor, port, fwData, true, false);
				} if(bRet) {
					return 0;
				}else {
					return PrdRetCode.PRD_ERR_FWUP;
				}
			} else {
				Log.info(CLASS_NAME, "SDS : protocol 1D-1.0");
				int ret;
				if(port.startsWith("/dev/tty")){
					String defConnectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits;	
					// 1D-1.0 re-reads the firmware from the file path and uses the section flags.
					// Any nonzero result becomes -3.
					ret = Upgrade.upgradeFirmware(defConnectionLine, file, withApplication, withBoot, sendImageBin, sendbackUpImageBin, checkPid, monitor);
				}else{
					ret = Upgrade.upgradeFirmware(port, file, withApplication, withBoot, sendImageBin, sendbackUpImageBin, checkPid, monitor);
				}
				if (ret == 0 ) {
						return 0;
				} 
				return PrdRetCode.PRD_ERR_FWUP;
			}
		}else{
			
			// HID branch. 1D-1.0 copies only the application, boot and PID flags into fwData, so
			// the image flags have no effect here.
			if (fwData.protocol.contentEquals("1D-1.1") || fwData.protocol.contentEquals("1D-1.2")) { 
				Log.info(CLASS_NAME, "SDS : protocol 1D-1.1");
				fwUpgradeManagementExtended(fwData, checkPid);
			} else {
				Log.info(CLASS_NAME, "SDS : protocol 1D-1.0");
				fwData.sendApplication = withApplication;
				fwData.sendBoot = withBoot;
				fwData.checkPid = checkPid;
			}
			// Must run before the ufHid calls below, because it creates ufHid. Its code (0 or
			// -1003) is what the method returns.
			int retCode = resetHIDForFirmware();
			if(retCode == 0){
				Log.info(CLASS_NAME, "SDS: HID DEVICE FOUND");
				ufHid.setFwData(fwData);
				if (fwData.protocol.contentEquals("1D-1.1") || fwData.protocol.contentEquals("1D-1.2")) { 
					ufHid.joinDeviceExtended(monitor);
				} else {
					//Join the Hid device
					ufHid.joinDevice(monitor);
				}
				//Download firmware
				ufHid.upgradeLinearDownload(monitor);
				//Waiting that the device reset and power on again
				if (fwData.protocol.contentEquals("1D-1.1") || fwData.protocol.contentEquals("1D-1.2")) { 
					ufHid.waitInstallation1D11(monitor);
				} else {
					ufHid.waitInstallation1D10(monitor);
				}
			}else {
				Log.info(CLASS_NAME, "SDS: NO HID DEVICE");
			}
			return retCode;
		}
	}
	
	/**
	 * Marks which application and boot pages are sent and whether each checks its PID. When
	 * blocksAll is set, every page is selected with the global checkPid. When blocks has entries,
	 * a page is selected if an entry matches its label, and any page left unmatched keeps its
	 * previous isSelected. When blocks is empty, every page whose developer_only is not "true" is
	 * selected, and all pages get the global checkPid.
	 */
	private void fwUpgradeManagementExtended(FirmwareData fwData, boolean checkPid) throws Exception {
		/*
		 * Check applicatoin block duplicated label.
		*/
		validateBlockWithDuplicateLabel(fwData);
		
		// Computed once, before any entry is removed. Without it, a list emptied by matching would
		// make later pages fall into the default "select all" mode.
		boolean noBlockParameter = true;
		if(blocks.size() > 0) {
			noBlockParameter = false;
		}
		
		Log.info(CLASS_NAME,"----------------------------------- Manage Command line iputs for 1D-1.1 protocol ------------------------------------------------");
		
		fwData.versionControl = versionControl;
		Log.info(CLASS_NAME,"versionControl = "+fwData.versionControl);
		Log.info(CLASS_NAME,"versionControl = "+fwData.versionControl);
		
		// Set global flag level
		fwData.checkPid = checkPid;
		
		// Set Applibation pages
		for(int index = 0; index < fwData.getApplicationPages().size(); index++) {
			FirmwarePage fp = fwData.getApplicationPages().get(index);
			// Set isSelected and checkPID level
			if(blocksAll) {
				// Modify checkPID and isSelected flag
				fp.isSelected = true;
				fp.checkPID = checkPid;
				Log.info(CLASS_NAME,"blocksAll - "+fp.getLabelBlock()+": isSelected = "+fp.isSelected +"; checkPid = " +fp.checkPID);
				Log.info(CLASS_NAME,"blocksAll - "+fp.getLabelBlock()+": isSelected = "+fp.isSelected +"; checkPid = " +fp.checkPID);
			}else {
				if(blocks.size() > 0) {
					for (int i = 0; i < blocks.size(); i++) {
						// Application pages match when the entry's first field equals the label.
						// If several pages share that label, the entry must also contain the
						// page's PID. Boot pages require an exact match.
						if(blocks.get(i).split(",")[0].equals(fp.getLabelBlock()) && (countApplicationLabel(fwData, fp.getLabelBlock()) < 2 || blocks.get(i).contains(fp.getPid()))) {
		 					// Modify checkPID and isSelected flag
							fp.isSelected = true;
							String[] arrayBlocks = blocks.get(i).split(",");
							// A page checks its PID only if the global checkPid is on and the
							// entry's last field is not "false". "app,0x6699,false" gives false. A
							// single-field entry such as "boot" has "boot" as its last field, so
							// it gives the global value.
							if(!arrayBlocks[arrayBlocks.length-1].equals("false") && checkPid) {
								fp.checkPID = true;
							}else {
								fp.checkPID = false;
							}
							// Removing the entry keeps it from selecting a later page with the
							// same label. The break right after means the index shift cannot skip
							// an entry.
							blocks.remove(i);
							Log.info(CLASS_NAME,fp.getLabelBlock()+": isSelected = "+fp.isSelected +"; checkPid = " +fp.checkPID);							
							Log.info(CLASS_NAME,fp.getLabelBlock()+": isSelected = "+fp.isSelected +"; checkPid = " +fp.checkPID);
							break;
						}
					}
				}
				if(noBlockParameter) {
		 			// 'app' doesn't exist: All defauft App. blocks are sent. Developer block aren't sent by default
					fp.checkPID = checkPid;
					if (fp.getDeveloper_only().equalsIgnoreCase("true")) {
						fp.isSelected = false;
					}else {
						fp.isSelected = true;
						Log.info(CLASS_NAME,fp.getLabelBlock()+": isSelected = "+fp.isSelected +"; checkPid = " +fp.checkPID);
						Log.info(CLASS_NAME,fp.getLabelBlock()+": isSelected = "+fp.isSelected +"; checkPid = " +fp.checkPID);
					}
				}
			}
		}
		
		// Set Bbot pages
		for(int indexBoot = 0; indexBoot < fwData.getBootPages().size(); indexBoot++) {
			FirmwarePage fp = fwData.getBootPages().get(indexBoot);
			// Set isSelected and checkPID level
			if(blocksAll) {
				// Modify checkPID and isSelected flag
				fp.isSelected = true;
				fp.checkPID = checkPid;
				Log.info(CLASS_NAME,"blocksAll - "+fp.getLabelBlock()+": isSelected = "+fp.isSelected +"; checkPid = " +fp.checkPID);
				Log.info(CLASS_NAME,"blocksAll - "+fp.getLabelBlock()+": isSelected = "+fp.isSelected +"; checkPid = " +fp.checkPID);
			}else {
				if(blocks.size() > 0) {
					for (int i = 0; i < blocks.size(); i++) {
						if(blocks.get(i).split(",")[0].equals(fp.getLabelBlock())) {
		 					// Modify checkPID and isSelected flag
							fp.isSelected = true;
							String[] arrayBlocks = blocks.get(i).split(",");
							if(!arrayBlocks[arrayBlocks.length-1].equals("false") && checkPid) {
								fp.checkPID = true;
							}else {
								fp.checkPID = false;
							}
							blocks.remove(i);
							Log.info(CLASS_NAME,fp.getLabelBlock()+": isSelected = "+fp.isSelected +"; checkPid = " +fp.checkPID);							
							Log.info(CLASS_NAME,fp.getLabelBlock()+": isSelected = "+fp.isSelected +"; checkPid = " +fp.checkPID);
							break;
						}
					}
				}
				if(noBlockParameter) {
		 			// 'app' doesn't exist: All defauft App. blocks are sent. Developer block aren't sent by default
					fp.checkPID = checkPid;
					if (fp.getDeveloper_only().equalsIgnoreCase("true")) {
						fp.isSelected = false;
					}else {
						fp.isSelected = true;
						Log.info(CLASS_NAME,fp.getLabelBlock()+": isSelected = "+fp.isSelected +"; checkPid = " +fp.checkPID);
						Log.info(CLASS_NAME,fp.getLabelBlock()+": isSelected = "+fp.isSelected +"; checkPid = " +fp.checkPID);
					}
				}
			}
		}
	}
	
	/**
	 * Runs only for an explicit block list. For each entry it collects the PIDs of application
	 * pages whose label equals the first field. If two or more pages share that label, the entry
	 * text must contain one of their PIDs. For example, with two "app" pages, "app" throws
	 * IllegalArgumentException and "app,0x6699" passes. Boot pages are not checked.
	 */
	private void validateBlockWithDuplicateLabel(FirmwareData fwData) throws Exception {
		if(!blocksAll && blocks.size() > 0) {
			for (int i = 0; i < blocks.size(); i++) {
				List<String> listLabelPid = new ArrayList<>();
				for (int indexPid = 0; indexPid < fwData.getApplicationPages().size(); indexPid++) {
					FirmwarePage fpLabelPid = fwData.getApplicationPages().get(indexPid);
					if(blocks.get(i).split(",")[0].equals(fpLabelPid.getLabelBlock())) {
						listLabelPid.add(fpLabelPid.getPid());
					}
				}
				if(listLabelPid.size()> 1) {
	 				boolean checkPidSelected = false;
					for (int indexCheck = 0; indexCheck<listLabelPid.size(); indexCheck++) {
						// contains is tested on the whole entry string, so the PID may appear in
						// any field.
						if(blocks.get(i).contains(listLabelPid.get(indexCheck))){
							checkPidSelected = true;
						}
					}
					if(!checkPidSelected) {
						throw new IllegalArgumentException("This firmware block " + blocks.get(i) +" is duplicate in firmware file. The block pid must be define in AladdinPrd command i.e. -block app,0x6699");
					}
				}
			}
		}
	}

	
	private int countApplicationLabel(FirmwareData fwData, String label) {
		int count = 0;
		for (int index = 0; index < fwData.getApplicationPages().size(); index++) {
			if (label.equals(fwData.getApplicationPages().get(index).getLabelBlock())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Both callers pass withReset true, so automatic reset detection is never skipped. On ethernet
	 * a null PID fails at once, without a manual reset prompt. Between stages, monitor.isStopped
	 * lets the caller cancel, which returns false. Returns true once join, download and
	 * installation wait have all returned.
	 */
	private boolean upgradeLinear_1D11(FwuMonitorInterface monitor, String mPortString, FirmwareData mFirmwareData, boolean withReset, boolean ethernet) throws Exception {		
		UpgradeFirmwareLinear upgradeFirmware = new UpgradeFirmwareLinear(mPortString, mFirmwareData);
		String pid = null;
		
		boolean skipAutodetect = !withReset;
		pid = upgradeFirmware.resetDevice(monitor, skipAutodetect, withReset);
		
		if(pid == null && ethernet) {
			return false;
		}
		
		if (monitor.isStopped()) {
			return false;
		}
		
		if(pid == null){
			Log.info(CLASS_NAME,"Please reset device manually (if this action is required for your device)");
			Log.info(CLASS_NAME,"Please reset device manually (if this action is required for your device)");
			pid = upgradeFirmware.resetDeviceManually(monitor);
			if (monitor.isStopped()) {
				return false;
			}
		}
		
		if(pid == null){
			return false;
		}else{						
			
			upgradeFirmware.joinDeviceExtended(monitor, ethernet);
			if (monitor.isStopped()) {
				return false;
			}
			
			upgradeFirmware.upgradeLinearDownload(monitor);
			upgradeFirmware.waitInstallation1D11(monitor);
			
			if (ethernet) {
				// Only the ethernet connection is closed here.
				upgradeFirmware.getConnection().close();
			}
		}
		return true;		
	}

	/**
	 * Downloads the jingles listed in the DFX file over the configured serial line. The SW_RELEASE
	 * reply is discarded and the receive buffer cleared before the "$S" exchange. The line then
	 * switches with setMuseoService for the "$J" commands. Exceptions are logged, reported to
	 * the monitor and rethrown. retCode never changes, so every path that reaches the return yields 0.
	 */
	public int upgradeAudio(FwuMonitorInterface monitor) throws Exception{
		int retCode = 0;
		Connection connection = null;
		try {
			DFXReader dfxReader = new DFXReader().read(new File(this.file));
			
			Log.info(CLASS_NAME,"-------------");
			
			String connectionLine = "RS232:" + port + ":" + baudrate + ":" + parity + ":" + databits + ":" + stopbits;
			connection = Connection.get(connectionLine);
			connection.setMuseo(true);
			
			String tx = CmdList.SW_RELEASE;
			String response = connection.sendReceive(tx);
			connection.clearRx(-1);
			
	    	tx = "$S";
			response = connection.sendReceive(tx);
			
			testResponse(response);
			
			String newConLine = ConnectionLine.setMuseoService(connectionLine);
			connection.setConnectionLine(newConLine);					
			response = connection.sendReceive("$JE");
			testResponse(response);
			
			response = connection.sendReceive("$JECR");
			testResponse(response );
			
			JingleProtocol jp = new JingleProtocol(); 
			
			// Numbering for setAme starts at 1 and goes up once per jingle, in the key order of
			// getJingles.
			int ameCounter = 1;
			DownloadAudio da;
			JingleDFX jingleDFX;
			int ret;
			for (Integer index : dfxReader.getJingles().keySet()) {
				jingleDFX = dfxReader.getJingles().get(index);
				// Selects the slot for this jingle. The index is formatted by JpUtil.toHexString2,
				// and the reply must start with "$>".
				response = connection.sendReceive("$JM" + JpUtil.toHexString2(index));
				testResponse(response);				
								
				da = new DownloadAudio(jp, connection, jingleDFX.wavName, new File(jingleDFX.file));
				da.setDownload(true);
				da.setAme(jingleDFX.sapName, ameCounter);				
				ameCounter++;
							
				da.setDownload(true);
				// go() returns -1 on failure and 100 when the download is complete
				do{																							
					ret = da.go();
					if (ret == -1) {						
						Log.info(CLASS_NAME,"Jingle "+da.faseMessage+": "+da.errorMessage);
						monitor.emit("Jingle download failed: "+da.faseMessage+" - "+da.errorMessage, SDSPackageStatus.SDS_FIRMWARE_FAILED);
						AladdinPrd.end(PrdRetCode.PRD_ERR_AUDIO_DOWNLOAD);
					} else {
						// Each pass hands the current phase message to the monitor, so progress is
						// reported until go returns 100.
						monitor.setMonitor(da.faseMessage);
					}					
				}while(ret != -1 && ret != 100);												
			}

			response = connection.sendReceive("$JC");
			testResponse(response);			
			
			// Strips the two-character "$>" prefix that testResponse has already checked. The rest
			// is the list of downloaded files that gets logged.
			response = response.substring(2);
			Log.info(CLASS_NAME,"\n-----------------------------------------");
			Log.info(CLASS_NAME,"sap wav files downloaded:");
			Log.info(CLASS_NAME,response);
			Log.info(CLASS_NAME,"-----------------------------------------");					
						
			// Sent without waiting for a reply, just before the finally block closes the
			// connection.
			connection.send("$R");
			
		} catch (Exception x) {
			Log.info(CLASS_NAME,"AudioUpgrade " + x.getMessage());
			monitor.emit("Audio upgrade failed with exception: "+x.getMessage(), SDSPackageStatus.SDS_FIRMWARE_FAILED);
			throw x;
        } finally{
			// Runs on success and after a caught exception alike. If Connection.get failed,
			// connection is still null and nothing is closed.
			if (connection != null) {
				connection.close();
			}
		}
		return retCode;
	}

	/**
	 * Any reply not starting with "$>" passes -1006 to AladdinPrd.end. A null reply throws, which
	 * upgradeAudio's catch block handles.
	 */
	private void testResponse(String response) {
		if(!response.startsWith("$>")){
			AladdinPrd.end(PrdRetCode.PRD_ERR_DEVICE_COMMUNICATION);
		}
	}
}
