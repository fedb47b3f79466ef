/*
 * Groups a device's releases in insertion order and rolls their sizes and statuses up into one
 * device-level figure. Status is never stored: getStatus and toString recompute it from every
 * release on each call, so it follows component status changes at once. Equality is by device name
 * only.
 */
package com.belnozo.controller.updater.model;

import com.belnozo.controller.updater.constants.PackageStatusConstants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Package Information Model
 *
 * Represents package information for a device,
 * organized by release.
 */
public class PackageInfo {

    public String deviceName;
    public String type;                // "Package"
    /**
     * The LinkedHashMap keeps releases in the order they were added. Adding another release with
     * an existing releaseId replaces the earlier entry but keeps its original position.
     */
    public Map<String, ReleaseInfo> releases;  // releaseId -> ReleaseInfo

    public PackageInfo(String deviceName) {
        this.deviceName = deviceName;
        this.type = "Package";
        this.releases = new LinkedHashMap<>();
    }

    /**
     * Add a release to this package info
     */
    public void addRelease(ReleaseInfo release) {
        // The map is keyed by the releaseId at the time of the call, so changing that field
        // afterwards does not move the entry.
        releases.put(release.releaseId, release);
    }

    /**
     * Get release by release ID
     */
    public ReleaseInfo getRelease(String releaseId) {
        return releases.get(releaseId);
    }

    /**
     * Get total size of all packages for this device
     */
    public long getTotalSize() {
        // Sums ReleaseInfo.getTotalSize over every release, where absent components count as zero.
        // An empty map gives 0.
        return releases.values().stream()
                .mapToLong(ReleaseInfo::getTotalSize)
                .sum();
    }

    /**
     * Determine overall status for this package info based on all releases
     */
    public String determineOverallStatus() {
        // With no releases the result is checking, not up-to-date.
        if (releases.isEmpty()) {
            return PackageStatusConstants.STATUS_CHECKING;
        }

        boolean hasAvailable = false;
        boolean hasError = false;
        boolean allUpToDate = true;

        for (ReleaseInfo release : releases.values()) {
            String releaseStatus = release.determineOverallStatus();
            if (PackageStatusConstants.STATUS_AVAILABLE.equals(releaseStatus)) {
                hasAvailable = true;
                allUpToDate = false;
            } else if (PackageStatusConstants.STATUS_ERROR.equals(releaseStatus)) {
                hasError = true;
                allUpToDate = false;
            } else if (!PackageStatusConstants.STATUS_UP_TO_DATE.equals(releaseStatus)) {
                allUpToDate = false;
            }
        }

        // The order of these checks sets the priority. For example, releases {up-to-date, error,
        // available} give available, {up-to-date, up-to-date} give up-to-date, and both
        // {up-to-date, error} and {checking, error} give error.
        if (hasAvailable) {
            return PackageStatusConstants.STATUS_AVAILABLE;
        } else if (allUpToDate) {
            return PackageStatusConstants.STATUS_UP_TO_DATE;
        } else if (hasError) {
            return PackageStatusConstants.STATUS_ERROR;
        } else {
            return PackageStatusConstants.STATUS_CHECKING;
        }
    }

    /**
     * Get status for this package info (calculated from releases)
     */
    public String getStatus() {
        return determineOverallStatus();
    }

    @Override
    public String toString() {
        return String.format("PackageInfo{deviceName='%s', type='%s', status='%s', releases=%d}",
                deviceName, type, getStatus(), releases.size());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        PackageInfo that = (PackageInfo) obj;
        return deviceName != null ? deviceName.equals(that.deviceName) : that.deviceName == null;
    }

    @Override
    public int hashCode() {
        return deviceName != null ? deviceName.hashCode() : 0;
    }
}
