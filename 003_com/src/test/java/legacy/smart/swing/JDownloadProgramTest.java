package legacy.smart.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.belnozo.model.resource.AppDataProps;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.swing.util.AppPreference;
import legacy.smart.util.ARes;

import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.updateserver.UpdateServer;

/**
 * Help → update of the legacy program against the update-server stand-in on 127.0.0.1: the
 * program's resource folder, asked for by its absolute path, gets the server's changed
 * application.properties, and the newest installer on the server is offered (versions compare by
 * number: 10.0.0.0 is newer than 9.9.9.9).
 */
class JDownloadProgramTest {

    @TempDir
    Path tmp;

    @ParameterizedTest
    @CsvSource({ "tool_9.9.9.9_1.1.exe, 9.9.9.9", "tool_9.9.9.9_1.1.exe tool_10.0.0.0_1.1.exe, 10.0.0.0" })
    @Timeout(60)
    void offersTheNewerInstallerAndDownloadsTheChangedProperties(String installers, String newest) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path root = tmp.resolve("server");
        Files.createDirectories(root.resolve("installer"));
        for (String name : installers.split(" ")) {
            Files.writeString(root.resolve("installer/" + name), "installer");
        }
        Files.createDirectories(root.resolve("resource"));
        Files.writeString(root.resolve("resource/application.properties"), "updateServer=127.0.0.1:8443\nchanged=yes\n");
        Path appData = tmp.resolve("appdata");
        Files.createDirectories(appData.resolve("resource"));
        Files.writeString(appData.resolve("resource/application.properties"), "updateServer=127.0.0.1:8443\n");
        AppDataProps.get().setAppDataPath(appData.toString());

        UpdateServer server = UpdateServer.start(0, root.toFile(), tmp.resolve("keys").toFile());
        AppPreference pref = AppPreference.get();
        String oldServer = pref.getProperty("http_AladdinServer", null);
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
            pref.setProperty("http_AladdinServer", "127.0.0.1:" + server.port());
            ARes.setString("updateServer", "127.0.0.1:" + server.port());
            Exception[] failure = new Exception[1];
            Thread job = new Thread(() -> {
                try {
                    JDownloadProgram.downloadProgram(null, null, false);
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            job.setDaemon(true);
            job.start();
            JOptionPane offer = null;
            while (offer == null && job.isAlive()) {
                Thread.sleep(200);
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog) {
                        offer = find(((JDialog) w).getContentPane());
                    }
                }
            }
            assertNotNull(offer, "no offer; failure: " + failure[0]);
            String text = String.valueOf(((Object[]) offer.getMessage())[0]);
            assertTrue(text.contains(newest) && text.contains("1.1"), text);
            JOptionPane pane = offer;
            SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.NO_OPTION));
            job.join(10000);
            assertNull(failure[0]);
            assertEquals("updateServer=127.0.0.1:8443\nchanged=yes\n",
                    Files.readString(appData.resolve("resource/application.properties")));
        } finally {
            if (oldServer == null) {
                pref.removeProperty("http_AladdinServer");
            } else {
                pref.setProperty("http_AladdinServer", oldServer);
            }
            server.stop();
        }
    }

    private static JOptionPane find(Container c) {
        if (c instanceof JOptionPane) {
            return (JOptionPane) c;
        }
        for (java.awt.Component k : c.getComponents()) {
            JOptionPane p = k instanceof Container ? find((Container) k) : null;
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
