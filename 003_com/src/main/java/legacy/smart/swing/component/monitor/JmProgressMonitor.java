/*
 * Holds the progress state of one long task (current and total counts, status text, a stop flag)
 * and pushes every change to registered ChangeListeners through one shared ChangeEvent whose
 * source is this monitor. A task must call start before setCurrent. stop and setStopped move
 * current up to total, which listeners read as completion. The public flags and callbacks are read
 * by the dialog that shows this monitor.
 */
package legacy.smart.swing.component.monitor;

import com.belnozo.utilities.Log;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.smart.swing.component.JStatusBar;
import legacy.smart.util.ProgressMonitorInterface;

public class JmProgressMonitor implements ProgressMonitorInterface {

    private static final String CLASS_NAME = JmProgressMonitor.class.getSimpleName();

    int total;
    /**
     * -1 means not started; start resets it to 0, and listeners treat current equal to total as
     * finished.
     */
    int current = -1;
    boolean indeterminate;
    int milliSecondsToWait = 500; // wait 500ms before show the dialog;
    String status;
    public ProgressDialog dlg;
    private boolean stopped = false;
    public boolean withStop = false;
    public boolean withLabel = false;
    /**
     * Overwritten by the dialog's hidden text field with everything typed so far, on each key
     * release.
     */
    public String hiddenUserInput = "";
    public boolean isManualReset = false;
    public int TotalSteps = 0;
    public int CurrentStep = 0;
    public boolean IsMacroMonitor = false;
    public ImageIcon img;

    public JmProgressMonitor(int total, boolean indeterminate, int milliSecondsToWait, boolean withStop, boolean withLabel) {
        this.total = total;
        this.indeterminate = indeterminate;
        this.milliSecondsToWait = milliSecondsToWait;
        this.withStop = withStop;
        this.withLabel = withLabel;
    }

    public JmProgressMonitor(int total, boolean indeterminate, int withStop) {
        this.total = total;
        this.indeterminate = indeterminate;
    }

    public JmProgressMonitor(int total, boolean indeterminate, int milliSecondsToWait, boolean withStop, boolean withLabel, boolean isManualReset) {
        this.total = total;
        this.indeterminate = indeterminate;
        this.milliSecondsToWait = milliSecondsToWait;
        this.withStop = withStop;
        this.withLabel = withLabel;
        this.isManualReset = isManualReset;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void start(String status) {
        this.status = status;
        current = 0;
        this.fireChangeEvent();
    }

    public int getMilliSecondsToWait() {
        return milliSecondsToWait;
    }

    public int getCurrent() {
        return current;
    }

    public String getStatus() {
        return status;
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void stop() {
        // Jumping current to total is the completion signal: with total 10, current becomes 10 and
        // the dialog disposes itself on this event.
        current = this.getTotal();
        this.fireChangeEvent();
        JStatusBar.getJStatusBar().setMessage("");
    }

    @Override
    public void setCurrent(String status) {
        setCurrent(status, current);
    }

    @Override
    public void setCurrent(String status, int current) {
        // Only the argument is checked; through the one-argument overload it is the field, so
        // calling setCurrent(status) before start throws.
        if (current == -1) {
            throw new IllegalStateException("not started yet");
        }
        this.current = current;
        // A null status keeps the previous text but still fires an update, for example to advance
        // the bar.
        if (status != null) {
            this.status = status;
        }
        this.fireChangeEvent();
        if (status != null) {
            // The status bar gets the text with everything between angle brackets removed, so
            // "<b>Saving</b>" shows as "Saving"; listeners read the raw text.
            JStatusBar.getJStatusBar().setMessage(status.replaceAll("\\<[^>]*>", ""));
        }
    }

    @Override
    public boolean isStopped() {
        return this.stopped;
    }

    @Override
    public boolean isConsole() {
        return false;
    }

    public void setStopped(boolean b) {
        // stop runs whatever b is, so even setStopped(false) ends the progress.
        this.stopped = b;
        this.stop();
    }

    public Runnable onManualReset = null;

    public void setOnManualReset(Runnable r) {
        this.onManualReset = r;
    }

    public void hideManualResetButton() {
        if (this.dlg != null) {
            this.dlg.hideManualResetButton();
        }
    }

    public Runnable onStop = null;

    public void setOnStop(Runnable r) {
        this.onStop = r;
    }

    ///////////////// Listener
    private Vector listeners = new Vector();
    private ChangeEvent ce = new ChangeEvent(this);

    public void addChangeListener(javax.swing.event.ChangeListener cl) {
        listeners.add(cl);
    }

    public void removeChangeListener(javax.swing.event.ChangeListener cl) {
        listeners.remove(cl);
    }

    private void fireChangeEvent() {
        // Listeners are copied to an array before notifying, so a listener may remove itself or
        // add another while the event is delivered; added listeners only see later events.
        ChangeListener[] listener = (ChangeListener[]) listeners.toArray(new ChangeListener[listeners.size()]);
        for (int i = 0; i < listener.length; i++) {
            if (listener != null && listener[i] != null) {
                listener[i].stateChanged(ce);
            } else {
                Log.error(CLASS_NAME, "Errore monitor!!");
            }

        }
    }
}
