/*
 * Holds the seven settings of an OAuth username-password connection as a mutable value object
 * whose equality covers all of them. The constructor fills every field and each setter replaces
 * one. hashCode reads only consumerKey, while equals compares all seven, so two keys that differ
 * only in password are unequal but still share a hash bucket.
 */
package org.mule.modules.salesforce.generated.connectivity;

import java.util.Objects;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionKey;

@SuppressWarnings("all")
public class ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey
    implements ConnectionManagementConnectionKey
{

    private String consumerKey;
    private String consumerSecret;
    private String username;
    private String password;
    private String securityToken;
    private String tokenEndpoint;
    /**
     * Compared with == in equals, so false and true are simply two distinct key values, with no
     * null case as the String fields have.
     */
    private boolean disableSessionInvalidation;

    /**
     * Stores the arguments exactly as given, with no null checks, so any String field may be null;
     * equals treats two nulls in the same field as a match.
     */
    public ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey(String consumerKey, String consumerSecret, String username, String password, String securityToken, String tokenEndpoint, boolean disableSessionInvalidation) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.username = username;
        this.password = password;
        this.securityToken = securityToken;
        this.tokenEndpoint = tokenEndpoint;
        this.disableSessionInvalidation = disableSessionInvalidation;
    }

    public void setSecurityToken(String value) {
        this.securityToken = value;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setConsumerSecret(String value) {
        this.consumerSecret = value;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setTokenEndpoint(String value) {
        this.tokenEndpoint = value;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getPassword() {
        return password;
    }

    public void setConsumerKey(String value) {
        this.consumerKey = value;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setDisableSessionInvalidation(boolean value) {
        this.disableSessionInvalidation = value;
    }

    public boolean getDisableSessionInvalidation() {
        return disableSessionInvalidation;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        // Only consumerKey feeds the hash, with 0 for null. This keeps the equals contract,
        // because keys equal under equals always share consumerKey. Keep consumerKey unchanged
        // while this key is stored in a hash-based collection, or lookups will search the wrong
        // bucket.
        int result = ((this.consumerKey!= null)?this.consumerKey.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference returns true before any field is read.
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so null input returns false here; a subclass instance
        // passes this check.
        if (!(o instanceof ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey)) {
            return false;
        }
        ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey that = ((ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey) o);
        // consumerKey is compared by hand with null matching only null; for example, null against
        // "abc" returns false at the else branch.
        if (this.consumerKey!= null) {
            if (!this.consumerKey.equals(that.consumerKey)) {
                return false;
            }
        } else {
            if (that.consumerKey!= null) {
                return false;
            }
        }
        // The other six fields must all match. Objects.equals counts two nulls as equal, and the
        // boolean is compared directly, so keys identical except for disableSessionInvalidation
        // true versus false are unequal.
        return Objects.equals(this.consumerSecret, that.consumerSecret) && Objects.equals(this.username, that.username) && Objects.equals(this.password, that.password) && Objects.equals(this.securityToken, that.securityToken) && Objects.equals(this.tokenEndpoint, that.tokenEndpoint) && (this.disableSessionInvalidation == that.disableSessionInvalidation);
    }

}
