package org.mule.modules.salesforce.config;

import org.mule.api.ConnectionException;

/**
 * OAuth username-password connection that reuses the session of earlier connections with the same
 * credentials while the org accepts it, keeps it open on disconnect and, when asked, alive with
 * periodic calls.
 */
public class CachedSalesforceOAuthUserPasswordConfig extends SalesforceOAuthUserPasswordConfig {

    private boolean useKeepAlive;
    private long initialDelay;
    private long keepAliveRequestFrequency;

    public void setUseKeepAlive(boolean useKeepAlive) {
        this.useKeepAlive = useKeepAlive;
    }

    public void setInitialDelay(long initialDelay) {
        this.initialDelay = initialDelay;
    }

    public void setKeepAliveRequestFrequency(long keepAliveRequestFrequency) {
        this.keepAliveRequestFrequency = keepAliveRequestFrequency;
    }

    @Override
    public void connect(String consumerKey, String consumerSecret, String username, String password, String securityToken, String tokenEndpoint, boolean disableSessionInvalidation) throws ConnectionException {
        String cacheKey = sessionCacheKey("oauth-password", tokenEndpoint, consumerKey, consumerSecret, username, password, securityToken);
        if (!reuseCachedSession(cacheKey)) {
            super.connect(consumerKey, consumerSecret, username, password, securityToken, tokenEndpoint, disableSessionInvalidation);
            cacheSession(cacheKey);
        } else {
            setUsername(username);
        }
        if (useKeepAlive) {
            startKeepAlive(initialDelay, keepAliveRequestFrequency);
        }
    }

    @Override
    protected boolean isDisableSessionInvalidationActive() {
        return true;
    }

    @Override
    protected void destroySession() {
        stopKeepAlive();
        super.destroySession();
    }
}
