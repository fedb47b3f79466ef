/*
 * Used by JMain's preloader, ConfigurationRW.sendEmail(SendInfos) and
 * SendCfgCommand: the panel that collects the sender, the recipient, the subject and the message
 * of a configuration mail. It is built once (get) and keeps the sender and SMTP server in the
 * preferences under the sendMail.* keys that the remote SENDCONFIG command reads too.
 */
package legacy.smart.swing.addressbook;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import legacy.smart.swing.util.AppPreference;
import legacy.smart.util.LRes;

public class JAddressSendmailPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public static final String FROM_NAME = "sendMail.fromName";
    public static final String FROM_EMAIL = "sendMail.fromEmail";
    public static final String SMTP = "sendMail.smtp";

    private static JAddressSendmailPanel instance;

    private final JTextField jtFromName = new JTextField(25);
    private final JTextField jtFromEmail = new JTextField(25);
    private final JTextField jtSmtp = new JTextField(25);
    private final JTextField jtTo = new JTextField(25);
    private final JTextField jtToName = new JTextField(25);
    private final JTextField jtSubject = new JTextField(25);
    private final JTextArea jtaMsg = new JTextArea(5, 25);

    public static synchronized JAddressSendmailPanel get() {
        if (instance == null) {
            instance = new JAddressSendmailPanel();
        }
        return instance;
    }

    private JAddressSendmailPanel() {
        super(new java.awt.BorderLayout(4, 4));
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        addRow(fields, "SENDMAIL_FROM_NAME_LABEL", jtFromName);
        addRow(fields, "SENDMAIL_FROM_EMAIL_LABEL", jtFromEmail);
        addRow(fields, "SENDMAIL_SMTP_LABEL", jtSmtp);
        addRow(fields, "SENDMAIL_TO_NAME_LABEL", jtToName);
        addRow(fields, "SENDMAIL_TO_LABEL", jtTo);
        addRow(fields, "SENDMAIL_SUBJECT_LABEL", jtSubject);
        add(fields, java.awt.BorderLayout.NORTH);
        add(new JScrollPane(jtaMsg), java.awt.BorderLayout.CENTER);
        AppPreference pref = AppPreference.get();
        jtFromName.setText(pref.getProperty(FROM_NAME, ""));
        jtFromEmail.setText(pref.getProperty(FROM_EMAIL, ""));
        jtSmtp.setText(pref.getProperty(SMTP, ""));
    }

    private static void addRow(JPanel p, String key, JTextField field) {
        p.add(new JLabel(LRes.getString(key)));
        p.add(field);
    }

    /** What the panel holds; the sender and the SMTP server are kept for the next time. */
    public SendInfos getSendInfos() {
        AppPreference pref = AppPreference.get();
        pref.setProperty(FROM_NAME, jtFromName.getText());
        pref.setProperty(FROM_EMAIL, jtFromEmail.getText());
        pref.setProperty(SMTP, jtSmtp.getText());
        return new SendInfos(jtFromEmail.getText(), jtFromName.getText(), jtSubject.getText(), jtTo.getText(),
                jtToName.getText(), jtSmtp.getText(), jtaMsg.getText());
    }
}
