/*
 * Holds one downloadable file of a release: its server path, local path, size, checksum and a
 * status that starts as checking. Callers set the public fields directly, and ReleaseInfo reads
 * status to derive the release status.
 */
package com.belnozo.controller.updater.model;

import com.belnozo.controller.updater.constants.PackageStatusConstants;

/**
 * Package Component Model
 *
 * Represents an individual component within a package release
 * with its metadata and status information.
 */
public class PackageComponent {

    public String name;
    public String type;
    /**
     * Expected to hold a lowercase PackageStatusConstants value. ReleaseInfo treats any other
     * string as neither available, up-to-date nor error.
     */
    public String status;              // checking, available, up-to-date, error
    public String xmlServerPath;  // File path on the server
    public String localSavePath;  // Local storage path
    public long size;
    public String md5;

    public PackageComponent(String name, String type, String filePath,
                            String localSavePath, long size, String md5) {
        this.name = name;
        this.type = type;
        this.xmlServerPath = filePath;
        this.localSavePath = localSavePath;
        this.size = size;
        this.md5 = md5;
        this.status = PackageStatusConstants.STATUS_CHECKING;
    }

    @Override
    public String toString() {
        return String.format("PackageComponent{name='%s', type='%s', status='%s', size=%d, md5='%s'}",
                name, type, status, size, md5);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        PackageComponent that = (PackageComponent) obj;
        // Equality and hashCode use only name, type, server path and size. Changing status, local
        // path or md5 therefore leaves a component equal to what it was and keeps its hash.
        return size == that.size &&
                (name != null ? name.equals(that.name) : that.name == null) &&
                (type != null ? type.equals(that.type) : that.type == null) &&
                (xmlServerPath != null ? xmlServerPath.equals(that.xmlServerPath) : that.xmlServerPath == null);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (xmlServerPath != null ? xmlServerPath.hashCode() : 0);
        result = 31 * result + (int) (size ^ (size >>> 32));
        return result;
    }
}
