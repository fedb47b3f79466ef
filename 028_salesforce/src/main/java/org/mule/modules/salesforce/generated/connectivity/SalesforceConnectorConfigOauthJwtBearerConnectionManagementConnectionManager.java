/*
 * Manages a keyed pool of Salesforce connections configured for OAuth JWT bearer login. On top of
 * that pool it serves metadata keys, metadata, DSQL-to-native query translation and a connectivity
 * test. Configuration arrives through setters: the consumer key, keystore path and store password
 * form the pool key, and newConnection copies every other setting into each fresh connection
 * adapter. initialise must run before anything touches the pool, since it builds the pool that
 * acquireConnection, releaseConnection, destroyConnection and dispose all use. The metadata and
 * query methods borrow a connection under the default key, work through it, and then return it or
 * invalidate it.
 */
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
import org.mule.devkit._3._8._1.api.lifecycle.LifeCycleManager;
import org.mule.devkit._3._8._1.api.lifecycle.MuleContextAwareManager;
import org.mule.devkit._3._8._1.internal.connection.management.ConnectionManagementConnectionAdapter;
import org.mule.devkit._3._8._1.internal.connection.management.ConnectionManagementConnectionManager;
import org.mule.devkit._3._8._1.internal.connection.management.ConnectionManagementConnectorAdapter;
import org.mule.devkit._3._8._1.internal.connection.management.ConnectionManagementConnectorFactory;
import org.mule.devkit._3._8._1.internal.connection.management.ConnectionManagementProcessTemplate;
import org.mule.devkit._3._8._1.internal.connection.management.UnableToAcquireConnectionException;
import org.mule.devkit._3._8._1.internal.connectivity.ConnectivityTestingErrorHandler;
import org.mule.devkit._3._8._1.internal.metadata.InternalComposedMetaDataKeyBuilder;
import org.mule.devkit._3._8._1.internal.metadata.MetaDataGeneratorUtils;
import org.mule.devkit.processor.ExpressionEvaluatorSupport;
import org.mule.modules.salesforce.category.ApexRestMetadataCategory;
import org.mule.modules.salesforce.category.ApexSoapMetadataCategory;
import org.mule.modules.salesforce.category.MetadataCategory;
import org.mule.modules.salesforce.category.SObjectMetadataCategory;
import org.mule.modules.salesforce.config.SalesforceOAuthJWTConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

public class SalesforceConnectorConfigOauthJwtBearerConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements MetadataAware, MuleContextAware, ProcessAdapter<SalesforceConnectorConnectionManagementAdapter>, Capabilities, Disposable, Initialisable, Testable, ConnectorMetaDataEnabled, NativeQueryMetadataTranslator, ConnectionManagementConnectionManager<ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey, SalesforceConnectorConnectionManagementAdapter, SalesforceOAuthJWTConfig>
{

