package org.mule.modules.salesforce.streaming.generic;

import org.mule.modules.salesforce.HttpClientService;

/**
 * Holds what a push to a generic streaming channel through the org's REST API needs.
 */
public class PushEventRestClient {

    private final HttpClientService httpClientService;
    private final String apiVersion;
    private final String basePath;
    private String sessionId;

    public PushEventRestClient(String proxyHost, Integer proxyPort, String proxyUsername, String proxyPassword, Integer connectionTimeout, Integer readTimeout, String apiVersion, String basePath) {
        this.httpClientService = new HttpClientService(proxyHost, proxyPort, proxyUsername, proxyPassword, connectionTimeout, readTimeout);
        this.apiVersion = apiVersion;
        this.basePath = basePath;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

}
