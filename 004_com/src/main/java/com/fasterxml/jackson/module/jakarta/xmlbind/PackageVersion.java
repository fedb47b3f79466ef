/*
 * Holds this Jackson module's version, parsed once into a static Version from its version string,
 * group id and artifact id, and returns it through Versioned.
 */
package com.fasterxml.jackson.module.jakarta.xmlbind;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.Versioned;
import com.fasterxml.jackson.core.util.VersionUtil;

public final class PackageVersion implements Versioned {
    public final static Version VERSION = VersionUtil.parseVersion(
            "2.17.3", "com.fasterxml.jackson.module", "jackson-module-jakarta-xmlbind-annotations");

    @Override
    public Version version() {
        return VERSION;
    }
}
