/*
 * Used by JDialogTerminal: the connection choice of the terminal. It is
 * the search dialog's choice without "*" (a terminal needs one line); onlyRS232 keeps only the
 * serial lines, as outside developer mode.
 */
package legacy.smart.swing.welcome;

import java.awt.Window;

import javax.swing.DefaultComboBoxModel;

import legacy.smart.swing.util.ActiveWindowTracker;

public class JSelectConnectionTerminalDialog extends JSelectConnectionDialog {

    private static final long serialVersionUID = 1L;

    public static JSelectConnectionTerminalDialog get(boolean modal) {
        return new JSelectConnectionTerminalDialog(ActiveWindowTracker.findActiveWindow(), modal);
    }

    protected JSelectConnectionTerminalDialog(Window owner, boolean modal) {
        super(owner, modal);
        ((DefaultComboBoxModel) jcLines.getModel()).removeElement("*");
    }

    /** Keeps only the RS232 lines and no longer takes a typed line. */
    public void onlyRS232() {
        DefaultComboBoxModel model = (DefaultComboBoxModel) jcLines.getModel();
        for (int i = model.getSize() - 1; i >= 0; i--) {
            if (!String.valueOf(model.getElementAt(i)).startsWith("RS232")) {
                model.removeElementAt(i);
            }
        }
        jcLines.setEditable(false);
    }
}
