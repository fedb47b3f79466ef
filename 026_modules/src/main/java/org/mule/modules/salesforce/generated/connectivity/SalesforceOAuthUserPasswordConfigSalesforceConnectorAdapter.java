/*
 * Makes SalesforceOAuthUserPasswordConfig usable as a managed, testable connection by extending it
 * and delegating each interface method to the superclass. Its key is the OAuth username-password
 * key, whose seven fields (consumer key and secret, username, password, security token, token
 * endpoint and the session-invalidation flag) test and connect both unpack in that order.
 * disconnect calls destroySession, and connectionId returns the inherited session id, so every
 * call works on the one config state this subclass inherits.
 */
package org.mule.modules.salesforce.generated.connectivity;

import org.mule.api.ConnectionException;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter;
import org.mule.devkit._3._9._5.internal.connection.management.TestableConnection;
import org.mule.modules.salesforce.config.SalesforceOAuthUserPasswordConfig;

@SuppressWarnings("all")
public class SalesforceOAuthUserPasswordConfigSalesforceConnectorAdapter
    extends SalesforceOAuthUserPasswordConfig
    implements MuleContextAware, ConnectionManagementConnectionAdapter<SalesforceOAuthUserPasswordConfig, ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey>, TestableConnection<ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey>
{


    @Override
    public SalesforceOAuthUserPasswordConfig getStrategy() {
        // Returns this instance, so the strategy and the adapter never hold separate state.
        return this;
    }

    @Override
    public void setMuleContext(MuleContext context) {
        // Only forwards the context to the inherited setter.
        super.setMuleContext(context);
    }

    @Override
    public void test(ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey connectionKey)
        throws ConnectionException
    {
        // Passes all seven key fields in the order validateConfiguration expects, the same order
        // connect uses below. Since the key's equals compares these same seven fields, equal keys
        // always validate with identical arguments.
        super.validateConfiguration(
            connectionKey.getConsumerKey(),
            connectionKey.getConsumerSecret(),
            connectionKey.getUsername(),
            connectionKey.getPassword(),
            connectionKey.getSecurityToken(),
            connectionKey.getTokenEndpoint(),
            connectionKey.getDisableSessionInvalidation());
    }

    @Override
    public void connect(ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey connectionKey)
        throws ConnectionException
    {
        // The order of these arguments must follow the superclass connect parameters; swapping two
        // String getters would still compile but send the wrong values.
        super.connect(
            connectionKey.getConsumerKey(),
            connectionKey.getConsumerSecret(),
            connectionKey.getUsername(),
            connectionKey.getPassword(),
            connectionKey.getSecurityToken(),
            connectionKey.getTokenEndpoint(),
            connectionKey.getDisableSessionInvalidation());
    }

    @Override
    public void disconnect() {
        // Teardown is fully delegated to the inherited destroySession.
        super.destroySession();
    }

    @Override
    public String connectionId() {
        // Reports the inherited session id as this connection's identifier.
        return super.getSessionId();
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

}
