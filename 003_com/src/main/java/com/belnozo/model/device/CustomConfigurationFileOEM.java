/*
 * Builds a text configuration file that holds only the settings a device has changed from its
 * defaults, then puts the device back as it was. getCCF drives the flow. It reads the current
 * settings, sends the reset code, and reads the list the device reports afterwards. compareConf
 * finds the items that differ, and writeParam writes each one as a "$C" line, annotated through
 * getParamReport. setHeader opens the file and setCommitUserAs closes it. The device's currentconf
 * must be set before writeParam runs, because each annotation looks its parameter up there.
 */
package com.belnozo.model.device;

import com.belnozo.utilities.Log;
import com.belnozo.utilities.progressMonitorAngular.AngularProgressMonitorInterface;
import com.belnozo.view.jxbrowser.swing.HomePage;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.configuration.ViewValue;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.util.ARes;
import legacy.smart.util.CharsUtil;
import legacy.smart.util.LRes;

import org.apache.commons.lang.StringUtils;

/**
 * Documents all paramCode that are different from the parameters connected to
 * the Master of the device.
 */
public class CustomConfigurationFileOEM {

    private static final String CLASS_NAME = CustomConfigurationFileOEM.class.getSimpleName();


    //** Code identifier used to reset the configuration.
    private final String codeIdentifier = "HA00";


    /**
     * Returns the items of conf1 that have no match in conf2, in conf1's order. For example, conf1
     * "AB01,CD02" and conf2 "AB01,CD03" give ["CD02"]. An empty conf1 gives an empty list.
     */
    private static List compareConf(String conf1, String conf2) {
        List diffList = new ArrayList();

        // The surrounding commas let every item of conf2, first and last included, be matched by
        // the same ",item," search.
        conf2 = "," + conf2 + ",";

        // strings from codes were splitted
        String[] confList1 = StringUtils.split(conf1, ",");

        for (int i = 0; i < confList1.length; i++) {

            String item1 = confList1[i];

            if (conf2.indexOf("," + item1 + ",") == -1) {
                diffList.add(item1);
            }
        }

        return diffList;
    }

    /**
     *
     * Creates a .ccf configuration file of the actual settings of the device.
     * The file has the following structure: 1- header and initializing phase
     * 2- commands for the parameters that differ from the default
     * configuration 3- close configuration.
     *
     *
     * @param dm
     * @param monitor
     * @return String
     * @throws Exception
     */
    public String getCCF(DeviceManager dm, AngularProgressMonitorInterface monitor) throws Exception {

        DeviceMuseo device = (DeviceMuseo) dm.getDevice();
        // writeParam resolves parameter codes through currentconf, so it must hold the manager's
        // configuration before any line is written.
        device.currentconf = dm.getConf();

        // A null monitor falls back to the shared HomePage progress monitor, so the messages below
        // always have a target.
        if (monitor == null) {
            monitor = HomePage.progressMonitor;
        }

        StringBuffer sb = new StringBuffer();

        // create header

        device.sendReceive("$S");

        setHeader(sb);

        monitor.sendMessageToAngular(LRes.getString("READING_ALL_COMMANDS"));

        //obtain the current configuration of the device.
        String currentIFTYPE = device.sendComamnd("$hA");

        // Current settings as a comma-separated list, captured before the reset code is sent
        // below.
        String confInterfaceType = device.sendComamnd("$a");

        //Parameters selection phase.
        sb.append(";------< Configuration >-----------------------\n");

        // Until the post-reset list is read, every current item is to be restored.
        List params = compareConf(confInterfaceType, "");
        try {
        //set code
        device.sendReceive("$H" + codeIdentifier);

        Thread.sleep(3000);

        //re-open SMC
        device.sendReceive("$S");

        String confMasterDefault = device.sendComamnd("$a");

        // Only items present now but absent from the post-reset list get written, so the file
        // carries just the changes from default.
        params = compareConf(confInterfaceType, confMasterDefault);

        Iterator it = params.iterator();

        while (it.hasNext()) {
            String parameter = (String) it.next();
            writeParam(device, sb, parameter);
        }

        // The commit line and the End marker must follow every parameter line.
        setCommitUserAs(sb);

        sb.append(";\n");

        //set at the end of the file the closing marker
        sb.append(";------< End >-----------------------");
        } finally {

        // restore configuration
        device.sendReceive("$H" + "A" + currentIFTYPE);
        // The reset wiped the device's settings, so they are rebuilt here: the stored value is
        // sent back through "$H" plus "A", each differing item is re-sent as a "$C" command, and
        // "$As" finishes.
        monitor.sendMessageToAngular(LRes.getString("CCF_RESTORE_CONFIG"));

        for (int i = 0; i < params.size(); i++) {
            device.sendReceive("$C" + params.get(i));
        }

        device.sendReceive("$As");
        }

        return sb.toString();

    }

