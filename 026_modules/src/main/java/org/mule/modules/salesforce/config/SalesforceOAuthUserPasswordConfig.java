package org.mule.modules.salesforce.config;

import com.sforce.soap.partner.PartnerConnection;

import org.apache.http._4_4_4.shade.NameValuePair;
import org.apache.http._4_4_4.shade.message.BasicNameValuePair;
import org.mule.api.ConnectionException;
import org.mule.api.ConnectionExceptionCode;
import org.mule.modules.salesforce.exception.SalesforceException;
import org.mule.modules.salesforce.streaming.SessionControl;

/**
 * Connection through the OAuth username-password flow: the connected app's consumer key and secret
 * with the user's password and security token buy an access token at the token endpoint.
 */
public class SalesforceOAuthUserPasswordConfig extends AbstractConfig implements SessionControl {

    private boolean disableSessionInvalidation;
    private Object[] lastConnect;

    @Override
    protected boolean isDisableSessionInvalidationActive() {
        return disableSessionInvalidation;
    }

    @Override
    public String getSessionId() {
        PartnerConnection connection = getPartnerConnection();
        return connection != null ? connection.getConfig().getSessionId() : null;
    }

    public boolean isConnected() {
        return getSessionId() != null;
    }

    public void connect(String consumerKey, String consumerSecret, String username, String password, String securityToken, String tokenEndpoint, boolean disableSessionInvalidation) throws ConnectionException {
        lastConnect = new Object[] {consumerKey, consumerSecret, username, password, securityToken, tokenEndpoint, disableSessionInvalidation};
        this.disableSessionInvalidation = disableSessionInvalidation;
        verifyApiVersion();
        setUsername(username);
        NameValuePair[] grant = {
            new BasicNameValuePair("grant_type", "password"),
            new BasicNameValuePair("client_id", consumerKey),
            new BasicNameValuePair("client_secret", consumerSecret),
            new BasicNameValuePair("username", username),
            new BasicNameValuePair("password", securityToken != null ? password + securityToken : password)};
        try {
            setPartnerConnection(openOAuthSession(tokenEndpoint, grant));
        } catch (SalesforceException e) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, String.valueOf(e.getStatusCode()), e.getMessage(), e);
        }
    }

    public void validateConfiguration(String consumerKey, String consumerSecret, String username, String password, String securityToken, String tokenEndpoint, boolean disableSessionInvalidation) throws ConnectionException {
        connect(consumerKey, consumerSecret, username, password, securityToken, tokenEndpoint, disableSessionInvalidation);
        validateOpenSession();
    }

    public void recreateSession() throws ConnectionException {
        if (lastConnect == null) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, "Not connected yet");
        }
        destroySession();
        Object[] args = lastConnect;
        connect((String) args[0], (String) args[1], (String) args[2], (String) args[3], (String) args[4], (String) args[5], (Boolean) args[6]);
    }
}
