/*
 * Implemented by UsbHidTaskStrategyMonoFrame and UsbHidTaskStrategyMultiFrame:
 * how one firmware data record is cut into HID reports.
 */
package legacy.smart.hhr.upfirmware.linear;

/** Sends one address/data record of a linear firmware upgrade over USB HID. */
public interface IUsbHidPacketSizeBehavior {

    /** address and data are hex text; the implementation frames and sends them. */
    void sendUsbHidPacket(String address, String data);
}
