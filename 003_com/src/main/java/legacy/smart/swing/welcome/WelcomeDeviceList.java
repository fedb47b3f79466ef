/*
 * Used by JMain, JHome, JChooseDevice and JDialogMuseoReset: the list
 * of devices found (at start, by the autodetection or by a reset) that the welcome pages show.
 * deviceIdSelected is the device picked on the home page (event DEVICESELECTEDCHANGE); deviceId is
 * the device whose configuration the main window opens (content 2), picked from this list or from
 * the repository. A removed device is announced with DEVICE_REMOVED, the DeviceId as new value.
 */
package legacy.smart.swing.welcome;

import com.belnozo.model.device.DeviceId;
import com.jgoodies.binding.beans.Model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WelcomeDeviceList extends Model {

    public static final String DEVICESELECTEDCHANGE = "DEVICESELECTEDCHANGE";
    public static final String DEVICE_REMOVED = "DEVICE_REMOVED";
    public static final String DEVICE_ADDED = "DEVICE_ADDED";
    public static final String DEVICEID_CHANGE = "DEVICEID_CHANGE";

    private static final WelcomeDeviceList instance = new WelcomeDeviceList();

    private final List<DeviceId> devices = new ArrayList<DeviceId>();
    private DeviceId deviceIdSelected;
    private DeviceId deviceId;

    public static WelcomeDeviceList get() {
        return instance;
    }

    /** The devices found, in the order they were added. */
    public synchronized List<DeviceId> getDeviceList() {
        return new ArrayList<DeviceId>(devices);
    }

    /** Adds a device (a device already listed is replaced) and selects it. */
    public void addDeviceId(DeviceId id) {
        synchronized (this) {
            devices.remove(id);
            devices.add(id);
        }
        firePropertyChange(DEVICE_ADDED, null, id);
        setDeviceIdSelected(id);
    }

    public void addAllDevice(List list) {
        for (Iterator it = list.iterator(); it.hasNext();) {
            addDeviceId((DeviceId) it.next());
        }
    }

    /** Removes a device; the selection falls to the last device left. */
    public void removeDevice(DeviceId id) {
        boolean removed;
        synchronized (this) {
            removed = devices.remove(id);
        }
        if (!removed) {
            return;
        }
        firePropertyChange(DEVICE_REMOVED, null, id);
        if (id.equals(deviceIdSelected)) {
            List<DeviceId> left = getDeviceList();
            setDeviceIdSelected(left.isEmpty() ? null : left.get(left.size() - 1));
        }
    }

    public DeviceId getDeviceIdSelected() {
        return deviceIdSelected;
    }

    public void setDeviceIdSelected(DeviceId id) {
        DeviceId old = deviceIdSelected;
        deviceIdSelected = id;
        // fired even for the same device: a search may have replaced its DeviceId object
        firePropertyChange(DEVICESELECTEDCHANGE, old == id ? null : old, id);
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(DeviceId id) {
        DeviceId old = deviceId;
        deviceId = id;
        firePropertyChange(DEVICEID_CHANGE, old, id);
    }
}
