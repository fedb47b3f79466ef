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
import org.mule.devkit._3._9._0.api.exception.ConfigurationWarning;
import org.mule.devkit._3._9._0.api.lifecycle.LifeCycleManager;
import org.mule.devkit._3._9._0.api.lifecycle.MuleContextAwareManager;
import org.mule.devkit._3._9._0.internal.connection.management.ConnectionManagementConnectionAdapter;
import org.mule.devkit._3._9._0.internal.connection.management.ConnectionManagementConnectionManager;
import org.mule.devkit._3._9._0.internal.connection.management.ConnectionManagementConnectorAdapter;
import org.mule.devkit._3._9._0.internal.connection.management.ConnectionManagementConnectorFactory;
import org.mule.devkit._3._9._0.internal.connection.management.ConnectionManagementProcessTemplate;
import org.mule.devkit._3._9._0.internal.connection.management.UnableToAcquireConnectionException;
import org.mule.devkit._3._9._0.internal.connectivity.ConnectivityTestingErrorHandler;
import org.mule.devkit._3._9._0.internal.metadata.InternalComposedMetaDataKeyBuilder;
import org.mule.devkit._3._9._0.internal.metadata.MetaDataGeneratorUtils;
import org.mule.devkit._3._9._0.internal.metadata.property.key.NativeQueryKeyProperty;
import org.mule.devkit.processor.ExpressionEvaluatorSupport;
import org.mule.modules.salesforce.category.ApexRestMetadataCategory;
import org.mule.modules.salesforce.category.ApexSoapMetadataCategory;
import org.mule.modules.salesforce.category.MetadataCategory;
import org.mule.modules.salesforce.category.SObjectMetadataCategory;
import org.mule.modules.salesforce.config.SalesforceOAuthSAMLConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

public class SalesforceConnectorConfigOauthSamlBearerConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements MetadataAware, MuleContextAware, ProcessAdapter<SalesforceConnectorConnectionManagementAdapter>, Capabilities, Disposable, Initialisable, Testable, ConnectorMetaDataEnabled, NativeQueryMetadataTranslator, ConnectionManagementConnectionManager<ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey, SalesforceConnectorConnectionManagementAdapter, SalesforceOAuthSAMLConfig>
{

    /**
     * Consumer key provided by Salesforce when registering a new application.
     * 
     */
    private String consumerKey;
    /**
     * The name of the keystore file. A keystore file is required for two-way SSL Authentication with salesforce.
     * 
     */
    private String keyStore;
    /**
     * Password for the key store.
     * 
     */
    private String storePassword;
    /**
     * The user name with which you log in to Salesforce.
     * 
     */
    private String principal;
    /**
     * The endpoint to connect to for retrieving a token. <b>Note:</b> If the application is configured with custom login
    domains, make sure to provide the full URL to the custom domain.
     * 
     */
    private String tokenEndpoint;
    /**
     * Whether session invalidation is disabled.
     * 
     */
    private boolean disableSessionInvalidation;
    /**
     * The Salesforce API version.
     * 
     */
    private Double apiVersion;
    /**
     * Client id to be sent to Salesforce headers in API requests to identify which client generated the request.
     * 
     */
    private String clientId;
    /**
     * The ID of the assignment rule for salesforce operations.
     * 
     */
    private String assignmentRuleId;
    /**
     * boolean flag indicating whether to use the default assignment rule or not.
     * 
     */
    private Boolean useDefaultRule;
    /**
     * boolean flag indicating whether to use the allow field truncation support or not.
     * 
     */
    private Boolean allowFieldTruncationSupport;
    /**
     * If true, the connector will generate metadata for the Apex SOAP calls for all the services available for the Salesforce instance being use.
     * 
     */
    private boolean fetchAllApexSoapMetadata;
    /**
     * If true, the connector will generate metadata for the Apex REST calls for all the services available for the Salesforce instance being use.
     * 
     */
    private boolean fetchAllApexRestMetadata;
    /**
     * List of services to generate metadata for. When the list is provided and metadata for the Apex SOAP calls are generated, the service name will use the following pattern -> ${ClassName}_${MethodSignature}
     * 
     */
    private List<String> apexClassNames;
    /**
     * If set to 'false', fields with null values will not be saved when inserting or updating records.
     * 
     */
    private boolean clearNullFields;
    /**
     * HTTP read timeout in milliseconds.
     * 
     */
    private Integer readTimeout;
    /**
     * HTTP connection timeout in milliseconds.
     * 
     */
    private Integer connectionTimeout;
    /**
     * The host for the proxy server.
     * 
     */
    private String proxyHost;
    /**
     * The port for the proxy server.
     * 
     */
    private String proxyPort;
    /**
     * The username for proxy authentication.
     * 
     */
    private String proxyUsername;
    /**
     * The password for proxy authentication.
     * 
     */
    private String proxyPassword;
    /**
     * The ObjectStore to store the time of the polled object
     * 
     */
    private ObjectStore<? extends Serializable> timeObjectStore;
    /**
     * The maximum depth for sObjects batches.
     * 
     */
    private Integer batchSobjectMaxDepth;
    protected MuleContext muleContext;
    private KeyedObjectPool connectionPool;
    protected PoolingProfile poolingProfile;
    protected RetryPolicyTemplate retryPolicyTemplate;
    /**
     * Fixed identification values returned unchanged by the getters below.
     */
    private final static String MODULE_NAME = "Salesforce";
    private final static String MODULE_VERSION = "8.1.0";
    private final static String DEVKIT_VERSION = "3.9.0";
    private final static String DEVKIT_BUILD = "UNNAMED.2793.f49b6c7";
    private final static String MIN_MULE_VERSION = "3.5";

