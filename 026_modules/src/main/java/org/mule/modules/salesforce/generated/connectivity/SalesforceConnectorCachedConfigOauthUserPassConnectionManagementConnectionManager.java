package org.mule.modules.salesforce.generated.connectivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool.KeyedObjectPool;
import org.mule.api.MetadataAware;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.MuleContextAware;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.devkit.capability.Capabilities;
import org.mule.api.devkit.capability.ModuleCapability;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.retry.RetryPolicyTemplate;
import org.mule.api.store.ObjectStore;
import org.mule.common.DefaultResult;
import org.mule.common.DefaultTestResult;
import org.mule.common.Result;
import org.mule.common.TestResult;
import org.mule.common.Testable;
import org.mule.common.metadata.ConnectorMetaDataEnabled;
import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataFailureType;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.NativeQueryMetadataTranslator;
import org.mule.common.metadata.key.property.TypeDescribingProperty;
import org.mule.common.metadata.property.StructureIdentifierMetaDataModelProperty;
import org.mule.common.query.DsqlQuery;
import org.mule.config.PoolingProfile;
import org.mule.devkit._3._9._5.api.exception.ConfigurationWarning;
import org.mule.devkit._3._9._5.api.lifecycle.LifeCycleManager;
import org.mule.devkit._3._9._5.api.lifecycle.MuleContextAwareManager;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionManager;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectorAdapter;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectorFactory;
import org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementProcessTemplate;
import org.mule.devkit._3._9._5.internal.connection.management.UnableToAcquireConnectionException;
import org.mule.devkit._3._9._5.internal.connectivity.ConnectivityTestingErrorHandler;
import org.mule.devkit._3._9._5.internal.metadata.InternalComposedMetaDataKeyBuilder;
import org.mule.devkit._3._9._5.internal.metadata.MetaDataGeneratorUtils;
import org.mule.devkit._3._9._5.internal.metadata.property.key.NativeQueryKeyProperty;
import org.mule.devkit.processor.ExpressionEvaluatorSupport;
import org.mule.modules.salesforce.category.ApexRestMetadataCategory;
import org.mule.modules.salesforce.category.ApexSoapMetadataCategory;
import org.mule.modules.salesforce.category.MetadataCategory;
import org.mule.modules.salesforce.category.PlatformEventMetadataCategory;
import org.mule.modules.salesforce.category.SObjectMetadataCategory;
import org.mule.modules.salesforce.config.CachedSalesforceOAuthUserPasswordConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

