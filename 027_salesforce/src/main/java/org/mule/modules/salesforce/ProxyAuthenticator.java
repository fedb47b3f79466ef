package org.mule.modules.salesforce;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the proxy's authentication challenge with the configured proxy credentials.
 */
public class ProxyAuthenticator extends Authenticator {

    private final String username;
    private final String password;

    public ProxyAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() == RequestorType.PROXY) {
            return new PasswordAuthentication(username, password.toCharArray());
        }
        return null;
    }
}
