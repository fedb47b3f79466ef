/*
 * Ant-style operating-system test
 * isOs(family, name, arch, version); a null argument is not tested.
 */
package legacy.smart.util;

import java.util.Locale;

/** Operating-system tests. */
public final class Os {
    private Os() {
    }

    public static boolean isOs(String family, String name, String arch, String version) {
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (family != null) {
            String f = family.toLowerCase(Locale.ROOT);
            boolean windows = osName.contains("windows");
            boolean mac = osName.contains("mac");
            boolean ok;
            switch (f) {
                case "windows":
                    ok = windows;
                    break;
                case "mac":
                    ok = mac;
                    break;
                case "unix":
                    ok = !windows;
                    break;
                default:
                    ok = osName.contains(f);
            }
            if (!ok) {
                return false;
            }
        }
        if (name != null && !osName.equals(name.toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (arch != null && !System.getProperty("os.arch").equalsIgnoreCase(arch)) {
            return false;
        }
        return version == null || System.getProperty("os.version").equalsIgnoreCase(version);
    }
}
