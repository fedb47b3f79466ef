package com.belnozo.controller.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.prd.MacroOption;
import com.belnozo.prd.MacroService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import legacy.smart.hhr.upfirmware.FirmwareData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A macro file (the firmwareUpgradeConfig XML the firmware upgrade tab saves) is loaded for the
 * desktop run and for the headless upgrade; it runs only with the firmware it was made for.
 */
class MacroControllerTest {

    @TempDir
    Path dir;

    @AfterEach
    void reset() {
        MacroConfigManager.getInstance().resetAll();
    }

    private File firmware() throws Exception {
        return new File(getClass().getResource("/prd/sample.dfw").toURI());
    }

    private File macro(String md5) throws Exception {
        String xml = "<firmwareUpgradeConfig><product>SAMPLE-SCANNER</product><release>610000001</release>"
                + "<protocol>1D-1.1</protocol><md5>" + md5 + "</md5>"
                + "<firmwareUpgradeOption><name>CheckPID</name><value>enable</value></firmwareUpgradeOption>"
                + "<firmwareUpgradeOption><name>CheckVERSION</name><value>disable</value></firmwareUpgradeOption>"
                + "<firmwareUpgradeOption><name>APP</name><value>enable</value><id>0x01</id><version>610000001</version>"
                + "<pid>0x6699</pid></firmwareUpgradeOption>"
                + "<firmwareUpgradeOption><name>BOOT</name><value>disable</value><id>0x10</id><pid>0x6699</pid>"
                + "</firmwareUpgradeOption></firmwareUpgradeConfig>";
        Path p = dir.resolve("macro.xml");
        Files.write(p, xml.getBytes(StandardCharsets.UTF_8));
        return p.toFile();
    }

    @Test
    void macroRunsOnlyWithItsFirmware() throws Exception {
        String md5 = new FirmwareData(firmware(), true).getMD5();
        MacroController ctrl = new MacroController(null);
        MacroConfigManager mgr = MacroConfigManager.getInstance();

        ctrl.readXML(macro(md5).getPath());
        ctrl.getMd5FromFirmwareFile(firmware());
        assertEquals(mgr.getValue("md5"), mgr.getValue("md5_FW"));
        assertTrue(mgr.getConfigValueByName("CheckPID"));
        assertFalse(mgr.getConfigValueByName("CheckVERSION"));
        assertTrue(mgr.getConfigValueByName("APP"));
        assertFalse(mgr.getConfigValueByName("BOOT"));

        ctrl.readXML(macro("0123456789abcdef0123456789abcdef").getPath());
        ctrl.getMd5FromFirmwareFile(firmware());
        assertNotEquals(mgr.getValue("md5"), mgr.getValue("md5_FW"));
    }

    @Test
    void macroGivesTheHeadlessUpgradeItsBlocksAndChecks() throws Exception {
        MacroOption option = new MacroOption("", new ArrayList<String>(), false, false);
        new MacroService().getUpgradeOptions(option, macro("x"));
        assertTrue(option.isCheckPID());
        assertFalse(option.isCheckVersion());
        assertEquals(List.of("app,0x6699"), option.getBlocks());
    }

    @Test
    void otherXmlIsNoMacro() throws Exception {
        Path p = dir.resolve("other.xml");
        Files.write(p, "<configuration><md5>1</md5></configuration>".getBytes(StandardCharsets.UTF_8));
        assertThrows(Exception.class, () -> new MacroController(null).readXML(p.toString()));
    }
}
