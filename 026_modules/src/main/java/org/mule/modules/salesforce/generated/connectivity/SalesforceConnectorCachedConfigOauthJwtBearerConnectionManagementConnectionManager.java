/*
 * Manages a keyed pool of connector adapters for a JWT-bearer style configuration, where each pool
 * key bundles six credential values: consumer key, key store, store password, principal, token
 * endpoint and the session-invalidation flag. Configuration arrives through the setters, and
 * initialise then builds the pool over a factory handed this manager, whose newConnection,
 * newConnector and getConnectionAdapter build and unwrap the config/connector pair. Message
 * processing gets a key from getConnectionKey, either built from the raw field values or evaluated
 * against the event, and then borrows, returns or invalidates adapters under that key. The
 * design-time operations share the same pool: metadata key listing, metadata lookup and native
 * query translation each borrow under the default key and release in a finally block. The
 * connectivity test instead builds its own unpooled pair. initialise must run before any acquire,
 * and the Mule context must be set before initialise.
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
import org.mule.modules.salesforce.config.CachedSalesforceOAuthJWTConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

/**
 * The three type arguments of ConnectionManagementConnectionManager are the pool key type, the
 * pooled connector adapter type and the configuration type that newConnection's adapter stands
 * for.
 */
@SuppressWarnings("all")
public class SalesforceConnectorCachedConfigOauthJwtBearerConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements MetadataAware, MuleContextAware, ProcessAdapter<SalesforceConnectorConnectionManagementAdapter> , Capabilities, Disposable, Initialisable, Testable, ConnectorMetaDataEnabled, NativeQueryMetadataTranslator, ConnectionManagementConnectionManager<ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey, SalesforceConnectorConnectionManagementAdapter, CachedSalesforceOAuthJWTConfig>
{

    /**
     * The fields form two groups. The six credential fields are consumerKey, keyStore,
     * storePassword, principal, tokenEndpoint and disableSessionInvalidation, and they reach a
     * connection only through the connection key. Every other configuration field is copied onto
     * each new connection by newConnection. Boxed fields such as this one stay null unless set and
     * are passed on as null.
     */
    private Boolean allowFieldTruncationSupport;
    private boolean useKeepAlive;
    private long keepAliveRequestFrequency;
    private String clientId;
    private String assignmentRuleId;
    /**
     * Holds whatever list reference the setter received, and newConnection hands that same
     * reference to each new connection.
     */
    private List<String> apexClassNames;
    /**
     * One of the key fields, so two keys that differ only in this flag are treated as separate
     * keys by the pool.
     */
    private boolean disableSessionInvalidation;
    private String keyStore;
    /**
     * The same store reference is passed to every connection built by newConnection.
     */
    private ObjectStore<? extends Serializable> timeObjectStore;
    private Double apiVersion;
    private String tokenEndpoint;
    private boolean fetchAllApexRestMetadata;
    private String consumerKey;
    private boolean fetchAllApexSoapMetadata;
    private Integer batchSobjectMaxDepth;
    private String principal;
    private Integer readTimeout;
    private long initialDelay;
    private Boolean useDefaultRule;
    private String storePassword;
    private Integer connectionTimeout;
    private String proxyHost;
    private String proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private boolean clearNullFields;
    /**
     * Needed by initialise for the registry lookup, by getEvaluatedConnectionKey for expression
     * evaluation, by the process template and by the connectivity test.
     */
    protected MuleContext muleContext;
    /**
     * Stays null until initialise runs, so acquire, release, destroy and dispose all depend on
     * initialise having been called first.
     */
    private KeyedObjectPool connectionPool;
    protected PoolingProfile poolingProfile;
    /**
     * If still null when initialise runs, it is replaced by the registry's default template, so an
     * explicitly set template always takes precedence.
     */
    protected RetryPolicyTemplate retryPolicyTemplate;

    /**
     * Constant identification strings, each returned unchanged by one of the getters near
     * getConnectionKey.
     */
    private final static String MODULE_NAME = "Salesforce";
    private final static String MODULE_VERSION = "8.8.4";
    private final static String DEVKIT_VERSION = "3.9.5";
    private final static String DEVKIT_BUILD = "mule-devkit-3.9.5.2814.1e013c2";
    private final static String MIN_MULE_VERSION = "3.5";

    public void setStorePassword(String storePassword) {
        this.storePassword = storePassword;
    }

