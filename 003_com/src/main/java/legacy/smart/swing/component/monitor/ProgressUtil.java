/*
 * Creates progress monitors bound to a window and arranges for their dialog to appear only if the
 * task is still running after a delay. Each creator builds a monitor, attaches a MonitorListener
 * and calls start. The listener builds the dialog on the first update and starts a one-shot Swing
 * timer, and the timer shows the dialog unless the monitor finished in the meantime. The non-macro
 * creators first stop the previously created monitor and keep the new one in a static field, so at
 * most one of them is tracked at a time.
 */
package legacy.smart.swing.component.monitor;

import com.belnozo.utilities.Log;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.smart.swing.util.JUtil;
import legacy.smart.util.LRes;

public class ProgressUtil {

    private static final String CLASS_NAME = ProgressUtil.class.getSimpleName();

    /**
     * Listens to one monitor until its dialog is shown or the task completes, then detaches.
     */
    static class MonitorListener implements ChangeListener, ActionListener {

        JmProgressMonitor monitor;
        Window owner;
        Timer timer;

        public MonitorListener(Window owner, JmProgressMonitor monitor) {
            this.owner = owner;
            this.monitor = monitor;
        }

        @Override
        public void stateChanged(final ChangeEvent ce) {

            JmProgressMonitor monitor = (JmProgressMonitor) ce.getSource();
            if (monitor.getCurrent() != monitor.getTotal()) {
                // timer doubles as a first-event flag, so later updates do not build a second
                // dialog; the dialog constructor registers the dialog itself as a listener.
                if (timer == null) {
                    monitor.dlg = owner instanceof Frame
                            ? new ProgressDialog((Frame) owner, monitor)
                            : new ProgressDialog((Dialog) owner, monitor);
                    timer = new Timer(monitor.getMilliSecondsToWait(), this);
                    timer.setRepeats(false);
                    timer.start();
                }
            } else {
                if (timer != null && timer.isRunning()) {
                    timer.stop();
                }

                monitor.removeChangeListener(this);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Detached first because the dialog now tracks the monitor itself.
            monitor.removeChangeListener(this);

            // Checked again since the task may have ended between the timer's start and its
            // firing.
            if (monitor.getCurrent() != monitor.getTotal()) {
                monitor.dlg.pack();
                if (monitor.IsMacroMonitor) {
                    Point parentTopLeftCorner = owner.getLocationOnScreen();

                    int x = parentTopLeftCorner.x + owner.getWidth() / 2 - monitor.dlg.getWidth() / 2;
                    // Centers the packed dialog on the owner's screen position, lifted by 3
                    // pixels: an owner at 100,100 sized 800 by 600 and a dialog 400 by 100 give
                    // 300, 347.
                    int y = parentTopLeftCorner.y + owner.getHeight() / 2 - monitor.dlg.getHeight() / 2 - 3;

                    monitor.dlg.setLocation(x, y);
                } else {
                    JUtil.center(monitor.dlg);
                }
                // For a Frame owner the dialog is modal, so this call does not return until the
                // dialog is disposed.
                monitor.dlg.setVisible(true);
            }
        }
    }
    /**
     * Last monitor made by the non-macro creators; macro monitors are never stored here.
     */
    private static JmProgressMonitor m_sMonitor = null;

    public static JmProgressMonitor createModalProgressMonitor() {
        return createModalProgressMonitor(JUtil.getParent());
    }

    public static JmProgressMonitor createModalProgressMonitor(Component owner) {
        // With total Integer.MAX_VALUE, current in practice never reaches it, so the dialog stays
        // until stop is called; it shows after 200 ms.
        return createModalProgressMonitor(owner, Integer.MAX_VALUE, true, 200, false, false);
    }

    public static JmProgressMonitor createModalProgressMonitor(Component owner, boolean withStop, boolean withLabel) {
        return createModalProgressMonitor(owner, Integer.MAX_VALUE, true, 200, withStop, withLabel);
    }

    public static JmProgressMonitor createModalProgressMacroMonitor(Component owner, boolean withStop, boolean withLabel) {
        return createModalProgressMacroMonitor(owner, Integer.MAX_VALUE, true, 200, withStop, withLabel);
    }

    public static JmProgressMonitor createModalProgressMonitor(Component owner, int total, boolean indeterminate, int milliSecondsToWait, boolean withStop, boolean withLabel) {
        // Ends any previously tracked monitor so its dialog closes before a new one starts.
        stopMonitor(m_sMonitor);
        m_sMonitor = new JmProgressMonitor(total, indeterminate, milliSecondsToWait, withStop, withLabel);
        if (owner == null) {
            owner = JUtil.getParent();
        }
        Window window = owner instanceof Window ? (Window) owner : JUtil.getWindow(owner);
        Log.info(CLASS_NAME, "createModalProgressMonitor with owner = " + window);
        m_sMonitor.addChangeListener(new MonitorListener(window, m_sMonitor));
        // start sets current to 0, which differs from total unless total is 0, so the listener
        // builds the dialog and starts the timer here.
        m_sMonitor.start(LRes.getString("WAIT_STRING_LABEL"));
        return m_sMonitor;
    }
    
    public static JmProgressMonitor createModalProgressMonitorManualReset(Component owner, int total, boolean indeterminate, int milliSecondsToWait, boolean withStop, boolean withLabel, boolean isManualReset) {
        stopMonitor(m_sMonitor);
        m_sMonitor = new JmProgressMonitor(total, indeterminate, milliSecondsToWait, withStop, withLabel, isManualReset);
        if (owner == null) {
            owner = JUtil.getParent();
        }
        Window window = owner instanceof Window ? (Window) owner : JUtil.getWindow(owner);
        Log.info(CLASS_NAME, "createModalProgressMonitor with owner = " + window);
        m_sMonitor.addChangeListener(new MonitorListener(window, m_sMonitor));
        m_sMonitor.start(LRes.getString("WAIT_STRING_LABEL"));
        return m_sMonitor;
    }

    public static JmProgressMonitor createModalProgressMacroMonitor(Component owner, int total, boolean indeterminate, int milliSecondsToWait, boolean withStop, boolean withLabel) {
        // Stops the last tracked monitor, not an earlier macro monitor, and the new macro monitor
        // is not tracked.
        stop();
        JmProgressMonitor monitor = new JmProgressMonitor(total, indeterminate, milliSecondsToWait, withStop, withLabel);
        monitor.IsMacroMonitor = true;
        Window window = owner instanceof Window ? (Window) owner : JUtil.getWindow(owner);
        monitor.addChangeListener(new MonitorListener(window, monitor));
        monitor.start(LRes.getString("WAIT_STRING_LABEL"));
        return monitor;
    }

    public static void stop() {
        stopMonitor(getLastMonitor());
    }

    public static void stopMonitor(JmProgressMonitor monitor) {
        if (monitor == null) {
            return;
        }
        monitor.stop();
        // Only the dialog reference is cleared; the dialog itself closes through its own listener
        // on the stop event.
        monitor.dlg = null;
        monitor = null;
    }

    public static JmProgressMonitor getLastMonitor() {
        return m_sMonitor;
    }
}
