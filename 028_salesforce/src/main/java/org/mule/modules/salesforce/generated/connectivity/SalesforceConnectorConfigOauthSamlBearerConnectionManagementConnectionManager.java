/*
 * Keeps a keyed pool of Salesforce connections that sign in with a consumer key, key store and
 * store password, and runs connectivity tests, metadata lookups and query translation over them.
 * Setters fill the configuration fields, then initialise builds the pool around a factory that is
 * handed this manager, so initialise must run before any acquire, release, destroy or dispose.
 * Each caller builds a connection key, either straight from the fields or by evaluating them
 * against a Mule event, borrows an adapter for that key, uses it, then returns or invalidates it.
 * All other settings are copied onto every new connection by newConnection, while the three key
 * values travel only in the key.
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
import org.mule.modules.salesforce.config.SalesforceOAuthSAMLConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

/**
 * Connection Manager for ConnectionManagement.
 */
public class SalesforceConnectorConfigOauthSamlBearerConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements MetadataAware, MuleContextAware, ProcessAdapter<SalesforceConnectorConnectionManagementAdapter> , Capabilities, Disposable, Initialisable, Testable, ConnectorMetaDataEnabled, NativeQueryMetadataTranslator, ConnectionManagementConnectionManager<ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey, SalesforceConnectorConnectionManagementAdapter, SalesforceOAuthSAMLConfig>
{

    /**
     * Together with keyStore and storePassword, this value forms the pool key built by
     * getDefaultConnectionKey and getEvaluatedConnectionKey; newConnection does not copy any of
     * the three onto the connection.
     */
    private String consumerKey;
    private String keyStore;
    private String storePassword;
    private String principal;
    private String tokenEndpoint;
    /**
     * Primitive flag, so it reads false until a setter runs, unlike the Boolean and Integer
     * settings below, which stay null when unset.
     */
    private boolean disableSessionInvalidation;
    private Double apiVersion;
    private String clientId;
    private String assignmentRuleId;
    private Boolean useDefaultRule;
    private Boolean allowFieldTruncationSupport;
    private boolean fetchAllApexSoapMetadata;
    private boolean fetchAllApexRestMetadata;
    private List<String> apexClassNames;
    private Integer readTimeout;
    private Integer connectionTimeout;
    private String proxyHost;
    private String proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * Handed by reference to every connection built in newConnection, so all connections from this
     * manager share one store.
     */
    private ObjectStore<? extends Serializable> timeObjectStore;
    private Integer batchSobjectMaxDepth;
    protected MuleContext muleContext;
    /**
     * Created only in initialise; until then acquireConnection, releaseConnection and
     * destroyConnection have no pool to work on.
     */
    private KeyedObjectPool connectionPool;
    /**
     * Read once in initialise when the pool is built, so changing it afterwards does not resize an
     * existing pool.
     */
    protected PoolingProfile poolingProfile;
    /**
     * Left null by configuration unless set; initialise then fills it from the Mule registry.
     */
    protected RetryPolicyTemplate retryPolicyTemplate;
    /**
     * These constants are returned unchanged by the matching getModule and getDevkit getters and
     * are never read anywhere else in this class.
     */
    private final static String MODULE_NAME = "Salesforce";
    private final static String MODULE_VERSION = "7.1.0";
    private final static String DEVKIT_VERSION = "3.8.1";
    private final static String DEVKIT_BUILD = "develop.2766.00fd851";
    private final static String MIN_MULE_VERSION = "3.5";

    /**
     * Its value may be an expression; getEvaluatedConnectionKey resolves it per event, and
     * getDefaultConnectionKey uses it as written.
     */
    public void setConsumerKey(String value) {
        this.consumerKey = value;
    }

    public String getConsumerKey() {
        return this.consumerKey;
    }

    public void setKeyStore(String value) {
        this.keyStore = value;
    }

    public String getKeyStore() {
        return this.keyStore;
    }

    public void setStorePassword(String value) {
        this.storePassword = value;
    }

    public String getStorePassword() {
        return this.storePassword;
    }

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

    public void setDisableSessionInvalidation(boolean value) {
        this.disableSessionInvalidation = value;
    }