    /**
     * Consumer key from the Salesforce application definition
     * 
     */
    private String consumerKey;
    /**
     * Path to the keystore to use
     * 
     */
    private String keyStore;
    /**
     * Password to access the keystore
     * 
     */
    private String storePassword;
    /**
     * The username for your Salesforce instance
     * 
     */
    private String principal;
    /**
     * The endpoint used for retrieving the authentication access token
     * 
     */
    private String tokenEndpoint;
    /**
     * Whether session invalidation is disabled
     * 
     */
    private boolean disableSessionInvalidation;
    /**
     * Version of the API exposed by Salesforce, i.e: 20.0
     * 
     */
    private Double apiVersion;
    /**
     * Client ID
     * 
     */
    private String clientId;
    /**
     * An optional assignment rule to use when creating or updating Cases and Leads
     * 
     */
    private String assignmentRuleId;
    /**
     * Use the default assignment rule when creating or updating Cases and Leads.
     * 
     */
    private Boolean useDefaultRule;
    /**
     * Whether to truncate string field values that exceed a targeted field's length limit
     * 
     */
    private Boolean allowFieldTruncationSupport;
    /**
     * Whether or not to grab all Apex SOAP API Classes from Salesforce
     * 
     */
    private boolean fetchAllApexSoapMetadata;
    /**
     * Whether or not to grab all Apex REST API Classes from Salesforce
     * 
     */
    private boolean fetchAllApexRestMetadata;
    /**
     * A list of Apex Class names defined in Salesforce
     * 
     */
    private List<String> apexClassNames;
    /**
     * The read timeout in milliseconds
     * 
     */
    private Integer readTimeout;
    /**
     * The connection timeout in milliseconds
     * 
     */
    private Integer connectionTimeout;
    /**
     * The host address of the proxy server
     * 
     */
    private String proxyHost;
    /**
     * The port number to access the proxy server
     * 
     */
    private String proxyPort;
    /**
     * The username to access the proxy server
     * 
     */
    private String proxyUsername;
    /**
     * The password to access the proxy server
     * 
     */
    private String proxyPassword;
    /**
     * An Object Store used to save the last time a query was invoked in a watermark
     * 
     */
    private ObjectStore<? extends Serializable> timeObjectStore;
    /**
     * Maximum depth of Batch SObjects Payload in a batchSubRequest
     * 
     */
    private Integer batchSobjectMaxDepth;
    /**
     * Injected through setMuleContext; initialise reads its registry when no retry template was
     * set, and test and getProcessTemplate pass it on, so it must be set before any of those run.
     */
    protected MuleContext muleContext;
    /**
     * Null until initialise runs; after that it holds connection-management adapters grouped by
     * connection key, and every acquire, release and destroy call goes through it.
     */
    private KeyedObjectPool connectionPool;
    /**
     * Read only in initialise, where it is handed to the pool constructor; it may be null if never
     * set, and is passed on as is.
     */
    protected PoolingProfile poolingProfile;
    /**
     * If still null when initialise runs, it is filled from the Mule registry entry named
     * _defaultRetryPolicyTemplate; within this class it is otherwise only read by its getter.
     */
    protected RetryPolicyTemplate retryPolicyTemplate;
    /**
     * These constants are returned unchanged by getModuleName, getModuleVersion, getDevkitVersion,
     * getDevkitBuild and getMinMuleVersion.
     */
    private final static String MODULE_NAME = "Salesforce";
    private final static String MODULE_VERSION = "7.1.0";
    private final static String DEVKIT_VERSION = "3.8.1";
    private final static String DEVKIT_BUILD = "develop.2766.00fd851";
    private final static String MIN_MULE_VERSION = "3.5";

    /**
     * Sets consumerKey
     * 
     * @param value Value to set
     */
    public void setConsumerKey(String value) {
        // Part of the connection key together with keyStore and storePassword; newConnection does
        // not copy it, and getEvaluatedConnectionKey may evaluate it against each event before
        // building the key.
        this.consumerKey = value;
    }

    /**
     * Retrieves consumerKey
     * 
     */
    public String getConsumerKey() {
        return this.consumerKey;
    }

    /**
     * Sets keyStore
     * 
     * @param value Value to set
     */
    public void setKeyStore(String value) {
        // Second part of the connection key; like consumerKey it is evaluated per event when an
        // event is present and must not evaluate to null.
        this.keyStore = value;
    }

    /**
     * Retrieves keyStore
     * 
     */
    public String getKeyStore() {
        return this.keyStore;
    }

    /**
     * Sets storePassword
     * 
     * @param value Value to set
     */
    public void setStorePassword(String value) {
        // Third part of the connection key; a null result after evaluation makes
        // getEvaluatedConnectionKey throw UnableToAcquireConnectionException.
        this.storePassword = value;
    }

    /**
     * Retrieves storePassword
     * 
     */
    public String getStorePassword() {
        return this.storePassword;
    }

    /**
     * Sets principal
     * 
     * @param value Value to set
     */
    public void setPrincipal(String value) {
        // Copied into each adapter by newConnection, so a change after that call reaches only
        // adapters built afterwards, not those already pooled.
        this.principal = value;
    }

    /**
     * Retrieves principal
     * 
     */
    public String getPrincipal() {
        return this.principal;
    }

    /**
     * Sets tokenEndpoint
     * 
     * @param value Value to set
     */
    public void setTokenEndpoint(String value) {
        this.tokenEndpoint = value;
    }

    /**
     * Retrieves tokenEndpoint
     * 
     */
    public String getTokenEndpoint() {
        return this.tokenEndpoint;
    }

    /**
     * Sets disableSessionInvalidation
     * 
     * @param value Value to set
     */
    public void setDisableSessionInvalidation(boolean value) {
        // Primitive field, so it is false unless set; newConnection passes it on as is.
        this.disableSessionInvalidation = value;
    }

