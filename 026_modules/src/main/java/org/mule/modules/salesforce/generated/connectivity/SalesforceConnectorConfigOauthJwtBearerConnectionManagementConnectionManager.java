/*
 * Keeps a keyed pool of Salesforce connections for the OAuth JWT bearer configuration and offers
 * connectivity testing, metadata discovery and native query translation on top of it.
 * Configuration arrives through the setters, then initialise builds the pool with a factory that
 * receives this manager. The pool is keyed by the six credential fields, consumerKey through
 * disableSessionInvalidation, while every other setting is copied onto each new connection by
 * newConnection. getMetaDataKeys, getMetaData and toNativeQuery each borrow a connection under the
 * default key, do their work, and release it in a finally block, destroying it first when
 * acquisition or translation fails. Keys are built from the raw field values, or per event by
 * evaluating each value as an expression.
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
import org.mule.modules.salesforce.config.SalesforceOAuthJWTConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

/**
 * Serves as the connection manager for the JWT bearer configuration and as the metadata, test and
 * query-translation entry point. It holds the configuration values and the pool that every
 * acquire, release and destroy call goes through.
 */
public class SalesforceConnectorConfigOauthJwtBearerConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements MetadataAware, MuleContextAware, ProcessAdapter<SalesforceConnectorConnectionManagementAdapter> , Capabilities, Disposable, Initialisable, Testable, ConnectorMetaDataEnabled, NativeQueryMetadataTranslator , ConnectionManagementConnectionManager<ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey, SalesforceConnectorConnectionManagementAdapter, SalesforceOAuthJWTConfig>
{

    /**
     * This field and the five after it, through disableSessionInvalidation, are the credential
     * values packed into the connection key, so two different values here lead to connections held
     * apart in the pool.
     */
    private String consumerKey;
    private String keyStore;
    private String storePassword;
    private String principal;
    private String tokenEndpoint;
    private boolean disableSessionInvalidation;
    /**
     * The fields from here through batchSobjectMaxDepth are not part of the key; newConnection
     * copies them onto every connection it builds.
     */
    private Double apiVersion;
    private String clientId;
    private String assignmentRuleId;
    private Boolean useDefaultRule;
    private Boolean allowFieldTruncationSupport;
    private boolean fetchAllApexSoapMetadata;
    private boolean fetchAllApexRestMetadata;
    /**
     * Stored by reference as given, so newConnection hands the same list instance to every
     * connection.
     */
    private List<String> apexClassNames;
    private boolean clearNullFields;
    private Integer readTimeout;
    private Integer connectionTimeout;
    private String proxyHost;
    private String proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    private ObjectStore<? extends Serializable> timeObjectStore;
    private Integer batchSobjectMaxDepth;
    /**
     * Needed before initialise, which reads the registry from it, and later by expression
     * evaluation, getProcessTemplate and test.
     */
    protected MuleContext muleContext;
    /**
     * Stays null until initialise runs, so acquire, release, destroy and dispose all require
     * initialise to have been called first.
     */
    private KeyedObjectPool connectionPool;
    
    

    /**
     * WSC Store Password
     * 
     */
    public void setStorePassword(String value) {
        this.storePassword = value;
    }
    
    /**
     * WSC Store Password
     * 
     */
    public String getStorePassword() {
        return this.storePassword;
    }

    /**
     * WSC Principal
     * 
     */
    public void setPrincipal(String value) {
        this.principal = value;
    }
    
    /**
     * WSC Principal
     * 
     */
    public String getPrincipal() {
        return this.principal;
    }

    /**
     * WSC Token Endpoint
     * 
     */
    public void setTokenEndpoint(String value) {
        this.tokenEndpoint = value;
    }
    
    /**
     * WSC Token Endpoint
     * 
     */
    public String getTokenEndpoint() {
        return this.tokenEndpoint;
    }

    /**
     * WSC KeyStore
     * 
     */
    public void setKeyStore(String value) {
        this.keyStore = value;
    }
    
