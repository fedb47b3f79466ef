/*
 * Wraps the cached OAuth username-password config for connection management, turning each
 * connection key into the seven arguments of the config's validate and connect calls. Disconnect,
 * connection id and connected state are read from the config's session methods. Since the adapter
 * subclasses the config, getStrategy hands back this same object.
 */
package org.mule.modules.salesforce.generated.connectivity;

import org.mule.api.ConnectionException;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter;
import org.mule.devkit._3._9._5.internal.connection.management.TestableConnection;
import org.mule.modules.salesforce.config.CachedSalesforceOAuthUserPasswordConfig;

public class CachedSalesforceOAuthUserPasswordConfigSalesforceConnectorAdapter
    extends CachedSalesforceOAuthUserPasswordConfig
    implements MuleContextAware, ConnectionManagementConnectionAdapter<CachedSalesforceOAuthUserPasswordConfig, ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey> , TestableConnection<ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey>
{


    /**
     * Returns this, since the adapter is the config.
     */
    public CachedSalesforceOAuthUserPasswordConfig getStrategy() {
        return this;
    }

    public void setMuleContext(MuleContext context) {
        super.setMuleContext(context);
    }

    @Override
    public void test(ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey key)
        throws ConnectionException
    {
        // Seven key values go in the config's parameter order; connect below repeats this order,
        // so change both together.
        super.validateConfiguration(key.getConsumerKey(), key.getConsumerSecret(), key.getUsername(), key.getPassword(), key.getSecurityToken(), key.getTokenEndpoint(), key.getDisableSessionInvalidation());
    }

    @Override
    public void connect(ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey key)
        throws ConnectionException
    {
        super.connect(key.getConsumerKey(), key.getConsumerSecret(), key.getUsername(), key.getPassword(), key.getSecurityToken(), key.getTokenEndpoint(), key.getDisableSessionInvalidation());
    }

    @Override
    public void disconnect() {
        // Tears down the config's session.
        super.destroySession();
    }

    @Override
    public String connectionId() {
        return super.getSessionId();
    }

    @Override
    public boolean isConnected() {
        // Qualified with super so it does not call itself.
        return super.isConnected();
    }

}
