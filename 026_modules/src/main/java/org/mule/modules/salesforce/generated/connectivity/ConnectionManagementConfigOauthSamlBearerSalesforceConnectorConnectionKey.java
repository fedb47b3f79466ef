package org.mule.modules.salesforce.generated.connectivity;

import java.util.Objects;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionKey;

/**
 * Connection key for the uncached SAML bearer config. Its identity rests on every
 * value, so keys that differ in store, password, principal or endpoint count as different keys.
 */
public class ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey
    implements ConnectionManagementConnectionKey
{

    /**
     * Consumer Key
     * 
     */
    private String consumerKey;
    /**
     * Certificate Store
     * 
     */
    private String keyStore;
    /**
     * Certificate Password
     * 
     */
    private String storePassword;
    /**
     * Principal
     * 
     */
    private String principal;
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
    public ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey(String consumerKey, String keyStore, String storePassword, String principal, String tokenEndpoint, boolean disableSessionInvalidation) {
        this.consumerKey = consumerKey;
        this.keyStore = keyStore;
        this.storePassword = storePassword;
        this.principal = principal;
        this.tokenEndpoint = tokenEndpoint;
        this.disableSessionInvalidation = disableSessionInvalidation;
    }

    /**
     * Certificate Password
     * 
     */
    public void setStorePassword(String storePassword) {
        this.storePassword = storePassword;
    }

    /**
     * Certificate Password
     * 
     */
    public String getStorePassword() {
        return storePassword;
    }

    /**
     * Principal
     * 
     */
    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    /**
     * Principal
     * 
     */
    public String getPrincipal() {
        return principal;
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
     * Certificate Store
     * 
     */
    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Certificate Store
     * 
     */
    public String getKeyStore() {
        return keyStore;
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
        if (!(o instanceof ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey)) {
            return false;
        }
        ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey that = ((ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey) o);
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
        return Objects.equals(keyStore, that.keyStore) && Objects.equals(storePassword, that.storePassword) && Objects.equals(principal, that.principal) && Objects.equals(tokenEndpoint, that.tokenEndpoint) && (disableSessionInvalidation == that.disableSessionInvalidation);
    }

}
