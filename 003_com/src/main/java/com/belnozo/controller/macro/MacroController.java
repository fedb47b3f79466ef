/*
 * Loads a macro file (the firmwareUpgradeConfig XML that the firmware upgrade tab saves) into
 * MacroConfigManager, and the MD5 of the firmware file chosen with it (value md5_FW), so that the
 * macro runs only on the firmware it was made for.
 */
package com.belnozo.controller.macro;

import com.belnozo.utilities.Log;

import java.awt.Frame;
import java.io.File;

import legacy.smart.hhr.upfirmware.FirmwareData;
import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MacroController {
    private static final String CLASS_NAME = MacroController.class.getSimpleName();
    private final Frame parent;

    public MacroController(Frame parent) {
        this.parent = parent;
    }

    /** Parses a macro file; a file that is no firmwareUpgradeConfig throws. */
    static Element readRoot(File file) throws Exception {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = reader.read(file);
        Element root = doc.getRootElement();
        if (!"firmwareUpgradeConfig".equals(root.getName()) || StringUtils.isBlank(root.elementText("md5"))) {
            throw new SmartException(LRes.getString("MACRO_ERROR"));
        }
        return root;
    }

    /** Loads the macro into MacroConfigManager (replacing the one before). */
    public void readXML(String path) throws Exception {
        Element root = readRoot(new File(path));
        MacroConfigManager mgr = MacroConfigManager.getInstance();
        // the firmware already chosen beside the macro keeps its MD5
        String md5Firmware = mgr.getValue("md5_FW");
        mgr.resetAll();
        if (md5Firmware != null) {
            mgr.setValue("md5_FW", md5Firmware);
        }
        for (String name : new String[] { "product", "release", "protocol", "md5" }) {
            mgr.setValue(name, StringUtils.trimToEmpty(root.elementText(name)));
        }
        for (Element opt : root.elements("firmwareUpgradeOption")) {
            String name = StringUtils.trimToEmpty(opt.elementText("name"));
            mgr.setConfigValue(name, "enable".equalsIgnoreCase(StringUtils.trimToEmpty(opt.elementText("value"))));
        }
        Log.info(CLASS_NAME, "macro " + path + ": " + mgr.getValue("product") + " " + mgr.getValue("release")
                + " options " + mgr.getConfigValues());
    }

    /** Reads the firmware file and keeps its MD5 as md5_FW; a firmware that is not intact throws. */
    public void getMd5FromFirmwareFile(File firmwareFile) throws Exception {
        FirmwareData fd = new FirmwareData(firmwareFile, true);
        MacroConfigManager.getInstance().setValue("md5_FW", fd.getMD5());
    }

    public Frame getParent() {
        return parent;
    }
}
