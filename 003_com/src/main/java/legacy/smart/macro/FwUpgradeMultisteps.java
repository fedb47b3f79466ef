/*
 * Holds the settings and progress state for a firmware upgrade macro that can cover a Boot stage,
 * an Application stage or both. The Boot and Application flags decide both the starting step
 * chosen by runMacro and the step count reported by getSteps. The progress monitor is supplied
 * through setMonitor and must be set before updateMonitor is called, because updateMonitor
 * advances its CurrentStep and writes a formatted progress text into it. ForceClosing,
 * FwUpgradeStep and InterfaceAction are public fields, so code outside the class can read or
 * change them directly.
 */
package legacy.smart.macro;

import java.awt.Frame;

import legacy.smart.swing.component.monitor.JmProgressMonitor;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements the macro that performs the fw upgrades (Boot and
 * Application).
 */
public class FwUpgradeMultisteps implements IMacro {

    /**
     * Parent Frame.
     */
    private Frame parent;
    /**
     * Modal variable.
     */
    private boolean modal;

    /**
     * Step1 is the starting point when the Boot stage is selected, and Step2 when only the
     * Application stage is; runMacro never assigns End.
     */
    public enum FwUpgradeSteps {

        Step1,
        Step2,
        End
    }

    public enum InterfaceActions {

        waitUsb,
        starRs232,
        starUSBCom,
        starNoRs232,
        startETH,
        startETHRemote
    }
    /**
     * Progress monitor for FirmWare upgrade operations.
     */
    private JmProgressMonitor monitor = null;
    /**
     * If this boolean is true the Boot firmware upgrade is performed.
     */
    private boolean Boot = false;
    /**
     * If this boolean is true the Application firmware upgrade is performed.
     */
    private boolean Application = false;
    /**
     * If this boolean is true a check on the PID number is performed before
     * start the Boot firmware upgrade.
     */
    private boolean CheckPidBoot = false;
    /**
     * If this boolean is true a check on the PID number is performed before
     * start the Application firmware upgrade.
     */
    private boolean CheckPidApplication = true;
    /**
     * If this boolean is true the macro can be forced to interrupt its
     * execution.
     */
    public boolean ForceClosing = false;
    /**
     * Firmware upgrade step
     */
    public FwUpgradeSteps FwUpgradeStep = FwUpgradeSteps.Step1;
    /**
     * Public and initialised to waitUsb; runMacro leaves it unchanged.
     */
    public InterfaceActions InterfaceAction = InterfaceActions.waitUsb;

    /**
     * If this boolean is true the Boot firmware upgrade is performed.
     *
     * @return true if the Boot firmware upgrade is performed.
     */
    //**************************************************************************
    public boolean getBoot() {
        return Boot;
    }

    /**
     * If this boolean is true the Boot firmware upgrade is performed.
     *
     * @param boot
     */
    //**************************************************************************
    public void setBoot(boolean boot) {
        this.Boot = boot;
    }

    /**
     * If this boolean is true the Application firmware upgrade is performed.
     *
     * @return true if the Application firmware upgrade is performed.
     */
    //**************************************************************************
    public boolean getApplication() {
        return Application;
    }

    /**
     * If this boolean is true the Application firmware upgrade is performed.
     *
     * @param application
     */
    //**************************************************************************
    public void setApplication(boolean application) {
        this.Application = application;
    }

    /**
     * If this boolean is true a check on the PID number is performed before
     * start the Application firmware upgrade.
     *
     * @return true if the PID check is performed for the Application.
     */
    //**************************************************************************
    public boolean getCheckPidApplication() {
        return CheckPidApplication;
    }

    /**
     * If this boolean is true a check on the PID number is performed before
     * start the Application firmware upgrade.
     *
     * @param checkPidApplication
     */
    //**************************************************************************
    public void setCheckPidApplication(boolean checkPidApplication) {
        this.CheckPidApplication = checkPidApplication;
    }

    /**
     * If this boolean is true a check on the PID number is performed before
     * start the Boot firmware upgrade.
     *
     * @return true if the PID check is performed for the Boot.
     */
    //**************************************************************************
    public boolean getCheckPidBoot() {
        return CheckPidBoot;
    }

