/*
 * Passed to ConfigurationRW.sendEmail(SendInfos), whose other overload
 * names the same data: what JAddressSendmailPanel collected to mail a device
 * configuration.
 */
package legacy.smart.swing.addressbook;

/** Sender, recipient, subject, SMTP server and message of a configuration mail. */
public class SendInfos {
    public String from = "";
    public String fromName = "";
    public String subject = "";
    public String to = "";
    public String toName = "";
    public String smtp = "";
    public String msg = "";

    public SendInfos() {
    }

    public SendInfos(String from, String fromName, String subject, String to, String toName, String smtp, String msg) {
        this.from = from;
        this.fromName = fromName;
        this.subject = subject;
        this.to = to;
        this.toName = toName;
        this.smtp = smtp;
        this.msg = msg;
    }
}
