/*
 * Reports firmware-upgrade progress for one tab of a browser page. Each call builds a JavaScript
 * call whose first argument is the tab id and runs it in the shared frame. setState records the
 * phase and then runs the matching setup script: pre-upgrade first sets the tab percentage to -1,
 * upgrading first resets the loader and tab to 0, and pass or fail share one post-upgrade script.
 * Log lines and notifications are escaped for single-quoted literals, and the stopped flag is only
 * stored and returned through setStopped and isStopped.
 */
package com.belnozo.model.firmware;

import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.teamdev.jxbrowser.frame.Frame;

import legacy.smart.util.FwuMonitorInterface;

public class FwuMonitor implements FwuMonitorInterface
{

    /**
     * Frame that every generated script runs in. All methods share it, and it is used without a
     * null check.
     */
    Frame frame;
    /**
     * Written unescaped as the first quoted argument of every script, so it must not contain a
     * single quote or a backslash.
     */
    String tabId;
    private boolean stopped = false;

    /**
     * Upgrade phases. setState sends each one to a setup method, and both pass and fail use the
     * same post-upgrade script with a different word.
     */
    public enum STATE{
        PRE_UPGRADE,
        UPGRADING,
        UPGRADED_PASS,
        UPGRADED_FAIL
    }

    /**
     * Starts as PRE_UPGRADE without running onPreUpgradeSetup. The page learns of a state only
     * when setState is called.
     */
    private STATE state = STATE.PRE_UPGRADE;

    @Override
    public void emit(String data, SDSPackageStatus sdsPackageStatus){

    }

    public FwuMonitor(Frame frame, String tabId)
    {
        this.frame = frame;
        this.tabId = tabId;
    }

    // Set the percentage shown on the tab
    public void setTabPercentage(int percentage)
    {
        // For tabId t1 and 42 this builds setTabPercentageByJs('t1',42). The number is unquoted
        // and not range-checked, which lets pre-upgrade send -1.
        String str = "setTabPercentageByJs(";
        str += "'" + tabId + "',";
        str += percentage;
        str += ")";
        frame.executeJavaScript(str);
    }

    // Config for the animation of the progress loader
    public void setLoader(int percentage)
    {
        // Uses the same tab-then-number layout as setTabPercentage. The percentage is not
        // range-checked.
        String str = "setLoaderByJs(";
        str += "'" + tabId + "',";
        str += percentage;
        str += ")";
        frame.executeJavaScript(str);
    }

    // Set the state of FirmwareUpgrade Window
    public void setState(STATE newState)
    {
        // The field is assigned before the dispatch, so getState already reports the new state
        // while the setup script runs. A null argument is stored and then throws
        // NullPointerException in the switch.
        state = newState;
        switch (state)
        {
            case PRE_UPGRADE:
                onPreUpgradeSetup();
                break;
            case UPGRADING:
                onUpgradingSetup();
                break;
            case UPGRADED_PASS:
                onPostUpgradeSetup("pass");
                break;
            case UPGRADED_FAIL:
                onPostUpgradeSetup("fail");
                break;
        }
    }

    // Function for onPreUpgrade
    public void onPreUpgradeSetup()
    {
        String str = "onPreUpgradeByJs(";
        str += "'" + tabId + "'";
        str += ")";
        // The tab receives -1 before the pre-upgrade script runs.
        setTabPercentage(-1);
        frame.executeJavaScript(str);
    }

    // Function for OnUpgrading
    public void onUpgradingSetup()
    {
        String str = "onUpgradingByJs(";
        str += "'" + tabId + "'";
        str += ")";
        // Loader and tab percentage are both reset to 0 before the upgrading script runs, which
        // clears any value left from an earlier run.
        setLoader(0);
        setTabPercentage(0);
        frame.executeJavaScript(str);
    }

    // Function for onPostUpgrade
    public void onPostUpgradeSetup(String pass)
    {
        String str = "onPostUpgradeByJs(";
        str += "'" + tabId + "',";
        // Quoted but not escaped. setState only ever passes pass or fail.
        str += "'" + pass + "'";
        str += ")";
        frame.executeJavaScript(str);
    }