    /**
     *
     * Writes file's header. At the beginning it clears old configuration and
     * open the interface.
     *
     *
     * @param sb
     * @throws Exception
     */
    private void setHeader(StringBuffer sb) throws Exception {

        //obtaining actual date of software operating system.
        Date now = new Date();
        // The pattern pads no field with zeros, so single-digit months, days, hours and minutes
        // appear as one digit.
        String date = new SimpleDateFormat("M d yyyy H:m").format(now);
        String year = new SimpleDateFormat("yyyy").format(now);

        //set header of the file.
        sb.append(";START OF HEADER\n");
        sb.append(";").append(ARes.getCompanyNameShort());
        sb.append(" Scanner Configuration File\n");
        sb.append(";Config File Format: 0001\n");
        sb.append(";Master Config File: \n");
        sb.append(";Copyright ").append(year).append(" by ").
                append(ARes.getCompanyNameShort()).
                append("\n");
        sb.append(";Creation Date: ").append(date).append("\n");
        sb.append(";File created by ").append(System.getProperty("user.name")).
                append("\n");
        sb.append(";").append(ARes.getVersion()).append("\n");
        sb.append(";\n");
        sb.append(";START OF COMMANDS\n");

        //clear configuration
        sb.append(";-------< Initialize >-----------------------------\n");
        // The file opens with the same reset code getCCF sent to the device, so its "$C" lines are
        // applied on top of the same baseline they were diffed against.
        sb.append("$H" + codeIdentifier + "                 ; Erase Config Flash\n");
        sb.append("$S                    ; Open Service Mode\n");

        sb.append(";\n");

    }

    /**
     * Writes parameter's line into the file, followed by a comment with the
     * parameter's name and value when the parameter is known.
     *
     * @param device
     * @param sb
     * @param parameter
     */
    private void writeParam(DeviceMuseo device, StringBuffer sb, String parameter) {

        sb.append("$C").append(parameter);

        try {
            String paramCode = "";
            // Items starting with IPTA use a 9-character code, and all others use 4. "ABCD12"
            // splits into code "ABCD" and value "12", and "IPTA12345xyz" into "IPTA12345" and
            // "xyz".
            if (parameter.startsWith("IPTA")) {
                paramCode = parameter.substring(0, 9);
            } else {
                paramCode = parameter.substring(0, 4);
            }

            Parameter p = device.currentconf.getParameterByCode(paramCode);
            if (p != null) {
                String value = "";
                if (parameter.startsWith("IPTA")) {
                    value = parameter.substring(9);
                } else {
                    value = parameter.substring(4);
                }

                // The item's value is set on the parameter only long enough to build its report;
                // the old value is put back so currentconf is left unchanged.
                String oldValue = p.getActualValue();

                p.setActualValue(value);
                try {
                    String report = getParamReport(p);
                    sb.append("  ;").append(report);
                } finally {
                    p.setActualValue(oldValue);
                }

            }
        } catch (Exception e) {

        }

        // The newline is always added. If the lookup finds nothing or anything above throws, the
        // line is the bare command with no trailing annotation.
        sb.append("\n");
    }

    /**
     * It returns the parameter report string
     *
     *
     * @param param
     * @return report
     */

    private String getParamReport(Parameter param) {

        StringBuffer sb = new StringBuffer(150);

        sb.append("\t");
        sb.append(param.getNameLang());

        sb.append(": ");

        ViewValue vv = param.getActualViewValue();
        String view = vv.getView();

        String viewValue = CharsUtil.get(param.museo).getPrintableString(view);
        sb.append(viewValue);

        String s = sb.toString();
        // Newlines become spaces so the annotation stays on its command's line in the file.
        s = StringUtils.replace(s, "\n", " ");

        return s;
    }

    /**
     * Appends at the end of the configuration the command that commits the
     * interface class to user.
     *
     *
     * @param sb
     */
    private void setCommitUserAs(StringBuffer sb) {

        sb.append("$As                 ; Commit Interface Class to user\n");
    }

    @Override
    public String toString() {
        StringBuffer sb;
        sb = new StringBuffer();

        sb.append("CustomConfigurationFile:\n");
        // Lists every field declared in this class, including the static CLASS_NAME and
        // codeIdentifier. A field that cannot be read is logged and skipped.
        Field[] fs = getClass().getDeclaredFields();

        for (int i = 0; i < fs.length; i++) {
            Field f = fs[i];
            try {
                sb.append(";" + f.getName()).append(": ").append(f.get(this)).
                        append("\n");
            } catch (Exception ex) {
                Log.error(CLASS_NAME, ex.getMessage());
            }
        }

        return sb.toString();
    }
}
