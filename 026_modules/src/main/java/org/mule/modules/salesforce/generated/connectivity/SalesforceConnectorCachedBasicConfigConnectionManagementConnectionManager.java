/*
 * Holds the settings of a cached basic-auth Salesforce configuration and manages a keyed pool of
 * connector adapters built from them. Six values (username, password, security token, url, session
 * id, service endpoint) form a connection key. That key is either read straight from the fields or
 * evaluated against a Mule event, while every other connector setting is copied onto each new
 * connection in newConnection. initialise must run before any acquire, release or destroy call,
 * because it creates the pool from the pooling profile; dispose closes that pool. The metadata and
 * native-query methods borrow a connection with the default key and return or discard it before
 * building a Result, while test builds its own connection outside the pool.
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
import org.mule.modules.salesforce.config.CachedSalesforceBasicAuthConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

/**
 * Serves both as the source of new connections and connectors and as the connection manager: the
 * pool built in initialise is given a factory holding this object. acquireConnection casts each
 * borrowed value to SalesforceConnectorConnectionManagementAdapter, whose config comes from a
 * connection adapter's strategy in newConnector.
 */
public class SalesforceConnectorCachedBasicConfigConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements MetadataAware, MuleContextAware, ProcessAdapter<SalesforceConnectorConnectionManagementAdapter> , Capabilities, Disposable, Initialisable, Testable, ConnectorMetaDataEnabled, NativeQueryMetadataTranslator, ConnectionManagementConnectionManager<ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey, SalesforceConnectorConnectionManagementAdapter, CachedSalesforceBasicAuthConfig>
{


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
     * Security token
     * 
     */
    private String securityToken;
    /**
     * Salesforce endpoint URL
     * 
     */
    private String url;
    /**
     * Salesforce session id
     * 
     */
    private String sessionId;
    /**
     * Server url
     * 
     */
    private String serviceEndpoint;
    /**
     * Disable salesforce session invalidation automatically
     * 
     */
    private boolean disableSessionInvalidation;
    /**
     * Keep salesforce session alive
     * 
     */
    private boolean useKeepAlive;
    /**
     * Delay before starting to send keep alive requests
     * 
     */
    private long initialDelay;
    /**
     * Frequency to send keep alive requests
     * 
     */
    private long keepAliveRequestFrequency;
    /**
     * The ID of your application
     * 
     */
    private String clientId;
    /**
     * The assignment rule id
     * 
     */
    private String assignmentRuleId;
    /**
     * Whether the default assignment rule is used
     * 
     */
    private Boolean useDefaultRule;
    /**
     * Allow field truncation support
     * 
     */
    private Boolean allowFieldTruncationSupport;
    /**
     * For enable or disable fetching of Apex SOAP metadata
     * 
     */
    private boolean fetchAllApexSoapMetadata;
    /**
     * For enable or disable fetching of Apex REST metadata
     * 
     */
    private boolean fetchAllApexRestMetadata;
    /**
     * Names of the Apex classes
     * 
     */
    private List<String> apexClassNames;
    /**
     * Clear null object fields
     * 
     */
    private boolean clearNullFields;
    /**
     * Socket read timeout
     * 
     */
    private Integer readTimeout;
    /**
     * HTTP connection timeout
     * 
     */
    private Integer connectionTimeout;
    /**
     * Proxy url host
     * 
     */
    private String proxyHost;
    /**
     * Proxy url port
     * 
     */
    private String proxyPort;
    /**
     * Proxy url username
     * 
     */
    private String proxyUsername;
    /**
     * Proxy url password
     * 
     */
    private String proxyPassword;
    /**
     * Object store used by the connector for time values
     * 
     */
    private ObjectStore<? extends Serializable> timeObjectStore;
    /**
     * Max depth for batch sobject queries
     * 
     */
    private Integer batchSobjectMaxDepth;
    /**
     * Read by initialise for the registry lookup of the default retry policy, and passed to
     * expression evaluation, process templates and the test connection; when no retry policy
     * template is configured, it must be set before initialise.
     */
    protected MuleContext muleContext;
    /**
     * Borrowed from and returned to per connection key; null until initialise creates it and
     * closed by dispose.
     */
    private KeyedObjectPool connectionPool;
    /**
     * Passed as given to the pool constructor in initialise, so it must be set before that call.
     */
    protected PoolingProfile poolingProfile;
    /**
     * Left as configured, or filled during initialise from the registry entry
     * _defaultRetryPolicyTemplate when still null.
     */
    protected RetryPolicyTemplate retryPolicyTemplate;
    /**
     * Fixed identity values, returned unchanged by the module and build getters further down.
     */
    private final static String MODULE_NAME = "Salesforce";
    private final static String MODULE_VERSION = "8.8.4";
    private final static String DEVKIT_VERSION = "3.9.5";
    private final static String DEVKIT_BUILD = "mule-devkit-3.9.5.2814.1e013c2";
    private final static String MIN_MULE_VERSION = "3.5";

