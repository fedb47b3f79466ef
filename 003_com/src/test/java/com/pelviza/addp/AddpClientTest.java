package com.pelviza.addp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.pelviza.addp.data.Message;
import legacy.smart.hhr.connection.socket.HHRSocket;
import local.stubs.addpdevice.AddpDeviceStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ADDP discovery against the device stand-in on 127.0.0.1 (ephemeral port). */
class AddpClientTest {

    private AddpDeviceStandIn device;
    private int oldPort;
    private IPAddress oldIp;
    private int oldWait;

    @BeforeEach
    void startDevice() throws Exception {
        device = new AddpDeviceStandIn(0, "LINE-3", new byte[] {0x00, 0x40, (byte) 0x9D, 0x12, 0x34, 0x56});
        oldPort = AddpClient.getBroadCastPort();
        oldIp = AddpClient.getBroadCastIP();
        oldWait = AddpClient.getWaitTimeInSeconds();
        AddpClient.setBroadCastIP(new IPAddress("127.0.0.1"));
        AddpClient.setBroadCastPort(device.getPort());
        AddpClient.setWaitTimeInSeconds(1);
    }

    @AfterEach
    void stopDevice() {
        device.close();
        AddpClient.setBroadCastPort(oldPort);
        AddpClient.setBroadCastIP(oldIp);
        AddpClient.setWaitTimeInSeconds(oldWait);
    }

    @Test
    void ethernetSearchListsTheDevice() {
        // as device detection runs it: HHRSocket's blocking ADDP search
        List<String> found = new ArrayList<>();
        HHRSocket.searchSyncByTCPSocket(found);
        assertEquals(List.of("127.0.0.1 - 00:40:9D:12:34:56 - ETH-MODULE"), found);
        assertEquals("00:40:9D:12:34:56", HHRSocket.mapIPpAndMacAddress.get("127.0.0.1"));
        assertEquals(1, device.getAnswered());
    }

    @Test
    void asyncSearchReportsEachFindThenCompletes() throws Exception {
        List<String> ips = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        AddpClient client = new AddpClient();
        assertTrue(client.SearchForDevicesAsync(new DeviceFoundListener() {
            @Override
            public void onFound(String name, AddpDevice dev) {
                ips.add(dev.getIPAddress().toString());
            }

            @Override
            public void onSearchComplete() {
                done.countDown();
            }
        }));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("127.0.0.1"), ips);
        assertEquals(1, client.getDevices().size());
    }

    @Test
    void aReplyFieldOfACodeTheClientDoesNotKnowIsSkippedWhole() throws Exception {
        // a configuration reply: a field of code 0x19 (one byte), then the hardware name
        byte[] reply = {'D', 'I', 'G', 'I', 0, 2, 0, 8, 0x19, 1, 0, 0x0d, 3, 'E', 'T', 'H'};
        assertEquals("ETH", new AddpDevice(Message.parse(reply)).getHardwareName());
    }
}
