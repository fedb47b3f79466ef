/*
 * Builds, in the immediate response, an XML list of device parameters for the remote caller,
 * giving each entry's name, its current, device and default values, and its command value. It
 * walks the device configuration's parameter list and keeps only SimpleParameter instances that
 * the subclass's testParam accepts, emitting five CDATA elements for each. Values pass through
 * getViewValue, which joins the shown and raw values and URL-encodes the result.
 */
package legacy.smart.remote.command.report;

import com.belnozo.utilities.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.SimpleParameter;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.remote.command.RemoteCommand;

import org.dom4j.Document;

abstract public class ParamsCommand extends RemoteCommand {

    private static final String CLASS_NAME = ParamsCommand.class.getSimpleName();

    public ParamsCommand(Document document) {
        super(document);
    }

    @Override
    public String getImmediateResponse() {
        DeviceManager dm = getClientSession().getDeviceManager();
        if (dm != null) {
            try {
                String rs = "<" + getCommandName() + ">\n" +
                        "<ACK/>\n" +
                        "<PARAMETERLIST>\n";
                // The output keeps the list's order, and each kept parameter adds PARAMETER,
                // CURRENTVALUE, DEVICEVALUE, DEFAULTVALUE and COMMAND in that sequence.
                Iterator it = dm.getConf().getParameterList().iterator();
                while(it.hasNext()){
                    Parameter param = (Parameter)it.next();
                    if(param instanceof SimpleParameter){
                        if(testParam(param)){
                            try{
                                String name = param.getNameLang() + " [" + param.getName() + "]";
                                String act = getViewValue(param.getActualViewValue().getView(), param.getActualViewValue().getValue());
                                String dev = getViewValue(param.getDeviceViewValue().getView(), param.getDeviceViewValue().getValue());
                                // A parameter with no default view value gets an empty
                                // DEFAULTVALUE.
                                String df = "";
                                if(param.getDefaultViewValue() != null){
                                    df = getViewValue(param.getDefaultViewValue().getView(), param.getDefaultViewValue().getValue());
                                }

                                String cmd = param.getCmdValue();
                                // All values are computed before anything is appended, so a
                                // parameter that throws adds none of its five elements and the
                                // loop moves on.
                                rs += "<PARAMETER><![CDATA[" + name + "]]></PARAMETER>\n";
                                rs += "<CURRENTVALUE><![CDATA[" + act + "]]></CURRENTVALUE>\n";
                                rs += "<DEVICEVALUE><![CDATA[" + dev + "]]></DEVICEVALUE>\n";
                                rs += "<DEFAULTVALUE><![CDATA[" + df + "]]></DEFAULTVALUE>\n";
                                rs += "<COMMAND><![CDATA[" + cmd + "]]></COMMAND>\n";
                            }catch(Exception x){
                                x.printStackTrace();
                            }
                        }
                    }
                }
                rs += "</PARAMETERLIST>\n" +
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

    private String getViewValue(String viewValue, String value){
        // Example: view "High" with value "2" gives "High [2]", which is encoded as
        // "High+%5B2%5D". A view and value both "5" give just "5".
        String v = viewValue.equals(value) ? value : viewValue + " [" + value + "]";
        try {
            // Encoding turns characters such as ']' and '>' into escapes, so the text cannot close
            // its CDATA section early. If the exception is thrown, the unencoded string is
            // returned.
            v = URLEncoder.encode(v, "UTF-8");
        }catch (UnsupportedEncodingException ex){
            Log.error(CLASS_NAME, ex.getMessage());
        }
        return v;
    }

    /**
     * Tells whether a parameter belongs in the list.
     */
    abstract protected boolean testParam(Parameter param);
}
