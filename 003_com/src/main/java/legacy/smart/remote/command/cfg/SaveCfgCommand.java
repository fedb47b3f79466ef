/*
 * Writes an XML configuration, supplied inline in the request, to a file path also given in the
 * request, all within the immediate response. The device manager is only checked for presence; it
 * is not used for the write.
 */
package legacy.smart.remote.command.cfg;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.util.FileUtil;

import org.dom4j.Document;

public class SaveCfgCommand extends RemoteCommand {

    private static final String CLASS_NAME = SaveCfgCommand.class.getSimpleName();

    private ConfigurationRW rw;

    public SaveCfgCommand(Document document) {
        super(document);
    }

    @Override
    protected String getImmediateResponse() {
        RemoteUtil.puCommand(this);

        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            try {
                String stream = getXMLValue("STREAM");
                String filenameOut = getValue("FILENAME");
                // The declaration is prepended on its own line, the reverse of the stripping that
                // LoadCfgCommand and ReadCfgCommand do before sending.
                stream = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + stream;
                FileUtil.writeEntireFile(filenameOut, stream);
                return getStandardImmediateResponse();
            } catch (Exception ex) {
                rw = null;
                Log.error(CLASS_NAME, ex.getMessage());
                return getStandardImmediateResponseNack(ex.getMessage());
            }
        } else {
            return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
        }
    }
}
