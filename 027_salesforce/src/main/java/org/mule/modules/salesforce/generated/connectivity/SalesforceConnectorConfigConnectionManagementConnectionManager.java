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
import org.mule.modules.salesforce.category.SObjectMetadataCategory;
import org.mule.modules.salesforce.config.SalesforceBasicAuthConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

/**
 * Connection management configuration for the Salesforce connector. Connections are pooled per
 * {@link ConnectionManagementConfigSalesforceConnectorConnectionKey}.
 */
public class SalesforceConnectorConfigConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements MetadataAware, MuleContextAware, ProcessAdapter<SalesforceConnectorConnectionManagementAdapter> , Capabilities, Disposable, Initialisable, Testable, ConnectorMetaDataEnabled, NativeQueryMetadataTranslator, ConnectionManagementConnectionManager<ConnectionManagementConfigSalesforceConnectorConnectionKey, SalesforceConnectorConnectionManagementAdapter, SalesforceBasicAuthConfig>
{

    /**
     * Username for Salesforce
     * 
     */
    private String username;
    /**
     * Password for Salesforce
     * 
     */
    private String password;
    /**
     * Security Token for Salesforce Account
     * 
     */
    private String securityToken;
    /**
     * URL to Salesforce Service
     * 
     */
    private String url;
    /**
     * OAuth Session Id
     * 
     */
    private String sessionId;
    /**
     * OAuth Service Endpoint
     * 
     */
    private String serviceEndpoint;
    /**
     * Whether session invalidation is disabled
     * 
     */
    private boolean disableSessionInvalidation;
    /**
     * Client ID (client context) sent to the endpoint
     * 
     */
    private String clientId;
    /**
     * Assignment rule ID to be used for the operation
     * 
     */
    private String assignmentRuleId;
    /**
     * Whether the default assignment rule should be used
     * 
     */
    private Boolean useDefaultRule;
    /**
     * Whether field truncation is allowed
     * 
     */
    private Boolean allowFieldTruncationSupport;
    /**
     * When true, it will attempt to fetch and load all Apex SOAP Metadata
     * 
     */
    private boolean fetchAllApexSoapMetadata;
    /**
     * When true, it will attempt to fetch and load all Apex REST Metadata
     * 
     */
    private boolean fetchAllApexRestMetadata;
    /**
     * Names of the Apex classes whose metadata is loaded
     * 
     */
    private List<String> apexClassNames;
    /**
     * Whether null fields are cleared on upsert or update
     * 
     */
    private boolean clearNullFields;
    /**
     * Read timeout within the connector
     * 
     */
    private Integer readTimeout;
    /**
     * HTTP and HTTPS connection timeout
     * 
     */
    private Integer connectionTimeout;
    /**
     * Proxy Host Configuration
     * 
     */
    private String proxyHost;
    /**
     * Proxy Port Configuration
     * 
     */
    private String proxyPort;
    /**
     * Proxy Username Configuration
     * 
     */
    private String proxyUsername;
    /**
     * Proxy Password Configuration
     * 
     */
    private String proxyPassword;
    /**
     * Object store handed to every connection created by this configuration
     * 
     */
    private ObjectStore<? extends Serializable> timeObjectStore;
    /**
     * Maximum depth of records in a single batchSobject call
     * 
     */
    private Integer batchSobjectMaxDepth;

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * 
     * @return
     *     Returns the value of username
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * 
     * @return
     *     Returns the value of sessionId
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setSecurityToken(String value) {
        this.securityToken = value;
    }

