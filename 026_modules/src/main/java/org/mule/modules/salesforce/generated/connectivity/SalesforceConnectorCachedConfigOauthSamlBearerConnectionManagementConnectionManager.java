/*
 * Manages pooled Salesforce connections for one OAuth SAML bearer configuration, and serves
 * metadata, connectivity tests and query translation through them. Configuration values arrive
 * through setters. Six of them (consumerKey, keyStore, storePassword, principal, tokenEndpoint,
 * disableSessionInvalidation) form the connection key, and newConnection copies the rest into
 * every connection it builds. initialise creates the keyed pool, whose factory is handed this
 * manager, and dispose closes that pool. Callers get a key from getDefaultConnectionKey or
 * getEvaluatedConnectionKey, borrow with acquireConnection, and then call either releaseConnection
 * or destroyConnection under that same key. The metadata and query methods all follow this borrow,
 * use and give-back pattern with the default key.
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
import org.mule.modules.salesforce.config.CachedSalesforceOAuthSAMLConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

/**
 * Serves as connection manager, process adapter, metadata provider, query translator and
 * connectivity test for one configuration, all sharing the single pool built in initialise.
 */
public class SalesforceConnectorCachedConfigOauthSamlBearerConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements MetadataAware, MuleContextAware, ProcessAdapter<SalesforceConnectorConnectionManagementAdapter> , Capabilities, Disposable, Initialisable, Testable, ConnectorMetaDataEnabled, NativeQueryMetadataTranslator, ConnectionManagementConnectionManager<ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey, SalesforceConnectorConnectionManagementAdapter, CachedSalesforceOAuthSAMLConfig>
{

    /**
     * The six connection key values. newConnection does not copy them into connections.
     * getDefaultConnectionKey packs them into a key, or getEvaluatedConnectionKey evaluates them
     * against an event first, so the pool files connections under these values.
     */
    private String consumerKey;
    private String keyStore;
    private String storePassword;
    private String principal;
    private String tokenEndpoint;
    private boolean disableSessionInvalidation;
    private boolean useKeepAlive;
    /**
     * Keep-alive timing values are passed as they are to each connection in newConnection. Nothing
     * here checks their range, so zero or negative values reach the connection unchanged.
     */
    private long initialDelay;
    private long keepAliveRequestFrequency;
    private Double apiVersion;
    private String clientId;
    private String assignmentRuleId;
    private Boolean useDefaultRule;
    private Boolean allowFieldTruncationSupport;
    private boolean fetchAllApexSoapMetadata;
    private boolean fetchAllApexRestMetadata;
    /**
     * Passed to each connection in newConnection; a null list is passed on as null.
     */
    private List<String> apexClassNames;
    private boolean clearNullFields;
    private Integer readTimeout;
    private Integer connectionTimeout;
    private String proxyHost;
    private String proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * Handed to each new connection; the manager itself never reads this store.
     */
    private ObjectStore<? extends Serializable> timeObjectStore;
    private Integer batchSobjectMaxDepth;
    /**
     * Used by initialise for the registry lookup of the default retry policy, by
     * getEvaluatedConnectionKey for expression evaluation, and by test and getProcessTemplate.
     */
    protected MuleContext muleContext;
    /**
     * Null until initialise runs, so acquireConnection, releaseConnection and destroyConnection
     * need initialise to have been called first.
     */
    private KeyedObjectPool connectionPool;
    /**
     * Handed to the pool when initialise creates it, so it has to be set before initialise to
     * reach the pool.
     */
    protected PoolingProfile poolingProfile;
    /**
     * If still null when initialise runs, it is replaced with the registry object named
     * _defaultRetryPolicyTemplate.
     */
    protected RetryPolicyTemplate retryPolicyTemplate;
    /**
     * Fixed identity values returned by the module name, version and build getters below.
     */
    private final static String MODULE_NAME = "Salesforce";
    private final static String MODULE_VERSION = "8.8.4";
    private final static String DEVKIT_VERSION = "3.9.5";
    private final static String DEVKIT_BUILD = "mule-devkit-3.9.5.2814.1e013c2";
    private final static String MIN_MULE_VERSION = "3.5";

    /**
     * Setters for the key values take effect for keys built after the call, because
     * getDefaultConnectionKey reads the fields anew on every call.
     */
    public void setStorePassword(String value) {
        this.storePassword = value;
    }

