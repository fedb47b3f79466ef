/*
 * Pairs an XML metadata component with a firmware component under one release ID. It derives a
 * single status from the two, treating a null component as absent. PackageInfo calls getTotalSize
 * and determineOverallStatus on each release to build device-level figures, and equality is by
 * releaseId only.
 */
package com.belnozo.controller.updater.model;

import com.belnozo.controller.updater.constants.PackageStatusConstants;

/**
 * Release Information Model
 *
 * Represents a release version containing XML metadata and firmware package components,
 * and derives the release status from the component statuses.
 */
public class ReleaseInfo {

    public String releaseId;
    public PackageComponent xmlPackage;      // XML metadata package
    public PackageComponent firmwarePackage; // Firmware package

    public ReleaseInfo(String releaseId) {
        this.releaseId = releaseId;
    }

    /**
     * Calculate total size of both packages
     */
    public long getTotalSize() {
        // A null component adds nothing, so a release with neither part has size 0.
        long total = 0;
        if (xmlPackage != null) total += xmlPackage.size;
        if (firmwarePackage != null) total += firmwarePackage.size;
        return total;
    }

    /**
     * Determine overall status based on component statuses
     */
    public String determineOverallStatus() {
        // Available on either component wins first, whatever the other component holds.
        if (xmlPackage != null && PackageStatusConstants.STATUS_AVAILABLE.equals(xmlPackage.status)) {
            return PackageStatusConstants.STATUS_AVAILABLE;
        }
        if (firmwarePackage != null && PackageStatusConstants.STATUS_AVAILABLE.equals(firmwarePackage.status)) {
            return PackageStatusConstants.STATUS_AVAILABLE;
        }

        // Reached only when neither component is available. If any present component is not
        // up-to-date, error beats checking. For example, xml error with firmware checking gives
        // error, while xml up-to-date with firmware checking gives checking.
        if ((xmlPackage != null && !PackageStatusConstants.STATUS_UP_TO_DATE.equals(xmlPackage.status)) ||
                (firmwarePackage != null && !PackageStatusConstants.STATUS_UP_TO_DATE.equals(firmwarePackage.status))) {
            if ((xmlPackage != null && PackageStatusConstants.STATUS_ERROR.equals(xmlPackage.status)) ||
                    (firmwarePackage != null && PackageStatusConstants.STATUS_ERROR.equals(firmwarePackage.status))) {
                return PackageStatusConstants.STATUS_ERROR;
            }
            return PackageStatusConstants.STATUS_CHECKING;
        }

        // Also returned when both components are null, because the checks above only look at
        // components that are present.
        return PackageStatusConstants.STATUS_UP_TO_DATE;
    }

    /**
     * Get status for this release (calculated from components)
     */
    public String getStatus() {
        return determineOverallStatus();
    }

    @Override
    public String toString() {
        return String.format("ReleaseInfo{releaseId='%s', status='%s', xmlPackage=%s, firmwarePackage=%s}",
                releaseId, getStatus(), xmlPackage, firmwarePackage);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ReleaseInfo that = (ReleaseInfo) obj;
        return releaseId != null ? releaseId.equals(that.releaseId) : that.releaseId == null;
    }

    @Override
    public int hashCode() {
        return releaseId != null ? releaseId.hashCode() : 0;
    }
}
