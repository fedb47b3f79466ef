package org.mule.modules.salesforce.apex;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.mule.modules.salesforce.HttpClientService;

/**
 * Reads Apex resources of the org (the WSDL of an Apex web-service class) with the session id.
 */
public class ApexClient {

    private final HttpClientService httpClientService;
    private final String basePath;
    private String sessionId;

    public ApexClient(String proxyHost, Integer proxyPort, String proxyUsername, String proxyPassword, Integer connectionTimeout, Integer readTimeout, String basePath) {
        this.httpClientService = new HttpClientService(proxyHost, proxyPort, proxyUsername, proxyPassword, connectionTimeout, readTimeout);
        this.basePath = basePath;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the address of the WSDL of the given Apex class
     */
    public String getWsdlUrl(String className) {
        return basePath + "/services/wsdl/class/" + className;
    }

    public InputStream getWsdl(String className) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + sessionId);
        return httpClientService.sendGet(getWsdlUrl(className), headers);
    }
}
