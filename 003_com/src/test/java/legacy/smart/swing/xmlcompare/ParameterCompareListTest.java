package legacy.smart.swing.xmlcompare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnozo.model.device.DeviceId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationFactory;
import legacy.smart.hhr.configuration.ConfigurationRW;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration compare of JXMLCompare: two saved configuration files, side by side. */
class ParameterCompareListTest {

    @TempDir
    Path dir;

    private static final String PAGE = "<page name=\"root\" title=\"Configuration\"><page name=\"beep\" title=\"Beeper\">"
            + "<param name=\"Beeper\" code=\"BA\" type=\"enum\" default=\"01\"><item value=\"00\" view=\"Off\"/><item value=\"01\" view=\"On\"/></param>"
            + "<param name=\"Volume\" code=\"BB\" type=\"range\" min=\"0\" max=\"9\" default=\"5\"/>%s</page></page>";

    private Path device(String name, String extra) throws Exception {
        Path p = dir.resolve(name + ".xml");
        Files.writeString(p, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><device name=\"QD-TEST\" releaseSW=\"1.00\">"
                + String.format(PAGE, extra) + "</device>");
        return p;
    }

    /** A saved file as the program writes it (ConfigurationRW) and reads it back (JXMLCompare's main). */
    private Configuration saved(Path deviceXml, String beeper) throws Exception {
        Configuration conf = ConfigurationFactory.elabConfig(deviceXml.toString());
        conf.getParameterByName("Beeper").setActualValue(beeper);
        ConfigurationRW rw = new ConfigurationRW(conf);
        rw.setConfigXml(deviceXml.toString());
        rw.setDeviceId(new DeviceId("QD-TEST", "1.00", deviceXml.toString()));
        Path file = dir.resolve("saved-" + deviceXml.getFileName());
        rw.saveAllActual(file.toString());
        Configuration read = ConfigurationFactory.elabConfig(file.toString());
        new ConfigurationRW(read).load(read.getXml());
        return read;
    }

    @Test
    void differentEqualAndUniqueParameters() throws Exception {
        Configuration conf1 = saved(device("a", ""), "01");
        Configuration conf2 = saved(device("b", "<param name=\"Prefix\" code=\"BC\" type=\"string\" default=\"\"/>"), "00");

        ParameterCompareList list = new ParameterCompareList(conf1, conf2);
        list.makeParameterCompareList();
        List<?> pcList1 = list.getPcList1();
        List<?> pcList2 = list.getPcList2();
        assertEquals(3, pcList1.size());
        assertEquals(pcList1.size(), pcList2.size());

        Map<String, Integer> status = new HashMap<String, Integer>();
        Map<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < pcList1.size(); i++) {
            ParameterCompare pc1 = (ParameterCompare) pcList1.get(i);
            pc1.compareWith((ParameterCompare) pcList2.get(i));
            status.put(pc1.getName(), pc1.getStatus());
            values.put(pc1.getName(), pc1.getValue() + "|" + ((ParameterCompare) pcList2.get(i)).getValue());
        }
        assertEquals(1, status.get("Beeper"), values.toString());
        assertEquals("On [01]|Off [00]", values.get("Beeper"));
        assertEquals(0, status.get("Volume"));
        assertEquals(-1, status.get("Prefix"));
        assertEquals("|", values.get("Prefix"));
    }
}
