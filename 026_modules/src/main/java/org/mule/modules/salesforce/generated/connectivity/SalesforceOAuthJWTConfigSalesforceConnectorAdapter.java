/*
 * Exposes SalesforceOAuthJWTConfig through the connection-management and testable-connection
 * interfaces by extending it and delegating each method to the superclass. A JWT bearer connection
 * key supplies consumer key, key store, store password, principal, token endpoint and the
 * session-invalidation flag, unpacked in that order for both test and connect. disconnect calls
 * destroySession, and connectionId and isConnected read inherited state, so the adapter and its
 * strategy are one object with one state.
 */
package org.mule.modules.salesforce.generated.connectivity;

import org.mule.api.ConnectionException;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter;
import org.mule.devkit._3._9._5.internal.connection.management.TestableConnection;
import org.mule.modules.salesforce.config.SalesforceOAuthJWTConfig;

@SuppressWarnings("all")
public class SalesforceOAuthJWTConfigSalesforceConnectorAdapter
    extends SalesforceOAuthJWTConfig
    implements MuleContextAware, ConnectionManagementConnectionAdapter<SalesforceOAuthJWTConfig, ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey>, TestableConnection<ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey>
{


    @Override
    public SalesforceOAuthJWTConfig getStrategy() {
        // Returns the adapter itself, so the strategy and the connection share the same fields.
        return this;
    }

    @Override
    public void setMuleContext(MuleContext context) {
        // Only forwards the context to the inherited setter.
        super.setMuleContext(context);
    }

    @Override
    public void test(ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey connectionKey)
        throws ConnectionException
    {
        // Validates with the same six values, in the same order, that connect passes, so a test
        // checks exactly what a later connect would use.
        super.validateConfiguration(
            connectionKey.getConsumerKey(),
            connectionKey.getKeyStore(),
            connectionKey.getStorePassword(),
            connectionKey.getPrincipal(),
            connectionKey.getTokenEndpoint(),
            connectionKey.getDisableSessionInvalidation());
    }

    @Override
    public void connect(ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey connectionKey)
        throws ConnectionException
    {
        super.connect(
            connectionKey.getConsumerKey(),
            connectionKey.getKeyStore(),
            connectionKey.getStorePassword(),
            connectionKey.getPrincipal(),
            connectionKey.getTokenEndpoint(),
            connectionKey.getDisableSessionInvalidation());
    }

    @Override
    public void disconnect() {
        // Ends the session through the inherited destroySession; no extra state is reset here.
        super.destroySession();
    }

    @Override
    public String connectionId() {
        // The connection is identified by its current session id, taken from the superclass.
        return super.getSessionId();
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

}
