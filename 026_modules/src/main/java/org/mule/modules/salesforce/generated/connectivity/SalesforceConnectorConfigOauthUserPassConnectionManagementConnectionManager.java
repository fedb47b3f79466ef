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
import org.mule.modules.salesforce.config.SalesforceOAuthUserPasswordConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

public class SalesforceConnectorConfigOauthUserPassConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements MetadataAware, MuleContextAware, ProcessAdapter<SalesforceConnectorConnectionManagementAdapter>, Capabilities, Disposable, Initialisable, Testable, ConnectorMetaDataEnabled, NativeQueryMetadataTranslator, ConnectionManagementConnectionManager<ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey, SalesforceConnectorConnectionManagementAdapter, SalesforceOAuthUserPasswordConfig>
{

    /**
     * Consumer Key
     * 
     */
    private String consumerKey;
    /**
     * Consumer Secret
     * 
     */
    private String consumerSecret;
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
     * Security Token
     * 
     */
    private String securityToken;
    /**
     * The Salesforce token endpoint you want to authenticate against. The standard one for production orgs is https://login.salesforce.com/services/oauth2/token, in case of sandboxes, change 'login' to 'test' - https://test.salesforce.com/services/oauth2/token
     * 
     */
    private String tokenEndpoint;
    /**
     * Set this to 'true' if you want to disable session invalidation. This means that your session will not be invalidated on dispose.
     * 
     */
    private boolean disableSessionInvalidation;
    /**
     * The API version to be used by the Salesforce connection
     * 
     */
    private Double apiVersion;
    /**
     * Client ID sent to the Force.com server
     * 
     */
    private String clientId;
    /**
     * ID for a specific assignment rule to run for a case or a lead. Note that if useDefaultRule is specified, it overrides assignmentRuleId. If useDefaultRule is not specified, assignmentRuleId can be specified.
     * 
     */
    private String assignmentRuleId;
    /**
     * Default Assignment rule will be used if this is is set to true. This will overide assignmentRuleId which
     * may have been set according to specific assignment rule.
     * 
     */
    private Boolean useDefaultRule;
    /**
     * Allow field truncation support.
     * 
     */
    private Boolean allowFieldTruncationSupport;
    /**
     * These two flags have no description. They are copied onto every new connection.
     */
    private boolean fetchAllApexSoapMetadata;
    private boolean fetchAllApexRestMetadata;
    /**
     * Used only if fetchAllApexRestMetadata an fetchAllApexRestMetadata are set to false. Supports comma separated values
     * 
     */
    private List<String> apexClassNames;
    /**
     * Specifies whether fields are set to null when empty on the salesforce side.
     * 
     */
    private boolean clearNullFields;
    /**
     * The read timeout from the the API call
     * 
     */
    private Integer readTimeout;
    /**
     * The API connection timeout
     * 
     */
    private Integer connectionTimeout;
    /**
     * The host of the proxy you want to use
     * 
     */
    private String proxyHost;
    /**
     * The port of the proxy you want to use
     * 
     */
    private String proxyPort;
    /**
     * username to be used with authenticated proxy
     * 
     */
    private String proxyUsername;
    /**
     * password to be used with authenticated proxy
     * 
     */
    private String proxyPassword;
    /**
     * The store is passed by reference to each new connection.
     */
    private ObjectStore<? extends Serializable> timeObjectStore;
    /**
     * Maximum depth of children object allowed in upsert, update and create operations.
     * 
     */
    private Integer batchSobjectMaxDepth;
    protected MuleContext muleContext;
    private KeyedObjectPool connectionPool;
    protected PoolingProfile poolingProfile;
    protected RetryPolicyTemplate retryPolicyTemplate;
    /**
     * These constants are only reported through the module and DevKit getters below.
     */
    private final static String MODULE_NAME = "Salesforce";
    private final static String MODULE_VERSION = "8.8.4";
    private final static String DEVKIT_VERSION = "3.9.5";
    private final static String DEVKIT_BUILD = "mule-devkit-3.9.5.2814.1e013c2";
    private final static String MIN_MULE_VERSION = "3.5";

