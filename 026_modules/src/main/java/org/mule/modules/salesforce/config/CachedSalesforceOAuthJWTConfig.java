package org.mule.modules.salesforce.config;

import org.mule.api.ConnectionException;

/**
 * OAuth JWT bearer connection that reuses the session of earlier connections with the same
 * credentials while the org accepts it, keeps it open on disconnect and, when asked, alive with
 * periodic calls.
 */
public class CachedSalesforceOAuthJWTConfig extends SalesforceOAuthJWTConfig {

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
    public void connect(String consumerKey, String keyStore, String storePassword, String principal, String tokenEndpoint, boolean disableSessionInvalidation) throws ConnectionException {
        String cacheKey = sessionCacheKey("oauth-jwt", tokenEndpoint, consumerKey, keyStore, storePassword, principal);
        if (!reuseCachedSession(cacheKey)) {
            super.connect(consumerKey, keyStore, storePassword, principal, tokenEndpoint, disableSessionInvalidation);
            cacheSession(cacheKey);
        } else {
            setUsername(principal);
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
