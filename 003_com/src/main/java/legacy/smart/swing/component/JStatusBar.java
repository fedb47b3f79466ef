/*
 * Used by JmProgressMonitor: the status bar of the legacy main
 * window, a shared label that shows the current progress message.
 */
package legacy.smart.swing.component;

import java.awt.BorderLayout;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Single status bar; setMessage may be called from any thread. */
public final class JStatusBar extends JPanel {
    private static final long serialVersionUID = 1L;
    private static JStatusBar instance;
    private final JLabel label = new JLabel(" ");
    private volatile String message = "";

    private JStatusBar() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        add(label, BorderLayout.CENTER);
    }

    public static synchronized JStatusBar getJStatusBar() {
        if (instance == null) {
            instance = new JStatusBar();
        }
        return instance;
    }

    public void setMessage(String text) {
        message = text == null ? "" : text;
        SwingUtilities.invokeLater(() -> label.setText(message.isEmpty() ? " " : message));
    }

    public String getMessage() {
        return message;
    }
}
