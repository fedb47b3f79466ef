/*
 * Adapts the cached basic-auth config to connection management by unpacking each key into the
 * config's own validate and connect calls. Disconnect, connection id and connected state map onto
 * its session methods. Adapter and strategy are the same object, so all calls share its inherited
 * state.
 */
package org.mule.modules.salesforce.generated.connectivity;

import org.mule.api.ConnectionException;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter;
import org.mule.devkit._3._9._5.internal.connection.management.TestableConnection;
import org.mule.modules.salesforce.config.CachedSalesforceBasicAuthConfig;

public class CachedSalesforceBasicAuthConfigSalesforceConnectorAdapter
    extends CachedSalesforceBasicAuthConfig
    implements MuleContextAware, ConnectionManagementConnectionAdapter<CachedSalesforceBasicAuthConfig, ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey> , TestableConnection<ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey>
{


    /**
     * Returns the adapter itself, which is the config by subclassing.
     */
    public CachedSalesforceBasicAuthConfig getStrategy() {
        return this;
    }

    public void setMuleContext(MuleContext context) {
        super.setMuleContext(context);
    }

    @Override
    public void test(ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey key)
        throws ConnectionException
    {
        // Key values go in the order validateConfiguration takes them; test and connect must keep
        // the same order.
        super.validateConfiguration(key.getUsername(), key.getPassword(), key.getSecurityToken(), key.getUrl(), key.getSessionId(), key.getServiceEndpoint());
    }

    @Override
    public void connect(ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey key)
        throws ConnectionException
    {
        super.connect(key.getUsername(), key.getPassword(), key.getSecurityToken(), key.getUrl(), key.getSessionId(), key.getServiceEndpoint());
    }

    @Override
    public void disconnect() {
        super.destroySession();
    }

    /**
     * The session id doubles as the connection id.
     */
    @Override
    public String connectionId() {
        return super.getSessionId();
    }

    /**
     * The super qualifier is needed; without it this override would call itself.
     */
    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

}
