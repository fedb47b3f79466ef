package com.elrelix.webclient.shared.exceptions;

import java.io.Serializable;

/**
 * An error the server reports with an id, a title and a text the user is meant to read, such as a
 * missing mandatory note; the client shows it instead of a generic failure.
 */
public class FWControlledError extends Exception implements Serializable {

    private static final long serialVersionUID = 5270374409862314021L;

    private String errorID = "";
    private String errorTitle = "";

    public FWControlledError() {

        super();
    }

    public FWControlledError( String errorID, String errorTitle, String errorMsg ) {

        super( errorMsg );
        this.errorID = errorID;
        this.errorTitle = errorTitle;
    }

    public String getErrorID() {

        return errorID;
    }

    public String getErrorTitle() {

        return errorTitle;
    }
}
