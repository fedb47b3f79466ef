/*
 * Holds the settings of one connector configuration and hands out pooled connectors, grouped by a
 * key built from six credential settings: consumer key, keystore, store password, principal, token
 * endpoint and the session-invalidation flag. initialise creates the keyed pool and must run
 * before any acquire, release or destroy call. Callers get a key from getDefaultConnectionKey or,
 * per event, from getEvaluatedConnectionKey, borrow a connector with acquireConnection, and then
 * either release it or destroy it. newConnection copies the non-key settings into a fresh
 * connection, newConnector wraps that connection in a connector, and getConnectionAdapter unwraps
 * it again. test, getMetaDataKeys, getMetaData and toNativeQuery all use the default key; the last
 * three run on a pooled connector, while test builds its own.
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
import org.mule.modules.salesforce.config.SalesforceOAuthSAMLConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

/**
 * One instance acts as the configuration object, the pool owner and the metadata provider for this
 * configuration. Its getters are read each time a key or a connection is built, so a setter called
 * later affects only keys and connections built after that call.
 */
@SuppressWarnings("all")
public class SalesforceConnectorConfigOauthSamlBearerConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements MetadataAware, MuleContextAware, ProcessAdapter<SalesforceConnectorConnectionManagementAdapter>, Capabilities, Disposable, Initialisable, Testable, ConnectorMetaDataEnabled, NativeQueryMetadataTranslator, ConnectionManagementConnectionManager<ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey, SalesforceConnectorConnectionManagementAdapter, SalesforceOAuthSAMLConfig>
{

    /**
     * Your Salesforce consumer key. This is required in all authentication methods.
     * 
     */
    private String consumerKey;
    /**
     * For connected apps - Path to a java keystore.
     * 
     */
    private String keyStore;
    /**
     * For connected apps - Password to the keystore. This is required in all authentication methods.
     * 
     */
    private String storePassword;
    /**
     * For connected apps - The username to use as the principal for the oauth authenticate request.
     * 
     */
    private String principal;
    /**
     * Endpoint to retrieve the access token.
     * 
     */
    private String tokenEndpoint;
    /**
     * Should the session be invalidated when the connector is closed
     * 
     */
    private boolean disableSessionInvalidation;
    /**
     * The version of salesforce API to use.
     * 
     */
    private Double apiVersion;
    /**
     * The client Id can be configured with your salesforce connector in order to identify the connector as a partner applicaiton
     * 
     */
    private String clientId;
    /**
     * Create Opportunity and Case only. The ID of a specific active assignment rule to run for the case or opportunity. If no ID specified, the default active assignment rule is run.
     * 
     */
    private String assignmentRuleId;
    /**
     * Create Opportunity and Case only. If true, any assignment rule specified in this header is used. If a different assignment rule is specified in assignmentRuleId, it is ignored.
     * 
     */
    private Boolean useDefaultRule;
    /**
     * While Executing a query, allow the driver to adjust\space the field length to be able to run the specified query
     * 
     */
    private Boolean allowFieldTruncationSupport;
    /**
     * Disabling this setting will cause the SOAP Service Exposer to ignore all the potential inner types (Beans) and enumerations that the apex classes might have
     * 
     */
    private boolean fetchAllApexSoapMetadata;
    /**
     * Whether the REST service exposer should handle the given Apex classes or all available ones
     * 
     */
    private boolean fetchAllApexRestMetadata;
    /**
     * A list of all the Apex classes available in the service
     * 
     */
    private List<String> apexClassNames;
    /**
     * If the value of a field in a given Sobject is passed as null, it can't be differenced from a field that has not set. If set to true the connector will try to clear the corresponding fields that are null.
     * 
     */
    private boolean clearNullFields;
    /**
     * Read Timeout value for a Http Connection
     * 
     */
    private Integer readTimeout;
    /**
     * Connection Timeout value for a Http Connection
     * 
     */
    private Integer connectionTimeout;
    /**
     * In case of having a proxy, indicate the proxy host
     * 
     */
    private String proxyHost;
    /**
     * In case of having a proxy, indicate the proxy port
     * 
     */
    private String proxyPort;
    /**
     * In case of having a proxy, indicate the proxy username
     * 
     */
    private String proxyUsername;
    /**
     * In case of having a proxy, indicate the proxy password
     * 
     */
    private String proxyPassword;
    /**
     * The ObjectStore used to keep track of time when querying SObjects
     * 
     */
    private ObjectStore<? extends Serializable> timeObjectStore;
    /**
     * Limits the allowed depth of nested lookups for batch SObjects.
     * 
     */
    private Integer batchSobjectMaxDepth;
    /**
     * Must be set before initialise when no retry policy template is configured. Per-event key
     * evaluation, process templates and test also pass it on.
     */
    protected MuleContext muleContext;
    /**
     * Assigned only in initialise, so acquireConnection, releaseConnection and destroyConnection
     * cannot be used before initialise has run.
     */
    private KeyedObjectPool connectionPool;
    /**
     * Handed to the pool in initialise; replacing it with the setter afterwards does not change
     * the pool already built.
     */
    protected PoolingProfile poolingProfile;
    /**
     * If this is still null when initialise runs, it is filled from the registry's default retry
     * policy template.
     */
    protected RetryPolicyTemplate retryPolicyTemplate;
    /**
     * Fixed identity values that getModuleName, getModuleVersion, getDevkitVersion, getDevkitBuild
     * and getMinMuleVersion return unchanged.
     */
    private final static String MODULE_NAME = "Salesforce";
    private final static String MODULE_VERSION = "8.8.4";
    private final static String DEVKIT_VERSION = "3.9.5";
    private final static String DEVKIT_BUILD = "mule-devkit-3.9.5.2814.1e013c2";
    private final static String MIN_MULE_VERSION = "3.5";

