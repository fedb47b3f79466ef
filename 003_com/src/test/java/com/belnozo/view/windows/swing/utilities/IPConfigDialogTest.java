package com.belnozo.view.windows.swing.utilities;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.InetAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.smart.hhr.connection.socket.NP40ProtocolParameter;
import legacy.smart.swing.component.JViewImageUSBCOMPanelTest;
import legacy.smart.util.LRes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The IP settings dialog: Apply with an edited address sends it and tells the outcome. */
class IPConfigDialogTest {

    @Test
    @Timeout(60)
    void applyChangesTheControlsOnTheEventThread() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display: run under Xvfb");
        NP40ProtocolParameter device = new NP40ProtocolParameter(InetAddress.getLoopbackAddress());
        device.DHCP = "DhcpNo";
        IPConfigDialog[] dialog = new IPConfigDialog[1];
        CompletableFuture<Boolean> onEventThread = new CompletableFuture<>();
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new IPConfigDialog(new JFrame(), false, device);
            JButton apply = JViewImageUSBCOMPanelTest.find(dialog[0].getContentPane(), JButton.class, LRes.getString("IP_CONFIG_DIALOG_APPLY_NAME"));
            apply.addPropertyChangeListener("enabled", e -> onEventThread.complete(SwingUtilities.isEventDispatchThread()));
            JViewImageUSBCOMPanelTest.find(dialog[0].getContentPane(), JFormattedTextField.class, null).setText("10.0.0.7");
            apply.doClick();
        });
        try {
            assertTrue(onEventThread.get(30, TimeUnit.SECONDS), "Apply changed the controls off the event thread");
        } finally {
            // the outcome message (no device answers here)
            JOptionPane message = null;
            for (int i = 0; i < 100 && message == null; i++) {
                Thread.sleep(100);
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog && w != dialog[0]) {
                        message = JViewImageUSBCOMPanelTest.find(((JDialog) w).getContentPane(), JOptionPane.class, null);
                    }
                }
            }
            JOptionPane shown = message;
            SwingUtilities.invokeAndWait(() -> {
                if (shown != null) {
                    shown.setValue(JOptionPane.OK_OPTION);
                }
                dialog[0].dispose();
            });
        }
    }
}