    /**
     * Consumer key provided by Salesforce when registering a new application.
     * 
     * @param value
     *     Value to set
     */
    public void setConsumerKey(String value) {
        this.consumerKey = value;
    }

    public String getConsumerKey() {
        return this.consumerKey;
    }

    /**
     * The name of the keystore file. A keystore file is required for two-way SSL Authentication with salesforce.
     * 
     * @param value
     *     Value to set
     */
    public void setKeyStore(String value) {
        this.keyStore = value;
    }

    public String getKeyStore() {
        return this.keyStore;
    }

    /**
     * Password for the key store.
     * 
     * @param value
     *     Value to set
     */
    public void setStorePassword(String value) {
        this.storePassword = value;
    }

    public String getStorePassword() {
        return this.storePassword;
    }

    /**
     * The user name with which you log in to Salesforce.
     * 
     * @param value
     *     Value to set
     */
    public void setPrincipal(String value) {
        this.principal = value;
    }

    public String getPrincipal() {
        return this.principal;
    }

    /**
     * The endpoint to connect to for retrieving a token. <b>Note:</b> If the application is configured with custom login
    domains, make sure to provide the full URL to the custom domain.
     * 
     * @param value
     *     Value to set
     */
    public void setTokenEndpoint(String value) {
        this.tokenEndpoint = value;
    }

    public String getTokenEndpoint() {
        return this.tokenEndpoint;
    }

    /**
     * Whether session invalidation is disabled.
     * 
     * @param value
     *     Value to set
     */
    public void setDisableSessionInvalidation(boolean value) {
        this.disableSessionInvalidation = value;
    }

    public boolean getDisableSessionInvalidation() {
        return this.disableSessionInvalidation;
    }

    /**
     * The Salesforce API version.
     * 
     * @param value
     *     Value to set
     */
    public void setApiVersion(Double value) {
        this.apiVersion = value;
    }

    public Double getApiVersion() {
        return this.apiVersion;
    }

    /**
     * Client id to be sent to Salesforce headers in API requests to identify which client generated the request.
     * 
     * @param value
     *     Value to set
     */
    public void setClientId(String value) {
        this.clientId = value;
    }

    public String getClientId() {
        return this.clientId;
    }

    /**
     * The ID of the assignment rule for salesforce operations.
     * 
     * @param value
     *     Value to set
     */
    public void setAssignmentRuleId(String value) {
        this.assignmentRuleId = value;
    }

    public String getAssignmentRuleId() {
        return this.assignmentRuleId;
    }

    /**
     * boolean flag indicating whether to use the default assignment rule or not.
     * 
     * @param value
     *     Value to set
     */
    public void setUseDefaultRule(Boolean value) {
        this.useDefaultRule = value;
    }

    public Boolean getUseDefaultRule() {
        return this.useDefaultRule;
    }

    /**
     * boolean flag indicating whether to use the allow field truncation support or not.
     * 
     * @param value
     *     Value to set
     */
    public void setAllowFieldTruncationSupport(Boolean value) {
        this.allowFieldTruncationSupport = value;
    }

    public Boolean getAllowFieldTruncationSupport() {
        return this.allowFieldTruncationSupport;
    }

    /**
     * If true, the connector will generate metadata for the Apex SOAP calls for all the services available for the Salesforce instance being use.
     * 
     * @param value
     *     Value to set
     */
    public void setFetchAllApexSoapMetadata(boolean value) {
        this.fetchAllApexSoapMetadata = value;
    }

