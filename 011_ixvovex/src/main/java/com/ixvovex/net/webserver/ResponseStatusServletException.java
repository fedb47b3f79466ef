/*
 * Carries an HTTP status code together with the message, so a catcher, as StorageServlet.doGet
 * does, can write both to the response.
 */
package com.ixvovex.net.webserver;

import javax.servlet.ServletException;

public class ResponseStatusServletException extends ServletException {
    private final int responseStatus;
    public ResponseStatusServletException(int responseStatus, String message) {
        super(message);
        this.responseStatus = responseStatus;
    }

    public int getResponseStatus() {
        return this.responseStatus;
    }
}
