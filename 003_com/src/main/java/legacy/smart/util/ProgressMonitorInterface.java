/*
 * Implemented by JmProgressMonitor, SafeMonitor and the
 * anonymous monitors in FwuTab, ImageCapturePage and the remote commands: a progress sink that
 * long device operations report to, and poll to learn whether the user stopped them.
 */
package legacy.smart.util;

/** Progress reported by a long operation. */
public interface ProgressMonitorInterface {

    /** Shows a status line and the current step (the caller defines the scale). */
    void setCurrent(String status, int current);

    /** Shows a status line without moving the progress. */
    void setCurrent(String status);

    /** True when the user asked the operation to stop. */
    boolean isStopped();

    /** True when the monitor only logs (no window). */
    boolean isConsole();
}
