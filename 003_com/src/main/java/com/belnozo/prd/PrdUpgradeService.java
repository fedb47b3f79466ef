/*
 * Runs firmware upgrades for devices known to an AladdinService and reports every step to a
 * FwuMonitorInterface through setMonitor and emit. upgradeById checks the device and marks it
 * busy. It then picks a host or service connection string and calls upgradeByConnectionString.
 * That method loads the file with loadFirmwareFile, which fills exactly one of the firmware
 * fields. usingFWFileType reads those fields to choose between the DFW, S37, SWU and DAT upgrade
 * paths. The firmware fields and portNameToDevId are shared instance state, so a load and its
 * upgrade must run as one sequence on the same instance.
 */
package com.belnozo.prd;

import com.belnozo.controller.dlrmus.DlrmusController;
import com.belnozo.model.connection.DeviceConnectionDetectAndMonitor;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.DeviceInterface;
import com.belnozo.model.device.DeviceType;
import com.belnozo.model.firmware.FirmwareData.S37FirmwareData;
import com.belnozo.model.firmware.FirmwareData.ZipFirmwareData;
import com.belnozo.model.firmware.FirmwareType;
import com.belnozo.model.firmware.UpgradeFirmwareS37;
import com.belnozo.model.firmware.UpgradeFirmwareS37FRS;
import com.belnozo.model.firmware.UpgradeFirmwareS37HHS;
import com.belnozo.model.firmware.UpgradeFirmwareSWU;
import com.belnozo.model.firmware.configuration.IUpgradeConfiguration;
import com.belnozo.model.sds.connection.BaseConnection;
import com.belnozo.model.sds.connection.HostConnection;
import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.belnozo.utilities.FileUtils;
import com.belnozo.utilities.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.util.FileUtil;
import legacy.smart.util.FwuMonitorInterface;
import legacy.smart.util.LRes;

/**
 * Holds the most recently loaded firmware file between loadFirmwareFile and the upgrade it drives,
 * so one instance handles one upgrade at a time.
 */
public class PrdUpgradeService {

    /**
     * Tag passed to every Log.info and Log.error call in this class.
     */
    private static final String CLASS_NAME = PrdUpgradeService.class.getSimpleName();

    //3. Services
    private AladdinService aladdinService = null;

    //4. Input
    private FirmwareData firmwareData = null;
    /**
     * This field and the four below it act as slots that are cleared together by loadFirmwareFile,
     * which then fills at most one. usingFWFileType checks them in a fixed order to pick the
     * upgrade path.
     */
    private S37FirmwareData s37FirmwareData = null;
    private ZipFirmwareData zipFirmwareData = null;
    /**
     * SWU and DAT files are kept as plain File objects, with no parsing at load time.
     */
    private File swuFirmwareData = null;
    private File datFirmwareData = null;
    /**
     * Always holds the last file handed to loadFirmwareFile, whatever its type. An empty path
     * leaves the previous File here, so a later load re-reads that earlier file.
     */
    private File dfwFirmwareData = null;
    /**
     * Used without null checks in every method, so the constructor must be given a non-null
     * monitor.
     */
    private FwuMonitorInterface monitor = null;

    /**
     * Map from port name to DeviceId, replaced on each re-detection in upgradeS37 or upgradeSWU.
     * It is only read right after it is filled.
     */
    private LinkedHashMap<String, DeviceId> portNameToDevId = null;

    /**
     * Fixed settings handed to every S37 and SWU upgrader. The setters throw
     * UnsupportedOperationException, so only the getters and setFwId may be called on it.
     */
    private IUpgradeConfiguration developerConfiguration = new IUpgradeConfiguration(){

		@Override
		public void setEnableLogging(boolean value) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public void setHDLTimeout(int value) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public void setHDLFinalLineTimeout(int value) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public void setSubmitUpdaterTimeout(int value) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public void setVerifyStatusTime(int value) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public boolean isEnableLogging() {
			
			return false;
		}

		@Override
		public int getHDLTimeout() {
			
			// The getters return constant values to the upgraders, and nothing in this class
			// changes them.
			return 60000;
		}

		@Override
		public int getHDLFinalLineTimeout() {
			
			return 60000;
		}

		@Override
		public int getSubmitUpdaterTimeout() {
			
			return 120000;
		}

		@Override
		public int getVerifyStatusTime() {
			
			return 480000;
		}

		// Called after each successful S37 or DFW parse with the file's pid. It only logs that
		// pid.
		@Override
		public void setFwId(String pid) {
			
			Log.info(CLASS_NAME, "FwPid: " + pid);
		}
		
	};
    
