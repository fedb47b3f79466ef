/*
 * Rebuilt (missing from the tree) from UsbHidTask, which calls it, and from its anonymous
 * implementations (FwuTab, Upgrade, UpgradeLinearCommand, ForceDeviceConnectionPage,
 * JDialogMuseoReset, AladdinPrdExecution): the HID discovery callbacks.
 */
package legacy.smart.hhr.upfirmware.linear;

/** Told when a scanner in HID (boot/upgrade) mode appears or goes away. */
public interface UsbHidFindEvent {

    /** A device was found; pid is its product id as text. */
    void hidFound(String pid);

    /** The device found before is gone. */
    void hidLose();
}