    /**
     * Security Token
     * 
     * @param value
     *     Value to set
     */
    public void setSecurityToken(String value) {
        this.securityToken = value;
    }

    /**
     * Gets the value of securityToken
     * 
     */
    public String getSecurityToken() {
        return this.securityToken;
    }

    /**
     * Consumer Secret
     * 
     * @param value
     *     Value to set
     */
    public void setConsumerSecret(String value) {
        this.consumerSecret = value;
    }

    /**
     * Gets the value of consumerSecret
     * 
     */
    public String getConsumerSecret() {
        return this.consumerSecret;
    }

    /**
     * The Salesforce token endpoint you want to authenticate against. The standard one for production orgs is https://login.salesforce.com/services/oauth2/token, in case of sandboxes, change 'login' to 'test' - https://test.salesforce.com/services/oauth2/token
     * 
     * @param value
     *     Value to set
     */
    public void setTokenEndpoint(String value) {
        this.tokenEndpoint = value;
    }

    /**
     * Gets the value of tokenEndpoint
     * 
     */
    public String getTokenEndpoint() {
        return this.tokenEndpoint;
    }

    /**
     * Password
     * 
     * @param value
     *     Value to set
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of password
     * 
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Consumer Key
     * 
     * @param value
     *     Value to set
     */
    public void setConsumerKey(String value) {
        this.consumerKey = value;
    }

    /**
     * Gets the value of consumerKey
     * 
     */
    public String getConsumerKey() {
        return this.consumerKey;
    }

    /**
     * Set this to 'true' if you want to disable session invalidation. This means that your session will not be invalidated on dispose.
     * 
     * @param value
     *     Value to set
     */
    public void setDisableSessionInvalidation(boolean value) {
        this.disableSessionInvalidation = value;
    }

    /**
     * Gets the value of disableSessionInvalidation
     * 
     */
    public boolean getDisableSessionInvalidation() {
        return this.disableSessionInvalidation;
    }

    /**
     * Username
     * 
     * @param value
     *     Value to set
     */
    public void setUsername(String value) {
        this.username = value;
    }

    /**
     * Gets the value of username
     * 
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * The API version to be used by the Salesforce connection
     * 
     * @param value
     *     Value to set
     */
    public void setApiVersion(Double value) {
        this.apiVersion = value;
    }

    /**
     * Gets the value of apiVersion
     * 
     */
    public Double getApiVersion() {
        return this.apiVersion;
    }

    /**
     * Client ID sent to the Force.com server
     * 
     * @param value
     *     Value to set
     */
    public void setClientId(String value) {
        this.clientId = value;
    }

    /**
     * Gets the value of clientId
     * 
     */
    public String getClientId() {
        return this.clientId;
    }

    /**
     * ID for a specific assignment rule to run for a case or a lead. Note that if useDefaultRule is specified, it overrides assignmentRuleId. If useDefaultRule is not specified, assignmentRuleId can be specified.
     * 
     * @param value
     *     Value to set
     */
    public void setAssignmentRuleId(String value) {
        this.assignmentRuleId = value;
    }

    /**
     * Gets the value of assignmentRuleId
     * 
     */
    public String getAssignmentRuleId() {
        return this.assignmentRuleId;
    }

    /**
     * Default Assignment rule will be used if this is is set to true. This will overide assignmentRuleId which
     * may have been set according to specific assignment rule.
     * 
     * @param value
     *     Value to set
     */
    public void setUseDefaultRule(Boolean value) {
        this.useDefaultRule = value;
    }

    /**
     * Gets the value of useDefaultRule
     * 
     */
    public Boolean getUseDefaultRule() {
        return this.useDefaultRule;
    }

    /**
     * Allow field truncation support.
     * 
     * @param value
     *     Value to set
     */
    public void setAllowFieldTruncationSupport(Boolean value) {
        this.allowFieldTruncationSupport = value;
    }