    /**
     * WSC KeyStore
     * 
     */
    public String getKeyStore() {
        return this.keyStore;
    }

    /**
     * WSC Consumer Key
     * 
     */
    public void setConsumerKey(String value) {
        this.consumerKey = value;
    }
    
    /**
     * WSC Consumer Key
     * 
     */
    public String getConsumerKey() {
        return this.consumerKey;
    }

    /**
     * Disables api session invalidation
     * 
     */
    public void setDisableSessionInvalidation(boolean value) {
        this.disableSessionInvalidation = value;
    }
    
    /**
     * Disables api session invalidation
     * 
     */
    public boolean getDisableSessionInvalidation() {
        return this.disableSessionInvalidation;
    }

    /**
     * API Version to be used
     * 
     */
    public void setApiVersion(Double value) {
        this.apiVersion = value;
    }
    
    /**
     * API Version to be used
     * 
     */
    public Double getApiVersion() {
        return this.apiVersion;
    }

    /**
     * Client ID
     * 
     */
    public void setClientId(String value) {
        this.clientId = value;
    }
    
    /**
     * Client ID
     * 
     */
    public String getClientId() {
        return this.clientId;
    }

    /**
     * Assignment Rule ID
     * 
     */
    public void setAssignmentRuleId(String value) {
        this.assignmentRuleId = value;
    }
    
    /**
     * Assignment Rule ID
     * 
     */
    public String getAssignmentRuleId() {
        return this.assignmentRuleId;
    }

    /**
     * Use default assignment rule
     * 
     */
    public void setUseDefaultRule(Boolean value) {
        this.useDefaultRule = value;
    }
    
    /**
     * Use default assignment rule
     * 
     */
    public Boolean getUseDefaultRule() {
        return this.useDefaultRule;
    }

    /**
     * Allow usage of Field Truncation support
     * 
     */
    public void setAllowFieldTruncationSupport(Boolean value) {
        this.allowFieldTruncationSupport = value;
    }
    
    /**
     * Allow usage of Field Truncation support
     * 
     */
    public Boolean getAllowFieldTruncationSupport() {
        return this.allowFieldTruncationSupport;
    }

    /**
     * Fetch all apex SOAP methods when refresh metadata executes
     * 
     */
    public void setFetchAllApexSoapMetadata(boolean value) {
        this.fetchAllApexSoapMetadata = value;
    }
    
    /**
     * Fetch all apex SOAP methods when refresh metadata executes
     * 
     */
    public boolean getFetchAllApexSoapMetadata() {
        return this.fetchAllApexSoapMetadata;
    }

    /**
     * Fetch all apex Rest methods when refresh metadata executes
     * 
     */
    public void setFetchAllApexRestMetadata(boolean value) {
        this.fetchAllApexRestMetadata = value;
    }
    
    /**
     * Fetch all apex Rest methods when refresh metadata executes
     * 
     */
    public boolean getFetchAllApexRestMetadata() {
        return this.fetchAllApexRestMetadata;
    }

