package com.belnozo.model.sds.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnozo.model.device.DeviceInterface;
import com.belnozo.model.device.DeviceType;

import java.nio.file.Path;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.frs.FrsDevice;

/** The service port of a fixed retail scanner (the FRS stand-in stubs/frs-device on 127.0.0.1). */
class ServiceConnectionTest {

    @Test
    void hostCommandsAreEnabledOnAFixedRetailScanner(@TempDir Path dir) throws Exception {
        legacy.smart.remote.AladdinMultiServerTest.prepareAppData(dir);
        FrsDevice device = new FrsDevice(0, 0x48);
        Thread t = new Thread(device::serve);
        t.setDaemon(true);
        t.start();
        try {
            ServiceConnection connection = new ServiceConnection("ETHERNET:127.0.0.1:" + device.getPort(), "FRS-SN-0001",
                    DeviceType.FRS, DeviceInterface.USB_COM, new LinkedHashMap<>(), new Object());

            assertEquals("true", connection.enableHostCommand());
        } finally {
            device.close();
        }
    }
}