    /**
     * Retrieves disableSessionInvalidation
     * 
     */
    public boolean getDisableSessionInvalidation() {
        return this.disableSessionInvalidation;
    }

    /**
     * Sets apiVersion
     * 
     * @param value Value to set
     */
    public void setApiVersion(Double value) {
        // May stay null if never set; newConnection forwards whatever value is held, null
        // included.
        this.apiVersion = value;
    }

    /**
     * Retrieves apiVersion
     * 
     */
    public Double getApiVersion() {
        return this.apiVersion;
    }

    /**
     * Sets clientId
     * 
     * @param value Value to set
     */
    public void setClientId(String value) {
        this.clientId = value;
    }

    /**
     * Retrieves clientId
     * 
     */
    public String getClientId() {
        return this.clientId;
    }

    /**
     * Sets assignmentRuleId
     * 
     * @param value Value to set
     */
    public void setAssignmentRuleId(String value) {
        this.assignmentRuleId = value;
    }

    /**
     * Retrieves assignmentRuleId
     * 
     */
    public String getAssignmentRuleId() {
        return this.assignmentRuleId;
    }

    /**
     * Sets useDefaultRule
     * 
     * @param value Value to set
     */
    public void setUseDefaultRule(Boolean value) {
        this.useDefaultRule = value;
    }

    /**
     * Retrieves useDefaultRule
     * 
     */
    public Boolean getUseDefaultRule() {
        return this.useDefaultRule;
    }

    /**
     * Sets allowFieldTruncationSupport
     * 
     * @param value Value to set
     */
    public void setAllowFieldTruncationSupport(Boolean value) {
        this.allowFieldTruncationSupport = value;
    }

    /**
     * Retrieves allowFieldTruncationSupport
     * 
     */
    public Boolean getAllowFieldTruncationSupport() {
        return this.allowFieldTruncationSupport;
    }

    /**
     * Sets fetchAllApexSoapMetadata
     * 
     * @param value Value to set
     */
    public void setFetchAllApexSoapMetadata(boolean value) {
        // Primitive flag defaulting to false; newConnection copies it into each new adapter
        // alongside fetchAllApexRestMetadata.
        this.fetchAllApexSoapMetadata = value;
    }

    /**
     * Retrieves fetchAllApexSoapMetadata
     * 
     */
    public boolean getFetchAllApexSoapMetadata() {
        return this.fetchAllApexSoapMetadata;
    }

    /**
     * Sets fetchAllApexRestMetadata
     * 
     * @param value Value to set
     */
    public void setFetchAllApexRestMetadata(boolean value) {
        this.fetchAllApexRestMetadata = value;
    }

    /**
     * Retrieves fetchAllApexRestMetadata
     * 
     */
    public boolean getFetchAllApexRestMetadata() {
        return this.fetchAllApexRestMetadata;
    }

    /**
     * Sets apexClassNames
     * 
     * @param value Value to set
     */
    public void setApexClassNames(List<String> value) {
        // Stores the given list reference itself; newConnection later passes that same reference
        // to each adapter's setter.
        this.apexClassNames = value;
    }

    /**
     * Retrieves apexClassNames
     * 
     */
    public List<String> getApexClassNames() {
        return this.apexClassNames;
    }

    /**
     * Sets readTimeout
     * 
     * @param value Value to set
     */
    public void setReadTimeout(Integer value) {
        this.readTimeout = value;
    }

    /**
     * Retrieves readTimeout
     * 
     */
    public Integer getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * Sets connectionTimeout
     * 
     * @param value Value to set
     */
    public void setConnectionTimeout(Integer value) {
        this.connectionTimeout = value;
    }

    /**
     * Retrieves connectionTimeout
     * 
     */
    public Integer getConnectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * Sets proxyHost
     * 
     * @param value Value to set
     */
    public void setProxyHost(String value) {
        this.proxyHost = value;
    }

    /**
     * Retrieves proxyHost
     * 
     */
    public String getProxyHost() {
        return this.proxyHost;
    }

    /**
     * Sets proxyPort
     * 
     * @param value Value to set
     */
    public void setProxyPort(String value) {
        this.proxyPort = value;
    }

