package org.mule.modules.salesforce.config;

import org.mule.api.ConnectionException;

/**
 * Basic-auth connection that reuses the session of earlier connections with the same credentials
 * while the org accepts it, keeps it open on disconnect and, when asked, alive with periodic calls.
 */
public class CachedSalesforceBasicAuthConfig extends SalesforceBasicAuthConfig {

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
    public void connect(String username, String password, String securityToken, String url, String sessionId, String serviceEndpoint) throws ConnectionException {
        String cacheKey = sessionCacheKey("basic", url, username, password, securityToken);
        if (sessionId != null || !reuseCachedSession(cacheKey)) {
            super.connect(username, password, securityToken, url, sessionId, serviceEndpoint);
            cacheSession(cacheKey);
        } else {
            setUsername(username);
            setApiVersion(versionOf(url));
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
