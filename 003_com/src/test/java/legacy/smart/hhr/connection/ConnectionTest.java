package legacy.smart.hhr.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import legacy.smart.hhr.connection.serial.HHRXModem1K;
import legacy.smart.hhr.connection.serial.HHRXModem1K1;
import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;

import org.junit.jupiter.api.Test;

class ConnectionTest {

    /** A line whose device takes the commands and answers nothing gives no device. */
    @Test
    void aLineThatAnswersNothingGivesNoDevice() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try (Socket s = silent.accept(); InputStream in = s.getInputStream()) {
                    while (in.read() >= 0) {
                        // swallow the commands
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            t.setDaemon(true);
            t.start();
            long start = System.currentTimeMillis();
            List found = Connection.searchDevice("ETHERNET:127.0.0.1:" + silent.getLocalPort(), false);
            assertTrue(found.isEmpty());
            assertTrue(System.currentTimeMillis() - start < 30000);
        }
    }

    /** SOH, block 1 and its complement, the 128 data bytes, their CRC high byte first, EOT. */
    private static byte[] oneBlockTransfer(byte[] data) throws Exception {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        ByteArrayOutputStream sender = new ByteArrayOutputStream();
        sender.write(new byte[] {0x01, 1, (byte) 254});
        sender.write(data);
        sender.write(new byte[] {(byte) (crc >> 8), (byte) crc, 0x04});
        return sender.toByteArray();
    }

    /** An XModem transfer of one 128-byte block of 0xFF bytes is read back as sent. */
    @Test
    void anXModemTransferIsReadAsSent() throws Exception {
        byte[] data = new byte[128];
        Arrays.fill(data, (byte) 0xFF);
        InputStream in = new HHRXModem1K(new ByteArrayInputStream(oneBlockTransfer(data)), new ByteArrayOutputStream())
                .getInputStream();
        assertEquals(0xFF, in.read());
        assertEquals(127, in.available());
    }

    /** An array read of a one-block transfer of "OK\r" gets those three bytes. */
    @Test
    void anArrayReadOfAnXModemTransferGetsItsData() throws Exception {
        byte[] data = new byte[128];
        data[0] = 'O';
        data[1] = 'K';
        data[2] = '\r';
        InputStream in = new HHRXModem1K1(new ByteArrayInputStream(oneBlockTransfer(data)), new ByteArrayOutputStream())
                .getInputStream();
        byte[] read = new byte[8];
        assertEquals(3, in.read(read));
        assertArrayEquals(new byte[] {'O', 'K', '\r'}, Arrays.copyOf(read, 3));
    }

    /** A discovery reply that starts with another interface's MAC is not this search's device. */
    @Test
    void aDiscoveryReplyForAnotherMacFindsNoDevice() {
        byte[] reply = {(byte) 0xC1, (byte) 0xAB, 1, 2, 3, 4, 5, 6, 0, 0, 0, 0, 0, 0};
        NP40ProtocolParameter module = new NP40ProtocolParameter(InetAddress.getLoopbackAddress());
        assertFalse(module.processSub2DiscoveryRep(reply, new byte[] {1, 2, 3, 4, 5, 7}));
    }
}
