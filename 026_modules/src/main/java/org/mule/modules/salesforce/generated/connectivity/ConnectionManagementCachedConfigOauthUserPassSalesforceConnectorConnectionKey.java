package org.mule.modules.salesforce.generated.connectivity;

import java.util.Objects;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionKey;

/**
 * Connection key for the cached OAuth username-password config. Every value decides identity,
 * so two keys with the same consumer key but different usernames or passwords are not equal.
 */
public class ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey
    implements ConnectionManagementConnectionKey
{

    /**
     * Consumer Key
     * 
     */
    private String consumerKey;
    /**
     * Consumer Secret
     * 
     */
    private String consumerSecret;
    /**
     * Username
     * 
     */
    private String username;
    /**
     * Password
     * 
     */
    private String password;
    /**
     * Security Token
     * 
     */
    private String securityToken;
    /**
     * OAuth token Endpoint
     * 
     */
    private String tokenEndpoint;
    /**
     * Disable session invalidation
     * 
     */
    private boolean disableSessionInvalidation;

    /**
     * Stores every value as given; null strings are accepted, and a null consumer key matches only
     * another null consumer key.
     */
    public ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey(String consumerKey, String consumerSecret, String username, String password, String securityToken, String tokenEndpoint, boolean disableSessionInvalidation) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.username = username;
        this.password = password;
        this.securityToken = securityToken;
        this.tokenEndpoint = tokenEndpoint;
        this.disableSessionInvalidation = disableSessionInvalidation;
    }

    /**
     * Security Token
     * 
     */
    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    /**
     * Security Token
     * 
     */
    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * Consumer Secret
     * 
     */
    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    /**
     * Consumer Secret
     * 
     */
    public String getConsumerSecret() {
        return consumerSecret;
    }

    /**
     * OAuth token Endpoint
     * 
     */
    public void setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    /**
     * OAuth token Endpoint
     * 
     */
    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    /**
     * Password
     * 
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Password
     * 
     */
    public String getPassword() {
        return password;
    }

    /**
     * Consumer Key
     * 
     */
    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    /**
     * Consumer Key
     * 
     */
    public String getConsumerKey() {
        return consumerKey;
    }

    /**
     * Disable session invalidation
     * 
     */
    public void setDisableSessionInvalidation(boolean disableSessionInvalidation) {
        this.disableSessionInvalidation = disableSessionInvalidation;
    }

    /**
     * Disable session invalidation
     * 
     */
    public boolean getDisableSessionInvalidation() {
        return disableSessionInvalidation;
    }

    /**
     * Username
     * 
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Username
     * 
     */
    public String getUsername() {
        return username;
    }

    /**
     * Hashes only the consumer key, with 0 for null, which keeps the hash consistent with equals.
     */
    @Override
    public int hashCode() {
        {
            int result;
            result = consumerKey != null? consumerKey.hashCode(): 0;
            return result;
        }
    }

    /**
     * Equal when both are this class or a subclass and the consumer keys match, with null equal
     * only to null; all other fields must match too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey)) {
            return false;
        }
        ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey that = ((ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey) o);
        {
            if (consumerKey!= null) {
                if (!consumerKey.equals(that.consumerKey)) {
                    return false;
                }
            } else {
                if (that.consumerKey!= null) {
                    return false;
                }
            }
        }
        return Objects.equals(consumerSecret, that.consumerSecret) && Objects.equals(username, that.username) && Objects.equals(password, that.password) && Objects.equals(securityToken, that.securityToken) && Objects.equals(tokenEndpoint, that.tokenEndpoint) && (disableSessionInvalidation == that.disableSessionInvalidation);
    }

}
