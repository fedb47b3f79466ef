/*
 * Called by UsbHidTask and implemented anonymously
 * by FwuTab, Upgrade, UpgradeLinearCommand, ForceDeviceConnectionPage,
 * JDialogMuseoReset and AladdinPrdExecution: the HID discovery callbacks.
 */
package legacy.smart.hhr.upfirmware.linear;

/** Told when a scanner in HID (boot/upgrade) mode appears or goes away. */
public interface UsbHidFindEvent {

    /** A device was found; pid is its product id as text. */
    void hidFound(String pid);

    /** The device found before is gone. */
    void hidLose();
}