    /**
     * Retrieves proxyPort
     * 
     */
    public String getProxyPort() {
        return this.proxyPort;
    }

    /**
     * Sets proxyUsername
     * 
     * @param value Value to set
     */
    public void setProxyUsername(String value) {
        this.proxyUsername = value;
    }

    /**
     * Retrieves proxyUsername
     * 
     */
    public String getProxyUsername() {
        return this.proxyUsername;
    }

    /**
     * Sets proxyPassword
     * 
     * @param value Value to set
     */
    public void setProxyPassword(String value) {
        this.proxyPassword = value;
    }

    /**
     * Retrieves proxyPassword
     * 
     */
    public String getProxyPassword() {
        return this.proxyPassword;
    }

    /**
     * Sets timeObjectStore
     * 
     * @param value Value to set
     */
    public void setTimeObjectStore(ObjectStore<? extends Serializable> value) {
        // Stores the given store object; newConnection hands the same instance to every new
        // adapter.
        this.timeObjectStore = value;
    }

    /**
     * Retrieves timeObjectStore
     * 
     */
    public ObjectStore<? extends Serializable> getTimeObjectStore() {
        return this.timeObjectStore;
    }

    /**
     * Sets batchSobjectMaxDepth
     * 
     * @param value Value to set
     */
    public void setBatchSobjectMaxDepth(Integer value) {
        // Boxed, so it may be null; newConnection forwards it unchanged as the last of the
        // settings it copies.
        this.batchSobjectMaxDepth = value;
    }

    /**
     * Retrieves batchSobjectMaxDepth
     * 
     */
    public Integer getBatchSobjectMaxDepth() {
        return this.batchSobjectMaxDepth;
    }

    /**
     * Set muleContext
     * 
     */
    public void setMuleContext(MuleContext value) {
        // Must be called before initialise when no retry policy template has been set, because
        // initialise dereferences this context's registry.
        this.muleContext = value;
    }

    public MuleContext getMuleContext() {
        return this.muleContext;
    }

    public void setPoolingProfile(PoolingProfile value) {
        this.poolingProfile = value;
    }

    public PoolingProfile getPoolingProfile() {
        return this.poolingProfile;
    }

    public void setRetryPolicyTemplate(RetryPolicyTemplate value) {
        this.retryPolicyTemplate = value;
    }

    public RetryPolicyTemplate getRetryPolicyTemplate() {
        return this.retryPolicyTemplate;
    }

