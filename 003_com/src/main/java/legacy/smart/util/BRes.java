/*
 * Used by ARes and VelocityHelper: the build bundle
 * (resource/build.properties on the class path: appVersion, buildNumber, ...). A missing key
 * gives "!key!" instead of an exception, as the other bundles' readers do.
 */
package legacy.smart.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Build information bundle. */
public final class BRes {
    public static final String resName = "resource/build";

    private BRes() {
    }

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle(resName);
    }

    public static String getString(String key) {
        try {
            return getResourceBundle().getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }
}