    public boolean getDisableSessionInvalidation() {
        return this.disableSessionInvalidation;
    }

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
     * Needed before initialise when no retry policy template was set, and before
     * getEvaluatedConnectionKey or test, which both pass this context on.
     */
    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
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
     * The pool is rebuilt on every call, so a second call replaces the old pool without closing
     * it.
     */
    public void initialise() {
        this.connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), this.poolingProfile);
        // A configured template wins; only a missing one is looked up under the registry name
        // "_defaultRetryPolicyTemplate", and a missing registry entry leaves the field null.
        if (this.retryPolicyTemplate == null) {
            this.retryPolicyTemplate = ((RetryPolicyTemplate) this.muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate"));
        }
    }

    /**
     * Closing the pool is best effort: any exception, including a failure because initialise never
     * ran, is swallowed so shutdown goes on.
     */
    public void dispose() {
        try {
            this.connectionPool.close();
        } catch (Exception e) {
        }
    }

    /**
     * Borrows from the sub-pool for this key, so connections made with different credentials are
     * never handed to each other; the cast holds because the pool is fed by this manager's
     * factory.
     */
    public SalesforceConnectorConnectionManagementAdapter acquireConnection(ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey connectionKey)
        throws Exception
    {
        return ((SalesforceConnectorConnectionManagementAdapter) this.connectionPool.borrowObject(connectionKey));
    }

    /**
     * Hands the adapter back to the key's sub-pool for reuse; callers must pass the same key they
     * borrowed with.
     */
    public void releaseConnection(ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey connectionKey, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        this.connectionPool.returnObject(connectionKey, connection);
    }

    /**
     * Invalidates rather than returns, so a connection that failed is removed from the pool
     * instead of being lent again.
     */
    public void destroyConnection(ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey connectionKey, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        this.connectionPool.invalidateObject(connectionKey, connection);
    }

    /**
     * Reports exactly two capabilities, lifecycle and connection management; any other capability,
     * or null, yields false.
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
     * Each call returns a fresh template bound to this manager and its Mule context, through which
     * processors get connections by way of getConnectionKey and the acquire and release methods.
     */
    public<P >ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> getProcessTemplate() {
        return new ConnectionManagementProcessTemplate<P>(this, this.muleContext);
    }

    /**
     * Uses the three raw field values as written, with no expression evaluation, so an expression
     * string becomes part of the key unchanged; test and all three metadata and query methods rely
     * on this key.
     */
    public ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        return new ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey(this.getConsumerKey(), this.getKeyStore(), this.getStorePassword());
    }

    /**
     * A null event falls back to the default key; otherwise each of the three fields is evaluated
     * against the event, converted to the field's declared type found by reflection, and checked
     * for null.
     */
    public ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey getEvaluatedConnectionKey(final MuleEvent event)
        throws Exception
    {
        if (event != null) {
            String _transformedConsumerKey;
            String _transformedKeyStore;
            String _transformedStorePassword;
            // Evaluation runs in a fixed order of consumerKey, keyStore, storePassword, and stops
            // at the first null, so if both consumerKey and keyStore resolve to null, only
            // consumerKey is named in the exception.
            _transformedConsumerKey = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("consumerKey").getGenericType(), null, this.getConsumerKey()));
            if (_transformedConsumerKey == null) {
                throw new UnableToAcquireConnectionException("Parameter consumerKey in method connect can't be null because is not @Optional");
            }
            _transformedKeyStore = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("keyStore").getGenericType(), null, this.getKeyStore()));
            if (_transformedKeyStore == null) {
                throw new UnableToAcquireConnectionException("Parameter keyStore in method connect can't be null because is not @Optional");
            }
            _transformedStorePassword = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("storePassword").getGenericType(), null, this.getStorePassword()));
            if (_transformedStorePassword == null) {
                throw new UnableToAcquireConnectionException("Parameter storePassword in method connect can't be null because is not @Optional");
            }
            // Two events whose expressions resolve to the same three strings get equal keys and
            // therefore share the same sub-pool of connections.
            return new ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey(_transformedConsumerKey, _transformedKeyStore, _transformedStorePassword);
        } else {
            return getDefaultConnectionKey();
        }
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
     * The message processor is ignored; the key depends only on the event, via
     * getEvaluatedConnectionKey.
     */
    @Override
    public ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey getConnectionKey(final MessageProcessor messageProcessor, final MuleEvent event)
        throws Exception
    {
        return getEvaluatedConnectionKey(event);
    }

    /**
     * Builds an unconnected adapter carrying the nineteen settings that are not part of the key;
     * the consumer key, key store and store password reach it only through the key passed when it
     * is tested or used.
     */
    public ConnectionManagementConnectionAdapter newConnection() {
        SalesforceOAuthSAMLConfigSalesforceConnectorAdapter connection = new SalesforceOAuthSAMLConfigSalesforceConnectorAdapter();
        connection.setPrincipal(getPrincipal());
        connection.setTokenEndpoint(getTokenEndpoint());
        connection.setDisableSessionInvalidation(getDisableSessionInvalidation());
        connection.setApiVersion(getApiVersion());
        connection.setClientId(getClientId());
        connection.setAssignmentRuleId(getAssignmentRuleId());
        connection.setUseDefaultRule(getUseDefaultRule());
        connection.setAllowFieldTruncationSupport(getAllowFieldTruncationSupport());
        connection.setFetchAllApexSoapMetadata(getFetchAllApexSoapMetadata());
        connection.setFetchAllApexRestMetadata(getFetchAllApexRestMetadata());
        // The list reference is passed as is, so later changes to the list held here can reach
        // connections built from it.
        connection.setApexClassNames(getApexClassNames());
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
     * Wraps a connection adapter as the config of a new connector adapter; getConnectionAdapter
     * reverses this by reading the config back.
     */
    public ConnectionManagementConnectorAdapter newConnector(ConnectionManagementConnectionAdapter<SalesforceOAuthSAMLConfig,ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey> connection) {
        SalesforceConnectorConnectionManagementAdapter connector = new SalesforceConnectorConnectionManagementAdapter();
        connector.setConfig(connection.getStrategy());
        return connector;
    }

    /**
     * The adapter must come from newConnector or be built the same way, since both casts assume
     * its config is a connection adapter.
     */
    public ConnectionManagementConnectionAdapter getConnectionAdapter(ConnectionManagementConnectorAdapter adapter) {
        SalesforceConnectorConnectionManagementAdapter connector = ((SalesforceConnectorConnectionManagementAdapter) adapter);
        ConnectionManagementConnectionAdapter strategy = ((ConnectionManagementConnectionAdapter) connector.getConfig());
        return strategy;
    }

    /**
     * Builds a fresh connection and connector outside the pool, sets the context on each and runs
     * initialise then start, then tests the connection with the unevaluated default key.
     */
    public TestResult test() {
        try {
            SalesforceOAuthSAMLConfigSalesforceConnectorAdapter strategy = ((SalesforceOAuthSAMLConfigSalesforceConnectorAdapter) newConnection());
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            // The connection is started before newConnector wraps it, so the connector adapter is
            // created around an already started connection.
            LifeCycleManager.executeInitialiseAndStart(strategy);
            ConnectionManagementConnectorAdapter connectorAdapter = newConnector(strategy);
            MuleContextAwareManager.setMuleContext(connectorAdapter, muleContext);
            LifeCycleManager.executeInitialiseAndStart(connectorAdapter);
            strategy.test(getDefaultConnectionKey());
            return new DefaultTestResult(Result.Status.SUCCESS);
        } catch (Exception e) {
            // Any exception from building, starting or testing, whether a bad key store or a
            // timeout, ends here and is turned into a failure result instead of being thrown.
            return ((DefaultTestResult) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        }
    }

    /**
     * Borrows one pooled connection under the default key and gathers keys from four categories in
     * a fixed order: Apex REST, Apex SOAP, SObject, then general metadata.
     */
    @SuppressWarnings("unchecked")
    public Result<List<MetaDataKey>> getMetaDataKeys() {
        Result<List<MetaDataKey>> result;
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            try {
                List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
                ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                apexRestMetadataCategory.setConnector(connection);
                // Apex keys are flattened into simple keys joined with "||" and tagged with the
                // category name; getMetaData rebuilds them with the same separator, so the two
                // strings must stay equal.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                sObjectMetadataCategory.setConnector(connection);
                // SObject and general metadata keys are only tagged with their category, with no
                // flattening, and are passed back to their category unchanged in getMetaData.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                MetadataCategory metadataCategory = new MetadataCategory();
                metadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                result = new DefaultResult<List<MetaDataKey>>(gatheredMetaDataKeys, Result.Status.SUCCESS);
            } catch (Exception e) {
                // A failure in any one category fails the whole call, so keys already gathered
                // from earlier categories are dropped; the finally block still returns the
                // connection to the pool.
                return new DefaultResult(null, Result.Status.FAILURE, ("There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace"), MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
            }
        } catch (Exception e) {
            // Only a failure in acquireConnection reaches here, because the inner catch handles
            // every later exception; connection is still null, so the finally block releases
            // nothing.
            try {
                destroyConnection(key, connection);
            } catch (Exception ie) {
            }
            // Errors in acquiring the connection are shaped by the connectivity error handler,
            // unlike the category errors above, which report the metadata-keys failure type.
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception ie) {
                }
            }
        }
        return result;
    }

    /**
     * Dispatches on the key's category string, and within a category on whether the key has an
     * OUTPUT type scope, to fetch input or output metadata over one pooled connection.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        Result<MetaData> result;
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            try {
                MetaData metaData = null;
                // Without this property the key is treated as input, since every branch below
                // falls to its input lookup when the property is null or not OUTPUT.
                TypeDescribingProperty property = ((TypeDescribingProperty) metaDataKey.getProperty(TypeDescribingProperty.class));
                // A key that is not a DefaultMetaDataKey fails this cast; the ClassCastException
                // is caught below and reported as a metadata failure.
                String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
                if (category == null) {
                    throw new Exception(("Invalid key type. There is no matching category for ["+ metaDataKey.getId()+"]."+" All keys must contain a category with any of the following options:[ApexRestMetadataCategory, ApexSoapMetadataCategory, SObjectMetadataCategory, MetadataCategory]"));
                } else {
                    if (category.equals("ApexRestMetadataCategory")) {
                        ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                        apexRestMetadataCategory.setConnector(connection);
                        if ((property != null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                            // For example, a key made by getMetaDataKeys for the Apex REST
                            // category is split back on "||" into a composed key before the
                            // lookup.
                            metaData = apexRestMetadataCategory.getOutputMetadata(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                        } else {
                            metaData = apexRestMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                        }
                    } else {
                        if (category.equals("ApexSoapMetadataCategory")) {
                            ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                            apexSoapMetadataCategory.setSalesforceConnector(connection);
                            if ((property != null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                metaData = apexSoapMetadataCategory.getOutputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                            } else {
                                metaData = apexSoapMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                            }
                        } else {
                            if (category.equals("SObjectMetadataCategory")) {
                                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                                sObjectMetadataCategory.setConnector(connection);
                                if ((property != null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                    // SObject keys need no rebuilding because getMetaDataKeys only
                                    // tagged them with a category.
                                    metaData = sObjectMetadataCategory.getOutputMetadata(metaDataKey);
                                } else {
                                    metaData = sObjectMetadataCategory.getMetaData(metaDataKey);
                                }
                            } else {
                                if (category.equals("MetadataCategory")) {
                                    MetadataCategory metadataCategory = new MetadataCategory();
                                    metadataCategory.setConnector(connection);
                                    if ((property != null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                        metaData = metadataCategory.getOutputMetaData(metaDataKey);
                                    } else {
                                        metaData = metadataCategory.getMetaData(metaDataKey);
                                    }
                                } else {
                                    // An unknown category names both the key id and the category
                                    // found, so a misspelt category can be told apart from a
                                    // missing one.
                                    throw new Exception(("Invalid key type. There is no matching category for ["+ metaDataKey.getId()+"]."+" All keys must contain a category with any of the following options:[ApexRestMetadataCategory, ApexSoapMetadataCategory, SObjectMetadataCategory, MetadataCategory]")+", but found ["+ category+"] instead");
                                }
                            }
                        }
                    }
                }
                // Marks the payload with the key it was built for; if a category returned null
                // metadata, this throws and the inner catch turns it into a failure result.
                metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                result = new DefaultResult<MetaData>(metaData);
            } catch (Exception e) {
                // The connection is not invalidated here; the finally block returns it to the pool
                // even though the lookup failed.
                return new DefaultResult(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
            }
        } catch (Exception e) {
            // Reached only when acquiring fails, so connection is null at this point and there is
            // nothing in the pool to release.
            try {
                destroyConnection(key, connection);
            } catch (Exception ie) {
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception ie) {
                }
            }
        }
        return result;
    }

    /**
     * Borrows a connection under the default key, asks it to translate the query and keeps the
     * text form of the answer.
     */
    public Result<String> toNativeQuery(DsqlQuery query) {
        Result<String> result;
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            // Unlike the metadata methods, one catch covers both acquiring and translating, so a
            // translation error also invalidates the connection.
            result = new DefaultResult<String>(connection.toNativeQuery(query).toString());
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception ie) {
            }
            // Clearing the reference keeps the finally block from releasing a connection that was
            // just invalidated, which would put a broken object back into the pool.
            connection = null;
            // Only the exception message is kept in the failure result; the exception itself is
            // not attached.
            result = new DefaultResult<String>(null, Result.Status.FAILURE, e.getMessage());
        } finally {
            // Any connection acquired and not destroyed is returned to the pool, and errors while
            // returning it are ignored.
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception ie) {
                }
            }
        }
        return result;
    }

}