    public boolean getFetchAllApexSoapMetadata() {
        return this.fetchAllApexSoapMetadata;
    }

    /**
     * If true, the connector will generate metadata for the Apex REST calls for all the services available for the Salesforce instance being use.
     * 
     * @param value
     *     Value to set
     */
    public void setFetchAllApexRestMetadata(boolean value) {
        this.fetchAllApexRestMetadata = value;
    }

    public boolean getFetchAllApexRestMetadata() {
        return this.fetchAllApexRestMetadata;
    }

    /**
     * List of services to generate metadata for. When the list is provided and metadata for the Apex SOAP calls are generated, the service name will use the following pattern -> ${ClassName}_${MethodSignature}
     * 
     * @param value
     *     Value to set
     */
    public void setApexClassNames(List<String> value) {
        this.apexClassNames = value;
    }

    public List<String> getApexClassNames() {
        return this.apexClassNames;
    }

    /**
     * If set to 'false', fields with null values will not be saved when inserting or updating records.
     * 
     * @param value
     *     Value to set
     */
    public void setClearNullFields(boolean value) {
        this.clearNullFields = value;
    }

    public boolean getClearNullFields() {
        return this.clearNullFields;
    }

    /**
     * HTTP read timeout in milliseconds.
     * 
     * @param value
     *     Value to set
     */
    public void setReadTimeout(Integer value) {
        this.readTimeout = value;
    }

    public Integer getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * HTTP connection timeout in milliseconds.
     * 
     * @param value
     *     Value to set
     */
    public void setConnectionTimeout(Integer value) {
        this.connectionTimeout = value;
    }

    public Integer getConnectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * The host for the proxy server.
     * 
     * @param value
     *     Value to set
     */
    public void setProxyHost(String value) {
        this.proxyHost = value;
    }

    public String getProxyHost() {
        return this.proxyHost;
    }

    /**
     * The port for the proxy server.
     * 
     * @param value
     *     Value to set
     */
    public void setProxyPort(String value) {
        this.proxyPort = value;
    }

    public String getProxyPort() {
        return this.proxyPort;
    }

    /**
     * The username for proxy authentication.
     * 
     * @param value
     *     Value to set
     */
    public void setProxyUsername(String value) {
        this.proxyUsername = value;
    }

    public String getProxyUsername() {
        return this.proxyUsername;
    }

    /**
     * The password for proxy authentication.
     * 
     * @param value
     *     Value to set
     */
    public void setProxyPassword(String value) {
        this.proxyPassword = value;
    }

    public String getProxyPassword() {
        return this.proxyPassword;
    }

    /**
     * The ObjectStore to store the time of the polled object
     * 
     * @param value
     *     Value to set
     */
    public void setTimeObjectStore(ObjectStore<? extends Serializable> value) {
        this.timeObjectStore = value;
    }

    public ObjectStore<? extends Serializable> getTimeObjectStore() {
        return this.timeObjectStore;
    }

    /**
     * The maximum depth for sObjects batches.
     * 
     * @param value
     *     Value to set
     */
    public void setBatchSobjectMaxDepth(Integer value) {
        this.batchSobjectMaxDepth = value;
    }

    public Integer getBatchSobjectMaxDepth() {
        return this.batchSobjectMaxDepth;
    }

    public void setMuleContext(MuleContext value) {
        this.muleContext = value;
    }

    public MuleContext getMuleContext() {
        return this.muleContext;
    }

    /**
     * Set PoolingProfile.
     * 
     * @param value
     *     Value to set
     */
    public void setPoolingProfile(PoolingProfile value) {
        this.poolingProfile = value;
    }

    public PoolingProfile getPoolingProfile() {
        return this.poolingProfile;
    }

    /**
     * Set RetryPolicyTemplate.
     * 
     * @param value
     *     Value to set
     */
    public void setRetryPolicyTemplate(RetryPolicyTemplate value) {
        this.retryPolicyTemplate = value;
    }

    public RetryPolicyTemplate getRetryPolicyTemplate() {
        return this.retryPolicyTemplate;
    }