    /**
     * The list of classes to import methods when refresh metadata executes
     * 
     */
    public void setApexClassNames(List<String> value) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show up
        // in connections built afterwards.
        this.apexClassNames = value;
    }
    
    /**
     * The list of classes to import methods when refresh metadata executes
     * 
     */
    public List<String> getApexClassNames() {
        return this.apexClassNames;
    }

    /**
     * Whether null fields are cleared on update and upsert
     * 
     */
    public void setClearNullFields(boolean value) {
        this.clearNullFields = value;
    }
    
    /**
     * Whether null fields are cleared on update and upsert
     * 
     */
    public boolean getClearNullFields() {
        return this.clearNullFields;
    }

    /**
     * WSC Read Timeout
     * 
     */
    public void setReadTimeout(Integer value) {
        this.readTimeout = value;
    }
    
    /**
     * WSC Read Timeout
     * 
     */
    public Integer getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * WSC Connection Timeout
     * 
     */
    public void setConnectionTimeout(Integer value) {
        this.connectionTimeout = value;
    }
    
    /**
     * WSC Connection Timeout
     * 
     */
    public Integer getConnectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * WSC Proxy Host
     * 
     */
    public void setProxyHost(String value) {
        this.proxyHost = value;
    }
    
    /**
     * WSC Proxy Host
     * 
     */
    public String getProxyHost() {
        return this.proxyHost;
    }

    /**
     * WSC Proxy Port
     * 
     */
    public void setProxyPort(String value) {
        this.proxyPort = value;
    }
    
    /**
     * WSC Proxy Port
     * 
     */
    public String getProxyPort() {
        return this.proxyPort;
    }

    /**
     * WSC Proxy Username
     * 
     */
    public void setProxyUsername(String value) {
        this.proxyUsername = value;
    }
    
    /**
     * WSC Proxy Username
     * 
     */
    public String getProxyUsername() {
        return this.proxyUsername;
    }

    /**
     * WSC Proxy Password
     * 
     */
    public void setProxyPassword(String value) {
        this.proxyPassword = value;
    }
    
    /**
     * WSC Proxy Password
     * 
     */
    public String getProxyPassword() {
        return this.proxyPassword;
    }

    /**
     * Object Store used for time tracking
     * 
     */
    public void setTimeObjectStore(ObjectStore<? extends Serializable> value) {
        this.timeObjectStore = value;
    }
    
    /**
     * Object Store used for time tracking
     * 
     */
    public ObjectStore<? extends Serializable> getTimeObjectStore() {
        return this.timeObjectStore;
    }

    /**
     * Defines the maximum nesting depth for batch upsert, batch insert and batch update
     * 
     */
    public void setBatchSobjectMaxDepth(Integer value) {
        this.batchSobjectMaxDepth = value;
    }
    
    /**
     * Defines the maximum nesting depth for batch upsert, batch insert and batch update
     * 
     */
    public Integer getBatchSobjectMaxDepth() {
        return this.batchSobjectMaxDepth;
    }

    /**
     * Must be called before initialise whenever no retry template was set, because initialise then
     * looks the default up through this context.
     */
    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

    public MuleContext getMuleContext() {
        return this.muleContext;
    }

    /**
     * Read only when initialise builds the pool, so changing it afterwards has no effect on the
     * existing pool.
     */
    protected PoolingProfile poolingProfile;

    public void setPoolingProfile(PoolingProfile poolingProfile) {
        this.poolingProfile = poolingProfile;
    }

    public PoolingProfile getPoolingProfile() {
        return this.poolingProfile;
    }

    /**
     * Left null by default; initialise then fills it from the registry, while a template set
     * explicitly is kept.
     */
    protected RetryPolicyTemplate retryPolicyTemplate;

    public void setRetryPolicyTemplate(RetryPolicyTemplate retryPolicyTemplate) {
        this.retryPolicyTemplate = retryPolicyTemplate;
    }

    public RetryPolicyTemplate getRetryPolicyTemplate() {
        return this.retryPolicyTemplate;
    }

    /**
     * Builds the pool and then resolves the retry template; the setters and setMuleContext must
     * all have run before this is called.
     */
    public void initialise() {
        // The factory is given this manager, which supplies newConnection, newConnector and
        // getConnectionAdapter for creating and unwrapping pooled objects; the pooling profile set
        // beforehand decides the pool's limits.
        this.connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), poolingProfile);
        // Only replaces a missing template, so a template injected through setRetryPolicyTemplate
        // wins over the registry default.
        if (this.retryPolicyTemplate == null) {
            this.retryPolicyTemplate = ((RetryPolicyTemplate) muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate"));
        }
    }

    /**
     * Closes the pool so pooled connections are released; any exception from close is dropped so
     * disposal always completes without throwing.
     */
    public void dispose() {
        try {
            this.connectionPool.close();
        } catch (Exception e) {
            ;
        }
    }

    @Override
    public SalesforceConnectorConnectionManagementAdapter acquireConnection(ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey connectionKey)
            throws java.lang.Exception {
        // Borrows a connection stored under this key, so connections built for different
        // credentials are kept apart. The cast holds because newConnector only ever produces this
        // adapter type.
        return ((SalesforceConnectorConnectionManagementAdapter) connectionPool.borrowObject(connectionKey));
    }

    @Override
    public void releaseConnection(ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey connectionKey, SalesforceConnectorConnectionManagementAdapter connection)
            throws java.lang.Exception {
        // Puts the connection back for reuse; the key passed must be the one used to borrow it, or
        // the pool files it under the wrong entry.
        connectionPool.returnObject(connectionKey, connection);
    }

    @Override
    public void destroyConnection(ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey connectionKey, SalesforceConnectorConnectionManagementAdapter connection)
            throws java.lang.Exception {
        // Removes the connection from the pool instead of returning it, so a connection that
        // failed is not handed out again.
        connectionPool.invalidateObject(connectionKey, connection);
    }

    /**
     * Answers true for exactly two capabilities, lifecycle and connection management, and false
     * for any other.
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

    @Override
    public<P> ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> getProcessTemplate() {
        // Creates a new template on every call, bound to this manager and the Mule context; the
        // cast is unchecked because the template type is not parameterised.
        return (ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> ) new ConnectionManagementProcessTemplate(this, muleContext);
    }

    @Override
    public ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        // Uses the raw field values as they stand, with no expression evaluation, and builds a new
        // key object on each call.
        return new ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey (getConsumerKey(), getKeyStore(), getStorePassword(), getPrincipal(), getTokenEndpoint(), getDisableSessionInvalidation());
    }

    /**
     * With an event, each of the six key values is run through evaluateAndTransform as an
     * expression against that event, using the field's declared type found by reflection. A field
     * rename must change the matching string literal as well, or getDeclaredField throws
     * NoSuchFieldException.
     */
    public ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event)throws java.lang.Exception {
        if (event != null) {
            // If the consumerKey value is an expression that resolves to null for this event, the
            // call fails here before the pool is touched.
            String _transformedConsumerKey = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("consumerKey").getGenericType(), null, getConsumerKey()));
            // consumerKey, keyStore, storePassword and principal are required, so a null result
            // for any of them aborts with UnableToAcquireConnectionException.
            if (_transformedConsumerKey == null) {
                throw new UnableToAcquireConnectionException("Parameter consumerKey in method connect can't be null because is not @Optional");
            }
            String _transformedKeyStore = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("keyStore").getGenericType(), null, getKeyStore()));
            if (_transformedKeyStore == null) {
                throw new UnableToAcquireConnectionException("Parameter keyStore in method connect can't be null because is not @Optional");
            }
            String _transformedStorePassword = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("storePassword").getGenericType(), null, getStorePassword()));
            if (_transformedStorePassword == null) {
                throw new UnableToAcquireConnectionException("Parameter storePassword in method connect can't be null because is not @Optional");
            }
            String _transformedPrincipal = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("principal").getGenericType(), null, getPrincipal()));
            if (_transformedPrincipal == null) {
                throw new UnableToAcquireConnectionException("Parameter principal in method connect can't be null because is not @Optional");
            }
            // tokenEndpoint and disableSessionInvalidation have no null check, so their evaluated
            // values pass into the key as they come.
            String _transformedTokenEndpoint = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("tokenEndpoint").getGenericType(), null, getTokenEndpoint()));
            // The primitive boolean is boxed before evaluation, and the result is cast back to
            // Boolean for the key.
            Boolean _transformedDisableSessionInvalidation = ((Boolean) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("disableSessionInvalidation").getGenericType(), null, getDisableSessionInvalidation()));
            return new ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey (_transformedConsumerKey, _transformedKeyStore, _transformedStorePassword, _transformedPrincipal, _transformedTokenEndpoint, _transformedDisableSessionInvalidation);
        } else {
            // With no event there is nothing to evaluate against, so the key is built from the raw
            // values.
            return this.getDefaultConnectionKey();
        }
    }

    /**
     * These fixed strings are what the five descriptive getters below return.
     */
    private static final String MODULE_NAME = "Salesforce";
    private static final String MODULE_VERSION = "8.8.4";
    private static final String DEVKIT_VERSION = "3.9.5";
    private static final String DEVKIT_BUILD = "mule-devkit-3.9.5.2814.1e013c2";
    private static final String MIN_MULE_VERSION = "3.5";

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
     * The message processor is ignored; the key depends only on the event, and a null event gives
     * the default key.
     */
    @Override
    public ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey getConnectionKey(MessageProcessor messageProcessor, MuleEvent muleEvent)
            throws java.lang.Exception {
        return getEvaluatedConnectionKey(muleEvent);
    }

    /**
     * Builds an unpooled connection adapter carrying every non-credential setting. None of the six
     * key fields is copied here; they travel in the connection key.
     */
    @Override
    public ConnectionManagementConnectionAdapter newConnection() {
        SalesforceOAuthJWTConfigSalesforceConnectorAdapter connection = new SalesforceOAuthJWTConfigSalesforceConnectorAdapter();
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
     * Wraps a connection in a connector adapter by storing it as the connector's config.
     * getConnectionAdapter reverses this step.
     */
    @Override
    public ConnectionManagementConnectorAdapter newConnector(ConnectionManagementConnectionAdapter<org.mule.modules.salesforce.config.SalesforceOAuthJWTConfig, ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey> connection) {
        SalesforceConnectorConnectionManagementAdapter connector = new SalesforceConnectorConnectionManagementAdapter();
        connector.setConfig(((SalesforceOAuthJWTConfig) connection.getStrategy()));
        return connector;
    }

    @Override
    public ConnectionManagementConnectionAdapter getConnectionAdapter(ConnectionManagementConnectorAdapter adapter) {
        SalesforceConnectorConnectionManagementAdapter connector = ((SalesforceConnectorConnectionManagementAdapter) adapter);
        ConnectionManagementConnectionAdapter strategy = ((ConnectionManagementConnectionAdapter) connector.getConfig());
        return strategy;
    }

    /**
     * Builds a fresh connection and connector outside the pool, runs the credential test with the
     * default key, and turns the outcome into a test result. No pooled connection is used or
     * changed.
     */
    public TestResult test() {
        try {
            ConnectionManagementConnectionAdapter strategy = newConnection();
            // The context is set before the lifecycle runs on each object, so initialise and start
            // can use it.
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            LifeCycleManager.executeInitialiseAndStart(strategy);
            // The connector is built around the strategy after the strategy has been started, and
            // is then given the same context and lifecycle steps.
            ConnectionManagementConnectorAdapter connectorAdapter = newConnector(strategy);
            MuleContextAwareManager.setMuleContext(connectorAdapter, muleContext);
            LifeCycleManager.executeInitialiseAndStart(connectorAdapter);
            ((SalesforceOAuthJWTConfigSalesforceConnectorAdapter) strategy).test(getDefaultConnectionKey());
            // Success is reported only when every step above has completed without throwing.
            return new DefaultTestResult(Result.Status.SUCCESS);
        } catch (ConfigurationWarning e) {
            // This catch must come before the general one, so a configuration warning is reported
            // as a warning instead of a failure.
            return (DefaultTestResult) ConnectivityTestingErrorHandler.buildWarningTestResult(e);
        } catch (Exception e) {
            return (DefaultTestResult) ConnectivityTestingErrorHandler.buildFailureTestResult(e);
        }
    }

    /**
     * Borrows one connection under the default key and asks five categories, in a fixed order, for
     * their keys, collecting them all into one list. A failure after acquisition gives a FAILURE
     * result with a null list; a failure to acquire gives a failure test result. The connection is
     * released in the finally block whenever one was obtained.
     */
    public Result<List<MetaDataKey>> getMetaDataKeys() {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        final ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            try {
            
                // Keys from the five categories are appended in this order, so the result lists
                // category keys grouped rather than interleaved.
                List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
                
                {
                MetadataCategory metadataCategory = new MetadataCategory();
                
                
                metadataCategory.setConnector(connection);
                // fillCategory tags each key with the category name given here, which getMetaData
                // later reads to pick the same category.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                }
                
                
                {
                PlatformEventMetadataCategory platformEventMetadataCategory = new PlatformEventMetadataCategory();
                
                
                platformEventMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(platformEventMetadataCategory.getMetaDataKeys(), "PlatformEventMetadataCategory"));
                }
                
                
                {
                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                
                
                sObjectMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                }
                
                
                {
                ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                
                
                apexRestMetadataCategory.setConnector(connection);
                // The Apex categories produce composed keys; toSimpleKeyWithCategory flattens each
                // into one simple key with parts joined by the separator shown, which getMetaData
                // splits back using the same separator.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                }
                
                
                {
                ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                
                
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                // This category is wired through setSalesforceConnector, not setConnector, but it
                // receives the same borrowed connection.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
                }

                return new DefaultResult(gatheredMetaDataKeys, Result.Status.SUCCESS);
                
            } catch (Exception e) {
                // A failure in any single category discards the keys already gathered and returns
                // a FAILURE result for the whole call.
                return new DefaultResult(null, Result.Status.FAILURE, "There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace", MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
            }
        } catch (Exception e) {
            // Reached only when acquisition itself failed, so connection may still be null at this
            // point.
            try {
                destroyConnection(key, connection);
            } catch (Exception de) {
                ; //No need to handle
            }
            return (Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e);
        } finally {
            // Guards against a null connection when acquisition failed before any was assigned.
            if (connection != null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception e) {
                    ; //No need to handle
                }
            }
        }
    }
    

    /**
     * Borrows one connection under the default key and routes the request by the key's category
     * string to the matching category object. A TypeDescribingProperty with OUTPUT scope selects
     * output metadata, and a missing property or any other scope selects input metadata. Example:
     * a key in SObjectMetadataCategory with OUTPUT scope and no NativeQueryKeyProperty reaches
     * getOutputMetadata on SObjectMetadataCategory.
     */
    @Override
    public Result<MetaData> getMetaData(final MetaDataKey metaDataKey){
        SalesforceConnectorConnectionManagementAdapter connection = null;
        final ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            
            try {
                MetaData metaData = null;
                // May be null; every branch below then takes its input-metadata path.
                TypeDescribingProperty property = metaDataKey.getProperty(TypeDescribingProperty.class);
                // The key must be a DefaultMetaDataKey; any other implementation throws
                // ClassCastException, which the inner catch turns into a FAILURE result.
                final String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
                
                // A key with no category cannot be routed, so the call fails with a message
                // listing the five accepted names.
                if (category == null) {
                    throw new Exception("Invalid key type. There is no matching category for [" + metaDataKey.getId() + "]. All keys must contain a category with any of the following options:[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]");
                }
                
                // The category names must match, character for character, the names given to
                // fillCategory and toSimpleKeyWithCategory in getMetaDataKeys.
                if (category.equals("MetadataCategory")) {
                    
                    
                    MetadataCategory metadataCategory = new MetadataCategory();
                    
                    
                    metadataCategory.setConnector(connection);
                    if (property != null && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        metaData = metadataCategory.getOutputMetaData(metaDataKey);
                    } else {
                        metaData = metadataCategory.getMetaData(metaDataKey);
                    }

                    
                } else if (category.equals("PlatformEventMetadataCategory")) {
                    
                    
                    PlatformEventMetadataCategory platformEventMetadataCategory = new PlatformEventMetadataCategory();
                    
                    
                    platformEventMetadataCategory.setConnector(connection);
                    if (property != null && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        // For platform events and SObjects, output requests that carry a
                        // NativeQueryKeyProperty take the native query path instead of plain
                        // output metadata.
                        if (metaDataKey.hasProperty(NativeQueryKeyProperty.class)) {
                            metaData = platformEventMetadataCategory.getMetadataNativeQuery(metaDataKey);
                        } else {
                            metaData = platformEventMetadataCategory.getOutputMetadata(metaDataKey);
                        }
                    } else {
                        metaData = platformEventMetadataCategory.getMetaData(metaDataKey);
                    }

                    
                } else if (category.equals("SObjectMetadataCategory")) {
                    
                    
                    SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                    
                    
                    sObjectMetadataCategory.setConnector(connection);
                    if (property != null && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        if (metaDataKey.hasProperty(NativeQueryKeyProperty.class)) {
                            metaData = sObjectMetadataCategory.getMetadataNativeQuery(metaDataKey);
                        } else {
                            metaData = sObjectMetadataCategory.getOutputMetadata(metaDataKey);
                        }
                    } else {
                        metaData = sObjectMetadataCategory.getMetaData(metaDataKey);
                    }

                    
                } else if (category.equals("ApexRestMetadataCategory")) {
                    
                    
                    ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                    
                    
                    apexRestMetadataCategory.setConnector(connection);
                    if (property != null && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        // The Apex categories expect composed keys, so the simple key made in
                        // getMetaDataKeys is split back apart on the same separator before lookup.
                        metaData = apexRestMetadataCategory.getOutputMetadata(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                    } else {
                        metaData = apexRestMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                    }

                    
                } else if (category.equals("ApexSoapMetadataCategory")) {
                    
                    
                    ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                    
                    
                    apexSoapMetadataCategory.setSalesforceConnector(connection);
                    if (property != null && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        metaData = apexSoapMetadataCategory.getOutputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                    } else {
                        metaData = apexSoapMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                    }

                    
                } else {
                    // Reached for any category outside the five names; the message also reports
                    // the value that was found.
                    throw new Exception("Invalid key type. There is no matching category for [" + metaDataKey.getId() + "]. All keys must contain a category with any of the following options:[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]" + ", but found [" + category + "] instead");
                }
                
                // Tags the payload with the key that described it; if a branch returned null
                // metadata, the call throws here and the inner catch reports a FAILURE result.
                metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                
                return new DefaultResult(metaData);
            } catch (Exception e) {
                // Any failure after acquisition, including a bad category or a failed lookup,
                // becomes a FAILURE result built from the key.
                return new DefaultResult(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
            }
        } catch (Exception e) {
            // Reached only when acquisition itself failed, so connection may still be null when
            // destroy is called.
            try {
                destroyConnection(key, connection);
            } catch (Exception de) {
                ; //No need to handle
            }
            return (Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e);
        } finally {
            if (connection != null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception e) {
                    ; //No need to handle
                }
            }
        }
    }

    /**
     * Translates a DSQL query into the connector's native query text through a connection borrowed
     * under the default key. Acquisition and translation share one catch, so either failure leads
     * to the same FAILURE result, which carries only the exception message.
     */
    @Override
    public Result<String> toNativeQuery(DsqlQuery dsqlQuery) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        final ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            try {
                // Acquisition sits inside the inner try, so its failure is handled by the same
                // catch that handles translation errors.
                connection = acquireConnection(key);
                // The translated query object is returned as its toString form.
                return new DefaultResult<String>(((SalesforceConnectorConnectionManagementAdapter) ((SalesforceConnectorConnectionManagementAdapter) connection)).toNativeQuery(dsqlQuery).toString());
            } catch (Exception e) {
                try {
                    // On failure the connection, possibly null if acquisition failed, is
                    // invalidated instead of being returned for reuse.
                    destroyConnection(key, connection);
                } catch (Exception de) {
                    ; //No need to handle
                }
                // Clearing the reference keeps the finally block from releasing a connection that
                // was already destroyed.
                connection = null;
                return new DefaultResult<String>(null, Result.Status.FAILURE, e.getMessage());
            }
        } finally {
            // Release runs whenever a connection was obtained and not destroyed on the failure
            // path.
            if (connection != null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception e) {
                    ; //No need to handle
                }
            }
        }
    }

}
