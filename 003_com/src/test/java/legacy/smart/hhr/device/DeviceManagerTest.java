package legacy.smart.hhr.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.model.device.DeviceId;
import com.belnozo.model.resource.AppDataProps;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import legacy.smart.hhr.configuration.ConfigRepository;
import legacy.smart.hhr.configuration.Configuration;
import legacy.smart.hhr.configuration.ConfigurationRW;
import legacy.smart.hhr.configuration.Parameter;
import legacy.smart.hhr.connection.ScannerStandIn;
import legacy.smart.util.SmartException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A device session as the desktop tool builds it: the model's configuration comes from the
 * repository, its values are read from and written to the stand-in scanner (museo protocol over
 * Ethernet) and saved to and loaded from a file.
 */
class DeviceManagerTest {

    private static final String MODEL_XML = "standin/repository/QS 100_1.00/config_QS 100_1.00.xml";

    @TempDir
    Path appData;

    @Test
    void readsWritesSavesAndLoadsTheConfiguration() throws Exception {
        int port = ScannerStandIn.start();
        String oldAppData = AppDataProps.get().getAppDataPath();
        AppDataProps.get().setAppDataPath(appData.toString());
        try {
            session(port);
        } finally {
            if (oldAppData != null) {
                AppDataProps.get().setAppDataPath(oldAppData);
            }
            ConfigRepository.get().reload();
        }
    }

    private void session(int port) throws Exception {
        Files.createDirectories(appData.resolve("resource"));
        Files.writeString(appData.resolve("resource/application.properties"), "# bundle defaults\n");

        // the model goes into the repository, where a detected device's id finds its xml
        String xml = ConfigRepository.get().createRepository(new DeviceId("QS 100", "1.00", MODEL_XML), new File(MODEL_XML));
        assertNotNull(ConfigRepository.get().getDeviceByNameAndSwRelease("QS 100", "1.00"));
        DeviceId id = new DeviceId("<device name=\"QS\" model=\"100\" sw_release=\"1.00\" />", "ETHERNET:127.0.0.1:" + port);
        assertEquals(new File(xml).getCanonicalPath(), new File(id.getXml()).getCanonicalPath());

        DeviceMuseo device = new DeviceMuseo();
        device.setId(id);
        DeviceManager dm = new DeviceManager(device, id.getXml());
        dm.readConfiguration();
        dm.readAllParam(true);
        Configuration conf = dm.getConf();

        Parameter iface = conf.getParameterByCode("0001");
        assertEquals("19", iface.getDeviceValue());
        assertEquals("Ethernet", iface.getActualViewValue().getView());
        Parameter volume = conf.getParameterByName("BeepVolume");
        Parameter tone = conf.getParameterByName("BeepTone");
        // the rule of BeepVolume: volume 00 (off) disables the tone
        assertEquals("00", volume.getActualValue());
        assertFalse(tone.isEnableState());
        volume.setActualValue("02");
        assertTrue(tone.isEnableState());
        tone.setActualValue("00");
        assertFalse(iface.isValueToWrite());

        // only the two changed values go out, in one batch the stand-in answers with $>
        dm.writeAllParam();

        File saved = appData.resolve("saved.xml").toFile();
        new ConfigurationRW(dm).saveAllActual(saved.getPath());
        tone.setActualValue("02");
        volume.setActualValue("01");
        assertTrue(new ConfigurationRW(dm).load(saved.getPath()));
        assertEquals("00", tone.getActualValue());
        assertEquals("02", volume.getActualValue());

        // a value the device does not accept: its reply is no "$>"
        volume.setActualValue("03");
        assertThrows(SmartException.class, dm::writeAllParam);
    }
}
