package legacy.smart.swing.component.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnozo.model.device.DeviceId;
import com.belnozo.model.resource.AppDataProps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import legacy.smart.hhr.connection.Connection;
import legacy.smart.hhr.connection.ConnectionOffline;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The terminal of a 2D USB device: codes the device reports ready reach the pane. */
class JPanelTerminalDevice2DUSBTest {

    @TempDir
    Path appData;

    private String oldAppData;

    /** The panel's labels and colors come from the bundle, through an application data folder. */
    @BeforeEach
    void appData() throws Exception {
        oldAppData = AppDataProps.get().getAppDataPath();
        Files.createDirectories(appData.resolve("resource"));
        Files.writeString(appData.resolve("resource/application.properties"), "# bundle defaults\n");
        AppDataProps.get().setAppDataPath(appData.toString());
    }

    @AfterEach
    void restoreAppData() {
        if (oldAppData != null) {
            AppDataProps.get().setAppDataPath(oldAppData);
        }
    }

    @Test
    @Timeout(30)
    void appendsAReadyCodeOnTheEventThread() throws Exception {
        DeviceMuseo device = new DeviceMuseo();
        // a device that always has a scanned code ready
        device.setConnection(new ConnectionOffline() {
            @Override
            public String sendReceive(String cmd) throws Exception {
                super.sendReceive(cmd);
                return cmd.equals("$?@GETS") ? "DATA_READY" : cmd.equals("$?@GETDAT") ? "CODE" : "";
            }
        });
        CompletableFuture<Boolean> onEventThread = new CompletableFuture<>();
        JPanelTerminalDevice2DUSB panel = new JPanelTerminalDevice2DUSB(new DeviceManager(device, null)) {
            @Override
            protected void addCodeString(String text) {
                onEventThread.complete(javax.swing.SwingUtilities.isEventDispatchThread());
                super.addCodeString(text);
            }
        };
        try {
            assertTrue(onEventThread.get(10, TimeUnit.SECONDS), "the code was appended off the event thread");
        } finally {
            panel.stop();
        }
    }

    @Test
    @Timeout(30)
    void followsTheConnectionTheDeviceIsBoundTo() throws Exception {
        DeviceManager dm = new DeviceManager(new DeviceMuseo(), null);
        JPanelTerminalDevice2DUSB panel = new JPanelTerminalDevice2DUSB(dm);
        try {
            Connection old = dm.getConnection();
            DeviceId id = new DeviceId();
            id.setConnectionLine("OFFLINE");
            dm.setDeviceId(id);
            assertNotSame(old, dm.getConnection());
            assertSame(dm.getConnection(), panel.connection, "Send would use the old connection");
            old.showsLog("OLD".getBytes());
            dm.getConnection().showsLog("NEW".getBytes());
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals("NEW\n", panel.textPane.getText());
        } finally {
            panel.stop();
        }
    }
}