    // Add a pending line to the monitor of FirmwareUpgrade Window
    public void setMonitor(String log)
    {
        // Always sends the line as pending with a new line, which matches setMonitor(log,
        // PENDING).
        String monitorState = "pending";
        boolean newline = true;
        String str = "setMonitorByJs(";
        str += "'" + tabId + "',";
        str += "'" + jsEscape(log) + "',";
        str += "'" + monitorState + "',";
        str += newline;
        str += ")";
        frame.executeJavaScript(str);
    }

    // Clear the monitor
    public void clearMonitor()
    {
        String str = "setMonitorByJs(";
        str += "'" + tabId + "',";
        // Sends an empty message in the pending state. Unlike the other setMonitor calls, it
        // passes no fourth newline argument.
        str += "'',";
        str += "'pending'";
        str += ")";
        frame.executeJavaScript(str);
    }

    public void setMonitor(String statusmonitor, STATUS level)
    {
        String state = "";
        boolean newline = true;
        // Same mapping as the three-argument overload, with newline fixed to true. A level outside
        // the four cases throws AssertionError, and null throws NullPointerException.
        switch(level){
            case PENDING:
                state = "pending";
                break;
            case SUCCESS:
                state = "success";
                break;
            case FAIL:
                state = "fail";
                break;
            case WAIT_END_OPERATION:
                state = "wait_end_operation";
                break;
            default:
                throw new AssertionError();
        }
        String str = "setMonitorByJs(";
        str += "'" + tabId + "',";
        str += "'" + jsEscape(statusmonitor) + "',";
        str += "'" + state + "',";
        str += newline;
        str += ")";
        frame.executeJavaScript(str);
    }

    public void setMonitor(String statusmonitor, STATUS level, boolean newline)
    {
        String state = "";
        switch(level){
            case PENDING:
                state = "pending";
                break;
            case SUCCESS:
                state = "success";
                break;
            case FAIL:
                state = "fail";
                break;
            case WAIT_END_OPERATION:
                state = "wait_end_operation";
                break;
            default:
                throw new AssertionError();
        }
        String str = "setMonitorByJs(";
        str += "'" + tabId + "',";
        str += "'" + jsEscape(statusmonitor) + "',";
        str += "'" + state + "',";
        // The boolean is written unquoted. For tabId t1, text Done, SUCCESS and false, the script
        // is setMonitorByJs('t1','Done','success',false).
        str += newline;
        str += ")";
        frame.executeJavaScript(str);
    }

    // Show notification
    public void showNotification(String title, String log, NOTI_LEVEL level)
    {
        String noti = "";
        switch(level){
            case INFO:
                noti = "info";
                break;
            case WARNING:
                noti = "warning";
                break;
            case ERROR:
                noti = "error";
                break;
            default:
                throw new AssertionError();
        }
        String str = "showNotificationByJs(";
        str += "'" + tabId + "',";
        // Targets the tab id instead of the page. The title is upper-cased first, so a null title
        // throws NullPointerException.
        str += "'" + jsEscape(title.toUpperCase()) + "',";
        str += "'" + jsEscape(log) + "',";
        str += "'" + noti + "'";
        str += ")";
        frame.executeJavaScript(str);
    }

    public void showNotification(String log)
    {
        // These overloads pass through the three-argument form, supplying an empty title or the
        // INFO level.
        showNotification("", log, NOTI_LEVEL.INFO);
    }

    public void showNotification(String title, String log)
    {
        showNotification(title, log, NOTI_LEVEL.INFO);
    }

    public void showNotification(String log, NOTI_LEVEL level)
    {
        showNotification("", log, level);
    }

    public void setTotal(int total){

    }

    @Override
    public boolean isStopped()
    {
        return stopped;
    }

    @Override
    public void setStopped(boolean b){
        this.stopped=b;
    }

    @Override
    public boolean isConsole()
    {
        return false;
    }

    public STATE getState()
    {
        return state;
    }

    // Escape text placed inside a single-quoted JavaScript string literal
    private static String jsEscape(String s)
    {
        if (s == null) {
            return null;
        }
        // Backslashes are replaced first so that the escapes added by the later replacements are
        // not doubled.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }
}
