/*
 * Returns the device's configuration report text directly in the immediate response, wrapped in
 * ACK and REPORT elements. It returns a nack when no device is connected or the report cannot be
 * built.
 */
package legacy.smart.remote.command.report;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.command.RemoteCommand;

import org.dom4j.Document;

public class ConfigurationReportCommand extends RemoteCommand {

    private static final String CLASS_NAME = ConfigurationReportCommand.class.getSimpleName();

    public ConfigurationReportCommand(Document document) {
        super(document);
    }

    @Override
    public String getImmediateResponse() {
        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            try {
                String text = dm.getCfgReport();
                // The report text is inserted as is, with no CDATA wrapper or encoding, unlike the
                // values in ParamsCommand.
                String rs = "<" + getCommandName() + ">\n" +
                        "<ACK/>\n" +
                        "<REPORT>\n" + text + "</REPORT>\n" +
                        "</" + getCommandName() + ">";
                return rs;
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
                return getStandardImmediateResponseNack(ex.getMessage());
            }
        } else {
            return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
        }
    }
}
