package launcher;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import launcher.util.AppConfiguration;

/** The window of Help &gt; About: name, version and homepage of the application.
 */
public class About extends JDialog {
    private static final long serialVersionUID = 1L;

    public About() {
        setTitle("About");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel text = new JPanel();
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        text.add(new JLabel(AppConfiguration.APP_NAME));
        text.add(Box.createVerticalStrut(6));
        text.add(new JLabel("Version " + AppConfiguration.APP_VERSION));
        text.add(new JLabel(AppConfiguration.APP_HOMEPAGE));

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);

        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(null);
    }
}
