/*
 * Reports a failed connection as a checked exception whose three flags tell the caller whether the
 * session expired, the password expired or terms were not accepted. The constructors fill the
 * flags left to right in that order, and any flag a constructor does not take stays false.
 */
package com.elrelix.webclient.shared.exceptions;

import java.io.Serializable;

public class ConnectionException extends Exception implements Serializable {

    private static final long serialVersionUID = 8112572417996860561L;

    /**
     * All three flags default to false and have no setters, so they are fixed once the exception
     * is built.
     */
    private boolean isExpiredSession = false;
    private boolean isExpiredPassword = false;
    private boolean isTermsNotAccepted = false;

    public ConnectionException() {

        super();
    }

    public ConnectionException( String msg ) {

        super( msg );
    }

    public ConnectionException( String msg, boolean isExpiredSession ) {

        super( msg );
        this.isExpiredSession = isExpiredSession;
    }

    public ConnectionException( String msg, boolean isExpiredSession, boolean isExpiredPassword ) {

        super( msg );
        this.isExpiredSession = isExpiredSession;
        this.isExpiredPassword = isExpiredPassword;
    }

    public ConnectionException( String msg, boolean isExpiredSession, boolean isExpiredPassword, boolean isTermsNotAccepted ) {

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
