/*
 * The application's list of open device
 * sessions, with the one selected in the user interface, and the rule for closing connections
 * (a connection that an open session uses is left open).
 */
package legacy.smart.hhr.device;

import com.belnozo.model.device.DeviceId;
import com.belnozo.utilities.Log;
import java.util.ArrayList;
import java.util.List;
import legacy.smart.hhr.connection.Connection;

/** Singleton list of DeviceManagers. */
public final class DeviceManagerList {
    private static final String CLASS_NAME = DeviceManagerList.class.getSimpleName();
    private static final DeviceManagerList INSTANCE = new DeviceManagerList();

    private final List<DeviceManager> list = new ArrayList<>();
    private volatile DeviceManager selected;

    private DeviceManagerList() {
    }

    public static DeviceManagerList get() {
        return INSTANCE;
    }

    /** A copy of the list, in the order the sessions were added. */
    public synchronized List getDeviceManagerList() {
        return new ArrayList<>(list);
    }

    /**
     * Adds a session; false (and nothing added) when a session for the same device (same key,
     * ignoring case) is already there.
     */
    public synchronized boolean addDeviceManager(DeviceManager dm) {
        DeviceId id = dm.getDeviceId();
        for (DeviceManager m : list) {
            DeviceId other = m.getDeviceId();
            if (m == dm || (id != null && other != null && id.getKey().equalsIgnoreCase(other.getKey()))) {
                return false;
            }
        }
        list.add(dm);
        return true;
    }

    /**
     * Removes a session (clearing the selection if it was selected) and closes its connection
     * when no other session uses it.
     */
    public void removeDeviceManger(DeviceManager dm) {
        if (dm == null) {
            return;
        }
        synchronized (this) {
            list.remove(dm);
            if (selected == dm) {
                selected = null;
            }
        }
        try {
            dm.close();
        } catch (Exception e) {
            Log.error(CLASS_NAME, "close " + dm + ": " + e.getMessage());
        }
    }

    /** The session of that device (same DeviceId, or same key), or null. */
    public synchronized DeviceManager getDeviceManager(DeviceId deviceId) {
        if (deviceId == null) {
            return null;
        }
        for (DeviceManager m : list) {
            DeviceId id = m.getDeviceId();
            if (deviceId.equals(id) || (id != null && deviceId.getKey().equalsIgnoreCase(id.getKey()))) {
                return m;
            }
        }
        return null;
    }

    public DeviceManager getDeviceManagerSelected() {
        return selected;
    }

    public void setDeviceManagerSelected(DeviceManager dm) {
        selected = dm;
    }

    /** True when an open session's device uses the connection. */
    public synchronized boolean isInUse(Connection connection) {
        for (DeviceManager m : list) {
            if (m.getConnection() == connection) {
                return true;
            }
        }
        return false;
    }

    /** Closes the connection unless an open session uses it; null is ignored. */
    public void closeConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        if (isInUse(connection)) {
            Log.info(CLASS_NAME, "left open (in use): " + connection.getConnectionLine());
            return;
        }
        try {
            connection.close();
        } catch (Exception e) {
            Log.error(CLASS_NAME, "close " + connection.getConnectionLine() + ": " + e.getMessage());
        }
    }
}
