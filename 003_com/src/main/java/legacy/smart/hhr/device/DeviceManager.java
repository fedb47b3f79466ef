/*
 * Used by the remote commands, DeviceConnectionDetectAnd-
 * Monitor, the JxBrowser pages, TerminalManagement, the device and CCF classes, ConfigurationRW,
 * the Swing terminal and report: the session of one connected device. It joins the Device (and
 * through it the connection and DeviceId) with the device's Configuration, read from the
 * configuration XML of the repository.
 *
 * Property events: PROPERTY_DEVICE_STATUS_CHANGE when the device's status or id changes,
 * PROPERTY_DEVICE_CLOSE when the session is closed.
 */
package legacy.smart.hhr.device;

import com.belnozo.model.device.DeviceFRS;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.DeviceOemScanEngine;
import com.jgoodies.binding.beans.Model;
import java.util.ArrayList;
import java.util.List;
import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.Message;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.connection.Connection;
import legacy.smart.util.SmartException;

/** One device session: device, connection, id and configuration. */
public class DeviceManager extends Model {
    private static final long serialVersionUID = 1L;

    public static final String PROPERTY_DEVICE_STATUS_CHANGE = "PROPERTY_DEVICE_STATUS_CHANGE";
    public static final String PROPERTY_DEVICE_CLOSE = "PROPERTY_DEVICE_CLOSE";

    private final Device device;
    private final String xml;
    private Configuration conf;

    /**
     * A session for the device, whose configuration is described by the XML file xml (read by
     * readConfiguration).
     */
    public DeviceManager(Device device, String xml) {
        this.device = device;
        this.xml = xml;
        device.addPropertyChangeListener(Device.DEVICE_STATUS_CHANGED,
                e -> firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null, device));
    }

    public Device getDevice() {
        return device;
    }

    public String getXml() {
        return xml;
    }

    public DeviceId getDeviceId() {
        return device.getDeviceId();
    }

    /** Binds the device to another id (a sibling on a cradle, for example). */
    public void setDeviceId(DeviceId deviceId) {
        device.setId(deviceId);
        firePropertyChange(PROPERTY_DEVICE_STATUS_CHANGE, null, device);
    }

    public Connection getConnection() {
        return device.getConnection();
    }

    /** The configuration; null until readConfiguration has run. */
    public Configuration getConf() {
        return conf;
    }

    /** Reads the configuration XML and gives it to the device. */
    public void readConfiguration() throws Exception {
        conf = ConfigurationFactory.elabConfig(xml);
        device.setConfiguration(conf);
    }

    /** Reads every parameter's value from the device. */
    public void readAllParam() throws Exception {
        device.readAllParams();
    }

    /**
     * Reads every parameter from the device into the actual values (true) or the read values
     * (false).
     */
    public void readAllParam(boolean actualValueSet) throws Exception {
        if (device instanceof DeviceMuseo) {
            ((DeviceMuseo) device).readAllMuseoParams(actualValueSet);
        } else {
            device.readParameterList(requireConf().getParameterList(), actualValueSet);
        }
    }

    /**
     * Writes the parameters whose value changed to the device; a parameter inside a pack goes
     * out with its pack (the root of its parent chain), once.
     */
    public void writeAllParam() throws Exception {
        Configuration c = requireConf();
        device.writeParameterList(c.filterParameterList(c.getParameterList()));
    }

    /** Reads back, after a write, the parameters marked to be read back. */
    public void readBack() throws Exception {
        List<Parameter> back = new ArrayList<>();
        for (Object o : requireConf().getParameterList()) {
            Parameter p = (Parameter) o;
            if (p.isReadBack()) {
                back.add(p);
            }
        }
        if (!back.isEmpty()) {
            device.readParameterList(back);
        }
    }

    /** Runs the configuration's message (command sequence) of that name on the device. */
    public void execMessage(String name) throws Exception {
        Message message = requireConf().getMessage(name);
        if (message == null) {
            throw new SmartException("Unknown message " + name);
        }
        device.execMessage(message);
    }

    /** Text report of the configuration: one "name = value" line per parameter. */
    public String getCfgReport() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object o : requireConf().getParameterList()) {
            Parameter p = (Parameter) o;
            if (p.getCode().length() == 0) {
                continue;
            }
            sb.append(p.getNameLang()).append(" = ").append(p.getActualViewValue() == null ? p.getActualValue()
                    : p.getActualViewValue().getView()).append('\n');
        }
        return sb.toString();
    }

    /** The device's ULE (user label edit) program; "" for devices without one. */
    public String getUle() {
        return device instanceof DeviceMuseo ? ((DeviceMuseo) device).getUle() : "";
    }

    public boolean isOffline() {
        return device.isOffline();
    }

    /** A fixed retail scanner (framed binary protocol). */
    public boolean isFRS() {
        DeviceId id = getDeviceId();
        return id != null ? id.isFRS() : device instanceof DeviceFRS;
    }

    /** An OEM scan engine. */
    public boolean isOemScanEngine() {
        DeviceId id = getDeviceId();
        return id != null ? id.isOemScanEngine() : device instanceof DeviceOemScanEngine;
    }

    /** A museo (text command) device. */
    public boolean isMuseo() {
        DeviceId id = getDeviceId();
        return id != null ? id.isMuseo() : device instanceof DeviceMuseo;
    }

    /** Closes the device's connection (unless another session uses it) and tells the listeners. */
    public void close() throws Exception {
        try {
            device.close();
        } finally {
            firePropertyChange(PROPERTY_DEVICE_CLOSE, null, device);
        }
    }

    private Configuration requireConf() throws SmartException {
        if (conf == null) {
            throw new SmartException("Configuration not read for " + getDeviceId());
        }
        return conf;
    }

    @Override
    public String toString() {
        return "DeviceManager[" + getDeviceId() + "]";
    }
}
