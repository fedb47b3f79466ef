/*
 * Implemented by com.belnozo.model.firmware.FwuMonitor and
 * ControllerMonitor and called by the firmware-upgrade code: the monitor of one firmware
 * upgrade, shown in a browser tab (monitor lines, percentage, notifications) or sent as events.
 */
package legacy.smart.util;

import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;

/** Monitor of a firmware upgrade. */
public interface FwuMonitorInterface {

    /** State of one monitor line. */
    enum STATUS {
        PENDING, SUCCESS, FAIL, WAIT_END_OPERATION
    }

    /** Level of a notification. */
    enum NOTI_LEVEL {
        INFO, WARNING, ERROR
    }

    /** Adds a pending line. */
    void setMonitor(String log);

    /** Adds a line in the given state. */
    void setMonitor(String log, STATUS level);

    /** Adds a line in the given state; newline false overwrites the last line. */
    void setMonitor(String log, STATUS level, boolean newline);

    /** Percentage shown on the tab. */
    void setTabPercentage(int percentage);

    /** Percentage shown on the loader. */
    void setLoader(int percentage);

    boolean isConsole();

    boolean isStopped();

    void setStopped(boolean stopped);

    void showNotification(String title, String log, NOTI_LEVEL level);

    void showNotification(String log);

    void showNotification(String title, String log);

    void showNotification(String log, NOTI_LEVEL level);

    /** Sends an SDS package status event with its data. */
    void emit(String data, SDSPackageStatus sdsPackageStatus);
}
