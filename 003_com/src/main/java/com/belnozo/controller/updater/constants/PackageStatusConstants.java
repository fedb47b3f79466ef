/*
 * Defines two kinds of package strings. The lowercase status values are stored on components and
 * combined by ReleaseInfo and PackageInfo. The upper-case keys are what PackageDownloader reports
 * to its status callback as downloads progress. Some lowercase values are also sent to that
 * callback, so a receiver must handle both kinds.
 */
package com.belnozo.controller.updater.constants;

/**
 * Package Status Constants
 *
 * Constants for package status values and status keys used throughout the update process.
 */
public class PackageStatusConstants {

    // Package status values
    public static final String STATUS_CHECKING = "checking";
    /**
     * ReleaseInfo and PackageInfo rank these values. Available beats everything. Up-to-date
     * applies only when every part is up-to-date. Error comes next, and checking is the fallback.
     */
    public static final String STATUS_AVAILABLE = "available";
    public static final String STATUS_UP_TO_DATE = "up-to-date";
    public static final String STATUS_ERROR = "error";

    // Package status keys
    public static final String CHECKING_CONFIG_REPOSITORY_ON_SERVER = "PACKAGE_CHECKING_ON_SERVER";
    public static final String CHECKING_ASSETS_AND_OTHER_CONFIG_FILES_ON_SERVER = "CHECKING_ASSETS_AND_OTHER_CONFIG_FILES_ON_SERVER";
    public static final String DOWNLOADING_MISSING_ASSETS = "DOWNLOADING_MISSING_ASSETS";
    public static final String MISSING_ASSETS_DOWNLOADED = "MISSING_ASSETS_DOWNLOADED";
    public static final String ASSET_DOWNLOAD_ERROR = "ASSET_DOWNLOAD_ERROR";
    public static final String CHECKING_COMPLETED_READY_TO_DOWNLOAD = "CHECKING_COMPLETED_READY_TO_DOWNLOAD";
    public static final String PACKAGES_DISPLAYED = "PACKAGE_PACKAGES_DISPLAYED";
    public static final String READY_TO_DOWNLOAD = "PACKAGE_READY_TO_DOWNLOAD";
    public static final String DOWNLOADING_FROM_SERVER = "PACKAGE_DOWNLOADING_FROM_SERVER";
    public static final String UP_TO_DATE = "PACKAGE_UP_TO_DATE";
    public static final String ERROR = "PACKAGE_ERROR";
    public static final String DOWNLOAD_DONE = "PACKAGE_DOWNLOAD_DONE";
    public static final String DOWNLOAD_FAILED = "PACKAGE_DOWNLOAD_FAILED";
    public static final String NO_INTERNET_CONNECTION = "NO_INTERNET_CONNECTION";

    private PackageStatusConstants() {
        // Prevent instantiation
    }
}