    /**
     * Gets the value of allowFieldTruncationSupport
     * 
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
     * Gets the value of fetchAllApexSoapMetadata
     * 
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
     * Gets the value of fetchAllApexRestMetadata
     * 
     */
    public boolean getFetchAllApexRestMetadata() {
        return this.fetchAllApexRestMetadata;
    }

    /**
     * Used only if fetchAllApexRestMetadata an fetchAllApexRestMetadata are set to false. Supports comma separated values
     * 
     * @param value
     *     Value to set
     */
    public void setApexClassNames(List<String> value) {
        this.apexClassNames = value;
    }

    /**
     * Gets the value of apexClassNames
     * 
     */
    public List<String> getApexClassNames() {
        return this.apexClassNames;
    }

    /**
     * Specifies whether fields are set to null when empty on the salesforce side.
     * 
     * @param value
     *     Value to set
     */
    public void setClearNullFields(boolean value) {
        this.clearNullFields = value;
    }

    /**
     * Gets the value of clearNullFields
     * 
     */
    public boolean getClearNullFields() {
        return this.clearNullFields;
    }

    /**
     * The read timeout from the the API call
     * 
     * @param value
     *     Value to set
     */
    public void setReadTimeout(Integer value) {
        this.readTimeout = value;
    }

    /**
     * Gets the value of readTimeout
     * 
     */
    public Integer getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * The API connection timeout
     * 
     * @param value
     *     Value to set
     */
    public void setConnectionTimeout(Integer value) {
        this.connectionTimeout = value;
    }

    /**
     * Gets the value of connectionTimeout
     * 
     */
    public Integer getConnectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * The host of the proxy you want to use
     * 
     * @param value
     *     Value to set
     */
    public void setProxyHost(String value) {
        this.proxyHost = value;
    }

    /**
     * Gets the value of proxyHost
     * 
     */
    public String getProxyHost() {
        return this.proxyHost;
    }

    /**
     * The port of the proxy you want to use
     * 
     * @param value
     *     Value to set
     */
    public void setProxyPort(String value) {
        this.proxyPort = value;
    }

    /**
     * Gets the value of proxyPort
     * 
     */
    public String getProxyPort() {
        return this.proxyPort;
    }

    /**
     * username to be used with authenticated proxy
     * 
     * @param value
     *     Value to set
     */
    public void setProxyUsername(String value) {
        this.proxyUsername = value;
    }

    /**
     * Gets the value of proxyUsername
     * 
     */
    public String getProxyUsername() {
        return this.proxyUsername;
    }

    /**
     * password to be used with authenticated proxy
     * 
     * @param value
     *     Value to set
     */
    public void setProxyPassword(String value) {
        this.proxyPassword = value;
    }

    /**
     * Gets the value of proxyPassword
     * 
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
     * Gets the value of timeObjectStore
     * 
     */
    public ObjectStore<? extends Serializable> getTimeObjectStore() {
        return this.timeObjectStore;
    }

    /**
     * Maximum depth of children object allowed in upsert, update and create operations.
     * 
     * @param value
     *     Value to set
     */
    public void setBatchSobjectMaxDepth(Integer value) {
        this.batchSobjectMaxDepth = value;
    }

    /**
     * Gets the value of batchSobjectMaxDepth
     * 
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
    public void setMuleContext(MuleContext value) {
        this.muleContext = value;
    }

    /**
     * Gets the value of muleContext
     * 
     */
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
     * Gets the value of poolingProfile
     * 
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
     * Gets the value of retryPolicyTemplate
     * 
     */
    public RetryPolicyTemplate getRetryPolicyTemplate() {
        return this.retryPolicyTemplate;
    }

