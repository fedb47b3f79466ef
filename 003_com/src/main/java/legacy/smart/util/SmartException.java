/*
 * The checked exception of the device and
 * upgrade code, whose message is meant for the user. JException shows it with its own message
 * type (the public field type, a JOptionPane message type).
 */
package legacy.smart.util;

import javax.swing.JOptionPane;

/** An error with a message for the user. */
public class SmartException extends Exception {
    private static final long serialVersionUID = 1L;

    /** JOptionPane message type used when the exception is shown. */
    public int type = JOptionPane.ERROR_MESSAGE;

    public SmartException(String message) {
        super(message);
    }

    public SmartException(String message, int type) {
        super(message);
        this.type = type;
    }

    public SmartException(String message, Throwable cause) {
        super(message, cause);
    }
}
