package org.mule.modules.salesforce.config;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectorConfig;

import java.io.IOException;

import org.mule.api.ConnectionException;
import org.mule.api.ConnectionExceptionCode;
import org.mule.modules.salesforce.exception.SalesforceException;
import org.mule.modules.salesforce.streaming.SessionControl;

/**
 * Connection with a user name, password and security token through the SOAP login of the partner
 * API, or on a session id and service endpoint that the caller already holds. The API version is
 * the last segment of the login URL (or of the service endpoint).
 */
public class SalesforceBasicAuthConfig extends AbstractConfig implements SessionControl {

    private boolean disableSessionInvalidation;
    private String[] lastConnect;

    public void setDisableSessionInvalidation(boolean disableSessionInvalidation) {
        this.disableSessionInvalidation = disableSessionInvalidation;
    }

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

    public void connect(String username, String password, String securityToken, String url, String sessionId, String serviceEndpoint) throws ConnectionException {
        lastConnect = new String[] {username, password, securityToken, url, sessionId, serviceEndpoint};
        setApiVersion(versionOf(sessionId != null && serviceEndpoint != null ? serviceEndpoint : url));
        verifyApiVersion();
        setUsername(username);
        ConnectorConfig connectorConfig = new ConnectorConfig();
        initConnectionConfig(connectorConfig);
        if (sessionId != null && serviceEndpoint != null) {
            connectorConfig.setSessionId(sessionId);
            connectorConfig.setServiceEndpoint(serviceEndpoint);
        } else {
            connectorConfig.setSessionId(null);
            connectorConfig.setUsername(username);
            connectorConfig.setPassword(securityToken != null ? password + securityToken : password);
            connectorConfig.setAuthEndpoint(url);
        }
        open(connectorConfig);
    }

    public void validateConfiguration(String username, String password, String securityToken, String url, String sessionId, String serviceEndpoint) throws ConnectionException {
        connect(username, password, securityToken, url, sessionId, serviceEndpoint);
        validateOpenSession();
    }

    public void recreateSession() throws ConnectionException {
        if (lastConnect == null) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, "Not connected yet");
        }
        destroySession();
        connect(lastConnect[0], lastConnect[1], lastConnect[2], lastConnect[3], lastConnect[4], lastConnect[5]);
    }

    /**
     * Opens the partner connection; a refused login is reported as incorrect credentials, a socket
     * failure as an unreachable org.
     */
    protected void open(ConnectorConfig connectorConfig) throws ConnectionException {
        try {
            setPartnerConnection(Connector.newConnection(connectorConfig));
        } catch (ApiFault fault) {
            throw new ConnectionException(ConnectionExceptionCode.INCORRECT_CREDENTIALS, fault.getExceptionCode().toString(), fault.getExceptionMessage(), fault);
        } catch (com.sforce.ws.ConnectionException e) {
            boolean socket = e.getCause() instanceof IOException;
            throw new ConnectionException(socket ? ConnectionExceptionCode.CANNOT_REACH : ConnectionExceptionCode.UNKNOWN, null, e.getMessage(), e);
        } catch (SalesforceException e) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, String.valueOf(e.getStatusCode()), e.getMessage(), e);
        }
    }

    protected Double versionOf(String url) throws ConnectionException {
        try {
            return Double.valueOf(url.substring(url.lastIndexOf('/') + 1));
        } catch (RuntimeException e) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, "Incorrect API version", "The URL " + url + " does not end with an API version");
        }
    }
}