    /**
     * Sets securityToken
     * 
     * @param value Value to set
     */
    public void setSecurityToken(String value) {
        this.securityToken = value;
    }

    /**
     * Retrieves securityToken
     * 
     */
    public String getSecurityToken() {
        return this.securityToken;
    }

    /**
     * Sets password
     * 
     * @param value Value to set
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Retrieves password
     * 
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Sets sessionId
     * 
     * @param value Value to set
     */
    public void setSessionId(String value) {
        this.sessionId = value;
    }

    /**
     * Retrieves sessionId
     * 
     */
    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * Sets serviceEndpoint
     * 
     * @param value Value to set
     */
    public void setServiceEndpoint(String value) {
        this.serviceEndpoint = value;
    }

    /**
     * Retrieves serviceEndpoint
     * 
     */
    public String getServiceEndpoint() {
        return this.serviceEndpoint;
    }

    /**
     * Sets url
     * 
     * @param value Value to set
     */
    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * Retrieves url
     * 
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Sets username
     * 
     * @param value Value to set
     */
    public void setUsername(String value) {
        // Username is part of the connection key rather than being copied into connections, so
        // changing it only affects keys built afterwards.
        this.username = value;
    }

    /**
     * Retrieves username
     * 
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * Sets disableSessionInvalidation
     * 
     * @param value Value to set
     */
    public void setDisableSessionInvalidation(boolean value) {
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
     * Sets useKeepAlive
     * 
     * @param value Value to set
     */
    public void setUseKeepAlive(boolean value) {
        // Within this class only newConnection reads the keep-alive settings, so a change reaches
        // only connections created after it.
        this.useKeepAlive = value;
    }

    /**
     * Retrieves useKeepAlive
     * 
     */
    public boolean getUseKeepAlive() {
        return this.useKeepAlive;
    }

    /**
     * Sets initialDelay
     * 
     * @param value Value to set
     */
    public void setInitialDelay(long value) {
        this.initialDelay = value;
    }

    /**
     * Retrieves initialDelay
     * 
     */
    public long getInitialDelay() {
        return this.initialDelay;
    }

    /**
     * Sets keepAliveRequestFrequency
     * 
     * @param value Value to set
     */
    public void setKeepAliveRequestFrequency(long value) {
        this.keepAliveRequestFrequency = value;
    }

    /**
     * Retrieves keepAliveRequestFrequency
     * 
     */
    public long getKeepAliveRequestFrequency() {
        return this.keepAliveRequestFrequency;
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
        // Stored as given, without copying; newConnection hands this same list object to the
        // setter of each connection it creates.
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
     * Sets clearNullFields
     * 
     * @param value Value to set
     */
    public void setClearNullFields(boolean value) {
        this.clearNullFields = value;
    }

    /**
     * Retrieves clearNullFields
     * 
     */
    public boolean getClearNullFields() {
        return this.clearNullFields;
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
     * Part of MuleContextAware; initialise, getEvaluatedConnectionKey, getProcessTemplate and test
     * all read this field directly, so it needs to be set before any of them runs.
     */
    public void setMuleContext(MuleContext value) {
        this.muleContext = value;
    }

    public MuleContext getMuleContext() {
        return this.muleContext;
    }

    /**
     * Set pooling profile
     * 
     * @param value Value to set
     */
    public void setPoolingProfile(PoolingProfile value) {
        // Must be set before initialise, which hands it to the new pool.
        this.poolingProfile = value;
    }

    /**
     * Retrieves pooling profile
     * 
     */
    public PoolingProfile getPoolingProfile() {
        return this.poolingProfile;
    }

    /**
     * Sets RetryPolicyTemplate
     * 
     * @param value Value to set
     */
    public void setRetryPolicyTemplate(RetryPolicyTemplate value) {
        this.retryPolicyTemplate = value;
    }

    /**
     * Returns null before initialise when no template was set; after initialise it holds the
     * registry default in that case.
     */
    public RetryPolicyTemplate getRetryPolicyTemplate() {
        return this.retryPolicyTemplate;
    }

    /**
     *  Initialises the pool
     * 
     */
    public void initialise() {
        // Each call builds a new pool whose factory receives this manager, configured by the
        // current poolingProfile.
        connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), poolingProfile);
        // The registry lookup runs only when no template was configured; it dereferences
        // muleContext, so setMuleContext has to come first.
        if (retryPolicyTemplate == null) {
            retryPolicyTemplate = ((RetryPolicyTemplate) muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate"));
        }
    }

    /**
     *  Disposes the pool
     * 
     */
    public void dispose() {
        try {
            // Any exception from closing is caught and ignored, so dispose itself does not throw,
            // including when initialise never ran and the pool is still null.
            connectionPool.close();
        } catch (Exception e) {
        }
    }

    /**
     * Obtain a connection
     * 
     * @throws Exception
     */
    @Override
    public SalesforceConnectorConnectionManagementAdapter acquireConnection(ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey key)
        throws Exception
    {
        // Borrows the adapter for this key from the pool; each successful acquire must be paired
        // with releaseConnection, or with destroyConnection when the connection is unusable, as
        // the metadata methods below do.
        return ((SalesforceConnectorConnectionManagementAdapter) connectionPool.borrowObject(key));
    }

    /**
     * Release a connection
     * 
     * @throws Exception
     */
    @Override
    public void releaseConnection(ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // Returns the adapter under the same key it was borrowed with, making it available to
        // later borrowers of that key.
        connectionPool.returnObject(key, connection);
    }

    /**
     * Destroy a connection
     * 
     * @throws Exception
     */
    @Override
    public void destroyConnection(ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // Invalidates instead of returning, so the pool discards this adapter rather than handing
        // it out again.
        connectionPool.invalidateObject(key, connection);
    }

    public boolean isCapableOf(ModuleCapability capability) {
        // Only lifecycle and connection management are reported as supported; every other
        // capability answers false.
        if (capability == ModuleCapability.LIFECYCLE_CAPABLE) {
            return true;
        }
        if (capability == ModuleCapability.CONNECTION_MANAGEMENT_CAPABLE) {
            return true;
        }
        return false;
    }


    @Override
    public <P>
        ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> getProcessTemplate() {
        // Builds a new template on each call, bound to this manager and the Mule context.
        return new ConnectionManagementProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter>(this, muleContext);
    }

    @Override
    public ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        // Uses the raw field values without expression evaluation; test and all metadata methods
        // use this key, and getEvaluatedConnectionKey falls back to it when there is no event.
        return new ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey(
                getUsername(),
                getPassword(),
                getSecurityToken(),
                getUrl(),
                getSessionId(),
                getServiceEndpoint());
    }

    @Override
    public ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event)
        throws Exception
    {
        if (event != null) {
            // Each value is evaluated against the event and transformed to the generic type of the
            // matching field, read by reflection from this class; the string literals must match
            // the field names above, or getDeclaredField throws NoSuchFieldException.
            String _transformedUsername = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("username").getGenericType(), null, getUsername()));
            // Username and password are mandatory here: a null result stops key creation with
            // UnableToAcquireConnectionException, so no connection is requested for that event.
            if (_transformedUsername == null) {
                throw new UnableToAcquireConnectionException("Parameter username in method connect can't be null because is not @Optional");
            }
            String _transformedPassword = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("password").getGenericType(), null, getPassword()));
            if (_transformedPassword == null) {
                throw new UnableToAcquireConnectionException("Parameter password in method connect can't be null because is not @Optional");
            }
            // Security token, url, session id and service endpoint may come back null and are
            // placed in the key as they are.
            String _transformedSecurityToken = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("securityToken").getGenericType(), null, getSecurityToken()));
            String _transformedUrl = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("url").getGenericType(), null, getUrl()));
            String _transformedSessionId = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("sessionId").getGenericType(), null, getSessionId()));
            String _transformedServiceEndpoint = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("serviceEndpoint").getGenericType(), null, getServiceEndpoint()));
            // For example, if the username field holds an expression, two events can yield keys
            // with different usernames, while all non-credential settings still come from the
            // fields through newConnection.
            return new ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey(_transformedUsername, _transformedPassword, _transformedSecurityToken, _transformedUrl, _transformedSessionId, _transformedServiceEndpoint);
        }
        // Without an event nothing can be evaluated, so the raw default key is used.
        return getDefaultConnectionKey();
    }

    /**
     * These getters expose the identity constants declared above unchanged.
     */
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

    @Override
    public ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey getConnectionKey(MessageProcessor messageProcessor, MuleEvent event)
        throws Exception
    {
        // The message processor is ignored: the key depends only on the event and this
        // configuration.
        return getEvaluatedConnectionKey(event);
    }

    @Override
    public ConnectionManagementConnectionAdapter newConnection() {
        // Copies every non-credential setting onto a new adapter; credentials are not set here
        // because they travel in the connection key. The adapter is neither given the Mule context
        // nor initialised here, and test performs both steps itself afterwards.
        CachedSalesforceBasicAuthConfigSalesforceConnectorAdapter connection = new CachedSalesforceBasicAuthConfigSalesforceConnectorAdapter();
        connection.setDisableSessionInvalidation(getDisableSessionInvalidation());
        connection.setUseKeepAlive(getUseKeepAlive());
        connection.setInitialDelay(getInitialDelay());
        connection.setKeepAliveRequestFrequency(getKeepAliveRequestFrequency());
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
        // The time object store is shared the same way: each connection receives this same store
        // instance.
        connection.setTimeObjectStore(getTimeObjectStore());
        connection.setBatchSobjectMaxDepth(getBatchSobjectMaxDepth());
        return connection;
    }

    @Override
    public ConnectionManagementConnectorAdapter newConnector(ConnectionManagementConnectionAdapter<CachedSalesforceBasicAuthConfig, ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey> connection) {
        // Wraps the connection's strategy as the config of a new connector adapter;
        // getConnectionAdapter reverses this by reading the config back, so the two methods must
        // stay consistent.
        SalesforceConnectorConnectionManagementAdapter connector = new SalesforceConnectorConnectionManagementAdapter();
        connector.setConfig(connection.getStrategy());
        return connector;
    }

    @Override
    public ConnectionManagementConnectionAdapter getConnectionAdapter(ConnectionManagementConnectorAdapter adapter) {
        // Both casts assume the adapter came from newConnector; any other adapter type throws
        // ClassCastException.
        SalesforceConnectorConnectionManagementAdapter connector = (SalesforceConnectorConnectionManagementAdapter) adapter;
        ConnectionManagementConnectionAdapter strategy = ((ConnectionManagementConnectionAdapter) connector.getConfig());
        return strategy;
    }

    public TestResult test() {
        try {
            // Builds a standalone connection outside the pool, so a test does not take a pooled
            // connection. Order matters: Mule context, then initialise and start, first for the
            // connection and then for the connector wrapping it.
            CachedSalesforceBasicAuthConfigSalesforceConnectorAdapter strategy = ((CachedSalesforceBasicAuthConfigSalesforceConnectorAdapter) newConnection());
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            LifeCycleManager.executeInitialiseAndStart(strategy);
            ConnectionManagementConnectorAdapter connectorAdapter = newConnector(strategy);
            MuleContextAwareManager.setMuleContext(connectorAdapter, muleContext);
            LifeCycleManager.executeInitialiseAndStart(connectorAdapter);
            // Only the raw default key is tested, so credentials held as expressions are not
            // evaluated here; reaching the next line means the connection attempt raised nothing.
            strategy.test(getDefaultConnectionKey());
            return new DefaultTestResult(Result.Status.SUCCESS);
        } catch (ConfigurationWarning warning) {
            return ((DefaultTestResult) ConnectivityTestingErrorHandler.buildWarningTestResult(warning));
        } catch (Exception e) {
            // Any other exception, whether from construction, lifecycle or the connection attempt,
            // becomes a failure result instead of propagating to the caller.
            return ((DefaultTestResult) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        }
    }

    public Result<List<MetaDataKey>> getMetaDataKeys() {
        // Declared outside the try so the catch and finally blocks can tell whether a connection
        // was obtained; it stays null if acquireConnection throws.
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            // Errors in this inner block occur after a connection was acquired, so they produce a
            // key-retrieval failure while the finally block still returns the connection to the
            // pool.
            try {
                List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
                // Each category object is created per call and given the borrowed connection
                // before it is asked for keys.
                MetadataCategory metadataCategory = new MetadataCategory();
                metadataCategory.setConnector(connection);
                // The first three categories tag their keys through fillCategory with a category
                // name; these names must match the strings getMetaData compares against, or those
                // keys cannot be resolved later.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                PlatformEventMetadataCategory platformEventMetadataCategory = new PlatformEventMetadataCategory();
                platformEventMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(platformEventMetadataCategory.getMetaDataKeys(), "PlatformEventMetadataCategory"));
                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                sObjectMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                apexRestMetadataCategory.setConnector(connection);
                // Apex REST and SOAP keys are turned into simple keys with the separator ||, which
                // getMetaData reverses through fromSimpleKey with the same separator.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
                // All five categories must succeed: one exception discards the keys gathered so
                // far and the caller gets a failure instead.
                return new DefaultResult<List<MetaDataKey>>(gatheredMetaDataKeys, Result.Status.SUCCESS);
            } catch (Exception e) {
                return new DefaultResult<>(null, Result.Status.FAILURE, "There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace", MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
            }
        } catch (Exception e) {
            // Outer failure path: the connection is discarded rather than returned, any error from
            // discarding it is ignored, and the original exception is reported through the
            // connectivity error handler.
            try {
                destroyConnection(key, connection);
            } catch (Exception e1) {
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            // Runs after either return above; an acquired connection goes back to the pool even
            // when the inner block failed.
            if (connection != null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception e) {
                }
            }
        }
    }

    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        // Uses the same default key and the same acquire, destroy and release pattern as
        // getMetaDataKeys.
        ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            try {
                MetaData metaData = null;
                // A key without a TypeDescribingProperty counts as input scope in every branch
                // below, since each OUTPUT check tests property for null first.
                TypeDescribingProperty property = metaDataKey.getProperty(TypeDescribingProperty.class);
                // The cast requires a DefaultMetaDataKey; any other key type throws
                // ClassCastException, which the inner catch turns into a metadata failure result.
                String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
                if (category == null) {
                    throw new Exception("Invalid key type. There is no matching category for [" + metaDataKey.getId() + "]. All keys must contain a category with any of the following options:[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]");
                }
                // MetadataCategory has no native-query case: an output-scoped key goes to
                // getOutputMetaData and every other key to getMetaData.
                if (category.equals("MetadataCategory")) {
                    MetadataCategory metadataCategory = new MetadataCategory();
                    metadataCategory.setConnector(connection);
                    if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        metaData = metadataCategory.getOutputMetaData(metaDataKey);
                    } else {
                        metaData = metadataCategory.getMetaData(metaDataKey);
                    }
                } else {
                    if (category.equals("PlatformEventMetadataCategory")) {
                        PlatformEventMetadataCategory platformEventMetadataCategory = new PlatformEventMetadataCategory();
                        platformEventMetadataCategory.setConnector(connection);
                        if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                            // For platform events the native-query property is consulted only
                            // within output scope; an input-scoped key carrying that property
                            // still goes to getMetaData.
                            if (metaDataKey.hasProperty(NativeQueryKeyProperty.class)) {
                                metaData = platformEventMetadataCategory.getMetadataNativeQuery(metaDataKey);
                            } else {
                                metaData = platformEventMetadataCategory.getOutputMetadata(metaDataKey);
                            }
                        } else {
                            metaData = platformEventMetadataCategory.getMetaData(metaDataKey);
                        }
                    } else {
                        // For example, an SObjectMetadataCategory key with OUTPUT scope and a
                        // NativeQueryKeyProperty goes to getMetadataNativeQuery; the same key
                        // without that property goes to getOutputMetadata; with input scope or no
                        // scope property it goes to getMetaData.
                        if (category.equals("SObjectMetadataCategory")) {
                            SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                            sObjectMetadataCategory.setConnector(connection);
                            if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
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
                                ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                                apexRestMetadataCategory.setConnector(connection);
                                if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                    // Apex keys arrive as simple keys; fromSimpleKey with ||
                                    // rebuilds the composed form the category expects, mirroring
                                    // toSimpleKeyWithCategory in getMetaDataKeys.
                                    metaData = apexRestMetadataCategory.getOutputMetadata(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                } else {
                                    metaData = apexRestMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                }
                            } else {
                                if (category.equals("ApexSoapMetadataCategory")) {
                                    ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                                    apexSoapMetadataCategory.setSalesforceConnector(connection);
                                    if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                        metaData = apexSoapMetadataCategory.getOutputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                    } else {
                                        metaData = apexSoapMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                    }
                                } else {
                                    // Unknown category: the message lists the accepted names and
                                    // appends the one found, so a key tagged Foo reports found
                                    // [Foo] instead.
                                    throw new Exception(new StringBuilder().append("Invalid key type. There is no matching category for [").append(metaDataKey.getId()).append("]. All keys must contain a category with any of the following options:[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]").append(", but found [").append(category).append("] instead").toString());
                                }
                            }
                        }
                    }
                }
                // Reached by every branch that produced metadata; if a category returned null, the
                // NullPointerException raised here becomes a failure through the inner catch. The
                // added property ties the returned structure to the requested key.
                metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                return new DefaultResult<MetaData>(metaData);
            } catch (Exception e) {
                // The failure message is derived from the key by MetaDataGeneratorUtils, and the
                // original exception is kept with the result.
                return new DefaultResult<>(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception e1) {
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            if (connection != null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception e) {
                }
            }
        }
    }

    public Result<String> toNativeQuery(DsqlQuery query) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            // The translated query is converted to text with toString; on success the finally
            // block returns the connection to the pool.
            return new DefaultResult<String>(connection.toNativeQuery(query).toString());
        } catch (Exception e) {
            // Unlike the metadata methods, any exception here discards the connection instead of
            // returning it, including one thrown by the translation itself after a connection was
            // acquired.
            try {
                destroyConnection(key, connection);
            } catch (Exception e1) {
            }
            // Cleared so the finally block does not also return the discarded connection to the
            // pool.
            connection = null;
            // Only the exception message is kept; unlike the metadata results, no failure type or
            // exception is attached.
            return new DefaultResult<String>(null, Result.Status.FAILURE, e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception e) {
                }
            }
        }
    }

}
