/*
 * One step of a legacy macro (JDialogMacro runs
 * the steps of a MacroConfiguration in order).
 */
package legacy.smart.macro;

import java.awt.Frame;

import legacy.smart.swing.component.monitor.JmProgressMonitor;

public interface IMacro {
    void runMacro();

    void setParentGUI(Frame parent, boolean modal);

    void setMonitor(JmProgressMonitor monitor);

    JmProgressMonitor getMonitor();

    /** Progress steps of this macro step. */
    int getSteps();

    /** True when the dialog must close after this step. */
    boolean getForceClosing();
}