    /**
     * If this boolean is true a check on the PID number is performed before
     * start the Boot firmware upgrade.
     *
     * @param checkPidBoot
     */
    //**************************************************************************
    public void setCheckPidBoot(boolean checkPidBoot) {
        this.CheckPidBoot = checkPidBoot;
    }

    /**
     * Runs the macro for the firmware upgrade, selecting the starting step.
     */
    //**************************************************************************
    @Override
    public void runMacro() {
        // Cleared at the start of every run so a close request from an earlier run does not carry
        // over.
        ForceClosing = false;

        // If neither stage is selected, FwUpgradeStep keeps whatever value it had before this
        // call.
        if (this.Boot || this.Application) {
            // Boot is tested first, so with both flags set the run starts at Step1 rather than
            // Step2.
            if (this.Boot) {
                FwUpgradeStep = FwUpgradeSteps.Step1;

            } else if (this.Application) {
                FwUpgradeStep = FwUpgradeSteps.Step2;

            }


        }

    }

    /**
     * Sets the parent GUI.
     *
     * @param parent Parent parameter.
     * @param modal Modal variable.
     */
    //**************************************************************************
    @Override
    public void setParentGUI(Frame parent, boolean modal) {
        this.parent = parent;
        this.modal = modal;
    }

    /**
     * Sets the monitor.
     *
     * @param monitor JmProgressMonitor type variable.
     */
    //**************************************************************************
    @Override
    public void setMonitor(JmProgressMonitor monitor) {
        // The same monitor is later advanced by updateMonitor, and getMonitor returns this
        // reference.
        this.monitor = monitor;
    }

    /**
     * Returns the JmProgressMonitor associated with this macro.
     *
     * @return the JmProgressMonitor.
     */
    //**************************************************************************
    @Override
    public JmProgressMonitor getMonitor() {
        return monitor;
    }

    /**
     * Updates the progress monitor.
     */
    //**************************************************************************
    public void updateMonitor() {
        // The step is advanced before the text is built, so the first call after CurrentStep 0
        // reports step 1.
        monitor.CurrentStep++;
        String macroText = LRes.getString("MACRO_EXECUTION");
        // Pins CurrentStep at TotalSteps so extra calls cannot push progress past the end; in this
        // branch ${2} gets the total instead of current minus one. Example: with TotalSteps 4 and
        // CurrentStep 4 before the call, the value becomes 5, is clamped to 4, and the text gets
        // 4, 4 and 4.
        if (monitor.CurrentStep >= monitor.TotalSteps) {
            monitor.CurrentStep = monitor.TotalSteps;
            macroText = StringUtils.replace(macroText, "${0}", "" + monitor.CurrentStep);
            macroText = StringUtils.replace(macroText, "${1}", "" + monitor.TotalSteps);
            macroText = StringUtils.replace(macroText, "${2}", "" + monitor.CurrentStep);
        } else {
            // Example: with TotalSteps 4 and CurrentStep 1 before the call, the value becomes 2,
            // so ${0} becomes 2, ${1} becomes 4 and ${2} becomes 1, one less than the current
            // step.
            macroText = StringUtils.replace(macroText, "${0}", "" + monitor.CurrentStep);
            macroText = StringUtils.replace(macroText, "${1}", "" + monitor.TotalSteps);
            int x = monitor.CurrentStep - 1;
            macroText = StringUtils.replace(macroText, "${2}", "" + x);

        }
        // LRes.getString supplies the template; a placeholder missing from it is simply left out,
        // since StringUtils.replace changes nothing when the search text is not found.
        monitor.setCurrent(macroText);
    }

    /**
     * Gets the number of steps for the macro.
     *
     * @return The number of steps.
     */
    //**************************************************************************
    @Override
    public int getSteps() {
        // Two steps per selected stage: Boot only or Application only gives 2, both give 4,
        // neither gives 0.
        int guiSteps = 0;

        if (Boot) {
            guiSteps = guiSteps + 2;
        }
        if (this.Application) {
            guiSteps = guiSteps + 2;
        }

        return guiSteps;
    }

    /**
     * If this boolean is true the macro can be forced to interrupt its
     * execution.
     *
     * @return true if the macro can be forced to close.
     */
    //**************************************************************************
    @Override
    public boolean getForceClosing() {
        return ForceClosing;
    }
}
