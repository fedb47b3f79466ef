/*
 * Adapts the cached JWT bearer config to connection management by unpacking a connection key into
 * the config's validateConfiguration and connect calls. It also maps disconnect, connection id and
 * connected state onto the config's session methods. Because the adapter extends the config,
 * getStrategy and every call work on one shared object.
 */
package org.mule.modules.salesforce.generated.connectivity;

import org.mule.api.ConnectionException;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter;
import org.mule.devkit._3._9._5.internal.connection.management.TestableConnection;
import org.mule.modules.salesforce.config.CachedSalesforceOAuthJWTConfig;

public class CachedSalesforceOAuthJWTConfigSalesforceConnectorAdapter
    extends CachedSalesforceOAuthJWTConfig
    implements MuleContextAware, ConnectionManagementConnectionAdapter<CachedSalesforceOAuthJWTConfig, ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey> , TestableConnection<ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey>
{


    public CachedSalesforceOAuthJWTConfig getStrategy() {
        return this;
    }

    /**
     * Hands the context to the inherited config through the MuleContextAware contract.
     */
    public void setMuleContext(MuleContext context) {
        super.setMuleContext(context);
    }

    @Override
    public void test(ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey key)
        throws ConnectionException
    {
        // Six values go in the order the config expects, with the session-invalidation flag last;
        // connect uses the same order.
        super.validateConfiguration(key.getConsumerKey(), key.getKeyStore(), key.getStorePassword(), key.getPrincipal(), key.getTokenEndpoint(), key.getDisableSessionInvalidation());
    }

    @Override
    public void connect(ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey key)
        throws ConnectionException
    {
        super.connect(key.getConsumerKey(), key.getKeyStore(), key.getStorePassword(), key.getPrincipal(), key.getTokenEndpoint(), key.getDisableSessionInvalidation());
    }

    @Override
    public void disconnect() {
        // Ends the session held by the config.
        super.destroySession();
    }

    @Override
    public String connectionId() {
        return super.getSessionId();
    }

    @Override
    public boolean isConnected() {
        // This must stay a super call, or it would recurse into itself.
        return super.isConnected();
    }

}
