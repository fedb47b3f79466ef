/*
 * Compares remote repository listings against local app-data folders and keeps the resulting
 * "files to update" maps in public fields for a later download phase. A caller clears its change
 * map with initializeCheckingPhase, runs the asset, device-package and installer checks, and then
 * calls finalizePackageCheck, hasMissingAssets or the getters, which only read the fields those
 * checks filled. The device check also stamps each ReleaseInfo component "available" or
 * "up-to-date" by looking up its server path in those maps. It then records the devices whose
 * overall status changed.
 */
package com.belnozo.controller.updater.service;

import com.belnozo.controller.updater.constants.PackageStatusConstants;
import com.belnozo.controller.updater.model.PackageInfo;
import com.belnozo.controller.updater.model.ReleaseInfo;
import com.belnozo.model.resource.AppDataProps;
import com.belnozo.utilities.HttpFileDownloader;
import com.belnozo.utilities.Log;
import com.belnozo.utilities.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class PackageStatusChecker {

    private static final String CLASS_NAME = PackageStatusChecker.class.getSimpleName();

    // Store check results for later download phase
    public HashMap<String, Vector> fileToUpdateInstaller = null;
    /**
     * Each map stays null until its check method assigns it, and every run replaces it rather than
     * merging into it; the readers below treat null and empty alike as nothing to update.
     */
    public HashMap<String, Vector> fileToUpdatePackages = null;
    public HashMap<String, Vector> fileToUpdateGeneralPackages = null;
    public HashMap<String, Vector> fileToUpdateFirmwares = null;
    public HashMap<String, String> fileToCheckFirmwares = null;
    public HashMap<String, Vector> fileToUpdateAssets = null;
    public HashMap<String, Vector> fileToUpdateHelpAndOtherConfig = null;

    public void initializeCheckingPhase(LinkedHashMap<String, PackageInfo> changedPackagesDuringCheck) {
        // Clearing the caller's map first means it later holds only devices whose status changed
        // in the coming check; without this, entries from an earlier run would remain.
        changedPackagesDuringCheck.clear();
        Log.debug(CLASS_NAME, "Package Status Checker: Initialized checking phase for batch updates");
    }

    public void checkAssetsSequentially(StringBuffer sbCheckAsset, StringBuffer sbCheckHelpAndOtherConfigFile) {

        try {
            HttpFileDownloader downloader = new HttpFileDownloader();

            String mServerFolderCheckAsset = "RefreshEdition/repository/assets";
            fileToUpdateAssets = downloader.checkServerFileListNew(mServerFolderCheckAsset, AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/assets"), true, sbCheckAsset, true);

            // If this second call throws, fileToUpdateAssets already holds this run's result while
            // fileToUpdateHelpAndOtherConfig keeps its previous value; the catch only logs.
            String mServerFolderCheckHelpAndOtherConfig = "RefreshEdition/repository/data";
            fileToUpdateHelpAndOtherConfig = downloader.checkServerFileListNew(mServerFolderCheckHelpAndOtherConfig, AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/assets/data"), true, sbCheckHelpAndOtherConfigFile, true);

            Log.info(CLASS_NAME, "Asset check complete - Assets: " + (fileToUpdateAssets != null ? fileToUpdateAssets.size() : 0) + ", Help/Config: " + (fileToUpdateHelpAndOtherConfig != null ? fileToUpdateHelpAndOtherConfig.size() : 0));
        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    public void checkDevicePackagesSequentially(StringBuffer sbCheckPackage, String zipFileList, StringBuffer sbCheckFirmware, String zipFirmwareList, LinkedHashMap<String, PackageInfo> allDevicePackages, LinkedHashMap<String, PackageInfo> changedDevicesDuringCheck) {

        try {
            String mServerFolderCheckPackage = "RefreshEdition/repository/data/ConfigRepository";
            HttpFileDownloader downloader = new HttpFileDownloader();

            // The raw listing for the config repository is not stored; getReplacementZipFilesNew
            // splits it, using zipFileList, into a list whose first map becomes the device
            // packages and whose second becomes the general packages.
            HashMap<String, Vector> fileToUpdatePackagesTemp = downloader.checkServerFileListNew(mServerFolderCheckPackage, AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/assets/data/ConfigRepository"), true, sbCheckPackage, true);

            List<HashMap<String, Vector>> fileToUpdateList = downloader.getReplacementZipFilesNew(zipFileList, fileToUpdatePackagesTemp, true);
            fileToUpdatePackages = fileToUpdateList.get(0);
            fileToUpdateGeneralPackages = fileToUpdateList.get(1);

            String mServerFolderCheckFirmware = "RefreshEdition/repository/FirmwareFile";

            // Firmware goes through the same two steps, but only the first map from the split is
            // kept.
            HashMap<String, Vector> fileToUpdateFirmwaresTemp = downloader.checkServerFileListNew(mServerFolderCheckFirmware, AppDataProps.get().getAppDataPath() + TextUtils.addSeparator("/datalogic-aladdin/assets/data"), true, sbCheckFirmware, true);

            List<HashMap<String, Vector>> fileToUpdateFirmwareList = downloader.getReplacementZipFilesNew(zipFirmwareList, fileToUpdateFirmwaresTemp, true);
            fileToUpdateFirmwares = fileToUpdateFirmwareList.get(0);

            // Must run last, after fileToUpdatePackages, fileToUpdateGeneralPackages and
            // fileToUpdateFirmwares are all assigned, since it reads those fields to set each
            // component's status.
            updateDevicePackageStatuses(allDevicePackages, changedDevicesDuringCheck);

        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());

            // On any failure every existing component is marked "error"; changedDevicesDuringCheck
            // is not touched on this path, so a failed run adds no per-device change entries.
            for (PackageInfo devicePackage : allDevicePackages.values()) {
                for (ReleaseInfo release : devicePackage.releases.values()) {
                    if (release.xmlPackage != null) {
                        release.xmlPackage.status = "error";
                    }
                    if (release.firmwarePackage != null) {
                        release.firmwarePackage.status = "error";
                    }
                }
            }
        }
    }

    /**
     * The device's status is read before and after its releases are updated, and the device is put
     * under deviceName only when the two strings differ, so an unchanged device is never added and
     * a repeated name replaces its earlier entry.
     */
    private void updateDevicePackageStatuses(LinkedHashMap<String, PackageInfo> allDevicePackages, LinkedHashMap<String, PackageInfo> changedDevicesDuringCheck) {

        for (PackageInfo devicePackage : allDevicePackages.values()) {
            String oldStatus = devicePackage.getStatus();

            for (ReleaseInfo release : devicePackage.releases.values()) {
                if (release.xmlPackage != null) {
                    // An XML package needs an update when its server path is found in either the
                    // device-package or the general-package map; firmware below is checked against
                    // the firmware map only.
                    boolean xmlNeedsUpdate = containsPackage(fileToUpdatePackages, release.xmlPackage.xmlServerPath) || containsPackage(fileToUpdateGeneralPackages, release.xmlPackage.xmlServerPath);
                    if (xmlNeedsUpdate) {
                        release.xmlPackage.status = PackageStatusConstants.STATUS_AVAILABLE;
                    } else {
                        release.xmlPackage.status = PackageStatusConstants.STATUS_UP_TO_DATE;
                    }
                }

                if (release.firmwarePackage != null) {
                    boolean firmwareNeedsUpdate = containsPackage(fileToUpdateFirmwares, release.firmwarePackage.xmlServerPath);
                    if (firmwareNeedsUpdate) {
                        release.firmwarePackage.status = PackageStatusConstants.STATUS_AVAILABLE;
                    } else {
                        release.firmwarePackage.status = PackageStatusConstants.STATUS_UP_TO_DATE;
                    }
                }
            }

            String newStatus = devicePackage.getStatus();
            if (!oldStatus.equals(newStatus)) {
                changedDevicesDuringCheck.put(devicePackage.deviceName, devicePackage);
            }
        }
    }

    public String finalizePackageCheck() {
        try {
            // Null and empty maps both count as no updates; the asset, help/config and installer
            // maps play no part in this result.
            boolean hasPackageUpdates = (fileToUpdatePackages != null && !fileToUpdatePackages.isEmpty()) || (fileToUpdateGeneralPackages != null && !fileToUpdateGeneralPackages.isEmpty());

            boolean hasFirmwareUpdates = (fileToUpdateFirmwares != null && !fileToUpdateFirmwares.isEmpty());

            boolean hasUpdates = hasPackageUpdates || hasFirmwareUpdates;

            String finalStatus;

            // Example: fileToUpdatePackages empty, fileToUpdateGeneralPackages null and
            // fileToUpdateFirmwares with one entry give hasPackageUpdates false and
            // hasFirmwareUpdates true, so the result is "PACKAGE_READY_TO_DOWNLOAD".
            if (hasUpdates) {
                finalStatus = "PACKAGE_READY_TO_DOWNLOAD";
                Log.info(CLASS_NAME, "Package checking complete: Updates available - Status set to READY_TO_DOWNLOAD");
            } else {
                finalStatus = "PACKAGE_UP_TO_DATE";
                Log.info(CLASS_NAME, "Package checking complete: All packages up-to-date - Status set to UP_TO_DATE");
            }

            Log.info(CLASS_NAME, "Finalized package check -  Packages: " + (hasPackageUpdates ? "updates available" : "up-to-date") + ", Firmwares: " + (hasFirmwareUpdates ? "updates available" : "up-to-date"));

            return finalStatus;

        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
            return "error";
        }
    }

    /**
     * Returns false for a null map or name; otherwise tries an exact key, then scans every key for
     * one ending in a separator followed by packageName, accepting '/' or '\'. Example: key
     * "repo/data/DevA_rel2.zip" matches "DevA_rel2.zip" and "data/DevA_rel2.zip" but not
     * "A_rel2.zip", because the separator must come right before the name.
     */
    public boolean containsPackage(HashMap<String, Vector> fileMap, String packageName) {
        if (fileMap == null || packageName == null) {
            return false;
        }

        if (fileMap.containsKey(packageName)) {
            return true;
        }

        // The scan is linear in the map size and runs once per component, so its cost grows with
        // both.
        for (String fullPath : fileMap.keySet()) {
            if (fullPath.endsWith("/" + packageName) || fullPath.endsWith("\\" + packageName)) {
                return true;
            }
        }

        return false;
    }

    public void checkInstallerSequentially(StringBuffer sbCheckInstaller, String remoteFilePath, String localPath) {
        try {
            HttpFileDownloader downloader = new HttpFileDownloader();
            // Unlike the other checks, the remote folder and local path come from the caller, and
            // the last argument passed is false instead of true; finalizePackageCheck and
            // hasMissingAssets never read the map stored here.
            fileToUpdateInstaller = downloader.checkServerFileListNew(remoteFilePath, localPath, true, sbCheckInstaller, false);

            Log.info(CLASS_NAME, "Installer check complete - Files to update: " + (fileToUpdateInstaller != null ? fileToUpdateInstaller.size() : 0));

        } catch (Exception e) {
            Log.error(CLASS_NAME, e.getMessage());
        }
    }

    /**
     * Returns false before checkAssetsSequentially has run, since both fields are still null, and
     * also when that check failed before assigning them.
     */
    public boolean hasMissingAssets() {
        boolean hasAssetUpdates = fileToUpdateAssets != null && !fileToUpdateAssets.isEmpty();
        boolean hasHelpConfigUpdates = fileToUpdateHelpAndOtherConfig != null && !fileToUpdateHelpAndOtherConfig.isEmpty();

        return hasAssetUpdates || hasHelpConfigUpdates;
    }

    /**
     * Both getters return the field itself, so the caller's changes show up here, while a later
     * check assigns a new map and leaves any held reference on the old one.
     */
    public HashMap<String, Vector> getAssetsToDownload() {
        return fileToUpdateAssets;
    }

    public HashMap<String, Vector> getHelpAndConfigToDownload() {
        return fileToUpdateHelpAndOtherConfig;
    }
}
