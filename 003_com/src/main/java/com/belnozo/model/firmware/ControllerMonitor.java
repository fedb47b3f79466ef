/*
 * Turns firmware-upgrade notifications into showNotificationByJs calls and runs them in the
 * browser frame given to the constructor. Every notification goes to the fixed 'page' target
 * instead of a tab id. The shorter showNotification overloads all pass through the three-argument
 * form, which maps the level, escapes the title and text, and sends the script.
 */
package com.belnozo.model.firmware;

import com.belnozo.model.sds.sdsPackage.SDSPackageStatus;
import com.teamdev.jxbrowser.frame.Frame;

import legacy.smart.util.FwuMonitorInterface;

public class ControllerMonitor implements FwuMonitorInterface{
    /**
     * Frame that every notification script runs in. The constructor sets it once, and it is used
     * with no null check when a notification is sent.
     */
    private Frame mFrame = null;
    public ControllerMonitor(Frame frame){
        mFrame = frame;
    }

    @Override
    public void setMonitor(String log) {

    }

    @Override
    public void setMonitor(String status, STATUS level) {

    }

    @Override
    public void setMonitor(String log, STATUS level, boolean overwrite) {

    }

    @Override
    public void setTabPercentage(int percentage) {

    }

    @Override
    public void setLoader(int percentage) {

    }

    @Override
    public boolean isConsole() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isStopped() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void showNotification(String title, String log, NOTI_LEVEL level) {
        String noti = "";
        // Maps the level to the lowercase word the script expects. A level outside INFO, WARNING
        // and ERROR throws AssertionError, and a null level throws NullPointerException, before
        // any script is built.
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
        str += "'page',";
        // The title is upper-cased before it is escaped, so a null title throws
        // NullPointerException here. For title done, log it's ok and INFO, the script is
        // showNotificationByJs('page','DONE','it\'s ok','info').
        str += "'"+ jsEscape(title.toUpperCase()) +"',";
        str += "'"+ jsEscape(log) +"',";
        str += "'"+ noti +"'";
        str += ")";
        mFrame.executeJavaScript(str);
    }

    @Override
    public void showNotification(String log) {
        // Passes an empty title, so the script receives '' as its second argument, and uses the
        // INFO level.
        showNotification("", log, NOTI_LEVEL.INFO);
    }

    @Override
    public void showNotification(String title, String log) {
        showNotification(title, log, NOTI_LEVEL.INFO);
    }

    @Override
    public void showNotification(String log, NOTI_LEVEL level) {
        showNotification("", log, level);
    }

    @Override
    public void setStopped(boolean b) {

    }

    @Override
    public void emit(String data, SDSPackageStatus sdsPackageStatus){

    }

    // Escape text placed inside a single-quoted JavaScript string literal
    private static String jsEscape(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added later for quotes and line breaks
        // are not doubled again. In the other order a quote would become \\' and end the literal
        // early. A null input comes back as null, which string concatenation writes as the text
        // null.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }
}
