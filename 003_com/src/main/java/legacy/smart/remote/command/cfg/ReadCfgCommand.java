/*
 * Reads the whole parameter set from the connected device and returns it to the remote caller as
 * an XML configuration document. getImmediateResponse only checks that a device is present and
 * acks or nacks. startTask does the work on a new thread: it calls readAllParam, saves the actual
 * values through a fresh ConfigurationRW to a temp file and reads the text back, then notifies the
 * callback and sends the reply.
 */
package legacy.smart.remote.command.cfg;

import com.belnozo.utilities.Log;

import java.io.File;

import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.util.FileUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;

public class ReadCfgCommand extends RemoteCommand{

    private static final String CLASS_NAME = ReadCfgCommand.class.getSimpleName();

    /**
     * Written by the background thread and read by sendResponse on that same thread. It is empty
     * when no device is connected or any step throws.
     */
    private String response = "";

    public ReadCfgCommand(Document document) {
        super(document);
    }

    @Override
    public void startTask(final TaskComplete tc){
        Thread t = new Thread() {
            @Override
            public void run() {
                DeviceManager dm = getClientSession().getDeviceManager();
                if (dm != null) {
                    try {
                        // The device read comes before the ConfigurationRW is built and saved, so
                        // the snapshot is taken after the read.
                        dm.readAllParam();
                        ConfigurationRW rw = new ConfigurationRW(dm);
                        File tempFile = FileUtil.createTempFile("remoteConfig");
                        rw.saveAllActual(tempFile.getAbsolutePath());
                        response = FileUtil.readFully(tempFile);
                        // strip the XML declaration so the content can be embedded in the response
                        response = StringUtils.replace(response, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
                    } catch (Exception ex) {
                        Log.error(CLASS_NAME, ex.getMessage());
                    }
                }
                if(tc != null){
                    tc.complete(ReadCfgCommand.this);
                }
                sendResponse();
            }
        };

        t.start();

    }

    /**
     * Send response
     */
    private void sendResponse(){
        String rs = "<" + getCommandName() + ">\n" +
                "<COMMANDID>\n" + getId() + "</COMMANDID>\n" +
                "<CONTENT>\n" + response + "</CONTENT>\n" +
                "</" + getCommandName() + ">";

        try{
            RemoteUtil.sendMessage(out, rs);
        }catch(Exception ex){
            Log.error(CLASS_NAME, ex.getMessage());
        }

        // Runs after every send attempt, matching the puCommand call made in getImmediateResponse.
        RemoteUtil.removeCommand(this);
    }

    @Override
    protected String getImmediateResponse() {
        RemoteUtil.puCommand(this);

        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            return getStandardImmediateResponse();
        } else {
            return getStandardImmediateResponseNack("NO DEVICE CONNECTED");
        }
    }

}
