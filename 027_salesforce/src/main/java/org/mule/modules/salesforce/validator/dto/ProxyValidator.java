package org.mule.modules.salesforce.validator.dto;

import org.mule.modules.salesforce.dto.ProxyDTO;
import org.mule.modules.salesforce.exception.SalesforceException;

/**
 * Checks the proxy settings: a host needs a port between 1 and 65535, and a user name and password
 * go together.
 */
public class ProxyValidator {

    public void validate(ProxyDTO proxy) throws SalesforceException {
        if (proxy.getHost() == null) {
            return;
        }
        if (proxy.getPort() == null || proxy.getPort() < 1 || proxy.getPort() > 65535) {
            throw new SalesforceException("Invalid proxy port: " + proxy.getPort());
        }
        if ((proxy.getUsername() == null) != (proxy.getPassword() == null)) {
            throw new SalesforceException("Proxy username and password must be set together");
        }
    }
}