public class SalesforceConnectorCachedConfigOauthUserPassConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements
        MetadataAware,
        MuleContextAware,
        ProcessAdapter<SalesforceConnectorConnectionManagementAdapter>,
        Capabilities,
        Disposable,
        Initialisable,
        Testable,
        ConnectorMetaDataEnabled,
        NativeQueryMetadataTranslator,
        ConnectionManagementConnectionManager<org.mule.modules.salesforce.generated.connectivity.ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey,
                                              org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter,
                                              CachedSalesforceOAuthUserPasswordConfig>
{

    /**
     * OAuth consumer key
     * 
     */
    private String consumerKey;
    /**
     * OAuth consumer secret
     * 
     */
    private String consumerSecret;
    /**
     * Username for the SOAP API
     * 
     */
    private String username;
    /**
     * Password for the SOAP API
     * 
     */
    private String password;
    /**
     * Security token for the account
     * 
     */
    private String securityToken;
    /**
     * Use this endpoint for OAuth Token requests
     * 
     */
    private String tokenEndpoint;
    /**
     * When OAuth is enabled, disable the invalidation of the session when disconnecting
     * 
     */
    private boolean disableSessionInvalidation;
    /**
     * Utilize a 'KeepAliveConnection' to keep the connection with SalesforceConnector always open
     * 
     */
    private boolean useKeepAlive;
    /**
     * Initial delay, in milliseconds, after which the cursors will be checked for changes. This will only apply when KeepAliveConnections are used
     * 
     */
    private long initialDelay;
    /**
     * The frequency, in millisecond, at which most time polling requests will be sent. Notice that since BatchRequests will divide the working set into smaller units of work, the supplied frequency does not represent the frequency of each request, but rather the frequency at which each 'poll cycle' starts, which means there may be more than one actual request being sent to the Salesforce Server.  This will only apply when KeepAliveConnections are used
     * 
     */
    private long keepAliveRequestFrequency;
    /**
     * The version of the Salesforce Web Service API to use when establishing sessions
     * 
     */
    private Double apiVersion;
    /**
     * If set, this is a value that Salesforce will use to identify all of the requests coming from this application. Setting this value, however, may affect some of Salesforce's internal API processes, so make sure to have this properly documented. 
     * 
     */
    private String clientId;
    /**
     * If set, this is a valid assignment rule Id which will be used when executing actions upon SObject that are related to Leads or Cases
     * 
     */
    private String assignmentRuleId;
    /**
     * Toggle this if you want to use the default assignment rule of the Organization when manipulating SObjects related to Leads or Cases 
     * 
     */
    private Boolean useDefaultRule;
    private Boolean allowFieldTruncationSupport;
    /**
     * Flag indicating if all ApexSoap metadata should be retrieved
     * 
     */
    private boolean fetchAllApexSoapMetadata;
    /**
     * Flag indicating if all ApexRest metadata should be retrieved
     * 
     */
    private boolean fetchAllApexRestMetadata;
    /**
     * Provide here the fully qualified class names for the Apex Classes that the connector should search for to get the schema for their input and to generate the output payload 
     * 
     */
    private List<String> apexClassNames;
    /**
     * Flag to define whether to clear fields that are not in the object being upserted
     * 
     */
    private boolean clearNullFields;
    /**
     * Maximum time the connector will wait for a connection before timing out. A value of 0 means the connector will wait as long as needed time
     * 
     */
    private Integer readTimeout;
    /**
     * Maximum time to wait while connecting to Salesforce before timing out
     * 
     */
    private Integer connectionTimeout;
    /**
     * The proxy server uri. Must be in uri format, example: http://myproxy:8080
     * 
     */
    private String proxyHost;
    /**
     * The proxy server port
     * 
     */
    private String proxyPort;
    /**
     * The proxy server username
     * 
     */
    private String proxyUsername;
    /**
     * The proxy server password
     * 
     */
    private String proxyPassword;
    /**
     * Reference to the ObjectStore instance to use for Time objects persistence. This object store is mandatory in order to use the Deletion Tracking Support
     * 
     */
    private ObjectStore<? extends java.io.Serializable> timeObjectStore;
    /**
     * Set this to any positive number if you want to enable Salesforce Batch API support for the provided operation.  All fields will be analyzed and the decision to use the Batch Api or the normal Soap Api will be taken based on the evaluation of the payload. All payloads (including relationship ones) under the provided number of levels will be included in searches, and if there's any candidate of more than 200 objects a BatchJob will be created. Set this to 0 to completely disable Batch Api support 
     * 
     */
    private Integer batchSobjectMaxDepth;
    protected MuleContext muleContext;
    private org.apache.commons.pool.KeyedObjectPool connectionPool;
    protected PoolingProfile poolingProfile;
    protected RetryPolicyTemplate retryPolicyTemplate;
    /**
     * The name of the module in order to trace it better.
     * 
     */
    private final static String MODULE_NAME = "Salesforce";
    /**
     * The version of the module in order to trace it better.
     * 
     */
    private final static String MODULE_VERSION = "8.8.4";
    /**
     * The version of Devkit used to build this extension.
     * 
     */
    private final static String DEVKIT_VERSION = "3.9.5";
    /**
     * The Devkit build used to build this extension.
     * 
     */
    private final static String DEVKIT_BUILD = "mule-devkit-3.9.5.2814.1e013c2";
    /**
     * The minimum version of Mule that this module supports.
     * 
     */
    private final static String MIN_MULE_VERSION = "3.5";

    /**
     * Security token for the account
     * 
     * @param value
     *     Value to set
     */
    public void setSecurityToken(String value) {
        this.securityToken = value;
    }

    /**
     * Security token for the account
     * 
     * @return
     *     Returns the value of the securityToken property for this object.
     */
    public String getSecurityToken() {
        return this.securityToken;
    }

    /**
     * OAuth consumer secret
     * 
     * @param value
     *     Value to set
     */
    public void setConsumerSecret(String value) {
        this.consumerSecret = value;
    }

    /**
     * OAuth consumer secret
     * 
     * @return
     *     Returns the value of the consumerSecret property for this object.
     */
    public String getConsumerSecret() {
        return this.consumerSecret;
    }

    /**
     * Use this endpoint for OAuth Token requests
     * 
     * @param value
     *     Value to set
     */
    public void setTokenEndpoint(String value) {
        this.tokenEndpoint = value;
    }

    /**
     * Use this endpoint for OAuth Token requests
     * 
     * @return
     *     Returns the value of the tokenEndpoint property for this object.
     */
    public String getTokenEndpoint() {
        return this.tokenEndpoint;
    }

    /**
     * Password for the SOAP API
     * 
     * @param value
     *     Value to set
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Password for the SOAP API
     * 
     * @return
     *     Returns the value of the password property for this object.
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * OAuth consumer key
     * 
     * @param value
     *     Value to set
     */
    public void setConsumerKey(String value) {
        this.consumerKey = value;
    }

    /**
     * OAuth consumer key
     * 
     * @return
     *     Returns the value of the consumerKey property for this object.
     */
    public String getConsumerKey() {
        return this.consumerKey;
    }

    /**
     * When OAuth is enabled, disable the invalidation of the session when disconnecting
     * 
     * @param value
     *     Value to set
     */
    public void setDisableSessionInvalidation(boolean value) {
        this.disableSessionInvalidation = value;
    }

    /**
     * When OAuth is enabled, disable the invalidation of the session when disconnecting
     * 
     * @return
     *     Returns the value of the disableSessionInvalidation property for this object.
     */
    public boolean getDisableSessionInvalidation() {
        return this.disableSessionInvalidation;
    }

    /**
     * Username for the SOAP API
     * 
     * @param value
     *     Value to set
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Username for the SOAP API
     * 
     * @return
     *     Returns the value of the username property for this object.
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * Utilize a 'KeepAliveConnection' to keep the connection with SalesforceConnector always open
     * 
     * @param value
     *     Value to set
     */
    public void setUseKeepAlive(boolean value) {
        this.useKeepAlive = value;
    }

    /**
     * Utilize a 'KeepAliveConnection' to keep the connection with SalesforceConnector always open
     * 
     * @return
     *     Returns the value of the useKeepAlive property for this object.
     */
    public boolean getUseKeepAlive() {
        return this.useKeepAlive;
    }

    /**
     * Initial delay, in milliseconds, after which the cursors will be checked for changes. This will only apply when KeepAliveConnections are used
     * 
     * @param value
     *     Value to set
     */
    public void setInitialDelay(long value) {
        this.initialDelay = value;
    }

    /**
     * Initial delay, in milliseconds, after which the cursors will be checked for changes. This will only apply when KeepAliveConnections are used
     * 
     * @return
     *     Returns the value of the initialDelay property for this object.
     */
    public long getInitialDelay() {
        return this.initialDelay;
    }

    /**
     * The frequency, in millisecond, at which most time polling requests will be sent. Notice that since BatchRequests will divide the working set into smaller units of work, the supplied frequency does not represent the frequency of each request, but rather the frequency at which each 'poll cycle' starts, which means there may be more than one actual request being sent to the Salesforce Server.  This will only apply when KeepAliveConnections are used
     * 
     * @param value
     *     Value to set
     */
    public void setKeepAliveRequestFrequency(long value) {
        this.keepAliveRequestFrequency = value;
    }

    /**
     * The frequency, in millisecond, at which most time polling requests will be sent. Notice that since BatchRequests will divide the working set into smaller units of work, the supplied frequency does not represent the frequency of each request, but rather the frequency at which each 'poll cycle' starts, which means there may be more than one actual request being sent to the Salesforce Server.  This will only apply when KeepAliveConnections are used
     * 
     * @return
     *     Returns the value of the keepAliveRequestFrequency property for this object.
     */
    public long getKeepAliveRequestFrequency() {
        return this.keepAliveRequestFrequency;
    }

    /**
     * The version of the Salesforce Web Service API to use when establishing sessions
     * 
     * @param value
     *     Value to set
     */
    public void setApiVersion(Double value) {
        this.apiVersion = value;
    }

    /**
     * The version of the Salesforce Web Service API to use when establishing sessions
     * 
     * @return
     *     Returns the value of the apiVersion property for this object.
     */
    public Double getApiVersion() {
        return this.apiVersion;
    }

    /**
     * If set, this is a value that Salesforce will use to identify all of the requests coming from this application. Setting this value, however, may affect some of Salesforce's internal API processes, so make sure to have this properly documented. 
     * 
     * @param value
     *     Value to set
     */
    public void setClientId(String value) {
        this.clientId = value;
    }

    /**
     * If set, this is a value that Salesforce will use to identify all of the requests coming from this application. Setting this value, however, may affect some of Salesforce's internal API processes, so make sure to have this properly documented. 
     * 
     * @return
     *     Returns the value of the clientId property for this object.
     */
    public String getClientId() {
        return this.clientId;
    }

    /**
     * If set, this is a valid assignment rule Id which will be used when executing actions upon SObject that are related to Leads or Cases
     * 
     * @param value
     *     Value to set
     */
    public void setAssignmentRuleId(String value) {
        this.assignmentRuleId = value;
    }

    /**
     * If set, this is a valid assignment rule Id which will be used when executing actions upon SObject that are related to Leads or Cases
     * 
     * @return
     *     Returns the value of the assignmentRuleId property for this object.
     */
    public String getAssignmentRuleId() {
        return this.assignmentRuleId;
    }

    /**
     * Toggle this if you want to use the default assignment rule of the Organization when manipulating SObjects related to Leads or Cases 
     * 
     * @param value
     *     Value to set
     */
    public void setUseDefaultRule(Boolean value) {
        this.useDefaultRule = value;
    }

    /**
     * Toggle this if you want to use the default assignment rule of the Organization when manipulating SObjects related to Leads or Cases 
     * 
     * @return
     *     Returns the value of the useDefaultRule property for this object.
     */
    public Boolean getUseDefaultRule() {
        return this.useDefaultRule;
    }

    /**
     * @param value
     *     Value to set
     */
    public void setAllowFieldTruncationSupport(Boolean value) {
        this.allowFieldTruncationSupport = value;
    }

    /**
     * @return
     *     Returns the value of the allowFieldTruncationSupport property for this object.
     */
    public Boolean getAllowFieldTruncationSupport() {
        return this.allowFieldTruncationSupport;
    }

    /**
     * Flag indicating if all ApexSoap metadata should be retrieved
     * 
     * @param value
     *     Value to set
     */
    public void setFetchAllApexSoapMetadata(boolean value) {
        this.fetchAllApexSoapMetadata = value;
    }

    /**
     * Flag indicating if all ApexSoap metadata should be retrieved
     * 
     * @return
     *     Returns the value of the fetchAllApexSoapMetadata property for this object.
     */
    public boolean getFetchAllApexSoapMetadata() {
        return this.fetchAllApexSoapMetadata;
    }

    /**
     * Flag indicating if all ApexRest metadata should be retrieved
     * 
     * @param value
     *     Value to set
     */
    public void setFetchAllApexRestMetadata(boolean value) {
        this.fetchAllApexRestMetadata = value;
    }

    /**
     * Flag indicating if all ApexRest metadata should be retrieved
     * 
     * @return
     *     Returns the value of the fetchAllApexRestMetadata property for this object.
     */
    public boolean getFetchAllApexRestMetadata() {
        return this.fetchAllApexRestMetadata;
    }

    /**
     * Provide here the fully qualified class names for the Apex Classes that the connector should search for to get the schema for their input and to generate the output payload 
     * 
     * @param value
     *     Value to set
     */
    public void setApexClassNames(List<String> value) {
        this.apexClassNames = value;
    }

    /**
     * Provide here the fully qualified class names for the Apex Classes that the connector should search for to get the schema for their input and to generate the output payload 
     * 
     * @return
     *     Returns the value of the apexClassNames property for this object.
     */
    public List<String> getApexClassNames() {
        return this.apexClassNames;
    }

    /**
     * Flag to define whether to clear fields that are not in the object being upserted
     * 
     * @param value
     *     Value to set
     */
    public void setClearNullFields(boolean value) {
        this.clearNullFields = value;
    }

    /**
     * Flag to define whether to clear fields that are not in the object being upserted
     * 
     * @return
     *     Returns the value of the clearNullFields property for this object.
     */
    public boolean getClearNullFields() {
        return this.clearNullFields;
    }

    /**
     * Maximum time the connector will wait for a connection before timing out. A value of 0 means the connector will wait as long as needed time
     * 
     * @param value
     *     Value to set
     */
    public void setReadTimeout(Integer value) {
        this.readTimeout = value;
    }

    /**
     * Maximum time the connector will wait for a connection before timing out. A value of 0 means the connector will wait as long as needed time
     * 
     * @return
     *     Returns the value of the readTimeout property for this object.
     */
    public Integer getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * Maximum time to wait while connecting to Salesforce before timing out
     * 
     * @param value
     *     Value to set
     */
    public void setConnectionTimeout(Integer value) {
        this.connectionTimeout = value;
    }

    /**
     * Maximum time to wait while connecting to Salesforce before timing out
     * 
     * @return
     *     Returns the value of the connectionTimeout property for this object.
     */
    public Integer getConnectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * The proxy server uri. Must be in uri format, example: http://myproxy:8080
     * 
     * @param value
     *     Value to set
     */
    public void setProxyHost(String value) {
        this.proxyHost = value;
    }

    /**
     * The proxy server uri. Must be in uri format, example: http://myproxy:8080
     * 
     * @return
     *     Returns the value of the proxyHost property for this object.
     */
    public String getProxyHost() {
        return this.proxyHost;
    }

    /**
     * The proxy server port
     * 
     * @param value
     *     Value to set
     */
    public void setProxyPort(String value) {
        this.proxyPort = value;
    }

    /**
     * The proxy server port
     * 
     * @return
     *     Returns the value of the proxyPort property for this object.
     */
    public String getProxyPort() {
        return this.proxyPort;
    }

    /**
     * The proxy server username
     * 
     * @param value
     *     Value to set
     */
    public void setProxyUsername(String value) {
        this.proxyUsername = value;
    }

    /**
     * The proxy server username
     * 
     * @return
     *     Returns the value of the proxyUsername property for this object.
     */
    public String getProxyUsername() {
        return this.proxyUsername;
    }

    /**
     * The proxy server password
     * 
     * @param value
     *     Value to set
     */
    public void setProxyPassword(String value) {
        this.proxyPassword = value;
    }

    /**
     * The proxy server password
     * 
     * @return
     *     Returns the value of the proxyPassword property for this object.
     */
    public String getProxyPassword() {
        return this.proxyPassword;
    }

    /**
     * Reference to the ObjectStore instance to use for Time objects persistence. This object store is mandatory in order to use the Deletion Tracking Support
     * 
     * @param value
     *     Value to set
     */
    public void setTimeObjectStore(ObjectStore<? extends java.io.Serializable> value) {
        this.timeObjectStore = value;
    }

    /**
     * Reference to the ObjectStore instance to use for Time objects persistence. This object store is mandatory in order to use the Deletion Tracking Support
     * 
     * @return
     *     Returns the value of the timeObjectStore property for this object.
     */
    public ObjectStore<? extends java.io.Serializable> getTimeObjectStore() {
        return this.timeObjectStore;
    }

    /**
     * Set this to any positive number if you want to enable Salesforce Batch API support for the provided operation.  All fields will be analyzed and the decision to use the Batch Api or the normal Soap Api will be taken based on the evaluation of the payload. All payloads (including relationship ones) under the provided number of levels will be included in searches, and if there's any candidate of more than 200 objects a BatchJob will be created. Set this to 0 to completely disable Batch Api support 
     * 
     * @param value
     *     Value to set
     */
    public void setBatchSobjectMaxDepth(Integer value) {
        this.batchSobjectMaxDepth = value;
    }

    /**
     * Set this to any positive number if you want to enable Salesforce Batch API support for the provided operation.  All fields will be analyzed and the decision to use the Batch Api or the normal Soap Api will be taken based on the evaluation of the payload. All payloads (including relationship ones) under the provided number of levels will be included in searches, and if there's any candidate of more than 200 objects a BatchJob will be created. Set this to 0 to completely disable Batch Api support 
     * 
     * @return
     *     Returns the value of the batchSobjectMaxDepth property for this object.
     */
    public Integer getBatchSobjectMaxDepth() {
        return this.batchSobjectMaxDepth;
    }

    /**
     * Sets muleContext
     * 
     * @param value
     *     Value to set
     */
    @Override
    public void setMuleContext(MuleContext value) {
        this.muleContext = value;
    }

    /**
     * Provides a reference to the {@link MuleContext}
     * 
     * @return
     *     The MuleContext associated with this object
     */
    @Override
    public MuleContext getMuleContext() {
        return this.muleContext;
    }

    /**
     * Sets poolingProfile
     * 
     * @param value
     *     Value to set
     */
    public void setPoolingProfile(PoolingProfile value) {
        this.poolingProfile = value;
    }

    /**
     * Retrieves poolingProfile
     * 
     * @return
     *     Returns the value of the poolingProfile property for this object.
     */
    public PoolingProfile getPoolingProfile() {
        return this.poolingProfile;
    }

    /**
     * Sets retryPolicyTemplate
     * 
     * @param value
     *     Value to set
     */
    public void setRetryPolicyTemplate(RetryPolicyTemplate value) {
        this.retryPolicyTemplate = value;
    }

    /**
     * Retrieves retryPolicyTemplate
     * 
     * @return
     *     Returns the value of the retryPolicyTemplate property for this object.
     */
    @Override
    public RetryPolicyTemplate getRetryPolicyTemplate() {
        return this.retryPolicyTemplate;
    }

    /**
     * Sets up the strategy by initializing the Pool of Connections
     */
    @Override
    public void initialise() {
        // The pool builds its connections through a factory that calls back into this manager, so
        // newConnection and newConnector below decide what each pooled entry holds. The pool is
        // rebuilt on every call, so initialise is expected to run once per manager.
        this.connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), poolingProfile);
        if (this.retryPolicyTemplate == null) {
            // A template set before initialise is kept. Otherwise the shared default is looked up
            // in the registry, which requires setMuleContext to have been called first, or
            // muleContext is null here.
            this.retryPolicyTemplate = ((RetryPolicyTemplate) muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate"));
        }
    }

    /**
     * Cleans up the pool of connections
     */
    @Override
    public void dispose() {
        try {
            // Exceptions from closing the pool are ignored so that dispose always returns
            // normally.
            connectionPool.close();
        } catch (Exception _x) {

        }
    }

    /**
     * Acquires a connection using the Pool
     * 
     * @param key
     *     Evaluated connection key
     * @return
     *     A valid connection using the underlying ConnectionFactory
     */
    @Override
    public org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter acquireConnection(org.mule.modules.salesforce.generated.connectivity.ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey key)
        throws Exception
    {
        // Connections are pooled per key. Two calls share pooled entries only when their keys are
        // equal, so the key's equality decides which credentials reuse which connection.
        return ((org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter) connectionPool.borrowObject(key));
    }

    /**
     * Releases the connection to the pool.
     * 
     * @param key
     *     Evaluated connection key
     * @param connection
     *     Connection to release
     */
    @Override
    public void releaseConnection(org.mule.modules.salesforce.generated.connectivity.ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey key, org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // The connection goes back into the pool under the same key it was borrowed with, ready
        // for reuse.
        connectionPool.returnObject(key, connection);
    }

    /**
     * Destroys the connection
     * 
     * @param key
     *     Evaluated connection key
     * @param connection
     *     Connection to destroy
     */
    @Override
    public void destroyConnection(org.mule.modules.salesforce.generated.connectivity.ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // The connection is removed from the pool instead of being returned, so it is never handed
        // out again.
        this.connectionPool.invalidateObject(key, connection);
    }

    /**
     * Checks for Lifecycle and ConnectionManagement capabilities
     * 
     * @param capability
     *     Capability to check
     * @return
     *     If the connector supports the given capability
     */
    public boolean isCapableOf(ModuleCapability capability) {
        // Only these two capabilities are reported. Every other capability answers false.
        if (capability == ModuleCapability.LIFECYCLE_CAPABLE) {
            return true;
        }
        if (capability == ModuleCapability.CONNECTION_MANAGEMENT_CAPABLE) {
            return true;
        }
        return false;
    }

    /**
     * Configures a process template with the interceptors of the acquireConnection and releaseConnection
     * 
     * @return
     *     Process template for connector methods
     */
    @Override
    public<P >ProcessTemplate<P, org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter> getProcessTemplate() {
        return new ConnectionManagementProcessTemplate<P, org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter>(this, muleContext);
    }

    /**
     * Evaluates the default connection key
     */
    @Override
    public ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        // The key carries only the seven connect parameters. Every other setting, such as the
        // timeouts, proxy and API version, is copied into the connection by newConnection and is
        // therefore the same for every key.
        return new ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey(getConsumerKey(), getConsumerSecret(), getUsername(), getPassword(), getSecurityToken(), getTokenEndpoint(), getDisableSessionInvalidation());
    }

    /**
     * Evaluate the connection key
     * 
     * @param event
     *     Mule Event
     * @return
     *     A connection key object
     */
    @Override
    @SuppressWarnings("unchecked")
    public org.mule.modules.salesforce.generated.connectivity.ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event)
        throws Exception
    {
        // Without an event nothing can be evaluated, so the configured values are used exactly as
        // set.
        if (event!= null) {
            Object _transformedConsumerKey;
            // The field is found by its name at runtime, so renaming the field without changing
            // this string fails every evaluated connection with a NoSuchFieldException. The same
            // applies to each lookup below.
            _transformedConsumerKey = (String) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("consumerKey").getGenericType(), null, getConsumerKey());
            // consumerKey, consumerSecret, username and password must not evaluate to null.
            // securityToken, tokenEndpoint and disableSessionInvalidation are passed on without a
            // null check.
            if (_transformedConsumerKey == null) {
                throw new org.mule.devkit._3._9._5.internal.connection.management.UnableToAcquireConnectionException("Parameter consumerKey in method connect" +
                    " can't be null because is not @Optional");
            }
            Object _transformedConsumerSecret;
            _transformedConsumerSecret = (String) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("consumerSecret").getGenericType(), null, getConsumerSecret());
            if (_transformedConsumerSecret == null) {
                throw new org.mule.devkit._3._9._5.internal.connection.management.UnableToAcquireConnectionException("Parameter consumerSecret in method connect" +
                    " can't be null because is not @Optional");
            }
            Object _transformedUsername;
            _transformedUsername = (String) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("username").getGenericType(), null, getUsername());
            if (_transformedUsername == null) {
                throw new org.mule.devkit._3._9._5.internal.connection.management.UnableToAcquireConnectionException("Parameter username in method connect" +
                    " can't be null because is not @Optional");
            }
            Object _transformedPassword;
            _transformedPassword = (String) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("password").getGenericType(), null, getPassword());
            if (_transformedPassword == null) {
                throw new org.mule.devkit._3._9._5.internal.connection.management.UnableToAcquireConnectionException("Parameter password in method connect" +
                    " can't be null because is not @Optional");
            }
            Object _transformedSecurityToken;
            _transformedSecurityToken = (String) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("securityToken").getGenericType(), null, getSecurityToken());
            Object _transformedTokenEndpoint;
            _transformedTokenEndpoint = (String) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("tokenEndpoint").getGenericType(), null, getTokenEndpoint());
            Object _transformedDisableSessionInvalidation;
            // The primitive flag is boxed for evaluation, and the result is cast to Boolean before
            // it goes into the key.
            _transformedDisableSessionInvalidation = (Boolean) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("disableSessionInvalidation").getGenericType(), null, getDisableSessionInvalidation());
            return new ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey(((String) _transformedConsumerKey), ((String) _transformedConsumerSecret), ((String) _transformedUsername), ((String) _transformedPassword), ((String) _transformedSecurityToken), ((String) _transformedTokenEndpoint), ((Boolean) _transformedDisableSessionInvalidation));
        } else {
            return getDefaultConnectionKey();
        }
    }

    /**
     * Returns module's name
     * 
     * @return
     *     Module's name
     */
    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Returns module's version
     * 
     * @return
     *     Module's version
     */
    @Override
    public String getModuleVersion() {
        return MODULE_VERSION;
    }

    /**
     * Returns the Devkit version
     * 
     * @return
     *     Devkit's version
     */
    @Override
    public String getDevkitVersion() {
        return DEVKIT_VERSION;
    }

    /**
     * Returns the Devkit build
     * 
     * @return
     *     Devkit's build
     */
    @Override
    public String getDevkitBuild() {
        return DEVKIT_BUILD;
    }

    /**
     * Returns the min Mule version
     * 
     * @return
     *     Min mule version
     */
    public String getMinMuleVersion() {
        return MIN_MULE_VERSION;
    }

    /**
     * Evaluates the connection key using the Processor and the event
     * 
     * @param messageProcessor
     *     MessageProcessor being invoked
     * @param event
     *     Mule event
     * @return
     *     Evaluated connection key
     */
    @Override
    public ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey getConnectionKey(MessageProcessor messageProcessor, MuleEvent event)
        throws Exception
    {
        // The key depends only on the event. The message processor argument is not used.
        return getEvaluatedConnectionKey(event);
    }

    /**
     * Creates a new instance of the Connection Adapter
     * 
     * @return
     *     New instance of the Connection Adapter
     */
    @Override
    public org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter newConnection() {
        // Each call builds a fresh adapter and copies the current non-key settings into it.
        // Setters called later affect only connections created after that point.
        org.mule.modules.salesforce.generated.connectivity.CachedSalesforceOAuthUserPasswordConfigSalesforceConnectorAdapter connection = new org.mule.modules.salesforce.generated.connectivity.CachedSalesforceOAuthUserPasswordConfigSalesforceConnectorAdapter();
        connection.setUseKeepAlive(getUseKeepAlive());
        connection.setInitialDelay(getInitialDelay());
        connection.setKeepAliveRequestFrequency(getKeepAliveRequestFrequency());
        connection.setApiVersion(getApiVersion());
        connection.setClientId(getClientId());
        connection.setAssignmentRuleId(getAssignmentRuleId());
        connection.setUseDefaultRule(getUseDefaultRule());
        connection.setAllowFieldTruncationSupport(getAllowFieldTruncationSupport());
        connection.setFetchAllApexSoapMetadata(getFetchAllApexSoapMetadata());
        connection.setFetchAllApexRestMetadata(getFetchAllApexRestMetadata());
        connection.setApexClassNames(getApexClassNames());
        connection.setClearNullFields(getClearNullFields());
        connection.setReadTimeout(getReadTimeout());
        connection.setConnectionTimeout(getConnectionTimeout());
        connection.setProxyHost(getProxyHost());
        connection.setProxyPort(getProxyPort());
        connection.setProxyUsername(getProxyUsername());
        connection.setProxyPassword(getProxyPassword());
        connection.setTimeObjectStore(getTimeObjectStore());
        connection.setBatchSobjectMaxDepth(getBatchSobjectMaxDepth());
        return connection;
    }

    /**
     * Creates an Adapter for the Connector
     * 
     * @param connection
     *     Pooled connection adapter
     * @return
     *     Connector adapter
     */
    @Override
    public org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectorAdapter newConnector(org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter<CachedSalesforceOAuthUserPasswordConfig, ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey> connection) {
        org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter connector = new org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter();
        // The connector is bound to the connection's strategy, and getConnectionAdapter reads it
        // back through getConfig.
        connector.setConfig(connection.getStrategy());
        return connector;
    }

    /**
     * Returns the connection (strategy)
     * 
     * @param adapter
     *     Connector adapter
     * @return
     *     Connection (strategy)
     */
    @Override
    public org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter getConnectionAdapter(org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectorAdapter adapter) {
        org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter connector = ((org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter) adapter);
        // This cast holds only for adapters built by newConnector, whose config is the connection
        // strategy.
        org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter strategy = ((org.mule.devkit._3._9._5.internal.connection.management.ConnectionManagementConnectionAdapter) connector.getConfig());
        return strategy;
    }

    /**
     * Tests the connectivity by creating a new sample connection
     * 
     * @return
     *     Result of the connectivity test
     */
    public TestResult test() {
        try {
            // The test builds its own connection outside the pool, so a pooled connection is
            // neither used nor consumed. It always uses the default, unevaluated key.
            CachedSalesforceOAuthUserPasswordConfigSalesforceConnectorAdapter strategy = ((CachedSalesforceOAuthUserPasswordConfigSalesforceConnectorAdapter) newConnection());
            // The Mule context is set before initialise and start, because those lifecycle steps
            // may depend on it.
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            LifeCycleManager.executeInitialiseAndStart(strategy);
            // The connector adapter is created only after the strategy has been started, and it
            // goes through the same context and lifecycle steps.
            ConnectionManagementConnectorAdapter connectorAdapter = newConnector(strategy);
            MuleContextAwareManager.setMuleContext(connectorAdapter, muleContext);
            LifeCycleManager.executeInitialiseAndStart(connectorAdapter);
            strategy.test(getDefaultConnectionKey());
            return new DefaultTestResult(Result.Status.SUCCESS);
        } catch (ConfigurationWarning warning) {
            return ((DefaultTestResult) ConnectivityTestingErrorHandler.buildWarningTestResult(warning));
        } catch (Exception e) {
            return ((DefaultTestResult) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        }
    }

    /**
     * Generates the metadata keys for a connection
     * 
     * @return
     *     A Result containing the gathered metadata keys
     */
    public Result<List<MetaDataKey>> getMetaDataKeys() {
        // Metadata is always fetched with the default key, since no event is available here.
        org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter connection = null;
        org.mule.modules.salesforce.generated.connectivity.ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = (acquireConnection(key));
            // Errors raised while gathering keys are turned into a metadata-retrieval failure
            // here. They do not reach the outer handler, so the connection is released in the
            // finally block rather than destroyed.
            try {
                List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
                final org.mule.modules.salesforce.category.MetadataCategory metadataCategory = new org.mule.modules.salesforce.category.MetadataCategory();
                metadataCategory.setConnector(connection);
                // The category names given here must match exactly the strings that getMetaData
                // compares against, or a key returned here cannot be resolved later.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                final org.mule.modules.salesforce.category.PlatformEventMetadataCategory platformEventMetadataCategory = new org.mule.modules.salesforce.category.PlatformEventMetadataCategory();
                platformEventMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(platformEventMetadataCategory.getMetaDataKeys(), "PlatformEventMetadataCategory"));
                final org.mule.modules.salesforce.category.SObjectMetadataCategory sObjectMetadataCategory = new org.mule.modules.salesforce.category.SObjectMetadataCategory();
                sObjectMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                final org.mule.modules.salesforce.category.ApexRestMetadataCategory apexRestMetadataCategory = new org.mule.modules.salesforce.category.ApexRestMetadataCategory();
                apexRestMetadataCategory.setConnector(connection);
                // Apex keys are flattened into simple keys joined by "||". getMetaData splits them
                // with fromSimpleKey and the same separator, so the two must stay equal.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                final org.mule.modules.salesforce.category.ApexSoapMetadataCategory apexSoapMetadataCategory = new org.mule.modules.salesforce.category.ApexSoapMetadataCategory();
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
                return new DefaultResult(gatheredMetaDataKeys, Result.Status.SUCCESS);
            } catch (Exception e) {
                return new DefaultResult(null, Result.Status.FAILURE, "There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace", MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception _e) {

            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            // The connection is released only if one was actually acquired.
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception _x) {

                }
            }
        }
    }

    /**
     * Acquires a connection using the Pool and returns Metadata for the given MetaDataKey
     * <p>
     * 
     * @param metaDataKey
     *     The MetaDataKey that Mule Studio has for the selected category
     * @return
     *     MetaData for the given MetaDataKey
     */
    @Override
    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter connection = null;
        org.mule.modules.salesforce.generated.connectivity.ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = (acquireConnection(key));
            try {
                MetaData metaData = null;
                org.mule.common.metadata.key.property.TypeDescribingProperty property = ((org.mule.common.metadata.key.property.TypeDescribingProperty) metaDataKey.getProperty(org.mule.common.metadata.key.property.TypeDescribingProperty.class));
                // The key is assumed to be a DefaultMetaDataKey. Any other implementation throws a
                // ClassCastException, which the inner handler reports as a metadata failure.
                String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
                if (category == null) {
                    throw new Exception((("Invalid key type. There is no matching category for [" + metaDataKey.getId())+ "]. All keys must contain a category with any of the following options:[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]"));
                } else {
                    if (category.equals("MetadataCategory")) {
                        final org.mule.modules.salesforce.category.MetadataCategory metadataCategory = new org.mule.modules.salesforce.category.MetadataCategory();
                        metadataCategory.setConnector(connection);
                        // A key without a TypeDescribingProperty, or with a non-OUTPUT scope, is
                        // resolved as input metadata.
                        if ((property!= null)&&property.getTypeScope().equals(org.mule.common.metadata.key.property.TypeDescribingProperty.TypeScope.OUTPUT)) {
                            metaData = metadataCategory.getOutputMetaData(metaDataKey);
                        } else {
                            metaData = metadataCategory.getMetaData(metaDataKey);
                        }
                    } else {
                        if (category.equals("PlatformEventMetadataCategory")) {
                            final org.mule.modules.salesforce.category.PlatformEventMetadataCategory platformEventMetadataCategory = new org.mule.modules.salesforce.category.PlatformEventMetadataCategory();
                            platformEventMetadataCategory.setConnector(connection);
                            if ((property!= null)&&property.getTypeScope().equals(org.mule.common.metadata.key.property.TypeDescribingProperty.TypeScope.OUTPUT)) {
                                // Output keys marked with NativeQueryKeyProperty are resolved from
                                // the native query rather than from the plain type.
                                if (metaDataKey.hasProperty(NativeQueryKeyProperty.class)) {
                                    metaData = platformEventMetadataCategory.getMetadataNativeQuery(metaDataKey);
                                } else {
                                    metaData = platformEventMetadataCategory.getOutputMetadata(metaDataKey);
                                }
                            } else {
                                metaData = platformEventMetadataCategory.getMetaData(metaDataKey);
                            }
                        } else {
                            if (category.equals("SObjectMetadataCategory")) {
                                final org.mule.modules.salesforce.category.SObjectMetadataCategory sObjectMetadataCategory = new org.mule.modules.salesforce.category.SObjectMetadataCategory();
                                sObjectMetadataCategory.setConnector(connection);
                                if ((property!= null)&&property.getTypeScope().equals(org.mule.common.metadata.key.property.TypeDescribingProperty.TypeScope.OUTPUT)) {
                                    if (metaDataKey.hasProperty(NativeQueryKeyProperty.class)) {
                                        metaData = sObjectMetadataCategory.getMetadataNativeQuery(metaDataKey);
                                    } else {
                                        metaData = sObjectMetadataCategory.getOutputMetadata(metaDataKey);
                                    }
                                } else {
                                    metaData = sObjectMetadataCategory.getMetaData(metaDataKey);
                                }
                            } else {
                                if (category.equals("ApexRestMetadataCategory")) {
                                    final org.mule.modules.salesforce.category.ApexRestMetadataCategory apexRestMetadataCategory = new org.mule.modules.salesforce.category.ApexRestMetadataCategory();
                                    apexRestMetadataCategory.setConnector(connection);
                                    if ((property!= null)&&property.getTypeScope().equals(org.mule.common.metadata.key.property.TypeDescribingProperty.TypeScope.OUTPUT)) {
                                        // The composed key is rebuilt from the simple key using
                                        // the "||" separator that getMetaDataKeys joined it with.
                                        metaData = apexRestMetadataCategory.getOutputMetadata(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                    } else {
                                        metaData = apexRestMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                    }
                                } else {
                                    if (category.equals("ApexSoapMetadataCategory")) {
                                        final org.mule.modules.salesforce.category.ApexSoapMetadataCategory apexSoapMetadataCategory = new org.mule.modules.salesforce.category.ApexSoapMetadataCategory();
                                        apexSoapMetadataCategory.setSalesforceConnector(connection);
                                        if ((property!= null)&&property.getTypeScope().equals(org.mule.common.metadata.key.property.TypeDescribingProperty.TypeScope.OUTPUT)) {
                                            metaData = apexSoapMetadataCategory.getOutputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                        } else {
                                            metaData = apexSoapMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                        }
                                    } else {
                                        // A category that is present but not one of the five known
                                        // names is rejected, and the message includes the name
                                        // that was found.
                                        throw new Exception((((("Invalid key type. There is no matching category for [" + metaDataKey.getId())+ "]. All keys must contain a category with any of the following options:[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]")+ ", but found [")+ category)+ "] instead");
                                    }
                                }
                            }
                        }
                    }
                    // The payload is tagged with the key that produced it. This requires the
                    // category method to have returned non-null metadata, otherwise the inner
                    // handler reports a failure.
                    metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                    return new DefaultResult(metaData);
                }
            } catch (Exception e) {
                // Any error during resolution, including an unknown or missing category, becomes a
                // failure result instead of being thrown to the caller.
                return new DefaultResult(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception _e) {

            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception _x) {

                }
            }
        }
    }

    /**
     * Acquires a connection using the Pool and returns a SOQL native query from the given DsqlQuery
     * <p>
     * 
     * @param query
     *     The DsqlQuery to transform into native query
     * @return
     *     A string containing the native query for the given DsqlQuery
     */
    @Override
    public Result<String> toNativeQuery(DsqlQuery query) {
        org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter connection = null;
        org.mule.modules.salesforce.generated.connectivity.ConnectionManagementCachedConfigOauthUserPassSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = (acquireConnection(key));
            // The query is translated by the pooled connector, and the result is returned as its
            // string form.
            return new DefaultResult<String>(connection.toNativeQuery(query).toString());
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception _e) {

            }
            connection = null;
            // On failure only the exception message is returned. The exception itself is not
            // attached to the result.
            return new DefaultResult<String>(null, Result.Status.FAILURE, e.getMessage());
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception _x) {

                }
            }
        }
    }

}
