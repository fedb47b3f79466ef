/*
 * Wraps SalesforceOAuthSAMLConfig so it can serve as a managed, testable connection, subclassing
 * it and routing every interface method to an inherited one. The SAML bearer key gives consumer
 * key, key store, store password, principal, token endpoint and the session-invalidation flag, and
 * test and connect pass them in that order. disconnect delegates to destroySession, while
 * connectionId and isConnected read state held by the superclass, which all of these calls share.
 */
package org.mule.modules.salesforce.generated.connectivity;

import org.mule.api.ConnectionException;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter;
import org.mule.devkit._3._9._5.internal.connection.management.TestableConnection;
import org.mule.modules.salesforce.config.SalesforceOAuthSAMLConfig;

@SuppressWarnings("all")
public class SalesforceOAuthSAMLConfigSalesforceConnectorAdapter
    extends SalesforceOAuthSAMLConfig
    implements MuleContextAware, ConnectionManagementConnectionAdapter<SalesforceOAuthSAMLConfig, ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey>, TestableConnection<ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey>
{


    @Override
    public SalesforceOAuthSAMLConfig getStrategy() {
        // The adapter is its own strategy, so returning this exposes the same instance that
        // connect and disconnect act on.
        return this;
    }

    @Override
    public void setMuleContext(MuleContext context) {
        // Only delegates to the superclass setter, with nothing added.
        super.setMuleContext(context);
    }

    @Override
    public void test(ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey connectionKey)
        throws ConnectionException
    {
        // The six key values go to validateConfiguration in the same order that connect uses, so
        // keep the two lists in step when a key field changes.
        super.validateConfiguration(
            connectionKey.getConsumerKey(),
            connectionKey.getKeyStore(),
            connectionKey.getStorePassword(),
            connectionKey.getPrincipal(),
            connectionKey.getTokenEndpoint(),
            connectionKey.getDisableSessionInvalidation());
    }

    @Override
    public void connect(ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey connectionKey)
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
        // Session teardown is left to the inherited destroySession.
        super.destroySession();
    }

    @Override
    public String connectionId() {
        // Uses the inherited session id as the connection id.
        return super.getSessionId();
    }

    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

}
