/*
 * Test helper: starts the project's scanner stand-in (legacy.smart.hhr.connection.socket.
 * SimpleServer, replies from standin/scanner-replies.txt) on a free port of 127.0.0.1.
 */
package legacy.smart.hhr.connection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import legacy.smart.hhr.connection.socket.SimpleServer;

public final class ScannerStandIn {
    public static final String REPLIES = "standin/scanner-replies.txt";

    private ScannerStandIn() {
    }

    /** Starts the stand-in and returns its port once it accepts connections. */
    public static int start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        final String p = Integer.toString(port);
        Thread t = new Thread(() -> {
            try {
                SimpleServer.main(new String[] {REPLIES, p});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "scanner-stand-in");
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("stand-in did not start on " + port);
    }
}
