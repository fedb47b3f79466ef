/*
 * Used by UsbHidTask: the strategy holder that sends firmware records
 * with the packet-size behaviour chosen for the device (mono frame or multi frame).
 */
package legacy.smart.hhr.upfirmware.linear;

/** Delegates record sending to the current IUsbHidPacketSizeBehavior. */
public class UsbHidTaskStrategy {
    private IUsbHidPacketSizeBehavior hidBehavior;

    public void setHidBehavior(IUsbHidPacketSizeBehavior hidBehavior) {
        this.hidBehavior = hidBehavior;
    }

    public IUsbHidPacketSizeBehavior getHidBehavior() {
        return hidBehavior;
    }

    /** Sends one record; IllegalStateException when no behaviour was set. */
    public void sendData(String address, String data) {
        if (hidBehavior == null) {
            throw new IllegalStateException("No HID packet behaviour set");
        }
        hidBehavior.sendUsbHidPacket(address, data);
    }
}
