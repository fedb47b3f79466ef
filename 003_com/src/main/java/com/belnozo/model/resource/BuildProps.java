/*
 * The build bundle of the desktop tool (read by ApplicationProps), the same
 * resource/build.properties that legacy.smart.util.BRes reads.
 */
package com.belnozo.model.resource;

import legacy.smart.util.BRes;

/** Build information (appVersion, buildNumber). */
public final class BuildProps {
    private BuildProps() {
    }

    public static String getString(String key) {
        return BRes.getString(key);
    }
}
