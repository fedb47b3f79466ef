package com.belnozo.controller.sds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Quick creation of an SDS service package: the firmware found in the package folder and the
 * device_info.xml manifest that goes into the zip with it.
 */
class QuickCreateSDSPackageTest {

    @TempDir
    Path dir;

    @Test
    void manifestNamesTheDeviceItsFirmwareAndConfiguration() throws Exception {
        Files.writeString(dir.resolve("notes.txt"), "x");
        Path fw = Files.writeString(dir.resolve("QS100.dfw"), "<dfw/>");
        Path ccf = Files.writeString(dir.resolve("site.ccf"), "$C000302");
        assertEquals(fw, QuickCreateSDSPackage.findFirmwareFile(dir).orElseThrow());

        String xml = QuickCreateSDSPackage.createXmlDeviceInfo(ccf.toString(), fw.toString(), "2026-12-16 08:00",
                "QS 100", "CFG0001", "ETHERNET", "610000001");
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        assertEquals("DeviceInfo", doc.getDocumentElement().getNodeName());
        assertEquals("QS 100", doc.getElementsByTagName("Device").item(0).getTextContent());
        assertEquals("QS100.dfw610000001", doc.getElementsByTagName("FirmwareFile").item(0).getTextContent().replaceAll("\\s", ""));
        assertEquals("site.ccfCFG0001", doc.getElementsByTagName("ConfigurationFile").item(0).getTextContent().replaceAll("\\s", ""));

        String none = QuickCreateSDSPackage.createXmlDeviceInfo(ccf.toString(), null, "t", "QS 100", "CFG0001", "ETHERNET", null);
        assertTrue(none.contains("<Release>None</Release>"));
    }
}
