/*
 * Checked exception carrying the same session-expired, password-expired and terms-not-accepted
 * flags as ConnectionException, set left to right by its constructors. It has no message-only
 * constructor, so any message comes with at least the session flag, and flags a constructor does
 * not take stay false.
 */
package com.elrelix.webclient.shared.exceptions;

public class XmlException extends Exception {

    private static final long serialVersionUID = 2129510637436173712L;

    private boolean isExpiredSession = false;
    private boolean isExpiredPassword = false;
    private boolean isTermsNotAccepted = false;

    public XmlException() {

        super();
    }

    /**
     * The smallest constructor that takes a message; the password and terms flags remain false.
     */
    public XmlException( String msg, boolean isExpiredSession ) {

        super( msg );
        this.isExpiredSession = isExpiredSession;
    }

    public XmlException( String msg, boolean isExpiredSession, boolean isExpiredPassword ) {

        super( msg );
        this.isExpiredSession = isExpiredSession;
        this.isExpiredPassword = isExpiredPassword;
    }

    public XmlException( String msg, boolean isExpiredSession, boolean isExpiredPassword, boolean isTermsNotAccepted ) {

        super( msg );
        this.isExpiredSession = isExpiredSession;
        this.isExpiredPassword = isExpiredPassword;
        this.isTermsNotAccepted = isTermsNotAccepted;
    }

    public boolean isExpiredSession() {

        return isExpiredSession;
    }

    public boolean isExpiredPassword() {

        return isExpiredPassword;
    }

    public boolean isTermsNotAccepted() {

        return isTermsNotAccepted;
    }
}