    /**
     * For connected apps - the keystore password.
     * 
     */
    public void setStorePassword(String value) {
        this.storePassword = value;
    }

    public String getStorePassword() {
        return this.storePassword;
    }

    /**
     * The principal, token endpoint, keystore, consumer key, store password and session flag make
     * up the connection key, so a change to any of them shows up in every key built afterwards.
     */
    public void setPrincipal(String value) {
        this.principal = value;
    }

    public String getPrincipal() {
        return this.principal;
    }

    public void setTokenEndpoint(String value) {
        this.tokenEndpoint = value;
    }

    public String getTokenEndpoint() {
        return this.tokenEndpoint;
    }

    public void setKeyStore(String value) {
        this.keyStore = value;
    }

    public String getKeyStore() {
        return this.keyStore;
    }

    public void setConsumerKey(String value) {
        this.consumerKey = value;
    }

    public String getConsumerKey() {
        return this.consumerKey;
    }

    public void setDisableSessionInvalidation(boolean value) {
        this.disableSessionInvalidation = value;
    }

    public boolean getDisableSessionInvalidation() {
        return this.disableSessionInvalidation;
    }

    /**
     * The API version and all the settings after it are not part of the key; newConnection copies
     * them into each connection it builds.
     */
    public void setApiVersion(Double value) {
        this.apiVersion = value;
    }

    public Double getApiVersion() {
        return this.apiVersion;
    }

    public void setClientId(String value) {
        this.clientId = value;
    }

    public String getClientId() {
        return this.clientId;
    }

    public void setAssignmentRuleId(String value) {
        this.assignmentRuleId = value;
    }

    public String getAssignmentRuleId() {
        return this.assignmentRuleId;
    }

    public void setUseDefaultRule(Boolean value) {
        this.useDefaultRule = value;
    }

    public Boolean getUseDefaultRule() {
        return this.useDefaultRule;
    }

    public void setAllowFieldTruncationSupport(Boolean value) {
        this.allowFieldTruncationSupport = value;
    }

    public Boolean getAllowFieldTruncationSupport() {
        return this.allowFieldTruncationSupport;
    }

    public void setFetchAllApexSoapMetadata(boolean value) {
        this.fetchAllApexSoapMetadata = value;
    }

    public boolean getFetchAllApexSoapMetadata() {
        return this.fetchAllApexSoapMetadata;
    }

    public void setFetchAllApexRestMetadata(boolean value) {
        this.fetchAllApexRestMetadata = value;
    }

    public boolean getFetchAllApexRestMetadata() {
        return this.fetchAllApexRestMetadata;
    }

    public void setApexClassNames(List<String> value) {
        this.apexClassNames = value;
    }

    public List<String> getApexClassNames() {
        return this.apexClassNames;
    }

