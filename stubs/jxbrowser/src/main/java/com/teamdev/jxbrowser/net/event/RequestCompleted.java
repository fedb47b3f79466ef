/*
 * Stand-in for the JxBrowser 7 API (com.teamdev.jxbrowser, commercial, not served by Maven Central).
 * Only the members that part 003_com calls. There is no Chromium behind it: the engine is
 * headless, pages never load, documents are an empty in-memory DOM and JavaScript gets only the
 * answers that Frame.executeJavaScript gives (no script engine).
 */
package com.teamdev.jxbrowser.net.event;

import com.teamdev.jxbrowser.net.UrlRequest;

public final class RequestCompleted implements NetworkEvent {
    private final UrlRequest urlRequest;
    private final int responseCode;

    public RequestCompleted(UrlRequest urlRequest, int responseCode) {
        this.urlRequest = urlRequest;
        this.responseCode = responseCode;
    }

    public UrlRequest urlRequest() {
        return urlRequest;
    }

    public int responseCode() {
        return responseCode;
    }
}
