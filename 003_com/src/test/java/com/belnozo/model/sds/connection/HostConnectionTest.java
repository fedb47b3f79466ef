package com.belnozo.model.sds.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.belnozo.model.data.telemetry.DeviceNodeType;
import com.belnozo.model.device.DeviceId;
import com.belnozo.model.device.DeviceInterface;
import com.belnozo.model.device.DeviceType;
import com.belnozo.service.io.IOService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class HostConnectionTest {

    @Test
    void statisticsOfAHandheldOnTheBaseSendTheStatisticsQuery() throws Exception {
        // a USB-COM base with the handheld at position 1
        DeviceId handheld = new DeviceId();
        handheld.setId("HH-1");
        handheld.setDeviceNodeType(DeviceNodeType.FRS_LINKED_DEVICE);
        LinkedHashMap<String, DeviceId> children = new LinkedHashMap<>();
        children.put("1", handheld);
        HostConnection connection = new HostConnection("OFFLINE", "BASE-1", DeviceType.FRS, DeviceInterface.USB_COM,
                children, new Object(), null);

        // the frames that go to the base
        List<byte[]> sent = new ArrayList<>();
        IOService io = (IOService) Proxy.newProxyInstance(IOService.class.getClassLoader(), new Class<?>[] { IOService.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReceiveDaisyChainRaw")) {
                        sent.add((byte[]) args[0]);
                        return new byte[] { 'S' };
                    }
                    return null;
                });
        Field ioService = HostConnection.class.getDeclaredField("ioService");
        ioService.setAccessible(true);
        ioService.set(connection, io);

        connection.getStats("HH-1");

        assertArrayEquals(new byte[] { 'P', 2, 's', '1' }, sent.get(0));
    }
}
