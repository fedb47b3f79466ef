/*
 * Adapts SalesforceBasicAuthConfig to the connection-management and testable-connection interfaces
 * by subclassing it and forwarding every call to inherited methods. test and connect unpack the
 * same six fields of a ConnectionManagementConfigSalesforceConnectorConnectionKey in the same
 * order, passing them to validateConfiguration or connect. disconnect goes through destroySession,
 * and connectionId reports the inherited session id, so all of these calls share the one config
 * state the adapter inherits.
 */
package org.mule.modules.salesforce.generated.connectivity;

import org.mule.api.ConnectionException;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter;
import org.mule.devkit._3._9._5.internal.connection.management.TestableConnection;
import org.mule.modules.salesforce.config.SalesforceBasicAuthConfig;

@SuppressWarnings("all")
public class SalesforceBasicAuthConfigSalesforceConnectorAdapter
    extends SalesforceBasicAuthConfig
    implements MuleContextAware, ConnectionManagementConnectionAdapter<SalesforceBasicAuthConfig,
            ConnectionManagementConfigSalesforceConnectorConnectionKey>, TestableConnection<ConnectionManagementConfigSalesforceConnectorConnectionKey>
{


    @Override
    public SalesforceBasicAuthConfig getStrategy() {
        // Returns this object rather than a new instance, so strategy callers and the adapter
        // share one state.
        return this;
    }

    @Override
    public void setMuleContext(MuleContext context) {
        // Only forwards to the superclass, so MuleContextAware gets the inherited handling
        // unchanged.
        super.setMuleContext(context);
    }

    @Override
    public void test(ConnectionManagementConfigSalesforceConnectorConnectionKey connectionKey)
        throws ConnectionException
    {
        // The argument order must follow validateConfiguration's parameters and matches connect
        // below; a new key field has to be passed in both places.
        super.validateConfiguration(
            connectionKey.getUsername(),
            connectionKey.getPassword(),
            connectionKey.getSecurityToken(),
            connectionKey.getUrl(),
            connectionKey.getSessionId(),
            connectionKey.getServiceEndpoint());
    }

    @Override
    public void connect(ConnectionManagementConfigSalesforceConnectorConnectionKey connectionKey)
        throws ConnectionException
    {
        super.connect(
            connectionKey.getUsername(),
            connectionKey.getPassword(),
            connectionKey.getSecurityToken(),
            connectionKey.getUrl(),
            connectionKey.getSessionId(),
            connectionKey.getServiceEndpoint());
    }

    @Override
    public void disconnect() {
        super.destroySession();
    }

    @Override
    public String connectionId() {
        // The session id is used as the connection id, so the value comes from whatever session
        // the inherited config holds at the time.
        return super.getSessionId();
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

}
