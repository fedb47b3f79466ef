package org.mule.modules.salesforce;

import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.PartnerConnection;

import java.util.List;
import java.util.Map;

import org.mule.api.callback.SourceCallback;
import org.mule.modules.salesforce.apex.ApexClient;
import org.mule.modules.salesforce.exception.SalesforceException;

/**
 * What the connector needs from a connection config: its session, the clients built on it, and the
 * options that every call carries.
 */
public interface Config {

    Map<String, String> getUrls() throws SalesforceException;

    String getProxyHost();

    String getProxyPort();

    String getProxyUsername();

    String getProxyPassword();

    Integer getReadTimeout();

    Integer getConnectionTimeout();

    PartnerConnection getPartnerConnection();

    String getClientId();

    void setClientId(String clientId);

    String getAssignmentRuleId();

    void setAssignmentRuleId(String assignmentRuleId);

    Boolean getUseDefaultRule();

    void setUseDefaultRule(Boolean useDefaultRule);

    Boolean getAllowFieldTruncationSupport();

    void setAllowFieldTruncationSupport(Boolean allowFieldTruncationSupport);

    List<Subscription> getSubscriptions();

    List<String> getApexClassNames();

    void setApexClassNames(List<String> apexClassNames);

    boolean getFetchAllApexSoapMetadata();

    void setFetchAllApexSoapMetadata(boolean fetchAllApexSoapMetadata);

    boolean getFetchAllApexRestMetadata();

    void setFetchAllApexRestMetadata(boolean fetchAllApexRestMetadata);

    boolean isReadyToSubscribe();

    String getSessionId();

    /**
     * @return the API version the session speaks, for example 38.0
     */
    Double getApiVersion();

    BulkConnection getBulkConnection() throws SalesforceException;

    SalesforceBayeuxClient getBayeuxClient() throws SalesforceException;

    ApexClient getApexClient() throws SalesforceException;

    MetadataConnection getMetadataConnection() throws com.sforce.ws.ConnectionException;

    void setConnectionOptions(PartnerConnection connection);

    void subscribe(String topicName, SourceCallback callback) throws SalesforceException;
}
