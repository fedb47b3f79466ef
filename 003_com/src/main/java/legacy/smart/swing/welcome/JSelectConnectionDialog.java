/*
 * Used by JDeviceCommon.connectAction: the dialog where the user picks
 * the connection line to search a device on. The list holds "*" (search every line), the lines of
 * ConnectionLine and the line last used; a line can also be typed (such as ETHERNET:host:port).
 * getReturnStatus gives RET_OK (1) when the user confirmed.
 */
package legacy.smart.swing.welcome;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import legacy.smart.hhr.connection.ConnectionLine;
import legacy.smart.swing.util.ActiveWindowTracker;
import legacy.smart.swing.util.AppPreference;
import legacy.smart.util.LRes;

public class JSelectConnectionDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    protected final JComboBox jcLines = new JComboBox();
    private int returnStatus = RET_CANCEL;

    public static JSelectConnectionDialog get(boolean modal) {
        return new JSelectConnectionDialog(ActiveWindowTracker.findActiveWindow(), modal);
    }

    protected JSelectConnectionDialog(Window owner, boolean modal) {
        super(owner, LRes.getString("ACT_SELECT_CONNECTION.LABEL"),
                modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        jcLines.setEditable(true);
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement("*");
        String last = AppPreference.get().getProperty(AppPreference.CONNECTION_LINE, null);
        List lines = ConnectionLine.getConnectionLines(last);
        for (Object line : lines) {
            model.addElement(line);
        }
        jcLines.setModel(model);
        JPanel center = new JPanel(new BorderLayout(6, 6));
        center.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        center.add(new JLabel(LRes.getString("CONNECTION_LINE_LABEL")), BorderLayout.NORTH);
        center.add(jcLines, BorderLayout.CENTER);
        JButton ok = new JButton(LRes.getString("OK_LABEL"));
        ok.addActionListener(e -> close(RET_OK));
        JButton cancel = new JButton(LRes.getString("CANCEL_LABEL"));
        cancel.addActionListener(e -> close(RET_CANCEL));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setSize(Math.max(getWidth(), 420), getHeight());
    }

    private void close(int status) {
        returnStatus = status;
        setVisible(false);
        dispose();
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /** Preselects a line; a line not listed is added. */
    public void setConnectionLine(String line) {
        if (line != null) {
            jcLines.setSelectedItem(line);
        }
    }

    public String getConnectionLine() {
        Object o = jcLines.getSelectedItem();
        return o == null ? null : o.toString().trim();
    }
}