    /**
     * Retrieves storePassword
     * 
     */
    public String getStorePassword() {
        return this.storePassword;
    }

    public void setPrincipal(String value) {
        this.principal = value;
    }

    /**
     * Retrieves principal
     * 
     */
    public String getPrincipal() {
        return this.principal;
    }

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

    public void setKeyStore(String value) {
        this.keyStore = value;
    }

    /**
     * Retrieves keyStore
     * 
     */
    public String getKeyStore() {
        return this.keyStore;
    }

    public void setConsumerKey(String value) {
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
     * A primitive, so the default key always carries true or false here and never null.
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

    public void setUseKeepAlive(boolean value) {
        this.useKeepAlive = value;
    }

    /**
     * Retrieves useKeepAlive
     * 
     */
    public boolean getUseKeepAlive() {
        return this.useKeepAlive;
    }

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
     * Boxed settings like this one may stay null and are then handed to new connections as null.
     */
    public void setApiVersion(Double value) {
        this.apiVersion = value;
    }

    /**
     * Retrieves apiVersion
     * 
     */
    public Double getApiVersion() {
        return this.apiVersion;
    }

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

    public void setApexClassNames(List<String> value) {
        this.apexClassNames = value;
    }

    /**
     * Retrieves apexClassNames
     * 
     */
    public List<String> getApexClassNames() {
        return this.apexClassNames;
    }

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
     * Must be set before initialise when no retry policy template was supplied, since initialise
     * then looks up the default through this context's registry.
     */
    public void setMuleContext(MuleContext value) {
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
     * Initialises the object
     * 
     */
    public void initialise() {
        // The factory receives this manager, which gives it the configured values and the
        // newConnection and newConnector methods. Calling initialise again replaces the pool
        // without closing the earlier one.
        this.connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), this.poolingProfile);
        // Only an unset template is replaced, so one set through setRetryPolicyTemplate is kept.
        // With a null Mule context this lookup throws NullPointerException.
        if (this.retryPolicyTemplate == null) {
            this.retryPolicyTemplate = (RetryPolicyTemplate) this.muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate");
        }
    }

    /**
     * Disposes the object
     * 
     */
    public void dispose() {
        // Any exception from closing is ignored, including the NullPointerException raised when
        // initialise never ran and the pool is still null. dispose therefore does not throw.
        try {
            this.connectionPool.close();
        } catch (Exception _x) {
        }
    }


    /**
     * Acquires a connection from the pool
     * 
     * @throws Exception
     */
    public SalesforceConnectorConnectionManagementAdapter acquireConnection(ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey connectionKey)
        throws Exception
    {
        // Borrows under the given key. A keyed pool hands out only connections filed under a key
        // equal to this one, so connections made for different credentials are not mixed.
        return ((SalesforceConnectorConnectionManagementAdapter) this.connectionPool.borrowObject(connectionKey));
    }

    /**
     * Returns the connection to the pool
     * 
     * @throws Exception
     */
    public void releaseConnection(ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey connectionKey, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // Gives the connection back for reuse; the key must be the one it was borrowed under.
        this.connectionPool.returnObject(connectionKey, connection);
    }

    /**
     * Invalidates connection
     * 
     * @throws Exception
     */
    public void destroyConnection(ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey connectionKey, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // Invalidates the connection so the pool discards it instead of lending it out again.
        this.connectionPool.invalidateObject(connectionKey, connection);
    }

    /**
     * Reports exactly two capabilities, lifecycle and connection management. Any other capability,
     * or null, gives false.
     */
    public boolean isCapableOf(ModuleCapability capability) {
        if (capability == ModuleCapability.LIFECYCLE_CAPABLE) {
            return true;
        }
        if (capability == ModuleCapability.CONNECTION_MANAGEMENT_CAPABLE) {
            return true;
        }
        return false;
    }

    public<P >ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> getProcessTemplate() {
        // Builds a new template on each call, bound to this manager and to the Mule context as it
        // is at that moment.
        return new ConnectionManagementProcessTemplate(this, this.muleContext);
    };