    public String getStorePassword() {
        return this.storePassword;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getPrincipal() {
        return this.principal;
    }

    public void setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    public String getTokenEndpoint() {
        return this.tokenEndpoint;
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public String getKeyStore() {
        return this.keyStore;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerKey() {
        return this.consumerKey;
    }

    public void setDisableSessionInvalidation(boolean disableSessionInvalidation) {
        this.disableSessionInvalidation = disableSessionInvalidation;
    }

    public boolean getDisableSessionInvalidation() {
        return this.disableSessionInvalidation;
    }

    public void setUseKeepAlive(boolean useKeepAlive) {
        this.useKeepAlive = useKeepAlive;
    }

    public boolean getUseKeepAlive() {
        return this.useKeepAlive;
    }

    public void setInitialDelay(long initialDelay) {
        this.initialDelay = initialDelay;
    }

    public long getInitialDelay() {
        return this.initialDelay;
    }

    public void setKeepAliveRequestFrequency(long keepAliveRequestFrequency) {
        this.keepAliveRequestFrequency = keepAliveRequestFrequency;
    }

    public long getKeepAliveRequestFrequency() {
        return this.keepAliveRequestFrequency;
    }

    public void setApiVersion(Double apiVersion) {
        this.apiVersion = apiVersion;
    }

    public Double getApiVersion() {
        return this.apiVersion;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return this.clientId;
    }

    public void setAssignmentRuleId(String assignmentRuleId) {
        this.assignmentRuleId = assignmentRuleId;
    }

    public String getAssignmentRuleId() {
        return this.assignmentRuleId;
    }

    public void setUseDefaultRule(Boolean useDefaultRule) {
        this.useDefaultRule = useDefaultRule;
    }

    public Boolean getUseDefaultRule() {
        return this.useDefaultRule;
    }

    public void setAllowFieldTruncationSupport(Boolean allowFieldTruncationSupport) {
        this.allowFieldTruncationSupport = allowFieldTruncationSupport;
    }

    public Boolean getAllowFieldTruncationSupport() {
        return this.allowFieldTruncationSupport;
    }

    public void setFetchAllApexSoapMetadata(boolean fetchAllApexSoapMetadata) {
        this.fetchAllApexSoapMetadata = fetchAllApexSoapMetadata;
    }

    public boolean getFetchAllApexSoapMetadata() {
        return this.fetchAllApexSoapMetadata;
    }

    public void setFetchAllApexRestMetadata(boolean fetchAllApexRestMetadata) {
        this.fetchAllApexRestMetadata = fetchAllApexRestMetadata;
    }

    public boolean getFetchAllApexRestMetadata() {
        return this.fetchAllApexRestMetadata;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to that list are seen
     * through this manager.
     */
    public void setApexClassNames(List<String> apexClassNames) {
        this.apexClassNames = apexClassNames;
    }

    public List<String> getApexClassNames() {
        return this.apexClassNames;
    }

    public void setClearNullFields(boolean clearNullFields) {
        this.clearNullFields = clearNullFields;
    }

    public boolean getClearNullFields() {
        return this.clearNullFields;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    public Integer getReadTimeout() {
        return this.readTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyHost() {
        return this.proxyHost;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyPort() {
        return this.proxyPort;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyUsername() {
        return this.proxyUsername;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    public void setTimeObjectStore(ObjectStore<? extends Serializable> timeObjectStore) {
        this.timeObjectStore = timeObjectStore;
    }

    public ObjectStore<? extends Serializable> getTimeObjectStore() {
        return this.timeObjectStore;
    }

    public void setBatchSobjectMaxDepth(Integer batchSobjectMaxDepth) {
        this.batchSobjectMaxDepth = batchSobjectMaxDepth;
    }

    public Integer getBatchSobjectMaxDepth() {
        return this.batchSobjectMaxDepth;
    }

    /**
     * Must be called before initialise whenever no retry policy template has been set, because
     * initialise dereferences this context to reach the registry.
     */
    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    public MuleContext getMuleContext() {
        return this.muleContext;
    }

    public void setPoolingProfile(PoolingProfile poolingProfile) {
        this.poolingProfile = poolingProfile;
    }

    public PoolingProfile getPoolingProfile() {
        return this.poolingProfile;
    }

    public void setRetryPolicyTemplate(RetryPolicyTemplate retryPolicyTemplate) {
        this.retryPolicyTemplate = retryPolicyTemplate;
    }

    public RetryPolicyTemplate getRetryPolicyTemplate() {
        return this.retryPolicyTemplate;
    }

    /**
     * Creates the keyed pool from a connector factory bound to this manager and the current
     * pooling profile, so profile changes made after this call do not reach the pool. The retry
     * template fallback runs only after the pool exists and only when none was configured.
     */
    public void initialise() {
        this.connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), poolingProfile);
        if (this.retryPolicyTemplate == null) {
            this.retryPolicyTemplate = ((RetryPolicyTemplate) muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate"));
        }
    }

    /**
     * Any exception from closing the pool is swallowed, so dispose always returns normally even if
     * the pool was never created.
     */
    public void dispose() {
        try {
            connectionPool.close();
        } catch (Exception e) {
        }
    }

    /**
     * The pool either hands back an idle adapter stored under an equal key or has the factory
     * build a new one. Any exception thrown by the pool propagates to the caller unchanged.
     */
    public SalesforceConnectorConnectionManagementAdapter acquireConnection(ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey key)
        throws Exception
    {
        return ((SalesforceConnectorConnectionManagementAdapter) connectionPool.borrowObject(key));
    }

    /**
     * The caller must pass the same key it borrowed with, because the pool files returned objects
     * by key.
     */
    public void releaseConnection(ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        connectionPool.returnObject(key, connection);
    }

    /**
     * Invalidation removes the adapter from the pool instead of returning it for reuse. Callers
     * use it after a failure so that a broken connection is not handed out again.
     */
    public void destroyConnection(ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        connectionPool.invalidateObject(key, connection);
    }

    /**
     * Only the lifecycle and connection-management capabilities are reported; every other
     * capability yields false.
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

    /**
     * Returns a new template on each call, bound to this manager, so operations run through it
     * borrow and release pooled connections via the methods above.
     */
    public<P >ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> getProcessTemplate() {
        return new ConnectionManagementProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter>(this, muleContext);
    }

    /**
     * Uses the raw field values with no expression evaluation, so an expression string is placed
     * into the key as literal text. The design-time operations and the connectivity test all rely
     * on this key.
     */
    public ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        return new ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey(this.getConsumerKey(), this.getKeyStore(), this.getStorePassword(), this.getPrincipal(), this.getTokenEndpoint(), this.getDisableSessionInvalidation());
    }

    /**
     * A null event falls back to the default key. Otherwise each of the six credential values is
     * evaluated against the event, using the declared field's generic type as the target type. For
     * example, a consumer key set to an expression that resolves to null for a given message makes
     * this method throw UnableToAcquireConnectionException before the pool is touched.
     */
    public ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event)
        throws Exception
    {
        if (event!= null) {
            
                // The field is looked up reflectively by its name string, so renaming any of the
                // six credential fields without updating these strings fails only at runtime, with
                // NoSuchFieldException.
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
                // Unlike the four values above, the token endpoint and the session flag have no
                // null check, so a null result goes into the key as is.
                String _transformedTokenEndpoint = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("tokenEndpoint").getGenericType(), null, this.getTokenEndpoint()));
                // The primitive flag is autoboxed before evaluation, and the result is cast back
                // to Boolean for the key constructor.
                Boolean _transformedDisableSessionInvalidation = ((Boolean) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("disableSessionInvalidation").getGenericType(), null, this.getDisableSessionInvalidation()));
                return new ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey(_transformedConsumerKey, _transformedKeyStore, _transformedStorePassword, _transformedPrincipal, _transformedTokenEndpoint, _transformedDisableSessionInvalidation);
        }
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

    /**
     * The message processor argument is ignored; the key depends only on the event, or on the
     * default key when the event is null.
     */
    @Override
    public ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey getConnectionKey(MessageProcessor messageProcessor, MuleEvent event)
        throws Exception
    {
        return getEvaluatedConnectionKey(event);
    }

    /**
     * Builds an adapter carrying every non-credential setting, read from the fields at the moment
     * of the call. Setter changes therefore affect only connections created afterwards, and
     * credentials are never set here because they travel in the key.
     */
    @Override
    public ConnectionManagementConnectionAdapter<CachedSalesforceOAuthJWTConfig, ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey> newConnection() {
        CachedSalesforceOAuthJWTConfigSalesforceConnectorAdapter connection = new CachedSalesforceOAuthJWTConfigSalesforceConnectorAdapter();
        connection.setUseKeepAlive(this.getUseKeepAlive());
        connection.setInitialDelay(this.getInitialDelay());
        connection.setKeepAliveRequestFrequency(this.getKeepAliveRequestFrequency());
        connection.setApiVersion(this.getApiVersion());
        connection.setClientId(this.getClientId());
        connection.setAssignmentRuleId(this.getAssignmentRuleId());
        connection.setUseDefaultRule(this.getUseDefaultRule());
        connection.setAllowFieldTruncationSupport(this.getAllowFieldTruncationSupport());
        connection.setFetchAllApexSoapMetadata(this.getFetchAllApexSoapMetadata());
        connection.setFetchAllApexRestMetadata(this.getFetchAllApexRestMetadata());
        connection.setApexClassNames(this.getApexClassNames());
        connection.setClearNullFields(this.getClearNullFields());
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

    /**
     * The connector's config is set to whatever the connection adapter's getStrategy returns, and
     * getConnectionAdapter below reads that config back.
     */
    @Override
    public ConnectionManagementConnectorAdapter<SalesforceConnectorConnectionManagementAdapter, ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey> newConnector(ConnectionManagementConnectionAdapter<CachedSalesforceOAuthJWTConfig, ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey> connection) {
        SalesforceConnectorConnectionManagementAdapter connector = new SalesforceConnectorConnectionManagementAdapter();
        connector.setConfig(connection.getStrategy());
        return connector;
    }

    /**
     * Reverses newConnector by casting the connector's config back to a connection adapter. This
     * holds only while every connector is built through newConnector; any other config object
     * causes a ClassCastException.
     */
    @Override
    public ConnectionManagementConnectionAdapter<CachedSalesforceOAuthJWTConfig, ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey> getConnectionAdapter(ConnectionManagementConnectorAdapter<SalesforceConnectorConnectionManagementAdapter, ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey> adapter) {
        SalesforceConnectorConnectionManagementAdapter connector = ((SalesforceConnectorConnectionManagementAdapter) adapter);
        ConnectionManagementConnectionAdapter<CachedSalesforceOAuthJWTConfig, ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey> strategy = ((ConnectionManagementConnectionAdapter<CachedSalesforceOAuthJWTConfig, ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey>) connector.getConfig());
        return strategy;
    }

    /**
     * Builds a fresh, unpooled connection and connector, giving each the Mule context and running
     * initialise and start on each in that order before testing with the default key. A
     * ConfigurationWarning becomes a warning result, and any other Exception becomes a failure
     * result built from that exception.
     */
    @Override
    public TestResult test() {
        try {
            CachedSalesforceOAuthJWTConfigSalesforceConnectorAdapter strategy = ((CachedSalesforceOAuthJWTConfigSalesforceConnectorAdapter) newConnection());
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            LifeCycleManager.executeInitialiseAndStart(strategy);
            ConnectionManagementConnectorAdapter connectorAdapter = newConnector(strategy);
            MuleContextAwareManager.setMuleContext(connectorAdapter, muleContext);
            LifeCycleManager.executeInitialiseAndStart(connectorAdapter);
            strategy.test(getDefaultConnectionKey());
            return (new DefaultTestResult(Result.Status.SUCCESS));
        } catch (ConfigurationWarning warning) {
            return ConnectivityTestingErrorHandler.buildWarningTestResult(warning);
        } catch (Exception e) {
            return ConnectivityTestingErrorHandler.buildFailureTestResult(e);
        }
    }

    /**
     * Borrows one connection under the default key and asks five metadata categories in turn for
     * their keys, tagging each key with its category name. An exception from any single category
     * discards the whole list, and the caller gets a FAILURE result with null keys rather than a
     * partial list.
     */
    @Override
    public Result<List<MetaDataKey>> getMetaDataKeys() {
        Result result = null;
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            try {
                List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
                //MetadataCategory
                MetadataCategory metadataCategory = new MetadataCategory();
                metadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                //PlatformEventMetadataCategory
                PlatformEventMetadataCategory platformEventMetadataCategory = new PlatformEventMetadataCategory();
                platformEventMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(platformEventMetadataCategory.getMetaDataKeys(), "PlatformEventMetadataCategory"));
                //SObjectMetadataCategory
                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                sObjectMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                //ApexRestMetadataCategory
                ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                apexRestMetadataCategory.setConnector(connection);
                // The two Apex categories produce composed keys that are flattened into simple
                // keys joined by the "||" separator. getMetaData rebuilds them with fromSimpleKey
                // using the same separator, so the two must change together.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                //ApexSoapMetadataCategory
                ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
                result = new DefaultResult(gatheredMetaDataKeys, Result.Status.SUCCESS);
            } catch (Exception e) {
                result = new DefaultResult(null, Result.Status.FAILURE, "There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace", MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception ex) {
            }
            result = ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            // Any connection that was actually acquired goes back to the pool here on both the
            // success and the inner-failure paths, and errors from release are ignored.
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Borrows a connection under the default key and dispatches on the key's category string. A
     * TypeDescribingProperty with OUTPUT scope selects output metadata, while a missing property
     * or any other scope selects input metadata. For example, a key in SObjectMetadataCategory
     * with OUTPUT scope and no NativeQueryKeyProperty resolves through getOutputMetadata.
     */
    @Override
    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        Result result = null;
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            try {
                MetaData metaData = null;
                TypeDescribingProperty property = metaDataKey.getProperty(TypeDescribingProperty.class);
                // The key is cast to DefaultMetaDataKey, so a key of any other type throws
                // ClassCastException, which the inner catch turns into a FAILURE result.
                String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
                if (category == null) {
                    // Both this exception and the unknown-category one below are caught by the
                    // inner catch, so the caller receives a FAILURE result carrying the exception
                    // rather than a thrown error.
                    throw new Exception(("Invalid key type. There is no matching category for [" + metaDataKey.getId()+"]. All keys must contain a category with any of the following options:[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]"));
                } else {
                    if (category.equals("MetadataCategory")) {
                        MetadataCategory metadataCategory = new MetadataCategory();
                        metadataCategory.setConnector(connection);
                        if (property!= null && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                            metaData = metadataCategory.getOutputMetaData(metaDataKey);
                        } else {
                            metaData = metadataCategory.getMetaData(metaDataKey);
                        }
                    } else {
                        if (category.equals("PlatformEventMetadataCategory")) {
                            PlatformEventMetadataCategory platformEventMetadataCategory = new PlatformEventMetadataCategory();
                            platformEventMetadataCategory.setConnector(connection);
                            if (property!= null && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                // For output metadata only, a key carrying NativeQueryKeyProperty
                                // is answered from the native-query path instead of the plain
                                // output path; the SObject branch below does the same.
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
                                if (property!= null && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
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
                                    if (property!= null && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                        // Apex keys arrive flattened with "||" as produced by
                                        // getMetaDataKeys and are rebuilt into composed keys
                                        // before the category sees them.
                                        metaData = apexRestMetadataCategory.getOutputMetadata(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                    } else {
                                        metaData = apexRestMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                    }
                                } else {
                                    if (category.equals("ApexSoapMetadataCategory")) {
                                        ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                                        apexSoapMetadataCategory.setSalesforceConnector(connection);
                                        if (property!= null && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                            metaData = apexSoapMetadataCategory.getOutputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                        } else {
                                            metaData = apexSoapMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                        }
                                    } else {
                                        throw new Exception((("Invalid key type. There is no matching category for ["+ metaDataKey.getId())+"]. All keys must contain a category with any of the following options:[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]")+", but found ["+ category+"] instead");
                                    }
                                }
                            }
                        }
                    }
                }
                // Marks the resulting payload with a structure identifier tied to the requested
                // key before it is wrapped as a successful result.
                metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                result = new DefaultResult(metaData);
            } catch (Exception e) {
                // The failure message comes from getMetaDataException for this key, and the
                // original exception is attached for detail.
                result = new DefaultResult(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception ex) {
            }
            result = ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

    /**
     * Translates a DSQL query through a connection borrowed under the default key and returns its
     * string form. On any failure the result carries only the exception's message, with no
     * exception object attached.
     */
    @Override
    public Result<String> toNativeQuery(DsqlQuery query) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementCachedConfigOauthJwtBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        Result<String> result;
        try {
            // This single try covers both the acquire and the translation, so a failure in either
            // lands in the catch below.
            connection = acquireConnection(key);
            result = new DefaultResult<String>(connection.toNativeQuery(query).toString());
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception ex) {
            }
            // Clearing the variable after destroying the connection keeps the finally block from
            // also returning that same invalidated connection to the pool.
            connection = null;
            result = new DefaultResult<String>(null, Result.Status.FAILURE, e.getMessage());
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception ex) {
                }
            }
        }
        return result;
    }

}