    public void initialise() {
        // The pool is keyed by the connection key, and the factory receives this manager so that
        // it can call newConnection and newConnector when a key has no idle connector.
        // poolingProfile may be null here, and it is passed through as it is.
        this.connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), poolingProfile);
        // A retry policy set explicitly is kept. Otherwise the registry default is used, which
        // needs muleContext to be set before initialise is called.
        if (retryPolicyTemplate == null) {
            this.retryPolicyTemplate = ((RetryPolicyTemplate) muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate"));
        }
    }

    /**
     * Closing the pool is the only cleanup. Any error it raises is swallowed, so dispose never
     * throws.
     */
    public void dispose() {
        try {
            connectionPool.close();
        } catch (Exception _x) {
        }
    }

    /**
     * Connectors are borrowed per key, so callers that present equal keys share the same pooled
     * connectors.
     */
    public SalesforceConnectorConnectionManagementAdapter acquireConnection(ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey key)
        throws Exception
    {
        return ((SalesforceConnectorConnectionManagementAdapter) connectionPool.borrowObject(key));
    }

    /**
     * The connector must be returned under the same key it was borrowed with, or the pool cannot
     * match it to its slot.
     */
    public void releaseConnection(ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        connectionPool.returnObject(key, connection);
    }

    /**
     * Invalidating takes the connector out of the pool for good instead of returning it for reuse.
     */
    public void destroyConnection(ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        connectionPool.invalidateObject(key, connection);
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

    /**
     * The template acquires a connector for each processor call through this manager and releases
     * or destroys it afterwards.
     */
    public<P >ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> getProcessTemplate() {
        return new ConnectionManagementProcessTemplate((ConnectionManagementConnectionManager) this, muleContext);
    }

    /**
     * Built from the raw configured values with no expression evaluation. Metadata, native query
     * translation and the connectivity test all use this key.
     */
    public ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        return new ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey(getConsumerKey(), getConsumerSecret(), getUsername(), getPassword(), getSecurityToken(), getTokenEndpoint(), getDisableSessionInvalidation());
    }

    public ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event)
        throws Exception
    {
        if (event!= null) {
            // The generic type is looked up by reflection on the declared field name, so renaming
            // any of these fields without updating the string makes this lookup throw
            // NoSuchFieldException and the connection key cannot be built.
            String _transformedConsumerKey = ((String) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("consumerKey").getGenericType(), null, getConsumerKey()));
            if (_transformedConsumerKey == null) {
                // consumerKey, consumerSecret, username and password are required, so a null after
                // expression evaluation stops the acquisition here, before any pool lookup takes
                // place.
                throw new UnableToAcquireConnectionException("Parameter consumerKey in method connect can't be null because is not @Optional");
            }
            String _transformedConsumerSecret = ((String) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("consumerSecret").getGenericType(), null, getConsumerSecret()));
            if (_transformedConsumerSecret == null) {
                throw new UnableToAcquireConnectionException("Parameter consumerSecret in method connect can't be null because is not @Optional");
            }
            String _transformedUsername = ((String) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("username").getGenericType(), null, getUsername()));
            if (_transformedUsername == null) {
                throw new UnableToAcquireConnectionException("Parameter username in method connect can't be null because is not @Optional");
            }
            String _transformedPassword = ((String) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("password").getGenericType(), null, getPassword()));
            if (_transformedPassword == null) {
                throw new UnableToAcquireConnectionException("Parameter password in method connect can't be null because is not @Optional");
            }
            // securityToken and tokenEndpoint are not null-checked, so a null from evaluation goes
            // into the key unchanged.
            String _transformedSecurityToken = ((String) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("securityToken").getGenericType(), null, getSecurityToken()));
            String _transformedTokenEndpoint = ((String) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("tokenEndpoint").getGenericType(), null, getTokenEndpoint()));
            // The primitive field is boxed for evaluation, and the result is kept as a Boolean, so
            // a null result reaches the key constructor as null.
            Boolean _transformedDisableSessionInvalidation = ((Boolean) evaluateAndTransform(muleContext, event, getClass().getDeclaredField("disableSessionInvalidation").getGenericType(), null, getDisableSessionInvalidation()));
            // Every evaluated value takes part in the key, so two events whose expressions resolve
            // to different credentials get connectors from separate pool slots.
            return new ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey(_transformedConsumerKey, _transformedConsumerSecret, _transformedUsername, _transformedPassword, _transformedSecurityToken, _transformedTokenEndpoint, _transformedDisableSessionInvalidation);
        } else {
            // Without an event there is nothing to evaluate against, so the configured values are
            // used literally, as they are in the default key.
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
     * The message processor is not used. The key depends only on the event.
     */
    public ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey getConnectionKey(MessageProcessor messageProcessor, MuleEvent event)
        throws Exception
    {
        return getEvaluatedConnectionKey(event);
    }

    /**
     * Only the settings that are not part of the key are copied here. Credentials and the token
     * endpoint travel in the key and are applied when the connection is made.
     */
    public ConnectionManagementConnectionAdapter newConnection() {
        SalesforceOAuthUserPasswordConfigSalesforceConnectorAdapter connection = new SalesforceOAuthUserPasswordConfigSalesforceConnectorAdapter();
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
     * The connector keeps the connection strategy as its config. getConnectionAdapter relies on
     * this by casting the config back.
     */
    public ConnectionManagementConnectorAdapter newConnector(ConnectionManagementConnectionAdapter<SalesforceOAuthUserPasswordConfig, ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey> connection) {
        SalesforceConnectorConnectionManagementAdapter connector = new SalesforceConnectorConnectionManagementAdapter();
        connector.setConfig(connection.getStrategy());
        return connector;
    }

    /**
     * This assumes the adapter was produced by newConnector. Any other adapter type makes the cast
     * fail.
     */
    public ConnectionManagementConnectionAdapter getConnectionAdapter(ConnectionManagementConnectorAdapter adapter) {
        SalesforceConnectorConnectionManagementAdapter connector = ((SalesforceConnectorConnectionManagementAdapter) adapter);
        ConnectionManagementConnectionAdapter strategy = ((ConnectionManagementConnectionAdapter) connector.getConfig());
        return strategy;
    }

    /**
     * The test builds its own strategy and connector outside the pool, so the pool is not affected
     * and nothing is returned to it.
     */
    public TestResult test() {
        try {
            SalesforceOAuthUserPasswordConfigSalesforceConnectorAdapter strategy = ((SalesforceOAuthUserPasswordConfigSalesforceConnectorAdapter) newConnection());
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            // The strategy must have its context and be initialised and started before the
            // connector is built from it, because the connector takes the strategy as its config.
            LifeCycleManager.executeInitialiseAndStart(strategy);
            ConnectionManagementConnectorAdapter connectorAdapter = newConnector(strategy);
            MuleContextAwareManager.setMuleContext(connectorAdapter, muleContext);
            LifeCycleManager.executeInitialiseAndStart(connectorAdapter);
            // Only the default key is tested, so expression-valued credentials are tested with
            // their unevaluated text.
            strategy.test(getDefaultConnectionKey());
            return new DefaultTestResult(Result.Status.SUCCESS);
        } catch (ConfigurationWarning warning) {
            return ConnectivityTestingErrorHandler.buildWarningTestResult(warning);
        } catch (Exception e) {
            return ConnectivityTestingErrorHandler.buildFailureTestResult(e);
        }
    }

    /**
     * The keys from all five categories are gathered with one pooled connector. The order of the
     * categories below fixes the order of the returned list.
     */
    public Result<List<MetaDataKey>> getMetaDataKeys() {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = this.acquireConnection(key);
            try {
                DefaultResult result = null;
                List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
                MetadataCategory metadataCategory = new MetadataCategory();
                metadataCategory.setConnector(connection);
                // These three categories produce keys that carry their category name, which
                // getMetaData later matches as a literal string.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                PlatformEventMetadataCategory platformEventMetadataCategory = new PlatformEventMetadataCategory();
                platformEventMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(platformEventMetadataCategory.getMetaDataKeys(), "PlatformEventMetadataCategory"));
                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                sObjectMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                apexRestMetadataCategory.setConnector(connection);
                // The Apex keys are flattened into simple keys joined with "||". getMetaData
                // splits them with the same separator, so the two must stay equal.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                // The SOAP category takes its connector through a differently named setter.
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
                result = new DefaultResult(gatheredMetaDataKeys, Result.Status.SUCCESS);
                return result;
            } catch (Exception e) {
                return new DefaultResult(null, Result.Status.FAILURE, "There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace", MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                this.destroyConnection(key, connection);
            } catch (Exception _x) {
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            // Only a connector that was actually acquired is released. Errors during release are
            // ignored so that they do not replace the result.
            if (connection != null) {
                try {
                    this.releaseConnection(key, connection);
                } catch (Exception _x) {
                }
            }
        }
    }

    /**
     * The category stored in the key selects which category class answers. The names must match
     * those used when the keys were gathered.
     */
    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = this.acquireConnection(key);
            try {
                DefaultResult result = null;
                MetaData metaData = null;
                // When there is no type-describing property, or its scope is not OUTPUT, the input
                // metadata is resolved.
                TypeDescribingProperty property = ((TypeDescribingProperty) metaDataKey.getProperty(TypeDescribingProperty.class));
                // The cast assumes that keys come from getMetaDataKeys, which builds
                // DefaultMetaDataKey instances.
                String category = (((DefaultMetaDataKey) metaDataKey).getCategory());
                if (category == null) {
                    throw new Exception((("Invalid key type. There is no matching category for [" +metaDataKey.getId())+"]. All keys must contain a category with any of the following options:[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]"));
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
                        if (category.equals("PlatformEventMetadataCategory")) {
                            PlatformEventMetadataCategory platformEventMetadataCategory = new PlatformEventMetadataCategory();
                            platformEventMetadataCategory.setConnector(connection);
                            if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                // Output keys that carry a native-query property are resolved from
                                // the query text instead of from the type name.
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
                                        // The "||" simple key is turned back into a composed key
                                        // before either Apex category sees it.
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
                                        // Any category string not listed above is rejected with
                                        // the category that was found, so adding a category needs
                                        // a branch here and a matching entry in getMetaDataKeys.
                                        throw new Exception(((((("Invalid key type. There is no matching category for [" +metaDataKey.getId())+"]. All keys must contain a category with any of the following options:[MetadataCategory, PlatformEventMetadataCategory, SObjectMetadataCategory, ApexRestMetadataCategory, ApexSoapMetadataCategory]")+", but found [")+category)+"] instead"));
                                    }
                                }
                            }
                        }
                    }
                }
                // The payload is tagged with the key that produced it, marked as not dynamic.
                metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                result = new DefaultResult(metaData);
                return result;
            } catch (Exception e) {
                // The failure message is built from the key, and the original exception is kept as
                // the cause.
                return new DefaultResult(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                this.destroyConnection(key, connection);
            } catch (Exception _x) {
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            if (connection != null) {
                try {
                    this.releaseConnection(key, connection);
                } catch (Exception _x) {
                }
            }
        }
    }

    /**
     * The DSQL query is translated by a pooled connector under the default key, and the native
     * form is returned as text.
     */
    public Result<String> toNativeQuery(DsqlQuery query) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        Result<String> result = null;
        ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        try {
            connection = this.acquireConnection(key);
            result = new DefaultResult<String>(connection.toNativeQuery(query).toString());
        } catch (Exception e) {
            try {
                this.destroyConnection(key, connection);
            } catch (Exception _x) {
            }
            connection = null;
            // Only the exception message is kept, so the failure result carries no stack trace.
            result = new DefaultResult<String>(null, Result.Status.FAILURE, e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    this.releaseConnection(key, connection);
                } catch (Exception _x) {
                }
            }
        }
        return result;
    }

}