    public ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        // Takes the configured values as they are, with no expression evaluation and no null
        // checks, unlike getEvaluatedConnectionKey.
        return new ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey(getConsumerKey(), getKeyStore(), getStorePassword(), getPrincipal(), getTokenEndpoint(), getDisableSessionInvalidation());
    }

    public ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event)
        throws Exception
    {
        // Without an event nothing can be evaluated, so the configured values are used through
        // getDefaultConnectionKey.
        if (event!= null) {
            // Each value is evaluated against the event and transformed to the generic type of its
            // field, which is found by reflection from the field name. For example, a consumerKey
            // holding an expression that resolves to null throws
            // UnableToAcquireConnectionException before any connection is sought. The name strings
            // must match the field names, or getDeclaredField throws NoSuchFieldException.
            String _transformedConsumerKey = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("consumerKey").getGenericType(), null, this.getConsumerKey()));
            if (_transformedConsumerKey == null) {
                throw new UnableToAcquireConnectionException("Parameter consumerKey in method connect can't be null because is not @Optional");
            }
            String _transformedKeyStore = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("keyStore").getGenericType(), null, this.getKeyStore()));
            if (_transformedKeyStore == null) {
                throw new UnableToAcquireConnectionException("Parameter keyStore in method connect can't be null because is not @Optional");
            }
            String _transformedStorePassword = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("storePassword").getGenericType(), null, this.getStorePassword()));
            if (_transformedStorePassword == null) {
                throw new UnableToAcquireConnectionException("Parameter storePassword in method connect can't be null because is not @Optional");
            }
            String _transformedPrincipal = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("principal").getGenericType(), null, this.getPrincipal()));
            if (_transformedPrincipal == null) {
                throw new UnableToAcquireConnectionException("Parameter principal in method connect can't be null because is not @Optional");
            }
            // Unlike the four values above, tokenEndpoint and disableSessionInvalidation are not
            // checked for null here.
            String _transformedTokenEndpoint = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("tokenEndpoint").getGenericType(), null, this.getTokenEndpoint()));
            Boolean _transformedDisableSessionInvalidation = ((Boolean) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("disableSessionInvalidation").getGenericType(), null, this.getDisableSessionInvalidation()));
            // The key carries the evaluated values rather than the raw configured ones, so values
            // resolved from the event decide which pooled connections are used.
            return new ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey(_transformedConsumerKey, _transformedKeyStore, _transformedStorePassword, _transformedPrincipal, _transformedTokenEndpoint, _transformedDisableSessionInvalidation);
        }
        return getDefaultConnectionKey();
    }

    /**
     * Retrieves the name of the module
     * 
     */
    public String getModuleName() {
        // The identity getters return fixed constants and never touch the pool or the
        // configuration.
        return MODULE_NAME;
    }

    /**
     * Retrieves the version of the module
     * 
     */
    public String getModuleVersion() {
        return MODULE_VERSION;
    }

    /**
     * Retrieves the DevKit version used to generate the module code
     * 
     */
    public String getDevkitVersion() {
        return DEVKIT_VERSION;
    }

    /**
     * Retrieves the DevKit build used to generate the module code
     * 
     */
    public String getDevkitBuild() {
        return DEVKIT_BUILD;
    }

    /**
     * Retrieves the minimum Mule version where the module can be deployed
     * 
     */
    public String getMinMuleVersion() {
        return MIN_MULE_VERSION;
    }

    /**
     * The message processor is not used; the key depends only on the event, and a null event gives
     * the default key.
     */
    public ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey getConnectionKey(MessageProcessor messageProcessor, MuleEvent event)
        throws Exception
    {
        return getEvaluatedConnectionKey(event);
    }

    public ConnectionManagementConnectionAdapter newConnection() {
        // Builds a fresh adapter on every call and copies each of the twenty configuration fields
        // that are not part of the key. The casts leave the values unchanged.
        CachedSalesforceOAuthSAMLConfigSalesforceConnectorAdapter connection = new CachedSalesforceOAuthSAMLConfigSalesforceConnectorAdapter();
        // A new configuration field added to this manager also has to be copied here, or new
        // connections will not receive it.
        connection.setUseKeepAlive(((boolean) getUseKeepAlive()));
        connection.setInitialDelay(((long) getInitialDelay()));
        connection.setKeepAliveRequestFrequency(((long) getKeepAliveRequestFrequency()));
        connection.setApiVersion(((Double) getApiVersion()));
        connection.setClientId(((String) getClientId()));
        connection.setAssignmentRuleId(((String) getAssignmentRuleId()));
        connection.setUseDefaultRule(((Boolean) getUseDefaultRule()));
        connection.setAllowFieldTruncationSupport(((Boolean) getAllowFieldTruncationSupport()));
        connection.setFetchAllApexSoapMetadata(((boolean) getFetchAllApexSoapMetadata()));
        connection.setFetchAllApexRestMetadata(((boolean) getFetchAllApexRestMetadata()));
        connection.setApexClassNames(((List<String> ) getApexClassNames()));
        connection.setClearNullFields(((boolean) getClearNullFields()));
        connection.setReadTimeout(((Integer) getReadTimeout()));
        connection.setConnectionTimeout(((Integer) getConnectionTimeout()));
        connection.setProxyHost(((String) getProxyHost()));
        connection.setProxyPort(((String) getProxyPort()));
        connection.setProxyUsername(((String) getProxyUsername()));
        connection.setProxyPassword(((String) getProxyPassword()));
        connection.setTimeObjectStore(((ObjectStore<? extends Serializable> ) getTimeObjectStore()));
        connection.setBatchSobjectMaxDepth(((Integer) getBatchSobjectMaxDepth()));
        return connection;
    }

    public ConnectionManagementConnectorAdapter newConnector(ConnectionManagementConnectionAdapter<CachedSalesforceOAuthSAMLConfig, ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey> connection) {
        // The connection becomes the connector's config, which getConnectionAdapter later reads
        // back.
        SalesforceConnectorConnectionManagementAdapter connector = new SalesforceConnectorConnectionManagementAdapter();
        connector.setConfig(connection.getStrategy());
        return connector;
    }

    public ConnectionManagementConnectionAdapter getConnectionAdapter(ConnectionManagementConnectorAdapter adapter) {
        SalesforceConnectorConnectionManagementAdapter connector = ((SalesforceConnectorConnectionManagementAdapter) adapter);
        // Reverses newConnector by returning the stored config as the connection adapter. An
        // adapter of another type fails the first cast with ClassCastException.
        ConnectionManagementConnectionAdapter strategy = ((ConnectionManagementConnectionAdapter) connector.getConfig());
        return strategy;
    }

    public TestResult test() {
        try {
            // Builds its own connection and connector outside the pool, so a test neither borrows
            // nor returns pooled connections. The cast holds because newConnection always builds
            // this adapter type.
            CachedSalesforceOAuthSAMLConfigSalesforceConnectorAdapter strategy = ((CachedSalesforceOAuthSAMLConfigSalesforceConnectorAdapter) newConnection());
            // Each object receives the Mule context before it is initialised and started, and the
            // connection is started before the connector wraps it.
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            LifeCycleManager.executeInitialiseAndStart(strategy);
            ConnectionManagementConnectorAdapter connectorAdapter = newConnector(strategy);
            MuleContextAwareManager.setMuleContext(connectorAdapter, muleContext);
            LifeCycleManager.executeInitialiseAndStart(connectorAdapter);
            // Tests with the configured key values, without evaluation, since no event exists
            // here.
            strategy.test(getDefaultConnectionKey());
            return new DefaultTestResult(Result.Status.SUCCESS);
        } catch (ConfigurationWarning e) {
            return ((DefaultTestResult) ConnectivityTestingErrorHandler.buildWarningTestResult(e));
        } catch (Exception e) {
            return ((DefaultTestResult) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        }
    }

    public Result<List<MetaDataKey>> getMetaDataKeys() {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        // Uses the default key, so the keys listed reflect the configured credentials, not any
        // event's values.
        ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            // The nested try separates two kinds of failure. An error after a connection was
            // obtained produces a metadata-keys failure, and finally then releases the connection.
            // An error while acquiring falls to the outer catch.
            try {
                List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
                MetadataCategory metadataCategory = new MetadataCategory();
                metadataCategory.setConnector(connection);
                // The category names given here are the strings getMetaData later matches on, so
                // the two methods must use the same names.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                PlatformEventMetadataCategory platformEventMetadataCategory = new PlatformEventMetadataCategory();
                platformEventMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(platformEventMetadataCategory.getMetaDataKeys(), "PlatformEventMetadataCategory"));
                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                sObjectMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                apexRestMetadataCategory.setConnector(connection);
                // Keys from the two Apex categories are flattened into simple keys joined with
                // "||". getMetaData splits them back with the same separator.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
                // Holds keys from all five categories in this order; an exception from any one of
                // them means no list is returned at all.
                return new DefaultResult<List<MetaDataKey>>(gatheredMetaDataKeys, Result.Status.SUCCESS);
            } catch (Exception e) {
                return new DefaultResult<List<MetaDataKey>>(null, Result.Status.FAILURE, "There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace", org.mule.common.metadata.MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
            }
        } catch (Exception e) {
            // Reached when acquireConnection throws, in which case connection is still null and
            // the destroy call receives null. Any error from it is ignored before the failure
            // result is built.
            try {
                destroyConnection(key, connection);
            } catch (Exception _x) {
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            // Runs after either return, so a borrowed connection goes back to the pool even when
            // gathering the keys failed.
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception _x) {
                }
            }
        }
    }

    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        // Uses the default key like getMetaDataKeys, whatever key or event the metadata request
        // came from.
        ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            try {
                MetaData metaData = null;
                // May be null. Then, as with any scope other than OUTPUT, the input-side
                // description is fetched.
                TypeDescribingProperty property = ((TypeDescribingProperty) metaDataKey.getProperty(TypeDescribingProperty.class));
                // A key that is not a DefaultMetaDataKey fails this cast, and the inner catch
                // turns the ClassCastException into a failure result.
                String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
                if (category == null) {
                    throw new Exception((("Invalid key type. There is no matching category for [" + metaDataKey.getId()) +"]. All keys must contain a category with any of the following options:[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]"));
                } else {
                    if (category.equals("MetadataCategory")) {
                        MetadataCategory metadataCategory = new MetadataCategory();
                        metadataCategory.setConnector(connection);
                        // OUTPUT scope selects the output description; any other or missing scope
                        // falls back to getMetaData.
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
                                // For an output key that carries NativeQueryKeyProperty, the
                                // description comes from the native query. For example, an SObject
                                // output key with that property goes to getMetadataNativeQuery
                                // instead of getOutputMetadata.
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
                                        // The flattened Apex key is rebuilt on "||" into a
                                        // composed key before the lookup, reversing what
                                        // getMetaDataKeys did.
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
                                        // Unlike the null-category message, this one also names
                                        // the category that failed to match.
                                        throw new Exception(((((("Invalid key type. There is no matching category for [" + metaDataKey.getId())+"]. All keys must contain a category with any of the following options:[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]")+", but found [")+ category)+"] instead"));
                                    }
                                }
                            }
                        }
                    }
                    // Tags the payload with the key it describes, passing false as the flag,
                    // before wrapping it in a result.
                    metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                    return new DefaultResult<MetaData>(metaData);
                }
            } catch (Exception e) {
                // Failure after a connection was obtained: the message is derived from the key,
                // and finally releases the connection.
                return new DefaultResult<MetaData>(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), org.mule.common.metadata.MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
            }
        } catch (Exception e) {
            // Reached when acquiring fails, so the destroy call gets a null connection; its errors
            // are ignored.
            try {
                destroyConnection(key, connection);
            } catch (Exception _x) {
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

    public Result<String> toNativeQuery(DsqlQuery query) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementCachedConfigOauthSamlBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            // Acquiring and translating share one try, so a failure in either destroys the
            // connection and returns a failure carrying only the exception message.
            try {
                connection = acquireConnection(key);
                // The connection's translation result is turned into text with toString.
                return new DefaultResult<String>(connection.toNativeQuery(query).toString());
            } catch (Exception e) {
                try {
                    // When acquiring itself failed, connection is null here and the destroy call
                    // receives null; its errors are ignored.
                    destroyConnection(key, connection);
                } catch (Exception _x) {
                }
                // Clearing the reference stops finally from handing an invalidated connection back
                // to the pool.
                connection = null;
                return new DefaultResult<String>(null, Result.Status.FAILURE, e.getMessage());
            }
        } finally {
            // Runs after the successful return and gives the borrowed connection back; errors from
            // returning it are ignored.
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception _x) {
                }
            }
        }
    }

}
