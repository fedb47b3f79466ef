package legacy.smart.swing.component;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.belnozo.model.resource.AppDataProps;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.connection.ConnectionOffline;
import legacy.smart.hhr.device.DeviceManager;
import legacy.smart.hhr.device.DeviceMuseo;
import legacy.smart.swing.component.closetab.CloseableTabbedPane;
import legacy.smart.util.LRes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The image viewer of a USB-COM device: a preset read shows the image in a new tab. */
public class JViewImageUSBCOMPanelTest {

    @TempDir
    Path appData;

    @Test
    @Timeout(60)
    void addsTheReadImageTabOnTheEventThread() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under Xvfb");
        String oldAppData = AppDataProps.get().getAppDataPath();
        Files.createDirectories(appData.resolve("resource"));
        Files.writeString(appData.resolve("resource/application.properties"), "# bundle defaults\n");
        AppDataProps.get().setAppDataPath(appData.toString());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        DeviceMuseo device = new DeviceMuseo();
        // a device that sends one image, then stays quiet
        device.setConnection(new ConnectionOffline() {
            private boolean sent;

            @Override
            public byte[] receiveFast() {
                byte[] b = sent ? new byte[0] : png.toByteArray();
                sent = true;
                return b;
            }
        });
        JFrame owner = new JFrame();
        JViewImageUSBCOMPanel dialog = new JViewImageUSBCOMPanel(owner, new DeviceManager(device, null));
        try {
            CompletableFuture<Boolean> onEventThread = new CompletableFuture<>();
            find(dialog.getContentPane(), CloseableTabbedPane.class, null).addContainerListener(new ContainerAdapter() {
                @Override
                public void componentAdded(ContainerEvent e) {
                    onEventThread.complete(SwingUtilities.isEventDispatchThread());
                }
            });
            AbstractButton preset = find(dialog.getContentPane(), AbstractButton.class, LRes.getString("IMAGEVISUALIZER_PRESET1"));
            SwingUtilities.invokeAndWait(preset::doClick);
            assertTrue(onEventThread.get(30, TimeUnit.SECONDS), "the image tab was added off the event thread");
        } finally {
            SwingUtilities.invokeAndWait(() -> {
                dialog.dispose();
                owner.dispose();
            });
            if (oldAppData != null) {
                AppDataProps.get().setAppDataPath(oldAppData);
            }
        }
    }

    /** The first component of that type below c, with that text when text is not null. */
    public static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
                return type.cast(k);
            }
            T t = k instanceof Container ? find((Container) k, type, text) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
