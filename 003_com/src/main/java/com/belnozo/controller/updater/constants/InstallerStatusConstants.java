/*
 * Holds the string codes for each stage of the installer update flow. PackageDownloader returns
 * DOWNLOADING_FROM_SERVER as soon as it starts an installer download, and later sends
 * READY_TO_INSTALL or DOWNLOAD_FAILED to its status callback.
 */
package com.belnozo.controller.updater.constants;

/**
 * Installer Status Constants
 *
 * Constants for installer status values used throughout the update process.
 */
public class InstallerStatusConstants {

    /**
     * Most values start with INSTALLER_. NEWER_INSTALLER_VERSION_FOUND and the two INSTALLATION_
     * codes do not, so the prefix alone does not mark a value as an installer status.
     */
    public static final String CHECKING_ON_SERVER = "INSTALLER_CHECKING_ON_SERVER";
    public static final String READY_TO_DOWNLOAD = "INSTALLER_READY_TO_DOWNLOAD";
    public static final String NEWER_INSTALLER_VERSION_FOUND = "NEWER_INSTALLER_VERSION_FOUND";
    public static final String READY_TO_INSTALL = "INSTALLER_READY_TO_INSTALL";
    public static final String DOWNLOADING_FROM_SERVER = "INSTALLER_DOWNLOADING_FROM_SERVER";
    public static final String UP_TO_DATE = "INSTALLER_UP_TO_DATE";
    public static final String ERROR = "INSTALLER_ERROR";
    public static final String INSTALLER_NOT_FOUND = "INSTALLER_NOT_FOUND";
    public static final String INSTALLATION_FAILED = "INSTALLATION_FAILED";
    public static final String INSTALLATION_SUCCESS = "INSTALLATION_SUCCESS";
    public static final String DOWNLOAD_DONE = "INSTALLER_DOWNLOAD_DONE";
    public static final String DOWNLOAD_FAILED = "INSTALLER_DOWNLOAD_FAILED";
    public static final String INSTALLING = "INSTALLER_INSTALLING";

    private InstallerStatusConstants() {
        // Prevent instantiation
    }
}
