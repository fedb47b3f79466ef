/*
 * Used by the image capture panels: a tabbed pane whose tabs, but the
 * first (the welcome panel), carry a small close button.
 */
package legacy.smart.swing.component.closetab;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class CloseableTabbedPane extends JTabbedPane {

    private static final long serialVersionUID = 1L;

    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index) {
        super.insertTab(title, icon, component, tip, index);
        if (index == 0) {
            return;
        }
        JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        tab.setOpaque(false);
        tab.add(new JLabel(title, icon, JLabel.LEFT));
        JButton close = new JButton("\u00D7");
        close.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.addActionListener(e -> {
            int i = indexOfComponent(component);
            if (i > 0) {
                removeTabAt(i);
            }
        });
        tab.add(close);
        setTabComponentAt(index, tab);
    }
}