    public void initialise() {
        // The pool is created only here, so acquire, release and destroy must not run before
        // initialise. The factory is given this manager, so settings must be set before
        // connections are requested.
        this.connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), this.poolingProfile);
        // Falls back to the registry's default retry policy when none was configured. This needs
        // muleContext to be set before initialise runs.
        if (this.retryPolicyTemplate == null) {
            this.retryPolicyTemplate = ((RetryPolicyTemplate) this.muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate"));
        }
    }

    /**
     * Errors from closing the pool are swallowed so dispose never throws. That includes the case
     * where initialise never ran and the pool is null.
     */
    public void dispose() {
        try {
            this.connectionPool.close();
        } catch (Exception e) {
            ; //ignore
        }
    }

    /**
     * Connections are grouped in the pool by key, so a borrowed connection was created for an
     * equal key.
     */
    public SalesforceConnectorConnectionManagementAdapter acquireConnection(ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key)
        throws Exception
    {
        return ((SalesforceConnectorConnectionManagementAdapter) this.connectionPool.borrowObject(key));
    }

    /**
     * Every successful acquireConnection should be paired with this call or with
     * destroyConnection, or the pooled connection is not reused.
     */
    public void releaseConnection(ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        this.connectionPool.returnObject(key, connection);
    }

    /**
     * Invalidation removes the connection from the pool so it is never handed out again.
     */
    public void destroyConnection(ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        this.connectionPool.invalidateObject(key, connection);
    }

    /**
     * Only lifecycle and connection management are reported. Every other capability answers false.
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
        return new ConnectionManagementProcessTemplate<>(this, this.muleContext);
    }

    /**
     * Uses the configured values as they stand, with no expression evaluation. The connectivity
     * test and all metadata lookups use this key.
     */
    public ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        return new ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey(getConsumerKey(), getKeyStore(), getStorePassword());
    }

    /**
     * Builds the pool key for one event. With an event, each of the three key fields is evaluated
     * as an expression against that event, so one configuration can lead to differently keyed
     * pooled connections, one set per distinct resolved triple. With a null event the raw
     * configured values are used and no null check is made.
     */
    public ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event)
        throws Exception
    {
        if (event!= null) {
        	// The field name is looked up by string to get the target type for evaluation, so
        	// renaming consumerKey, keyStore or storePassword without updating these strings fails
        	// at runtime with NoSuchFieldException. A null result after evaluation stops
        	// acquisition, because all three key parts are required.
        	String _transformedConsumerKey  = (String) evaluateAndTransform((MuleContext)muleContext, event, this.getClass().getDeclaredField("consumerKey").getGenericType(), null,this.getConsumerKey());
			if (_transformedConsumerKey == null) {
				throw new UnableToAcquireConnectionException("Parameter consumerKey in method connect can't be null because is not @Optional");
			}
			String _transformedKeyStore  = (String) evaluateAndTransform((MuleContext)muleContext, event, this.getClass().getDeclaredField("keyStore").getGenericType(), null,this.getKeyStore());
			if (_transformedKeyStore == null) {
				throw new UnableToAcquireConnectionException("Parameter keyStore in method connect can't be null because is not @Optional");
			}
			String _transformedStorePassword  = (String) evaluateAndTransform((MuleContext)muleContext, event, this.getClass().getDeclaredField("storePassword").getGenericType(), null,this.getStorePassword());
			if (_transformedStorePassword == null) {
				throw new UnableToAcquireConnectionException("Parameter storePassword in method connect can't be null because is not @Optional");
			}
			return new ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey(_transformedConsumerKey, _transformedKeyStore, _transformedStorePassword);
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
     * The message processor is not consulted. The key depends only on the event.
     */
    public ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey getConnectionKey(MessageProcessor messageProcessor, MuleEvent event)
        throws Exception
    {
        return getEvaluatedConnectionKey(event);
    }

    /**
     * Copies every configured value onto a new strategy except consumerKey, keyStore and
     * storePassword. Those three travel in the connection key instead. A new configuration field
     * must be added here or new connections will not see it.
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
     * The connector holds the connection strategy as its config. getConnectionAdapter depends on
     * this to recover the strategy by cast.
     */
    public ConnectionManagementConnectorAdapter newConnector(ConnectionManagementConnectionAdapter<SalesforceOAuthSAMLConfig, ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey> connection) {
        SalesforceConnectorConnectionManagementAdapter connector = new SalesforceConnectorConnectionManagementAdapter();
        connector.setConfig(connection.getStrategy());
        return connector;
    }

    public ConnectionManagementConnectionAdapter getConnectionAdapter(ConnectionManagementConnectorAdapter adapter) {
        SalesforceConnectorConnectionManagementAdapter connector = ((SalesforceConnectorConnectionManagementAdapter) adapter);
        // This cast holds only for connectors built by newConnector. Any other config type throws
        // ClassCastException.
        ConnectionManagementConnectionAdapter strategy = ((ConnectionManagementConnectionAdapter) connector.getConfig());
        return strategy;
    }

    /**
     * Builds a fresh connection outside the pool and tests it with the default key. The strategy
     * is given the context and initialised and started before the connector that wraps it.
     */
    @Override
    public TestResult test() {
        try {
            SalesforceOAuthSAMLConfigSalesforceConnectorAdapter strategy = ((SalesforceOAuthSAMLConfigSalesforceConnectorAdapter) newConnection());
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            LifeCycleManager.executeInitialiseAndStart(strategy);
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
     * Collects keys from the four categories in a fixed order, always with the default,
     * unevaluated connection key. A failure after acquisition yields
     * ERROR_METADATA_KEYS_RETRIEVER. A failure to acquire yields a connectivity failure result.
     */
    @SuppressWarnings({
        "unchecked"
    })
    public Result<List<MetaDataKey>> getMetaDataKeys() {
        DefaultResult result;
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            try {
                List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
                ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                // The "||" separator must match the one passed to
                // InternalComposedMetaDataKeyBuilder.fromSimpleKey in getMetaData. Otherwise the
                // composed Apex SOAP and REST keys cannot be split back into their parts.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
                MetadataCategory metadataCategory = new MetadataCategory();
                metadataCategory.setConnector(connection);
                // These category name strings are compared literally in getMetaData. A key
                // carrying any other name is rejected there.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                apexRestMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                sObjectMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                result = new DefaultResult(gatheredMetaDataKeys, Result.Status.SUCCESS);
            } catch (Exception e) {
                // Returning from inside the outer try still runs the finally block, so the
                // connection is released on this path.
                return new DefaultResult(null, Result.Status.FAILURE, "There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace", MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                // The connection may still be null here if acquisition itself failed. Any error
                // from destroying it is ignored, so the failure result below is always returned.
                destroyConnection(key, connection);
            } catch (Exception ex) {
                ; //ignore
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            // Runs on every exit path, including the early returns. Release is attempted only when
            // a connection was actually obtained.
            if (connection != null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception ex) {
                    ; //ignore
                }
            }
        }
        return result;
    }

    /**
     * Dispatches on the key's category string to the matching category class. A missing or unknown
     * category raises an exception inside the inner try, which becomes a failure result rather
     * than propagating.
     */
    @SuppressWarnings({
        "unchecked"
    })
    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        DefaultResult result;
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            try {
                MetaData metaData = null;
                // Only an explicit OUTPUT scope selects output metadata. A missing property or any
                // other scope falls through to input metadata.
                TypeDescribingProperty property = ((TypeDescribingProperty) metaDataKey.getProperty(TypeDescribingProperty.class));
                // The key must be a DefaultMetaDataKey. Any other type throws ClassCastException,
                // which ends up in the failure result below.
                String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
                if (category == null) {
                    throw new Exception(("Invalid key type. There is no matching category for [" + metaDataKey.getId()) + "]. All keys must contain a category with any of the following options:[ApexSoapMetadataCategory, MetadataCategory, ApexRestMetadataCategory, SObjectMetadataCategory]");
                }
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
                                    // Output metadata for a key marked with NativeQueryKeyProperty
                                    // comes from the native query path, not the plain SObject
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
                                throw new Exception((((("Invalid key type. There is no matching category for [" + metaDataKey.getId()) + "]. All keys must contain a category with any of the following options:[ApexSoapMetadataCategory, MetadataCategory, ApexRestMetadataCategory, SObjectMetadataCategory]")+", but found [")+ category)+"] instead");
                            }
                        }
                    }
                }
                // Tags the payload with this key so the resulting structure can be matched back to
                // the key it came from.
                metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                result = new DefaultResult(metaData);
            } catch (Exception e) {
                return new DefaultResult(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception ex) {
                ; //ignore
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception ex) {
                    ; //ignore
                }
            }
        }
        return result;
    }

    /**
     * Translates a DSQL query through a pooled connection. On failure only the exception message
     * is returned, with no failure type or cause attached.
     */
    public Result<String> toNativeQuery(DsqlQuery query) {
        Result<String> result;
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthSamlBearerSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = acquireConnection(key);
            result = new DefaultResult(connection.toNativeQuery(query).toString());
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception ex) {
                ; //ignore
            }
            connection = null;
            // e.getMessage() may be null, which leaves the failure result without a message.
            result = new DefaultResult(null, Result.Status.FAILURE, e.getMessage());
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception ex) {
                    ; //ignore
                }
            }
        }
        return result;
    }

}
