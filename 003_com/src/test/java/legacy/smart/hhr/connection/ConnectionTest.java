package legacy.smart.hhr.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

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
}
