package org.mule.modules.salesforce.generated.connectivity;

import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionKey;

/**
 * Key of a pooled basic-auth connection: the login parameters, or a session id with its service
 * endpoint. Connections with the same user name share the pool slot.
 */
@SuppressWarnings("all")
public class ConnectionManagementConfigSalesforceConnectorConnectionKey
    implements ConnectionManagementConnectionKey
{

    private String username;
    private String password;
    private String securityToken;
    private String url;
    private String sessionId;
    private String serviceEndpoint;

    public ConnectionManagementConfigSalesforceConnectorConnectionKey(String username, String password, String securityToken, String url, String sessionId, String serviceEndpoint) {
        this.username = username;
        this.password = password;
        this.securityToken = securityToken;
        this.url = url;
        this.sessionId = sessionId;
        this.serviceEndpoint = serviceEndpoint;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getPassword() {
        return password;
    }

    public void setSecurityToken(String value) {
        this.securityToken = value;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public String getUrl() {
        return url;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setServiceEndpoint(String value) {
        this.serviceEndpoint = value;
    }

    public String getServiceEndpoint() {
        return serviceEndpoint;
    }

    @Override
    public int hashCode() {
        int result = ((this.username!= null)?this.username.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConnectionManagementConfigSalesforceConnectorConnectionKey)) {
            return false;
        }
        ConnectionManagementConfigSalesforceConnectorConnectionKey that = ((ConnectionManagementConfigSalesforceConnectorConnectionKey) o);
        if (this.username!= null) {
            if (!this.username.equals(that.username)) {
                return false;
            }
        } else {
            if (that.username!= null) {
                return false;
            }
        }
        return true;
    }

}
