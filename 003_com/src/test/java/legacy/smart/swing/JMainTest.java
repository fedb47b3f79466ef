package legacy.smart.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;

import legacy.smart.remote.AladdinMultiServer;
import legacy.smart.remote.AladdinMultiServerTest;
import legacy.smart.remote.client.AladdinClient;
import legacy.smart.remote.command.InitCommand;
import legacy.smart.util.ARes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/** JMain's start flags, with a display (Xvfb in CI). */
class JMainTest {

    @TempDir
    Path appData;

    /** -remote:port starts the remote server on that port, -nogui keeps the main window hidden. */
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    @Test
    void remotePortAndNoGui() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        AladdinMultiServerTest.prepareAppData(appData);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        int p = port;
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(60),
                    () -> JMain.main(new String[] { "-remote:" + p, "-nogui", "-nologconsol" }));
            assertNotNull(JFrameMain.jf);
            assertFalse(JFrameMain.jf.isVisible());
            assertInstanceOf(InitCommand.class, new AladdinClient().init(), "server on port " + ARes.getString("remotePort"));
        } finally {
            AladdinMultiServer.stop();
            if (JFrameMain.jf != null) {
                JFrameMain.jf.dispose();
            }
        }
    }
}
