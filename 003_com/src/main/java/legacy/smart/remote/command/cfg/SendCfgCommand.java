/*
 * Emails the device configuration to an address given in the request. getImmediateResponse stores
 * the address, subject and message from the request in fields and creates a ConfigurationRW for
 * the device. startTask then, on a new thread, reads the sender name, sender address and SMTP host
 * from AppPreference and calls sendEmail with them. The reply always carries COMPLETE whether or
 * not the mail went out, and failures are only logged.
 */
package legacy.smart.remote.command.cfg;

import com.belnozo.utilities.Log;

import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.RemoteUtil;
import legacy.smart.remote.TaskComplete;
import legacy.smart.remote.command.RemoteCommand;
import legacy.smart.swing.util.AppPreference;

import org.dom4j.Document;

public class SendCfgCommand extends RemoteCommand {

    private static final String CLASS_NAME = SendCfgCommand.class.getSimpleName();

    /**
     * Set by getImmediateResponse and read by the background thread, so startTask relies on
     * getImmediateResponse having run first.
     */
    private String to = "";
    private String subject = "";
    private String msg = "";

    private ConfigurationRW rw;

    public SendCfgCommand(Document document) {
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
                        AppPreference pref = AppPreference.get();
                        // Missing preferences fall back to empty strings rather than failing here.
                        String fromName = pref.getProperty("sendMail.fromName", "");
                        String fromEmail = pref.getProperty("sendMail.fromEmail", "");
                        String smtp = pref.getProperty("sendMail.smtp", "");

                        // If getImmediateResponse failed, rw is null and this call throws inside
                        // the try, so the failure is only logged.
                        rw.sendEmail(fromEmail, fromName, subject, to, "", smtp, msg);
                    } catch (Exception ex) {
                        Log.error(CLASS_NAME, ex.getMessage());
                    }
                }
                if(tc != null){
                    tc.complete(SendCfgCommand.this);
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
        // Unlike the other configuration replies, this one has no CONTENT body, only an empty
        // COMPLETE element.
        String rs = "<" + getCommandName() + ">\n" +
                "<COMMANDID>\n" + getId() + "</COMMANDID>\n" +
                "<COMPLETE/>\n" +
                "</" + getCommandName() + ">";

        try{
            RemoteUtil.sendMessage(out, rs);
        }catch(Exception ex){
            Log.error(CLASS_NAME, ex.getMessage());
        }

        RemoteUtil.removeCommand(this);
    }

    @Override
    protected String getImmediateResponse() {
        RemoteUtil.puCommand(this);

        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            try {
                to = getValue("EMAILADDRESS");
                subject = getValue("SUBJECT");
                msg = getValue("MESSAGE");
                rw = new ConfigurationRW(dm);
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
