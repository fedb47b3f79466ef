/*
 * Called by LRes, AladdinMultiServer and JMainSplasher. Java 9 and later no longer allow adding
 * the jars of the install folder to the system class loader at run time, so it only checks and
 * logs: the jars must be on the class path given
 * to the JVM (the module's runtime class path does that).
 */
package legacy.smart.util;

import com.belnozo.utilities.Log;
import java.io.File;

/** Class-path check at start. */
public final class ClassPathHacker {
    private static final String CLASS_NAME = ClassPathHacker.class.getSimpleName();

    private ClassPathHacker() {
    }

    /** Logs the jars of ./lib that are not on the class path. */
    public static void addClasspath() {
        File lib = new File("lib");
        File[] jars = lib.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        String cp = System.getProperty("java.class.path", "");
        for (File jar : jars) {
            if (!cp.contains(jar.getName())) {
                Log.info(CLASS_NAME, "Not on the class path (add it to the JVM's -cp): " + jar.getPath());
            }
        }
    }
}
