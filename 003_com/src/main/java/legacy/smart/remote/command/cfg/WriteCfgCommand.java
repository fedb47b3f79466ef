/*
 * Loads a configuration into a ConfigurationRW for the connected device and pushes every parameter
 * to the device with writeAllParam, all before the immediate ack is returned. The configuration
 * comes from the FILENAME path when that is non-blank. Otherwise it comes from the inline STREAM,
 * which is first written to a temp file with an XML declaration added.
 */
package legacy.smart.remote.command.cfg;

import com.belnozo.utilities.Log;

import java.io.File;

import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class WriteCfgCommand extends RemoteCommand{

    private static final String CLASS_NAME = WriteCfgCommand.class.getSimpleName();

    private ConfigurationRW rw;

    public WriteCfgCommand(Document document) {
        super(document);
    }

    @Override
    protected String getImmediateResponse() {
        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            try {
                File xmlFile = null;
                String fileName = getValue("FILENAME");
                // A blank or whitespace-only FILENAME counts as absent and sends the request down
                // the STREAM path.
                if (StringUtils.isNotBlank(fileName)) {
                    xmlFile = new File(fileName);
                } else {
                    String stream = getXMLValue("STREAM");
                    xmlFile = FileUtil.createTempFile("remoteConfig");
                    stream = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + stream;
                    FileUtil.writeEntireFile(xmlFile, stream);
                }
                rw = new ConfigurationRW(dm);
                rw.load(xmlFile.getAbsolutePath());
                // Runs only after the load succeeds, and any exception from either step becomes a
                // nack carrying its message.
                dm.writeAllParam();
                return getStandardImmediateResponse();
            } catch (Exception ex) {
                rw = null;
                Log.error(CLASS_NAME, ex.getMessage());
                return getStandardImmediateResponseNack(ex.getMessage());
            }
        }else{
            return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
        }
    }
}