    /**
     * Initialises the instance
     * 
     */
    public void initialise() {
        // A new pool replaces any earlier one on each call; the factory receives this manager and
        // the pooling profile shapes the pool's limits.
        this.connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), poolingProfile);
        // Only fills the template when none was injected, so an explicitly configured template
        // always wins over the registry default.
        if (this.retryPolicyTemplate == null) {
            this.retryPolicyTemplate = ((RetryPolicyTemplate) muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate"));
        }
    }

    /**
     * Disposes the connection pool when the connector is disposed
     * 
     */
    public void dispose() {
        try {
            // If initialise never ran, connectionPool is null and the resulting
            // NullPointerException is caught here like any close failure, so dispose never throws.
            this.connectionPool.close();
        } catch (final Exception e) {
        }
    }

    public SalesforceConnectorConnectionManagementAdapter acquireConnection(ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key)
        throws Exception
    {
        // Borrows an adapter from the pool for this key; the caller must later pass the same key
        // and adapter to releaseConnection or destroyConnection.
        return ((SalesforceConnectorConnectionManagementAdapter) this.connectionPool.borrowObject(key));
    }

    public void releaseConnection(ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // Returns the adapter to the pool under the same key it was borrowed with, making it
        // available for the next borrow.
        this.connectionPool.returnObject(key, connection);
    }

    public void destroyConnection(ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // Invalidates the adapter instead of returning it, so the pool discards it rather than
        // lending it out again.
        this.connectionPool.invalidateObject(key, connection);
    }

    public boolean isCapableOf(ModuleCapability capability) {
        // Only two capabilities are reported; for example asking about any capability other than
        // lifecycle or connection management yields false.
        if (capability == ModuleCapability.LIFECYCLE_CAPABLE) {
            return true;
        }
        if (capability == ModuleCapability.CONNECTION_MANAGEMENT_CAPABLE) {
            return true;
        }
        return false;
    }

    public<P >ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> getProcessTemplate() {
        // A new template is built on every call, bound to this manager and the current
        // muleContext; the unchecked cast fixes its type parameter to the caller's P.
        final ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> processTemplate = ((ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> ) new ConnectionManagementProcessTemplate(this, muleContext));
        return processTemplate;
    }

    public ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        // Built from the raw field values with no evaluation and no null checks, so a null
        // consumer key, keystore or password goes into the key unchanged.
        return new ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey(this.getConsumerKey(), this.getKeyStore(), this.getStorePassword());
    }

    public ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event)
        throws Exception
    {
        // With an event, each of the three key fields is evaluated against it and converted to the
        // declared field type, String, found by reflection on the field name.
        if (event!= null) {
            // For example, if consumerKey holds an expression, each event may produce a different
            // consumer key and therefore a different pool key.
            final String _transformedConsumerKey = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("consumerKey").getGenericType(), null, this.getConsumerKey()));
            // A null result is rejected here, whereas the no-event path and
            // getDefaultConnectionKey accept nulls.
            if (_transformedConsumerKey == null) {
                throw new UnableToAcquireConnectionException("Parameter consumerKey in method connect can't be null because is not @Optional");
            }
            final String _transformedKeyStore = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("keyStore").getGenericType(), null, this.getKeyStore()));
            if (_transformedKeyStore == null) {
                throw new UnableToAcquireConnectionException("Parameter keyStore in method connect can't be null because is not @Optional");
            }
            final String _transformedStorePassword = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("storePassword").getGenericType(), null, this.getStorePassword()));
            if (_transformedStorePassword == null) {
                throw new UnableToAcquireConnectionException("Parameter storePassword in method connect can't be null because is not @Optional");
            }
            return new ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey(_transformedConsumerKey, _transformedKeyStore, _transformedStorePassword);
        }
        // Without an event the unevaluated default key is used, the same key the metadata, query
        // and test methods use.
        return getDefaultConnectionKey();
    }

    public String getModuleName() {
        return MODULE_NAME;
    }

    public String getModuleVersion() {
        return MODULE_VERSION;
    }

    public String getDevkitVersion() {
        return DEVKIT_VERSION;
    }

    public String getDevkitBuild() {
        return DEVKIT_BUILD;
    }

    public String getMinMuleVersion() {
        return MIN_MULE_VERSION;
    }

    public ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey getConnectionKey(MessageProcessor messageProcessor, MuleEvent event)
        throws Exception
    {
        // The message processor argument is ignored; the key depends only on the event, or on the
        // raw fields when the event is null.
        return getEvaluatedConnectionKey(event);
    }

    public ConnectionManagementConnectionAdapter newConnection() {
        // Builds a fresh adapter and copies nineteen settings from this manager into it;
        // consumerKey, keyStore and storePassword are not among them because they belong to the
        // connection key.
        final SalesforceOAuthJWTConfigSalesforceConnectorAdapter connection = new SalesforceOAuthJWTConfigSalesforceConnectorAdapter();
        // Values are read through the getters at this moment, so the adapter sees the
        // configuration as it stands when the connection is created.
        connection.setPrincipal(this.getPrincipal());
        connection.setTokenEndpoint(this.getTokenEndpoint());
        connection.setDisableSessionInvalidation(this.getDisableSessionInvalidation());
        connection.setApiVersion(this.getApiVersion());
        connection.setClientId(this.getClientId());
        connection.setAssignmentRuleId(this.getAssignmentRuleId());
        connection.setUseDefaultRule(this.getUseDefaultRule());
        connection.setAllowFieldTruncationSupport(this.getAllowFieldTruncationSupport());
        connection.setFetchAllApexSoapMetadata(this.getFetchAllApexSoapMetadata());
        connection.setFetchAllApexRestMetadata(this.getFetchAllApexRestMetadata());
        connection.setApexClassNames(this.getApexClassNames());
        connection.setReadTimeout(this.getReadTimeout());
        connection.setConnectionTimeout(this.getConnectionTimeout());
        connection.setProxyHost(this.getProxyHost());
        connection.setProxyPort(this.getProxyPort());
        connection.setProxyUsername(this.getProxyUsername());
        connection.setProxyPassword(this.getProxyPassword());
        connection.setTimeObjectStore(this.getTimeObjectStore());
        connection.setBatchSobjectMaxDepth(this.getBatchSobjectMaxDepth());
        return connection;
    }

    public ConnectionManagementConnectorAdapter newConnector(ConnectionManagementConnectionAdapter<SalesforceOAuthJWTConfig, ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey> connection) {
        // Wraps the connection's strategy as the config of a new connector adapter;
        // getConnectionAdapter later reads that config back.
        final SalesforceConnectorConnectionManagementAdapter connector = new SalesforceConnectorConnectionManagementAdapter();
        connector.setConfig(connection.getStrategy());
        return connector;
    }

    public ConnectionManagementConnectionAdapter getConnectionAdapter(ConnectionManagementConnectorAdapter adapter) {
        // Reverses newConnector: the cast fails with ClassCastException if the adapter is not the
        // Salesforce connection-management adapter, and the config is cast back to the connection
        // adapter type.
        final SalesforceConnectorConnectionManagementAdapter connector = ((SalesforceConnectorConnectionManagementAdapter) adapter);
        final ConnectionManagementConnectionAdapter strategy = ((ConnectionManagementConnectionAdapter) connector.getConfig());
        return strategy;
    }

    public TestResult test() {
        try {
            // Builds its own connection and connector outside the pool, so a test neither borrows
            // nor returns pooled connections.
            final SalesforceOAuthJWTConfigSalesforceConnectorAdapter strategy = ((SalesforceOAuthJWTConfigSalesforceConnectorAdapter) newConnection());
            // The context is set before initialise and start on both the strategy and the
            // connector, since the lifecycle steps run against an object that already knows its
            // context.
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            LifeCycleManager.executeInitialiseAndStart(strategy);
            final ConnectionManagementConnectorAdapter connectorAdapter = newConnector(strategy);
            MuleContextAwareManager.setMuleContext(connectorAdapter, muleContext);
            LifeCycleManager.executeInitialiseAndStart(connectorAdapter);
            // The test runs against the unevaluated default key; any exception from creation,
            // lifecycle or this call is turned into a failure result below.
            strategy.test(getDefaultConnectionKey());
            return new DefaultTestResult(Result.Status.SUCCESS);
        } catch (final Exception e) {
            return ((DefaultTestResult) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        }
    }

    /**
     * Gets the metadata keys which correspond to the different categories of metadata associated to this connector.
     * <p/>
     * 
     */
    public Result<List<MetaDataKey>> getMetaDataKeys() {
        // Kept outside the try so the catch and finally blocks can see whether a connection was
        // actually borrowed.
        SalesforceConnectorConnectionManagementAdapter connection = null;
        final ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            // If borrowing fails, connection is still null, the outer catch runs with that null
            // and finally skips the release.
            connection = acquireConnection(key);
            Result<List<MetaDataKey>> result;
            try {
                // Keys are gathered in a fixed order: Apex REST, Apex SOAP, SObject and then the
                // generic metadata category.
                final List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
                final ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                apexRestMetadataCategory.setConnector(connection);
                // The two Apex categories produce composed keys, which are flattened into simple
                // keys joined with the || separator and tagged with the category name; getMetaData
                // splits them back with the same separator.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                final ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
                final SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                sObjectMetadataCategory.setConnector(connection);
                // SObject and generic metadata keys need no flattening and are only tagged with
                // their category name, which getMetaData later matches exactly.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                final MetadataCategory metadataCategory = new MetadataCategory();
                metadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                // Only reached if all four categories succeed; one failing category discards the
                // keys already gathered from the others.
                result = new DefaultResult(gatheredMetaDataKeys, Result.Status.SUCCESS);
            } catch (final Exception e) {
                // This return still passes through the outer finally, so the borrowed connection
                // is released even on this path.
                return new DefaultResult<List<MetaDataKey>>(null, Result.Status.FAILURE, "There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace", MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
            }
            return result;
        } catch (final Exception e) {
            try {
                // The invalidation's own failure is swallowed so that the original exception still
                // produces the failure result.
                destroyConnection(key, connection);
            } catch (final Exception ie) {
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            // The null check keeps release from running when borrowing never succeeded.
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (final Exception ie) {
                }
            }
        }
    }

    /**
     * Get the {@link MetaData} that corresponds to the {@link MetaDataKey} provided as parameter
     * <p/>
     * 
     * 
     */
    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        // Uses the same borrow, invalidate and release pattern as getMetaDataKeys, with the same
        // default key.
        SalesforceConnectorConnectionManagementAdapter connection = null;
        final ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            Result<MetaData> result;
            try {
                MetaData metaData = null;
                // The property is optional; when it is absent or its scope is not OUTPUT, the
                // input variant of the category lookup is chosen.
                final TypeDescribingProperty property = metaDataKey.getProperty(TypeDescribingProperty.class);
                // The cast assumes the key implementation produced by getMetaDataKeys; any other
                // key type throws ClassCastException here, which the inner catch turns into a
                // failure result.
                final String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
                if (category == null) {
                    throw new Exception((("Invalid key type. There is no matching category for [" + metaDataKey.getId()) + "]. All keys must contain a category with any of the following options:[ApexRestMetadataCategory, ApexSoapMetadataCategory, SObjectMetadataCategory, MetadataCategory]"));
                }
                // Category names are matched by exact string equality. For example, a key with
                // category SObjectMetadataCategory and no type property is routed to getMetaData
                // on the SObject category.
                if (category.equals("ApexRestMetadataCategory")) {
                    final ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                    apexRestMetadataCategory.setConnector(connection);
                    if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        // Apex REST keys are rebuilt from the simple key by splitting on ||, the
                        // reverse of the flattening done in getMetaDataKeys.
                        metaData = apexRestMetadataCategory.getOutputMetadata(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                    } else {
                        metaData = apexRestMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                    }
                } else {
                    if (category.equals("ApexSoapMetadataCategory")) {
                        final ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                        apexSoapMetadataCategory.setSalesforceConnector(connection);
                        if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                            // Apex SOAP uses its own setter for the connector and the same ||
                            // split as the REST category.
                            metaData = apexSoapMetadataCategory.getOutputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                        } else {
                            metaData = apexSoapMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                        }
                    } else {
                        if (category.equals("SObjectMetadataCategory")) {
                            final SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                            sObjectMetadataCategory.setConnector(connection);
                            if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                // SObject keys are passed through unchanged, with no composed-key
                                // rebuilding.
                                metaData = sObjectMetadataCategory.getOutputMetadata(metaDataKey);
                            } else {
                                metaData = sObjectMetadataCategory.getMetaData(metaDataKey);
                            }
                        } else {
                            if (category.equals("MetadataCategory")) {
                                final MetadataCategory metadataCategory = new MetadataCategory();
                                metadataCategory.setConnector(connection);
                                if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                    metaData = metadataCategory.getOutputMetaData(metaDataKey);
                                } else {
                                    metaData = metadataCategory.getMetaData(metaDataKey);
                                }
                            } else {
                                // An unrecognised category also fails, but the message names the
                                // category that was actually found.
                                throw new Exception(((((("Invalid key type. There is no matching category for [" + metaDataKey.getId()) + "]. All keys must contain a category with any of the following options:[ApexRestMetadataCategory, ApexSoapMetadataCategory, SObjectMetadataCategory, MetadataCategory]")+", but found [")+ category)+"] instead"));
                            }
                        }
                    }
                }
                // Marks the payload with the key it was built from. If a category method returned
                // null, this line throws and the inner catch reports a failure result.
                metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                result = new DefaultResult(metaData);
            } catch (final Exception e) {
                // Failures while building metadata are reported with a message derived from the
                // key, separately from connection failures, which the outer catch handles.
                return new DefaultResult<MetaData>(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
            }
            return result;
        } catch (final Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (final Exception ie) {
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (final Exception ie) {
                }
            }
        }
    }

    public Result<String> toNativeQuery(DsqlQuery query) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        final ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            // The conversion is delegated to the borrowed adapter, and its result is turned into a
            // string for the result.
            final String nativeQuery = connection.toNativeQuery(query).toString();
            return new DefaultResult<String>(nativeQuery);
        } catch (final Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (final Exception ie) {
            }
            // Clearing the variable stops the finally block from returning the just-invalidated
            // connection to the pool.
            connection = null;
            // Unlike the metadata methods, this failure result carries only the exception message,
            // not the exception itself.
            return new DefaultResult<String>(null, Result.Status.FAILURE, e.getMessage());
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (final Exception ie) {
                }
            }
        }
    }

}
