/*
 * Reads the firmware upgrade options of a macro file (the firmwareUpgradeConfig XML) into a
 * MacroOption for the headless upgrade.
 */
package com.belnozo.prd;

import java.io.File;

import legacy.smart.util.LRes;
import legacy.smart.util.SmartException;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MacroService {

    /**
     * CheckPID, CheckVERSION, CheckUpgradeApp and CheckUpgradeBoot set the flags; every other
     * enabled option names a firmware block and becomes a block entry "label,pid" (label in lower
     * case, as the blocks of the firmware file are labelled).
     */
    public void getUpgradeOptions(MacroOption option, File macroFile) throws Exception {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = reader.read(macroFile);
        Element root = doc.getRootElement();
        if (!"firmwareUpgradeConfig".equals(root.getName())) {
            throw new SmartException(LRes.getString("MACRO_ERROR"));
        }
        option.setMd5(StringUtils.trimToEmpty(root.elementText("md5")));
        for (Element opt : root.elements("firmwareUpgradeOption")) {
            String name = StringUtils.trimToEmpty(opt.elementText("name"));
            boolean enabled = "enable".equalsIgnoreCase(StringUtils.trimToEmpty(opt.elementText("value")));
            switch (name) {
                case "CheckPID":
                    option.setCheckPID(enabled);
                    break;
                case "CheckVERSION":
                    option.setCheckVersion(enabled);
                    break;
                case "CheckUpgradeApp":
                    option.setCheckUpgradeApp(enabled);
                    break;
                case "CheckUpgradeBoot":
                    option.setCheckUpgradeBoot(enabled);
                    break;
                default:
                    if (enabled && !name.startsWith("CheckUpgrade")) {
                        String pid = StringUtils.trimToNull(opt.elementText("pid"));
                        option.getBlocks().add(name.toLowerCase() + (pid == null ? "" : "," + pid));
                    }
            }
        }
    }
}