    public void setClearNullFields(boolean value) {
        this.clearNullFields = value;
    }

    public boolean getClearNullFields() {
        return this.clearNullFields;
    }

    public void setReadTimeout(Integer value) {
        this.readTimeout = value;
    }

    public Integer getReadTimeout() {
        return this.readTimeout;
    }

    public void setConnectionTimeout(Integer value) {
        this.connectionTimeout = value;
    }

    public Integer getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public void setProxyHost(String value) {
        this.proxyHost = value;
    }

    public String getProxyHost() {
        return this.proxyHost;
    }

    public void setProxyPort(String value) {
        this.proxyPort = value;
    }

    public String getProxyPort() {
        return this.proxyPort;
    }

    public void setProxyUsername(String value) {
        this.proxyUsername = value;
    }

    public String getProxyUsername() {
        return this.proxyUsername;
    }

    public void setProxyPassword(String value) {
        this.proxyPassword = value;
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    public void setTimeObjectStore(ObjectStore<? extends Serializable> value) {
        this.timeObjectStore = value;
    }

    public ObjectStore<? extends Serializable> getTimeObjectStore() {
        return this.timeObjectStore;
    }

    public void setBatchSobjectMaxDepth(Integer value) {
        this.batchSobjectMaxDepth = value;
    }

    public Integer getBatchSobjectMaxDepth() {
        return this.batchSobjectMaxDepth;
    }

    /**
     * Sets muleContext
     * 
     * @param value Value to set
     */
    @Override
    public void setMuleContext(MuleContext value) {
        this.muleContext = value;
    }

    /**
     * Retrieves muleContext
     * 
     */
    @Override
    public MuleContext getMuleContext() {
        return this.muleContext;
    }

    /**
     * Sets poolingProfile
     * 
     * @param value Value to set
     */
    public void setPoolingProfile(PoolingProfile value) {
        this.poolingProfile = value;
    }

    /**
     * Retrieves poolingProfile
     * 
     */
    public PoolingProfile getPoolingProfile() {
        return this.poolingProfile;
    }

    /**
     * Sets retryPolicyTemplate
     * 
     * @param value Value to set
     */
    public void setRetryPolicyTemplate(RetryPolicyTemplate value) {
        this.retryPolicyTemplate = value;
    }

    /**
     * Retrieves retryPolicyTemplate
     * 
     */
    @Override
    public RetryPolicyTemplate getRetryPolicyTemplate() {
        return this.retryPolicyTemplate;
    }

    /**
     * Initialiser.
     * 
     */
    @Override
    public void initialise() {
        // The pool builds its objects through a connector factory that is given this manager, and
        // it takes its sizing from the pooling profile.
        connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), poolingProfile);
        if (retryPolicyTemplate == null) {
            // Only a missing template is replaced; a configured one is kept. The registry lookup
            // needs muleContext to be set already.
            retryPolicyTemplate = ((RetryPolicyTemplate) muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate"));
        }
    }

    /**
     * Dispose.
     * 
     */
    @Override
    public void dispose() {
        try {
            // Any exception from closing is swallowed, including the one raised when initialise
            // never ran, so dispose does not throw.
            connectionPool.close();
        } catch (Exception _x) {
        }
    }

    /**
     * Acquires a connection from the connection pool.
     * 
     */
    @Override
    public SalesforceConnectorConnectionManagementAdapter acquireConnection(ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key)
        throws Exception
    {
        // Borrows from the pooled objects held for this key. The cast relies on the pool's factory
        // producing SalesforceConnectorConnectionManagementAdapter instances.
        return ((SalesforceConnectorConnectionManagementAdapter) connectionPool.borrowObject(key));
    }

    /**
     * Releases a connection after processing it
     * 
     */
    @Override
    public void releaseConnection(ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // The key must be the one the connector was borrowed with, so that the pool files it back
        // under that key for reuse.
        connectionPool.returnObject(key, connection);
    }

    /**
     * Removes an invalid connection from the connection pool.
     * 
     */
    @Override
    public void destroyConnection(ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // Unlike releaseConnection, this takes the connector out of the pool instead of offering
        // it for reuse, so a connector that failed is not handed out again.
        connectionPool.invalidateObject(key, connection);
    }

