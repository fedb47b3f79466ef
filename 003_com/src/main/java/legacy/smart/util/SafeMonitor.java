/*
 * Returns a ProgressMonitorInterface that callers can use without null checks. A given monitor is
 * returned unchanged, and null is replaced by a new one that logs status at debug level, never
 * reports a stop and reports itself as a console monitor.
 */
package legacy.smart.util;

public class SafeMonitor {
    // class name for logging

    private static final String CLASS_NAME = SafeMonitor.class.getSimpleName();

    /**
     * Get a safe ProgressMonitor.
     *
     * @return an existing monitor if valid or a console output monitor
     */
    public static ProgressMonitorInterface getSafeMonitor(ProgressMonitorInterface monitor) {
        if (monitor == null) {
            monitor = new ProgressMonitorInterface() {

                public void setCurrent(String status, int current) {
                    com.belnozo.utilities.Log.debug(CLASS_NAME, status + ": " + Integer.toString(current));
                }

                public void setCurrent(String status) {
                    com.belnozo.utilities.Log.debug(CLASS_NAME, status);
                }

                public boolean isStopped() {
                    // Callers that poll isStopped on this fallback therefore always run to
                    // completion.
                    return false; // default return isStopped is false
                }

                public boolean isConsole() {
                    return true;
                }
            };
        }
        return monitor;
    }
}