    /**
     * A null aladdinService leaves the field null. upgradeById then reports "no service", and
     * upgradeS37 and upgradeSWU fall back to port detection.
     */
    public PrdUpgradeService(AladdinService aladdinService,
                          FwuMonitorInterface _monitor) {
        monitor = _monitor;

        if(aladdinService != null){
            this.aladdinService = aladdinService;
        }
    }

    
    /**
     * Returns 1 on success and the upgradeByConnectionString result on an attempted upgrade. It
     * returns -1 when the service, the device or a connection is missing, or when an upgrade is
     * already running. For example, an unknown id emits a not-found error and returns -1.
     */
    public int upgradeById(String deviceId, String filePath, String macroFilePath){
        String connectionString = null;
        AladdinServiceDevice device = null;
        
        String startMessage = "Firmware upgrade initiated for device: " + deviceId;
        monitor.setMonitor(startMessage);
        
        if (aladdinService != null){
            Optional<AladdinServiceDevice> opt = aladdinService.getDeviceById(deviceId);
            if (opt.isPresent()){
                device = opt.get();
                // The busy flag lives on the device object, so two calls for the same id cannot
                // both run an upgrade.
                if(device.isUpgradeInProgress()){
                     //Firmware upgrade is in progress, no need to launch another one, so exit function !
                    String errorMessage = "Upgrade failed: device is already being upgraded";
                    monitor.setMonitor(errorMessage);
                    monitor.emit(errorMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                    // This return happens before the flag is set and outside the try, so the
                    // finally block does not clear the flag held by the running upgrade.
                    return -1;
                }
                
                // Set before the try so that the finally block resets it on every later exit,
                // including exceptions.
                device.setUpgradeInProgress(true);
                String progressMessage = "Device marked as upgrade in progress";
                monitor.setMonitor(progressMessage);
                monitor.emit(progressMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                
                try {
                    String ext = FileUtils.getExtension(filePath);

                    String fileMessage = "Processing firmware file: " + filePath + " (type: " + ext + ")";
                    monitor.setMonitor(fileMessage);
                    monitor.emit(fileMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    
                    // The match is case-insensitive and uses contains, so "DAT" and "dat" both
                    // choose the host-connection rule.
                    if (ext.toLowerCase().contains("dat")){
                        //upgrade DAT must using host connection
                        if(device.getDeviceInterface().equals(DeviceInterface.USB_OEM)){
                            connectionString = device.getHostConnection().getConnectionString();
                            
                            String connectionMessage = "Using host connection for DAT upgrade: " + connectionString;
                            monitor.setMonitor(connectionMessage);
                            monitor.emit(connectionMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                        }else{
	                        // connectionString stays null here, so control also reaches the "no
	                        // connection" branch below, which emits a second error and leads to
	                        // -1.
	                        String errorMsg = "Can not upgrade DAT because device[" + deviceId +"] is not an USB-OEM device";
	                        String errorMessage = "Upgrade failed: " + errorMsg;
	                        monitor.setMonitor(errorMessage);
                        	monitor.emit(errorMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                        }
                    }else{
                        // For non-DAT files the service connection is preferred, and the host
                        // connection is used only when no service connection exists.
                        if(device.getServiceConnection() != null){
                            connectionString = device.getServiceConnection().getConnectionString();
                            
                            Log.info(CLASS_NAME,"Continue upgrade with service port");
                            
                            String serviceMessage = "Using service port for upgrade: " + connectionString;
                            monitor.setMonitor(serviceMessage);
                            monitor.emit(serviceMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                        }else{
                            connectionString = device.getHostConnection().getConnectionString();
                            
                            Log.info(CLASS_NAME,"Continue upgrade with host port");
                            
                            String hostMessage = "Using host port for upgrade: " + connectionString;
                            monitor.setMonitor(hostMessage);
                            monitor.emit(hostMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                        }
                    }

                    if(connectionString !=  null){
                        // Scanning is turned off before the upgrade starts, and nothing in this
                        // method turns it back on.
                        device.disableScanBarcode();
                        String barcodeMessage = "Barcode scanning disabled for upgrade";
                        monitor.setMonitor(barcodeMessage);
                        monitor.emit(barcodeMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);

                        // Stores the chosen connection string on the device's DeviceId before the
                        // upgrade runs.
                        device.getDeviceId().setConnectionLine(connectionString);
                        
                        String processMessage = "Starting firmware upgrade process";
                        monitor.setMonitor(processMessage);
                        monitor.emit(processMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                        
                        // deviceId is passed on so that upgradeS37 can check it against the
                        // device's children.
                        int result = upgradeByConnectionString(deviceId, connectionString, filePath, macroFilePath);

                        if(result == 1){
                            String successMessage = "Firmware upgrade completed successfully";
                            monitor.setMonitor(successMessage);
                            return result;
                        }else{
                            String failMessage = "Firmware upgrade failed with result code: " + result;
                            monitor.setMonitor(failMessage);
                            monitor.emit(failMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                        }
                        // Returns a non-1 code unchanged, and the finally block still clears the
                        // busy flag first.
                        return result;
                    }else{
                        String errorMsg = "Upgrade failed: no connection";
                        monitor.setMonitor(errorMsg);
                        monitor.emit(errorMsg, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                    }
                } finally {
                    // Runs on every exit from the try, including the success return, so the busy
                    // flag is always cleared once it has been set.
                    device.setUpgradeInProgress(false);
                    String resetMessage = "Device upgrade state reset";
                    monitor.setMonitor(resetMessage);
                }
            }else{
                String notFoundMessage = "Not found deviceId: " + deviceId + " to upgrade!";
                monitor.setMonitor(notFoundMessage);
                monitor.emit(notFoundMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
            }
        }else{
            String noServiceMessage = "Upgrade fail: no service";
            monitor.setMonitor(noServiceMessage);
            monitor.emit(noServiceMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
        }
        
        // Reached after the not-found, no-service and no-connection branches.
        return -1;
    }
    
    /**
     * Loads the file, reads optional macro options, detects the firmware type and runs the
     * matching upgrade. The result is 1 only when that upgrade returns true. Failures and
     * exceptions leave it at 0, and exceptions are only emitted and logged.
     */
    public int upgradeByConnectionString(String deviceId, String connection, String filePath, String macroFilePath){
        int result = 0;
        try{
            boolean bIsOK = false;
            // Always true here. DFW and S37 receive it, and in upgradeBlock it blanks the port
            // string.
            boolean usb = true;

            String loadFileMessage = "Loading firmware file: " + filePath;
            monitor.setMonitor(loadFileMessage);
            monitor.emit(loadFileMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
            
            // The boolean result is ignored, and dispatch depends only on which firmware field was
            // filled. When nothing was filled, usingFWFileType returns null and the switch throws
            // a NullPointerException, which the catch below turns into result 0.
            loadFirmwareFile(deviceId, filePath);
            
            MacroOption macroOption = null;
            if(macroFilePath != null && !macroFilePath.isEmpty()){
                String macroMessage = "Loading macro options from: " + macroFilePath;
                monitor.setMonitor(macroMessage);
                monitor.emit(macroMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                
                // Starts from empty defaults, and MacroService then fills the options in from the
                // macro file.
                macroOption = new MacroOption("", new ArrayList<String>(), false, false);
                MacroService macroService = new MacroService();
                macroService.getUpgradeOptions(macroOption, new File(macroFilePath));
            }

            FirmwareType fwType = usingFWFileType();
            
            String firmwareTypeMessage = "Firmware type detected: " + fwType;
            monitor.setMonitor(firmwareTypeMessage);
            monitor.emit(firmwareTypeMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
            
            switch (fwType) {
                case DFW:
                    String dfwMessage = "Starting DFW firmware upgrade";
                    monitor.setMonitor(dfwMessage);
                    monitor.emit(dfwMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    
                    // DFW goes through the block upgrader with the macro options, so only this
                    // path uses macroFilePath.
                    bIsOK = upgradeBlock(connection, usb, true, false, filePath, macroOption);
                    break;
                case S37:
                    String s37Message = "Starting S37 firmware upgrade";
                    monitor.setMonitor(s37Message);
                    monitor.emit(s37Message, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    
                    // deviceId may be null when the two-argument overload is used, which turns off
                    // the child-device check in upgradeS37.
                    bIsOK = upgradeS37(deviceId, connection, usb, true, String.valueOf(connection).startsWith("ETHERNET"));
                    break;

                case SWU:
                    String swuMessage = "Starting SWU firmware upgrade";
                    monitor.setMonitor(swuMessage);
                    monitor.emit(swuMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    
                    // SWU is called with usb false, unlike the DFW and S37 paths; an Ethernet line
                    // is searched for the FRS directly.
                    bIsOK = upgradeSWU(connection, false, true, String.valueOf(connection).startsWith("ETHERNET"));
                    break;

                case DAT:
                    String datMessage = "Starting DAT firmware upgrade";
                    monitor.setMonitor(datMessage);
                    monitor.emit(datMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    
                    bIsOK = upgradeDAT(connection);
                    break;
                    
                // bIsOK stays false, so a ZIP file always produces result 0.
                case ZIP:
                    String zipMessage = "ZIP firmware upgrade not yet implemented";
                    monitor.setMonitor(zipMessage);
                    monitor.emit(zipMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                    break;

                default:
                    String unknownMessage = "Unknown firmware type, upgrade aborted";
                    monitor.setMonitor(unknownMessage);
                    monitor.emit(unknownMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                    break;
            }

            // Only this branch sets a SUCCESS status on the monitor.
            if (bIsOK) {
                String text = LRes.getString("UPGRADE_OK_FIRMWARE_DEVELOPER_MODE_LABEL_FIRST");
                monitor.setMonitor(text, FwuMonitorInterface.STATUS.SUCCESS);
                result = 1;
            } else {
                String failMessage = "Firmware upgrade failed";
            }
        }catch(Exception ex){
            // The exception message is emitted, but no status is set on the monitor here.
            String errorMessage = "Exception during firmware upgrade: " + ex.getMessage();
            monitor.emit(errorMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
            Log.error(CLASS_NAME, ex.getMessage());
        }
        
        return result;
    }
    
    /**
     * Runs an upgrade with no device id and no macro file, so DFW uses its default options and no
     * child check happens.
     */
    public int upgradeByConnectionString(String connection, String filePath){
        return upgradeByConnectionString(null, connection, filePath, null);
    }
    
    /**
     * Picks a storage field from the file extension and parses S37 and DFW files at once. It
     * returns false only for a ZIP file on Linux and true in every other case, including load
     * errors that were caught.
     */
    public boolean loadFirmwareFile(String deviceId, String fwFileFullPath) {
        // A previous DFW load left data on disk, so it is deleted before new data replaces it.
        if (this.firmwareData != null) {
            clearDfwData();
        }
        
        try {
            String[] ext = {"dfw", "dfx", "S37", "swu", "zip"};
            //create the object to store data
            try {
                // A null path throws here, and the catch below only prints it, so the earlier
                // dfwFirmwareData stays in use.
                if (!fwFileFullPath.isEmpty()) {
                    dfwFirmwareData = new File(fwFileFullPath);
                }
            }        
            catch (Exception exp) {
                exp.printStackTrace();
            }
            
            // Null only when no file has ever been given to this instance.
            if (dfwFirmwareData == null) {
                return true;
            }
            
            monitor.setMonitor(LRes.getString("FIRMWARE_LOADING_FILE"));
            try {
                String extension = FileUtil.getExtension(dfwFirmwareData);
                // Every slot is reset so that usingFWFileType can see only the file being loaded
                // now.
                firmwareData = null;
                swuFirmwareData = null;
                s37FirmwareData = null;
                zipFirmwareData = null;
                datFirmwareData = null;

                // Extensions are compared as exact lowercase strings. Anything other than s37,
                // swu, dat or zip goes to the DFW branch, so "fw.dfx" is parsed as DFW.
                if (extension.equals("s37")) { //S37
                    // Parses the file at once, and a parse exception lands in the catch below.
                    s37FirmwareData = new S37FirmwareData(dfwFirmwareData);
                    developerConfiguration.setFwId(s37FirmwareData.pid);
                    
                    String s37LoadedMessage = "S37 firmware file loaded successfully, PID: " + s37FirmwareData.pid;
                    monitor.setMonitor(s37LoadedMessage);
                    monitor.emit(s37LoadedMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    
                    return true;
                } else if (extension.equals("swu")) { //SWU
                    swuFirmwareData = dfwFirmwareData;
                    
                    String swuLoadedMessage = "SWU firmware file loaded successfully";
                    monitor.setMonitor(swuLoadedMessage);
                    monitor.emit(swuLoadedMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    
                    return true;
                } else if(extension.equals("dat")) {
                    datFirmwareData = dfwFirmwareData;
                    
                    String datLoadedMessage = "DAT firmware file loaded successfully";
                    monitor.setMonitor(datLoadedMessage);
                    monitor.emit(datLoadedMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    
                    return true;
                } else {
                    if (!extension.equals("zip")) { //DFW
                        firmwareData = new FirmwareData(dfwFirmwareData, true);
                        developerConfiguration.setFwId(firmwareData.pid);
                        
                        String dfwLoadedMessage = "DFW firmware file loaded successfully, PID: " + firmwareData.pid;
                        monitor.setMonitor(dfwLoadedMessage);
                        monitor.emit(dfwLoadedMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);

                        // stopUpgrade emits the error and throws InterruptedException. The catch
                        // below handles that exception.
                        if (firmwareData.dfxReader.isError()) {
                            String dfwErrorMessage = "DFW firmware file error detected";
                            monitor.setMonitor(dfwErrorMessage);
                            monitor.emit(dfwErrorMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                            
                            clearDfwData();
                            firmwareData = null;
                            stopUpgrade(LRes.getString("FIRMWARE_FILE_DWX_ERROR"));
                        }
                        return true;
                    } else { //ZIP
                        // The os.name value must equal "Linux" exactly. On any other value the ZIP
                        // is parsed into zipFirmwareData.
                        if (!System.getProperty("os.name").equals("Linux")) {
                            zipFirmwareData = new ZipFirmwareData(dfwFirmwareData);

                            String zipLoadedMessage = "ZIP firmware file loaded successfully";
                            monitor.setMonitor(zipLoadedMessage);
                            monitor.emit(zipLoadedMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                            
                            return true;
                        } else {
                            monitor.showNotification(
                                    LRes.getString("ZIP_FILE_NOT_ALLOWED_TITLE"), 
                                    LRes.getString("ZIP_FILE_NOT_ALLOWED"), 
                                    FwuMonitorInterface.NOTI_LEVEL.WARNING);
                            
                            String zipErrorMessage = "ZIP firmware upgrade not supported on Linux";
                            monitor.setMonitor(zipErrorMessage);
                            monitor.emit(zipErrorMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                            
                            // All slots were reset above, so after this branch usingFWFileType
                            // returns null.
                            return false;
                        }
                    }
                }
            } catch (Exception x) {
                // Parse and extension errors are shown as a notification, and the method returns
                // true.
                x.printStackTrace();
                monitor.showNotification(x.getMessage());
                return true;
            }
        } catch (Exception x) {
            monitor.setMonitor(x.getMessage());
            x.printStackTrace();
            return true;
        }
    }

    /**
     * Checks the slots in the order DFW, S37, ZIP, SWU, DAT. It returns null when loadFirmwareFile
     * filled none of them.
     */
    public FirmwareType usingFWFileType() {
        if (firmwareData != null) {
            return FirmwareType.DFW;
        }

        if (s37FirmwareData != null) {
            return FirmwareType.S37;
        }

        if (zipFirmwareData != null) {
            return FirmwareType.ZIP;
        }

        if (swuFirmwareData != null) {
            return FirmwareType.SWU;
        }
        
        if(datFirmwareData != null){
            return FirmwareType.DAT;
        }

        return null;
    }
    
    /**
     * For each DFW data path, deletes the folder just below the "barcode" directory. For example,
     * "/tmp/barcode/abc/f.bin" deletes "/tmp/barcode/abc". Any error is logged and not thrown.
     */
    private void clearDfwData() {
        try {
            // Rechecks the type so that only DFW data is deleted.
            FirmwareType type = usingFWFileType();

            if (type != null) {
                if (type.equals(FirmwareType.DFW)) {
                    List<String> paths = firmwareData.getDataPaths();
                    paths.parallelStream().forEach((path) -> {
                        try {
                            // String.split takes a regex, so a backslash separator is doubled to
                            // make it match literally. A forward slash passes through unchanged.
                            String splitter = File.separator.replace("\\", "\\\\");
                            String cutter = splitter + "barcode" + splitter;
                            String[] split = path.split(cutter);
                            // A path without the barcode segment gives a single-element split, so
                            // split[1] throws. That exception is not an IOException, so it reaches
                            // the outer catch, which logs it.
                            String[] tail = split[1].split(splitter);
                            String dir = split[0] + cutter + tail[0];

                            FileUtils.delDir(dir);
                        } catch (IOException ex1) {
                            Log.error(CLASS_NAME, ex1.getMessage());
                        }
                    });

                    Log.info(CLASS_NAME, "Clear all Dfw firmware data");
                }
            }
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
        }
    }
    
    /**
     * Always throws after reporting, so callers can treat the next line as unreachable when the
     * check fails.
     */
    private void stopUpgrade(String message) throws InterruptedException {
        String str = "Stop upgrade -> " + message;
        monitor.setMonitor(str);
        monitor.emit(str, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
        throw new InterruptedException(message);   
    }
    
    /**
     * Chooses DLRMUS for an FRS reached only through a host connection, and otherwise a standard
     * or bulk-transfer S37 upgrader. The return in the finally block discards any exception, so
     * despite the throws clause a caller only ever gets a boolean.
     */
    private boolean upgradeS37(String deviceId, String connection, boolean usb, boolean withReset, boolean ethernet) throws Exception{
        boolean bIsOK = false;
        UpgradeFirmwareS37 upgradeS37 = null;
        // PID checking is switched on in the firmware data before either upgrader uses it.
        s37FirmwareData.checkPid = true;
        boolean isSupportedBulkTransfer = false;
        // Constant true, so the bulk-transfer decision below always runs for FRS devices.
        final boolean isChecked_bulkTransfer = true;
        DeviceId devId = null;
        boolean viaHost = false;
        boolean skipBulkTransferCheck = false; //Flag to skip isSupportedBulkTransfer() check when deviceId matches any key in children

        if(aladdinService != null) {
            // An empty result leaves devId null and viaHost false, which sends control to the
            // re-detection branch.
            Optional<AladdinServiceDevice> opt =  aladdinService.getDeviceByConnectionString(connection);
    
            //If no device is found here, devId is searched again below.
            if (opt.isPresent()) {
                AladdinServiceDevice device = opt.get();
                devId = device.getDeviceId();
                
                LinkedHashMap<String, DeviceId> children = device.getChildren();
                
                // Check if deviceId matches the ID of the any child to skip bulk transfer check
                if(deviceId != null && !deviceId.isEmpty() && children != null && !children.isEmpty()) {
                    // The id comparison ignores case, so a deviceId "abc" matches a child id
                    // "ABC".
                    skipBulkTransferCheck = children.values().stream().anyMatch(child -> 
                        child != null && child.getId() != null && child.getId().equalsIgnoreCase(deviceId));
                    if(skipBulkTransferCheck) {
                        String skipBulkCheckMessage = "Child device ID detected, skipping bulk transfer check";
                        monitor.setMonitor(skipBulkCheckMessage);
                    }
                }
                
                //Check if device is FRS running via host (OEM)
                if(device.getDeviceType().equals(DeviceType.FRS)) {
                    LinkedHashMap<String, BaseConnection> connections = device.getConnections();
                    // A device counts as via host only when its single connection is a
                    // HostConnection. With two or more connections it takes the standard path.
                    if(connections != null && connections.size() == 1) {
                        //Check if the only connection is HostConnection
                        //If so, FRS device is running in OEM mode via host
                        BaseConnection con = connections.values().iterator().next();
                        viaHost = (con instanceof HostConnection);
                    }
                }
            }   
        }

        String connectionLine = "";

        try {
            //If FRS device running via host (OEM mode), use DLRMUS for S37 firmware upgrade
            if(viaHost) {
                //HostConnection via COM port, use DLRMUS for upgrade
                String s37String = "S37 upgrade via host connection";
                monitor.setMonitor(s37String);
                monitor.emit(s37String, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                
                DlrmusController dlrmusController = new DlrmusController();
                // Every non-digit is stripped, so "COM12" becomes "12" and then comNumber 12. A
                // port name with no digits leaves an empty string.
                String comString = devId.getPortName();
                //Remove all non-digit characters to get COM port number
                String digits = comString.replaceAll("\\D+", "");
                
                int comNumber = -1;
                
                if (digits.isEmpty()) {
                    String portErrorMessage = "S37 upgrade failed: invalid COM port";
                    monitor.setMonitor(portErrorMessage);
                    monitor.emit(portErrorMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                } else {
                    try {
                        comNumber = Integer.parseInt(digits);
                        
                        String dlrmusMessage = "Starting S37 upgrade via DLRMUS on COM" + comNumber;
                        monitor.setMonitor(dlrmusMessage);
                        
                        // DLRMUS receives the absolute path of the parsed S37 file and the COM
                        // number.
                        bIsOK = dlrmusController.upgradeS37(devId, s37FirmwareData.fileS37.getAbsolutePath(), monitor , comNumber);
                    } catch (NumberFormatException e) {
                        String parseErrorMessage = "S37 upgrade failed: COM port number parse error";
                        monitor.setMonitor(parseErrorMessage);
                        monitor.emit(parseErrorMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                        Log.error(CLASS_NAME, e.getMessage());
                    }
                }
            } else {
                String s37String = "Starting S37 upgrade via service connection";
                monitor.setMonitor(s37String);
                
                // Re-detection runs only when the service lookup found no device.
                if(devId == null){
                    Log.info(CLASS_NAME, "Search device again on " + connection);
                    
                    String redetectMessage = "Re-detecting device on connection: " + connection;
                    monitor.setMonitor(redetectMessage);
                    monitor.emit(redetectMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    
                    portNameToDevId = DeviceConnectionDetectAndMonitor.searchSinglePort_FWU(connection);
                    
                    Set<String> keys = portNameToDevId.keySet();
                    // The last key that contains the connection string wins. If a scan returned
                    // "COM3" and then "COM30" for "COM3", connectionLine ends up as "COM30"
                    // because the map keeps insertion order.
                    for(String key: keys){
                        if(key.contains(connection)){
                            connectionLine = key;
                        }
                    }
                    // With no matching key, connectionLine is "" and devId stays null.
                    devId = portNameToDevId.getOrDefault(connectionLine, null);
                }
                
                // An Ethernet line is searched for an FRS on the connection itself.
                if (ethernet) {
                    String ethernetMessage = "Detecting FRS device over Ethernet";
                    monitor.setMonitor(ethernetMessage);
                    monitor.emit(ethernetMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    
                    List devices = Connection.searchDeviceFRS(connection);
                    if (!devices.isEmpty()) {
                        devId = (DeviceId) devices.get(0);
                        
                        String detectedMessage = "FRS device detected over Ethernet";
                        monitor.setMonitor(detectedMessage);
                        monitor.emit(detectedMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    }
                }

                // stopUpgrade throws, so the dereference of devId below is not reached when devId
                // is null.
                if (devId == null) {
                    String noDeviceMessage = "S37 upgrade failed: no device detected";
                    monitor.setMonitor(noDeviceMessage);
                    monitor.emit(noDeviceMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                    
                    stopUpgrade(LRes.getString("FIRMWARE_UPGRADE_NONE_DETECTED_ERROR"));
                }

                // The product name is passed to the upgrader as the device model.
                String deviceModel = devId.getProductName();
                
                String modelMessage = "Device model detected: " + deviceModel + " (" + devId.getDeviceType() + ")";
                monitor.setMonitor(modelMessage);
                monitor.emit(modelMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);

                if (devId.getDeviceType().equals(DeviceType.FRS)) {
                    upgradeS37 = new UpgradeFirmwareS37FRS(devId, s37FirmwareData, developerConfiguration);
                    
                    String frsInitMessage = "Initialized FRS S37 upgrader";
                    monitor.setMonitor(frsInitMessage);
                    monitor.emit(frsInitMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                    
                    if (isChecked_bulkTransfer) {
                        // A child-device id match forces the standard transfer path without
                        // querying the device.
                        if (skipBulkTransferCheck) {
                            //Force isSupportedBulkTransfer to false so that bulk transfer is not executed.
                            isSupportedBulkTransfer = false;
                        }else{
                            //Filter non-supported PIDs in a separate place
                            UpgradeFirmwareS37FRS upgradeS37FRS = (UpgradeFirmwareS37FRS) upgradeS37;
                            if(!upgradeS37FRS.isBulkTransferAllowed()){
                                String notAllowedMessage = "Device PID not in bulk transfer allowed list, skipping bulk transfer";
                                monitor.setMonitor(notAllowedMessage);
                                monitor.emit(notAllowedMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                                isSupportedBulkTransfer = false;
                            }else{
                                String bulkCheckMessage = "Checking bulk transfer support";
                                monitor.setMonitor(bulkCheckMessage);
                                monitor.emit(bulkCheckMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                                // Queries the device, reporting through the monitor, and decides
                                // whether bulk transfer can be used.
                                isSupportedBulkTransfer = upgradeS37.check_isSupportedBulkTransfer(monitor);
                            }
                        }

                        // Without a service, an FRS device with no bulk support aborts and returns
                        // false. With a service, it falls through to the standard upgrade.
                        if (!isSupportedBulkTransfer && aladdinService == null) {
                            String bulkFailMessage = "S37 upgrade failed: bulk transfer not supported";
                            monitor.setMonitor(bulkFailMessage);
                            monitor.emit(bulkFailMessage, SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
                            
                            return bIsOK;
                        } else if (isSupportedBulkTransfer) {
                            String bulkSupportMessage = "Bulk transfer supported";
                            monitor.setMonitor(bulkSupportMessage);
                            monitor.emit(bulkSupportMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                        }
                    }
                } else {
                    // Every non-FRS device type uses the HHS upgrader, and the bulk check is
                    // skipped.
                    upgradeS37 = new UpgradeFirmwareS37HHS(devId, s37FirmwareData, developerConfiguration);
                    
                    String hhsInitMessage = "Initialized HHS S37 upgrader";
                    monitor.setMonitor(hhsInitMessage);
                    monitor.emit(hhsInitMessage, SDSPackageStatus.SDS_FIRMWARE_WAITING);
                }

                // Bulk transfer is used only for FRS devices that passed the check above.
                if (devId.getDeviceType().equals(DeviceType.FRS) && isSupportedBulkTransfer) {
                    monitor.setMonitor("Starting S37 upgrade with bulk transfer");
                    bIsOK = upgradeS37.upgrade_byBulkTransfer(monitor, deviceModel);
                } else {
                    monitor.setMonitor("Starting S37 upgrade with standard transfer");
                    bIsOK = upgradeS37.upgrade(monitor, deviceModel);
                }
                
            }
        } catch (Exception x) {
            // Exceptions, including those thrown by stopUpgrade, become a FAIL status. bIsOK keeps
            // whatever value it had.
            monitor.setMonitor(x.getMessage(), FwuMonitorInterface.STATUS.FAIL);
            x.printStackTrace();
        } finally {
            //Always free memory and report the result, whatever was thrown
            System.gc();
            return bIsOK;
        }
    }
    
    /**
     * Upgrades SWU firmware on FRS devices only. Any other type, or no device at all, stops with a
     * localized error that is reported through the monitor and emitted. The return in the finally
     * block means no exception reaches the caller.
     */
    private boolean upgradeSWU(String connection, boolean usb, boolean withReset, boolean ethernet) throws Exception{
        boolean bIsOK = false;
        UpgradeFirmwareSWU upgradeSWU = null;
        DeviceId devId = null;

        try {
            if(aladdinService != null) {
                Optional<AladdinServiceDevice> opt =  aladdinService.getDeviceByConnectionString(connection);
                if (opt.isPresent()) {
                    AladdinServiceDevice device = opt.get();
                    devId = device.getDeviceId();
                }
            }
            
            // An Ethernet line is searched for an FRS; otherwise the port-detection branch runs
            // whenever the service lookup fails.
            if (ethernet) {
                List devices = Connection.searchDeviceFRS(connection);
                if (!devices.isEmpty()) {
                    devId = (DeviceId) devices.get(0);
                }
            } else if(devId == null){
                portNameToDevId = DeviceConnectionDetectAndMonitor.searchSinglePort_FWU(connection);
                // The matching rule is the same as in upgradeS37: the last key containing the
                // connection wins, and "" is used when no key matches.
                String connectionLine = "";
                Set<String> keys = portNameToDevId.keySet();
                for(String key: keys){
                    if(key.contains(connection)){
                        connectionLine = key;
                    }
                }
                devId = portNameToDevId.getOrDefault(connectionLine, null);
            }

            if (devId == null) {
                stopUpgrade(LRes.getString("FIRMWARE_UPGRADE_NONE_DETECTED_ERROR"));
            }

            if (devId.getDeviceType().equals(DeviceType.FRS)) {
                upgradeSWU = new UpgradeFirmwareSWU(devId, swuFirmwareData, developerConfiguration);
            } else {
                // stopUpgrade throws, so upgradeSWU is never left null when the call below runs.
                stopUpgrade(LRes.getString("FIRMWARE_UPDATE_SWU_HHS_FAIL"));
            }

            bIsOK = upgradeSWU.upgrade(monitor);
        } catch (Exception x) {
            monitor.setMonitor(x.getMessage());
            x.printStackTrace();
            
            monitor.emit(x.getMessage(), SDSPackageStatus.SDS_FIRMWARE_ERROR_REPORT);
        } finally {
            //Always free memory and report the result, whatever was thrown
            System.gc();
            return bIsOK;
        }
    }
    
    /**
     * Runs a DAT upgrade through DLRMUS. The device must be found through the service and must be
     * an OEM device. Errors are only logged, and the method returns false.
     */
    private boolean upgradeDAT(String connection){
        boolean ok = false;
        DeviceId deviceId = null;
        DlrmusController dlrmusController = new DlrmusController();
        // The OEM map is taken before the upgrade and passed to DLRMUS along with the device.
        LinkedHashMap<String, DeviceId> detectedOEMs = aladdinService.getDetectedOEMs();
        Optional<AladdinServiceDevice> opt = aladdinService.getDeviceByConnectionString(connection);
        if (opt.isPresent()) {
            AladdinServiceDevice device = opt.get();
            deviceId = device.getDeviceId();
        }
        
        try {
            if (deviceId == null) {
                // Throws, so the isOEMDevice call below never sees a null deviceId.
                stopUpgrade(LRes.getString("FIRMWARE_UPGRADE_NONE_DETECTED_ERROR"));
            }
            
            if(!deviceId.isOEMDevice()){
                //UpgradeDat only support USB-OEM device!
                stopUpgrade("DAT upgrade only supports USB-OEM device!");
            }
            
            ok = dlrmusController.upgradeDAT(deviceId, datFirmwareData.getAbsolutePath(), monitor, detectedOEMs);
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
        
        return ok;
    }

    /**
     * Builds the settings for AladdinPrdExecution from defaults and any macro options. It sends
     * one command on the connection, then runs upgradeDFW with the loaded firmwareData. The method
     * returns true once upgradeDFW returns and false if it throws, and any exception is only logged.
     */
    private boolean upgradeBlock(String connection, boolean usb, boolean withReset, boolean ethernet, String filePath, MacroOption macroOption){
    	// set AladdinPrdExecution values are same to Aladdin
    	// supported upgrade parameters
    			
		String action ="FIRMWAREUPGRAGE";
		String port 	 ="HID";
		String file     = filePath;
		String baudrate = "115200";
		String databits = "8";
		String parity   = "N";
		String stopbits = "1";
		String section  = "application"; // default is application
		String checkPid = "TRUE"; // default is TRUE
		String wait     = "120000";
		String reto     = "15000";
		String bcto     = "1000"; // miliseconds
		String erase    = "FALSE"; // default is FALSE
		List<String> blocks = new ArrayList<>();
		boolean blockAll = false;
		boolean versionControl = true; // default is TRUE
		
		if(usb) {
			// usb is always true from upgradeByConnectionString, so the port setting passed on is
			// an empty string.
			port = "";
		}
    			
		// Without a macro file the defaults above are used unchanged: PID check on, version
		// control on, application section, no blocks.
		if(macroOption!=null) {
			//check PID
			if(macroOption.isCheckPID()) {
				checkPid= "TRUE";
			}else {
				checkPid= "FALSE";
			}
			
			//check VersionControl
			if(macroOption.isCheckVersion()) {
				versionControl= true;
			}else {
				versionControl= false;
			}
			
			//blocks
			if(!macroOption.getBlocks().isEmpty()) {
				// The block list is replaced only when the macro names at least one block, and it
				// otherwise stays empty.
				blocks = macroOption.getBlocks();
			}
			
			//upgrade Chanel = boot && application
			boolean upgradeApp = macroOption.isCheckUpgradeApp();
    		boolean upgradeBoot = macroOption.isCheckUpgradeBoot();
    		// Chooses the section: both flags give "BOTH", boot alone gives "boot", and app alone
    		// or neither gives "application".
    		if(upgradeApp && upgradeBoot){
    			section = "BOTH";
    		}else if(upgradeApp && !upgradeBoot){
    			section = "application";
    		}else if(!upgradeApp && upgradeBoot){
    			section = "boot";
    		}else {
    			section = "application";
    		}
		}
    	
    	
        // The arguments are positional strings plus the block list and two flags, and their order
        // must match the constructor.
        AladdinPrdExecution aladdinPrdExecution = new AladdinPrdExecution( action
																		 , port		    //port
																		 , file         //file
																		 , baudrate     //baudrate
																		 , databits     //databits
																		 , parity       //parity
																		 , stopbits     //stopbits 
																		 , section      //section(application/boot/both)
																		 , checkPid     //check PID
																		 , wait         //for wait 
																		 , reto         //for reto
																		 , bcto         //for bcto, miliseconds
																		 , erase        //for erase the all blocks
																		 , blocks       //blocks
																		 , blockAll     //block all or selected specific blocks only
																		 , versionControl //version control
																		 );
                
        // Sends one command and shuts the connection down before the upgrade starts. Any failure
        // here is logged and the upgrade still runs.
        if(connection != null) {
            try {
            	Connection con = Connection.get(connection);
                String command="";
                //Just for clean up Museo's internal data status of the target port when PRD upgrade starts.
                if(firmwareData.isMuseo) {
                    command = "$S,i"; //stop scan  
                }else {
                	command ="$?#G1"; //Info comman, for update connected device
                }
                
                try {
                    con.sendReceive(command);
                } finally {
                    Connection.shutDown();
                }
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());      
            }
        }    
        
        try {
            //UPGRADE PROCESS
                aladdinPrdExecution.upgradeDFW(monitor, firmwareData);         
        } catch (Exception ex) {
            Log.error(CLASS_NAME, ex.getMessage());
            return false;
        }

        return true;
    }
    
    /**
     * Same as the method above with no macro options, so the defaults apply.
     */
    private boolean upgradeBlock(String connection, boolean usb, boolean withReset, boolean ethernet, String filePath){
        return upgradeBlock(connection, usb, withReset, ethernet, filePath, null);
    }
    
    /**
     * Returns the last parsed DFW data. The value is null after a load of any other type, and it
     * is null when no DFW file has been loaded.
     */
    public FirmwareData getFirmwareData(){
        return firmwareData;
    }
    
}