    /**
     * Defines this connector's capabilities
     * 
     */
    public boolean isCapableOf(ModuleCapability capability) {
        // Only these two capabilities are reported; every other ModuleCapability gives false.
        if (capability == ModuleCapability.LIFECYCLE_CAPABLE) {
            return true;
        }
        if (capability == ModuleCapability.CONNECTION_MANAGEMENT_CAPABLE) {
            return true;
        }
        return false;
    }

    /**
     * Returns a process template that runs processors on pooled connections.
     * 
     */
    @Override
    public<P >ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> getProcessTemplate() {
        // Each call builds a new template, bound to this manager and the current Mule context.
        return new ConnectionManagementProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter>(this, muleContext);
    }

    /**
     * Returns the default connection key
     * 
     */
    @Override
    public ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        // Uses the configured values as they are, with no expression evaluation. Each call builds
        // a fresh key object from whatever the six getters return at that moment, nulls included.
        return new ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey(getConsumerKey(), getKeyStore(), getStorePassword(), getPrincipal(), getTokenEndpoint(), getDisableSessionInvalidation());
    }

    /**
     * Evaluates the connection parameters against the event, or returns the default key when there is no event.
     * 
     */
    @Override
    public ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event)
        throws Exception
    {
        // With no event there is nothing to evaluate expressions against, so the configured values
        // are used directly through getDefaultConnectionKey.
        if (event!= null) {
            // Each value goes through evaluateAndTransform with the event and the declared type of
            // the field of the same name. That field is looked up by reflection on
            // this.getClass(), so renaming a field without updating its string makes
            // getDeclaredField throw NoSuchFieldException to the caller.
            String _transformedConsumerKey = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("consumerKey").getGenericType(), null, getConsumerKey()));
            // The first four parameters are required. A null after evaluation stops key building
            // with UnableToAcquireConnectionException before any connection is touched.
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
            // The token endpoint and the session flag are not checked, so a null from evaluation
            // goes into the key as it is.
            String _transformedTokenEndpoint = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("tokenEndpoint").getGenericType(), null, getTokenEndpoint()));
            // The primitive getter is boxed to Boolean before evaluation, and the result is cast
            // back to Boolean for the key constructor.
            Boolean _transformedDisableSessionInvalidation = ((Boolean) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("disableSessionInvalidation").getGenericType(), null, getDisableSessionInvalidation()));
            // The key holds the evaluated values, so two events whose expressions resolve
            // differently produce keys with different contents.
            return new ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey(_transformedConsumerKey, _transformedKeyStore, _transformedStorePassword, _transformedPrincipal, _transformedTokenEndpoint, _transformedDisableSessionInvalidation);
        }
        return getDefaultConnectionKey();
    }

    /**
     * Returns the artifact name
     * 
     */
    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Returns the artifact version
     * 
     */
    @Override
    public String getModuleVersion() {
        return MODULE_VERSION;
    }

    /**
     * Returns the Dev Kit version
     * 
     */
    @Override
    public String getDevkitVersion() {
        return DEVKIT_VERSION;
    }

    /**
     * Returns the Dev Kit build
     * 
     */
    @Override
    public String getDevkitBuild() {
        return DEVKIT_BUILD;
    }

    /**
     * Returns the actual min mule version declared on the annotation
     * 
     */
    public String getMinMuleVersion() {
        return MIN_MULE_VERSION;
    }

    /**
     * Gets the key associated with an endpoint being invoked.
     * 
     */
    @Override
    public ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey getConnectionKey(MessageProcessor messageProcessor, MuleEvent event)
        throws Exception
    {
        // The message processor is not consulted. The key depends only on the event, and a null
        // event yields the default key.
        return getEvaluatedConnectionKey(event);
    }

    /**
     * Builds a fresh connection and copies into it the seventeen settings that are not part of the
     * key. The six key settings are not copied here; test, for instance, supplies them by passing
     * the default key to the connection.
     */
    @Override
    public ConnectionManagementConnectionAdapter newConnection() {
        SalesforceOAuthSAMLConfigSalesforceConnectorAdapter connection = new SalesforceOAuthSAMLConfigSalesforceConnectorAdapter();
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
        // This method neither initialises nor starts the connection; test runs those lifecycle
        // steps itself before using it.
        return connection;
    }

    /**
     * Wraps a connection's strategy in a new connector adapter. getConnectionAdapter reads this
     * config back and casts it, so the config set here must stay a
     * ConnectionManagementConnectionAdapter for that cast to succeed.
     */
    @Override
    public ConnectionManagementConnectorAdapter newConnector(ConnectionManagementConnectionAdapter<SalesforceOAuthSAMLConfig, ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey> connection) {
        SalesforceConnectorConnectionManagementAdapter connector = new SalesforceConnectorConnectionManagementAdapter();
        connector.setConfig(connection.getStrategy());
        return connector;
    }

    @Override
    public ConnectionManagementConnectionAdapter getConnectionAdapter(ConnectionManagementConnectorAdapter adapter) {
        // The cast assumes the adapter was built by newConnector; any other ConnectorAdapter type
        // throws ClassCastException.
        SalesforceConnectorConnectionManagementAdapter connector = ((SalesforceConnectorConnectionManagementAdapter) adapter);
        ConnectionManagementConnectionAdapter strategy = ((ConnectionManagementConnectionAdapter) connector.getConfig());
        return strategy;
    }

    /**
     * Tests connectivity using a fresh connection built from the default connection key.
     * 
     */
    public TestResult test() {
        // Works outside the pool: the connection and connector built here are never borrowed,
        // released or destroyed through it. Each object gets the Mule context and is then
        // initialised and started, and the connector is built from the connection that has already
        // been started.
        try {
            SalesforceOAuthSAMLConfigSalesforceConnectorAdapter strategy = ((SalesforceOAuthSAMLConfigSalesforceConnectorAdapter) newConnection());
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            LifeCycleManager.executeInitialiseAndStart(strategy);
            ConnectionManagementConnectorAdapter connectorAdapter = newConnector(strategy);
            MuleContextAwareManager.setMuleContext(connectorAdapter, muleContext);
            LifeCycleManager.executeInitialiseAndStart(connectorAdapter);
            // The connectivity check itself runs with the default key, so expressions in the
            // configured values are not evaluated here.
            strategy.test(getDefaultConnectionKey());
            return new DefaultTestResult(Result.Status.SUCCESS);
        } catch (ConfigurationWarning _e) {
            // A configuration warning becomes a warning result rather than a failure. Any other
            // exception, including one from a lifecycle step, becomes a failure result, so test
            // does not throw.
            return ConnectivityTestingErrorHandler.buildWarningTestResult(_e);
        } catch (Exception _x) {
            return ConnectivityTestingErrorHandler.buildFailureTestResult(_x);
        }
    }

    /**
     * Gathers the metadata keys of every metadata category using a pooled connection.
     * 
     */
    public Result<List<MetaDataKey>> getMetaDataKeys() {
        // Declared before the try so that the catch and finally clauses can tell whether a
        // connector was obtained; it stays null if acquireConnection fails.
        SalesforceConnectorConnectionManagementAdapter connection = null;
        // Metadata retrieval always uses the default key, never an event-evaluated one.
        ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            // The five categories are queried in a fixed order and their keys appended to one
            // list. The category name passed with each batch must match a string that getMetaData
            // compares against, or those keys cannot be resolved later.
            List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
            try {
                MetadataCategory metadataCategory = new MetadataCategory();
                metadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                PlatformEventMetadataCategory platformEventMetadataCategory = new PlatformEventMetadataCategory();
                platformEventMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(platformEventMetadataCategory.getMetaDataKeys(), "PlatformEventMetadataCategory"));
                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                sObjectMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                apexRestMetadataCategory.setConnector(connection);
                // The two Apex categories are flattened with the "||" separator. getMetaData
                // rebuilds their composed keys with fromSimpleKey and the same separator, so the
                // two separators must stay equal.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
            } catch (Exception _e) {
                // A failure in any category throws away the keys gathered so far and returns a
                // FAILURE result with no payload. The return still passes through finally, which
                // releases the connector.
                return new DefaultResult(null, Result.Status.FAILURE, ("There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace"), MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, _e);
            }
            // Reached only when all five categories have answered; an empty list is still a
            // SUCCESS.
            return new DefaultResult(gatheredMetaDataKeys, Result.Status.SUCCESS);
        } catch (Exception _x) {
            // Reached when acquiring the connector fails, or on any error outside the category
            // queries. Errors from destroying are ignored, so the original error is the one
            // reported as a failure test result.
            try {
                destroyConnection(key, connection);
            } catch (Exception _ex) {
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(_x));
        } finally {
            // Only a connector that was actually obtained is released, and errors from releasing
            // are swallowed so that no exception escapes after the result has been chosen.
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception _x) {
                }
            }
        }
    }

    /**
     * Resolves the metadata of a key through the category named in the key.
     * 
     */
    @Override
    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        // Follows the same acquire, use and release pattern as getMetaDataKeys, again with the
        // default key.
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            MetaData metaData;
            try {
                metaData = null;
                // The type-describing property may be absent; a null property, or any scope other
                // than OUTPUT, selects the input metadata methods below.
                TypeDescribingProperty property = ((TypeDescribingProperty) metaDataKey.getProperty(TypeDescribingProperty.class));
                // The cast assumes a DefaultMetaDataKey. Any other key implementation throws
                // ClassCastException, which the inner catch turns into a failure result.
                String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
                if (category == null) {
                    throw new Exception(("Invalid key type. There is no matching category for [" + metaDataKey.getId()+("]. All keys must contain a category with any of the following options:" +("[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]"))));
                } else {
                    // Categories are matched by exact, case-sensitive name. For example,
                    // "SObjectMetadataCategory" with an OUTPUT property and a
                    // NativeQueryKeyProperty goes to getMetadataNativeQuery; the same key without
                    // the native-query property goes to getOutputMetadata, and a key with no
                    // OUTPUT property goes to getMetaData.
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
                                // Only the platform-event and SObject categories tell native-query
                                // keys apart, and they do so only for output metadata.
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
                                        // Apex keys arrive flattened by getMetaDataKeys, so the
                                        // composed key is rebuilt from the "||"-joined id before
                                        // the category sees it.
                                        metaData = apexRestMetadataCategory.getOutputMetadata(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                    } else {
                                        metaData = apexRestMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                    }
                                } else {
                                    if (category.equals("ApexSoapMetadataCategory")) {
                                        ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                                        // The SOAP Apex category receives the connector through
                                        // setSalesforceConnector rather than setConnector.
                                        apexSoapMetadataCategory.setSalesforceConnector(connection);
                                        if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                            metaData = apexSoapMetadataCategory.getOutputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                        } else {
                                            metaData = apexSoapMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                                        }
                                    } else {
                                        // An unknown category fails with the same message as a
                                        // missing one, plus the value found: a category Foo
                                        // appends ", but found [Foo] instead".
                                        throw new Exception((("Invalid key type. There is no matching category for [" + metaDataKey.getId()+("]. All keys must contain a category with any of the following options:" +"[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]"))+(", but found ["+ category)+("] instead")));
                                    }
                                }
                            }
                        }
                    }
                }
                // Every branch above either assigns metaData or throws. The answer's payload is
                // then tagged with a StructureIdentifierMetaDataModelProperty built from the
                // requested key.
                metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
            } catch (Exception _e) {
                // The failure message comes from getMetaDataException for the key, and the
                // original exception is attached to the result.
                return new DefaultResult(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, _e);
            }
            return new DefaultResult(metaData);
        } catch (Exception _x) {
            // As in getMetaDataKeys, errors from destroying are ignored so that the original error
            // is the one reported.
            try {
                destroyConnection(key, connection);
            } catch (Exception _ex) {
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(_x));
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
     * Translates a DSQL query into the native query language using a pooled connection.
     * 
     */
    @Override
    public Result<String> toNativeQuery(DsqlQuery query) {
        // Unlike the metadata methods, this acquires the connector inside the inner try, so a
        // failed acquire also produces a failure result carrying the exception message.
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            try {
                connection = acquireConnection(key);
                // The connector performs the translation, and whatever it returns is converted
                // with toString to form the result payload.
                return new DefaultResult(connection.toNativeQuery(query).toString());
            } catch (Exception e) {
                try {
                    // A connector involved in a failed translation is invalidated instead of being
                    // returned to the pool; errors from that step are ignored.
                    destroyConnection(key, connection);
                } catch (Exception _x) {
                }
                connection = null;
                // Only the message text is kept in the failure result. Unlike the metadata
                // methods, the exception itself is not attached.
                return new DefaultResult(null, Result.Status.FAILURE, e.getMessage());
            }
        } finally {
            // The finally block returns a connection that was not destroyed on the failure path.
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception _x) {
                }
            }
        }
    }

}