    /**
     * 
     * @return
     *     Returns the value of securityToken
     */
    public String getSecurityToken() {
        return this.securityToken;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setServiceEndpoint(String value) {
        this.serviceEndpoint = value;
    }

    /**
     * 
     * @return
     *     Returns the value of serviceEndpoint
     */
    public String getServiceEndpoint() {
        return this.serviceEndpoint;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * 
     * @return
     *     Returns the value of password
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * 
     * @return
     *     Returns the value of url
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setDisableSessionInvalidation(boolean value) {
        this.disableSessionInvalidation = value;
    }

    /**
     * 
     * @return
     *     Returns the value of disableSessionInvalidation
     */
    public boolean getDisableSessionInvalidation() {
        return this.disableSessionInvalidation;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setClientId(String value) {
        this.clientId = value;
    }

    /**
     * 
     * @return
     *     Returns the value of clientId
     */
    public String getClientId() {
        return this.clientId;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setAssignmentRuleId(String value) {
        this.assignmentRuleId = value;
    }

    /**
     * 
     * @return
     *     Returns the value of assignmentRuleId
     */
    public String getAssignmentRuleId() {
        return this.assignmentRuleId;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setUseDefaultRule(Boolean value) {
        this.useDefaultRule = value;
    }

    /**
     * 
     * @return
     *     Returns the value of useDefaultRule
     */
    public Boolean getUseDefaultRule() {
        return this.useDefaultRule;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setAllowFieldTruncationSupport(Boolean value) {
        this.allowFieldTruncationSupport = value;
    }

    /**
     * 
     * @return
     *     Returns the value of allowFieldTruncationSupport
     */
    public Boolean getAllowFieldTruncationSupport() {
        return this.allowFieldTruncationSupport;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setFetchAllApexSoapMetadata(boolean value) {
        this.fetchAllApexSoapMetadata = value;
    }

    /**
     * 
     * @return
     *     Returns the value of fetchAllApexSoapMetadata
     */
    public boolean getFetchAllApexSoapMetadata() {
        return this.fetchAllApexSoapMetadata;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setFetchAllApexRestMetadata(boolean value) {
        this.fetchAllApexRestMetadata = value;
    }

    /**
     * 
     * @return
     *     Returns the value of fetchAllApexRestMetadata
     */
    public boolean getFetchAllApexRestMetadata() {
        return this.fetchAllApexRestMetadata;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setApexClassNames(List<String> value) {
        this.apexClassNames = value;
    }

    /**
     * 
     * @return
     *     Returns the value of apexClassNames
     */
    public List<String> getApexClassNames() {
        return this.apexClassNames;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setClearNullFields(boolean value) {
        this.clearNullFields = value;
    }

    /**
     * 
     * @return
     *     Returns the value of clearNullFields
     */
    public boolean getClearNullFields() {
        return this.clearNullFields;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setReadTimeout(Integer value) {
        this.readTimeout = value;
    }

    /**
     * 
     * @return
     *     Returns the value of readTimeout
     */
    public Integer getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setConnectionTimeout(Integer value) {
        this.connectionTimeout = value;
    }

    /**
     * 
     * @return
     *     Returns the value of connectionTimeout
     */
    public Integer getConnectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setProxyHost(String value) {
        this.proxyHost = value;
    }

    /**
     * 
     * @return
     *     Returns the value of proxyHost
     */
    public String getProxyHost() {
        return this.proxyHost;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setProxyPort(String value) {
        this.proxyPort = value;
    }

    /**
     * 
     * @return
     *     Returns the value of proxyPort
     */
    public String getProxyPort() {
        return this.proxyPort;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setProxyUsername(String value) {
        this.proxyUsername = value;
    }

    /**
     * 
     * @return
     *     Returns the value of proxyUsername
     */
    public String getProxyUsername() {
        return this.proxyUsername;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setProxyPassword(String value) {
        this.proxyPassword = value;
    }

    /**
     * 
     * @return
     *     Returns the value of proxyPassword
     */
    public String getProxyPassword() {
        return this.proxyPassword;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setTimeObjectStore(ObjectStore<? extends Serializable> value) {
        this.timeObjectStore = value;
    }

    /**
     * 
     * @return
     *     Returns the value of timeObjectStore
     */
    public ObjectStore<? extends Serializable> getTimeObjectStore() {
        return this.timeObjectStore;
    }

    /**
     * 
     * @param value
     *     Value to set
     */
    public void setBatchSobjectMaxDepth(Integer value) {
        this.batchSobjectMaxDepth = value;
    }

    /**
     * 
     * @return
     *     Returns the value of batchSobjectMaxDepth
     */
    public Integer getBatchSobjectMaxDepth() {
        return this.batchSobjectMaxDepth;
    }

    protected MuleContext muleContext;
    private KeyedObjectPool connectionPool;

    /**
     * Set Mule context
     *
     * @param value
     *     Mule context to set
     */
    @Override
    public void setMuleContext(MuleContext value) {
        this.muleContext = value;
    }

    /**
     * Retrieve Mule context
     * 
     */
    @Override
    public MuleContext getMuleContext() {
        return muleContext;
    }

    protected PoolingProfile poolingProfile;

    /**
     * Pooling Profile
     *
     * @param value
     *     PoolingProfile to set
     */
    public void setPoolingProfile(PoolingProfile value) {
        this.poolingProfile = value;
    }

    /**
     * Retrieve pooling profile.
     * 
     */
    public PoolingProfile getPoolingProfile() {
        return this.poolingProfile;
    }

    protected RetryPolicyTemplate retryPolicyTemplate;

    /**
     * Retry Policy Template
     *
     * @param value
     *     RetryPolicyTemplate to set
     */
    public void setRetryPolicyTemplate(RetryPolicyTemplate value) {
        this.retryPolicyTemplate = value;
    }

    /**
     * Retrieve the current Retry Policy Template.
     * 
     */
    @Override
    public RetryPolicyTemplate getRetryPolicyTemplate() {
        return retryPolicyTemplate;
    }

    /**
     * Initialises the Mule module creating the connection pool.
     */
    @Override
    public void initialise() {
        // Builds a keyed pool whose factory calls back into this manager
        // (newConnection/newConnector), so the pool must exist before any acquireConnection call;
        // every borrow, return and invalidate below goes through it.
        connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), poolingProfile);
        // A retry policy set explicitly through setRetryPolicyTemplate wins; only when none was
        // configured is the registry default looked up, which needs muleContext to have been set
        // before initialise runs.
        if (retryPolicyTemplate == null) {
            retryPolicyTemplate = ((RetryPolicyTemplate) muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate"));
        }
    }

    /**
     * Disposes the Mule module pool and pool Factory.
     */
    @Override
    public void dispose() {
        try {
            // Any exception from closing the pool is swallowed so disposal always completes; a
            // dispose before initialise would hit a null pool and that failure is swallowed too.
            connectionPool.close();
        } catch (Exception e) {
        }
    }

    /**
     * Acquires a valid connection object from the connection pool.
     * 
     */
    @Override
    public SalesforceConnectorConnectionManagementAdapter acquireConnection(ConnectionManagementConfigSalesforceConnectorConnectionKey key)
        throws Exception
    {
        // Each distinct key gets its own set of pooled connections, so two events that evaluate to
        // different credentials never share a connection.
        return ((SalesforceConnectorConnectionManagementAdapter) connectionPool.borrowObject(key));
    }

    /**
     * Release a valid connection object to the connection pool.
     * 
     */
    @Override
    public void releaseConnection(ConnectionManagementConfigSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // Returns the connection under the same key it was borrowed with; handing back a different
        // key would place it in another key's pool.
        connectionPool.returnObject(key, connection);
    }

    /**
     * Destroys a connection object when it is invalid.
     * 
     */
    @Override
    public void destroyConnection(ConnectionManagementConfigSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // Invalidating removes the connection from the pool instead of making it reusable, so it
        // is the path for connections known to be broken.
        connectionPool.invalidateObject(key, connection);
    }

    /**
     * Reports the lifecycle and connection management capabilities of the connector.
     * 
     */
    public boolean isCapableOf(ModuleCapability capability) {
        // Only lifecycle and connection management are reported; every other capability answers
        // false.
        if (capability == ModuleCapability.LIFECYCLE_CAPABLE) {
            return true;
        }
        if (capability == ModuleCapability.CONNECTION_MANAGEMENT_CAPABLE) {
            return true;
        }
        return false;
    }

    /**
     * Gets the {@link org.mule.api.devkit.ProcessTemplate} associated with the basic authentication connector.
     * 
     */
    @Override
    @SuppressWarnings("unchecked")
    public<P >ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter > getProcessTemplate() {
        // A new template is made on each call and it acquires and releases connections through
        // this manager.
        return ((ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter>) new ConnectionManagementProcessTemplate(this, muleContext));
    }

    /**
     * Provides the a key object for a generic connector configuration.
     * 
     */
    @Override
    public ConnectionManagementConfigSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        // The key holds only the six connect parameters; the other settings such as timeouts and
        // proxy are copied onto each connection in newConnection and are not part of pool
        // identity.
        return new ConnectionManagementConfigSalesforceConnectorConnectionKey(this.getUsername(), this.getPassword(), this.getSecurityToken(), this.getUrl(), this.getSessionId(), this.getServiceEndpoint());
    }

    /**
     * Provides the a key object for a connector configuration evaluated at runtime.
     * 
     */
    @Override
    public ConnectionManagementConfigSalesforceConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event)
        throws Exception
    {
        // With no event there is nothing to evaluate expressions against, so the raw configured
        // values are used as the key.
        if (event!= null) {
            // The field type is read by reflection from this class, so the field names in these
            // strings must match the declared fields exactly or getDeclaredField throws.
            String _transformedUsername = ((String) this.evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("username").getGenericType(), null, this.getUsername()));
            // Username and password are required, so a null after evaluation fails fast here
            // rather than later inside the connect call.
            if (_transformedUsername == null) {
                throw new UnableToAcquireConnectionException("Parameter username in method connect can't be null because is not @Optional");
            }
            String _transformedPassword = ((String) this.evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("password").getGenericType(), null, this.getPassword()));
            if (_transformedPassword == null) {
                throw new UnableToAcquireConnectionException("Parameter password in method connect can't be null because is not @Optional");
            }
            // Security token, url, session id and service endpoint may evaluate to null and are
            // passed into the key as they are.
            String _transformedSecurityToken = ((String) this.evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("securityToken").getGenericType(), null, this.getSecurityToken()));
            String _transformedUrl = ((String) this.evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("url").getGenericType(), null, this.getUrl()));
            String _transformedSessionId = ((String) this.evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("sessionId").getGenericType(), null, this.getSessionId()));
            String _transformedServiceEndpoint = ((String) this.evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("serviceEndpoint").getGenericType(), null, this.getServiceEndpoint()));
            return new ConnectionManagementConfigSalesforceConnectorConnectionKey(_transformedUsername, _transformedPassword, _transformedSecurityToken, _transformedUrl, _transformedSessionId, _transformedServiceEndpoint);
        }
        return this.getDefaultConnectionKey();
    }

    private static final String MODULE_NAME = "Salesforce";
    private static final String MODULE_VERSION = "8.1.0";
    private static final String DEVKIT_VERSION = "3.9.0";
    private static final String DEVKIT_BUILD = "UNNAMED.2793.f49b6c7";
    private static final String MIN_MULE_VERSION = "3.5";

    /**
     * Returns the name of the module in the code base.
     * 
     */
    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Returns the version of the module in the code base.
     * 
     */
    @Override
    public String getModuleVersion() {
        return MODULE_VERSION;
    }

    /**
     * Returns the version of the DevKit used to generate the code.
     * 
     */
    @Override
    public String getDevkitVersion() {
        return DEVKIT_VERSION;
    }

    /**
     * Returns the build number of the DevKit used to generate the code.
     * 
     */
    @Override
    public String getDevkitBuild() {
        return DEVKIT_BUILD;
    }

    /**
     * Return minimum Mule version for the connector.
     * 
     */
    public String getMinMuleVersion() {
        return MIN_MULE_VERSION;
    }

    /**
     * Gets a {@link ConnectionManagementConfigSalesforceConnectorConnectionKey} object that maps to the arguments provided via
     * {@link org.mule.api.processor.MessageProcessor}.
     * 
     */
    @Override
    public ConnectionManagementConfigSalesforceConnectorConnectionKey getConnectionKey(MessageProcessor messageProcessor, MuleEvent event)
        throws Exception
    {
        // The message processor is not consulted; the key depends only on the event.
        return this.getEvaluatedConnectionKey(event);
    }

    /**
     * Provide the connection object to be exposed by the strategy
     * 
     */
    @Override
    public ConnectionManagementConnectionAdapter newConnection() {
        // Each call yields a fresh, unconnected adapter that takes a copy of the current
        // configuration values, so setters called after a connection exists do not reach that
        // connection.
        SalesforceBasicAuthConfigSalesforceConnectorAdapter connection = new SalesforceBasicAuthConfigSalesforceConnectorAdapter();
        connection.setDisableSessionInvalidation(this.getDisableSessionInvalidation());
        connection.setClientId(this.getClientId());
        connection.setAssignmentRuleId(this.getAssignmentRuleId());
        connection.setUseDefaultRule(this.getUseDefaultRule());
        connection.setAllowFieldTruncationSupport(this.getAllowFieldTruncationSupport());
        connection.setFetchAllApexSoapMetadata(this.getFetchAllApexSoapMetadata());
        connection.setFetchAllApexRestMetadata(this.getFetchAllApexRestMetadata());
        // The list reference is handed over as is, so every connection made here shares the same
        // apexClassNames list object with this configuration.
        connection.setApexClassNames(this.getApexClassNames());
        connection.setClearNullFields(this.getClearNullFields());
        connection.setReadTimeout(this.getReadTimeout());
        connection.setConnectionTimeout(this.getConnectionTimeout());
        connection.setProxyHost(this.getProxyHost());
        connection.setProxyPort(this.getProxyPort());
        connection.setProxyUsername(this.getProxyUsername());
        connection.setProxyPassword(this.getProxyPassword());
        // Every connection receives the same object store instance held by this configuration.
        connection.setTimeObjectStore(this.getTimeObjectStore());
        connection.setBatchSobjectMaxDepth(this.getBatchSobjectMaxDepth());
        return connection;
    }

    /**
     * Provide the connector object to be exposed by the strategy
     * 
     */
    @Override
    public ConnectionManagementConnectorAdapter newConnector(ConnectionManagementConnectionAdapter<SalesforceBasicAuthConfig, ConnectionManagementConfigSalesforceConnectorConnectionKey> connection) {
        SalesforceConnectorConnectionManagementAdapter connector = new SalesforceConnectorConnectionManagementAdapter();
        // The connector wraps the connection strategy; getConnectionAdapter reverses this by
        // reading the config back out.
        connector.setConfig(connection.getStrategy());
        return connector;
    }

    /**
     * Extract the connection object from the strategy
     * 
     */
    @Override
    public ConnectionManagementConnectionAdapter getConnectionAdapter(ConnectionManagementConnectorAdapter adapter) {
        // Assumes the adapter was made by newConnector; any other adapter type fails this cast
        // with ClassCastException.
        SalesforceConnectorConnectionManagementAdapter connector = ((SalesforceConnectorConnectionManagementAdapter) adapter);
        ConnectionManagementConnectionAdapter strategy = ((ConnectionManagementConnectionAdapter) connector.getConfig());
        return strategy;
    }

    /**
     * Tests the connection based on the configured values.
     * 
     */
    public TestResult test() {
        try {
            // The test builds its own connection outside the pool, so a test run never takes or
            // leaves a pooled connection.
            SalesforceBasicAuthConfigSalesforceConnectorAdapter strategy = ((SalesforceBasicAuthConfigSalesforceConnectorAdapter) newConnection());
            // The Mule context is set before initialise and start on both strategy and connector,
            // because lifecycle work may depend on it.
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            LifeCycleManager.executeInitialiseAndStart(strategy);
            ConnectionManagementConnectorAdapter connectorAdapter = newConnector(strategy);
            MuleContextAwareManager.setMuleContext(connectorAdapter, muleContext);
            LifeCycleManager.executeInitialiseAndStart(connectorAdapter);
            // Connects with the default key, so expressions in the credentials are never evaluated
            // during a connectivity test.
            strategy.test(getDefaultConnectionKey());
            return new DefaultTestResult(Result.Status.SUCCESS);
        } catch (ConfigurationWarning warning) {
            return ((DefaultTestResult) ConnectivityTestingErrorHandler.buildWarningTestResult(warning));
        } catch (Exception e) {
            return ((DefaultTestResult) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        }
    }

    /**
     * Retrieves all the MetaDataKeys of every metadata category of the connector.
     * 
     */
    public Result<List<MetaDataKey>> getMetaDataKeys() {
        // Kept null until acquisition succeeds, so the finally block can tell whether anything
        // needs releasing.
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        Result<List<MetaDataKey>> result = null;
        try {
            // Failures up to and including acquisition go to the outer catch, which reports a
            // connectivity failure; failures after it are reported as metadata key failures by the
            // inner catch.
            connection = acquireConnection(key);
            try {
                List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
                ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                // Apex SOAP and Apex REST keys are flattened with the "||" separator; getMetaData
                // splits them again with the same separator, so both places must use the same
                // string.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
                MetadataCategory metadataCategory = new MetadataCategory();
                metadataCategory.setConnector(connection);
                // Keys from MetadataCategory and SObjectMetadataCategory are only tagged with
                // their category and keep their own ids.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                apexRestMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                sObjectMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                result = new DefaultResult<List<MetaDataKey>>(gatheredMetaDataKeys, Result.Status.SUCCESS);
            } catch (Exception e) {
                // A failure in any category discards the keys gathered from the earlier ones, and
                // the connection is still released by the finally block.
                result = new DefaultResult<List<MetaDataKey>>(null, Result.Status.FAILURE, "There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace", MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
            }
        } catch (Exception e) {
            // Reached only when acquisition itself failed, so connection is null here and the
            // finally block releases nothing.
            try {
                destroyConnection(key, connection);
            } catch (Exception e1) {
            }
            // This early return still runs the finally block before leaving.
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Retrieve MetaData based on the key the user selects from the list. It could either be a POJO class or could even be
     * dynamically created based on the information received from the MetaDataKey.
     * 
     */
    @Override
    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        Result<MetaData> result = null;
        try {
            connection = acquireConnection(key);
            try {
                MetaData metaData = null;
                // The property is optional; when it is missing the input metadata is the one
                // resolved.
                TypeDescribingProperty property = ((TypeDescribingProperty) metaDataKey.getProperty(TypeDescribingProperty.class));
                // The cast assumes every key passed in is a DefaultMetaDataKey; any other key type
                // fails here and is reported by the inner catch.
                String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
                // A key without a category is rejected with the list of accepted category names.
                if (category == null) {
                    throw new Exception(new StringBuilder().append("Invalid key type. There is no matching category for [").append(metaDataKey.getId()).append("]. ").append("All keys must contain a category with any of the following options:").append("[").append("ApexSoapMetadataCategory").append(", ").append("MetadataCategory").append(", ").append("ApexRestMetadataCategory").append(", ").append("SObjectMetadataCategory").append("]").toString());
                }
                // Category names are matched exactly, case included, and must equal the names
                // written by getMetaDataKeys.
                if (category.equals("ApexSoapMetadataCategory")) {
                    ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                    apexSoapMetadataCategory.setSalesforceConnector(connection);
                    if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        metaData = apexSoapMetadataCategory.getOutputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                    } else {
                        metaData = apexSoapMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                    }
                } else {
                    if (category.equals("MetadataCategory")) {
                        MetadataCategory metadataCategory = new MetadataCategory();
                        metadataCategory.setConnector(connection);
                        if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                            metaData = metadataCategory.getOutputMetaData(metaDataKey);
                        } else {
                            metaData = metadataCategory.getMetaData(metaDataKey);
                        }
                    } else {
                        if (category.equals("ApexRestMetadataCategory")) {
                            ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                            apexRestMetadataCategory.setConnector(connection);
                            if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                metaData = apexRestMetadataCategory.getOutputMetadata(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                            } else {
                                metaData = apexRestMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                            }
                        } else {
                            if (category.equals("SObjectMetadataCategory")) {
                                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                                sObjectMetadataCategory.setConnector(connection);
                                if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                    // For SObject output, keys carrying a native query property
                                    // are resolved from the query rather than from the object
                                    // description.
                                    if (metaDataKey.hasProperty(NativeQueryKeyProperty.class)) {
                                        metaData = sObjectMetadataCategory.getMetadataNativeQuery(metaDataKey);
                                    } else {
                                        metaData = sObjectMetadataCategory.getOutputMetadata(metaDataKey);
                                    }
                                } else {
                                    metaData = sObjectMetadataCategory.getMetaData(metaDataKey);
                                }
                            } else {
                                // An unknown category is reported together with the value actually
                                // found, unlike the null case above.
                                throw new Exception(new StringBuilder().append("Invalid key type. There is no matching category for [").append(metaDataKey.getId()).append("]. ").append("All keys must contain a category with any of the following options:").append("[").append("ApexSoapMetadataCategory").append(", ").append("MetadataCategory").append(", ").append("ApexRestMetadataCategory").append(", ").append("SObjectMetadataCategory").append("]").append(", but found [").append(category).append("] instead").toString());
                            }
                        }
                    }
                }
                // Marks the payload with the key it came from; if a category returned null
                // metadata this line throws and the inner catch reports a metadata failure.
                metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                result = new DefaultResult<MetaData>(metaData);
            } catch (Exception e) {
                // The failure result carries the original exception so callers can see the cause.
                result = new DefaultResult<MetaData>(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception e1) {
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Translates a DSQL query into the native query of the connector.
     * 
     * @param query
     *     - the DSQLQuery query which is to be translated to native query.
     * @return - Returns the native query string as per DSQLQuery query given by the user.
     */
    @Override
    public Result<String> toNativeQuery(DsqlQuery query) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        // Left without an initial value; every path assigns it before the return, so the compiler
        // accepts it.
        Result<String> result;
        try {
            connection = acquireConnection(key);
            // On success the native query is returned through its toString form.
            result = new DefaultResult<String>(connection.toNativeQuery(query).toString());
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception e1) {
            }
            connection = null;
            // Unlike the metadata methods, a failure here yields only the exception message,
            // without the exception itself or a failure type.
            result = new DefaultResult<String>(null, Result.Status.FAILURE, e.getMessage());
        } finally {
            // The connection goes back to the pool on success only; after a failure it has
            // already been destroyed; errors while returning it are ignored.
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

}
