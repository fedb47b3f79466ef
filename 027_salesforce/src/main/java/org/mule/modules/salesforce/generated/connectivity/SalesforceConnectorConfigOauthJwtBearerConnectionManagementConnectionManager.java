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
import org.mule.modules.salesforce.config.SalesforceOAuthJWTConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

/**
 * Manages pooled Salesforce connections for the OAuth JWT bearer configuration. The pool is keyed
 * by consumerKey, keyStore and storePassword, so each distinct set of those three values gets its
 * own pooled connections. All other settings on this class are copied onto each connection as it
 * is created.
 */
public class SalesforceConnectorConfigOauthJwtBearerConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements MetadataAware, MuleContextAware, ProcessAdapter<SalesforceConnectorConnectionManagementAdapter>, Capabilities, Disposable, Initialisable, Testable, ConnectorMetaDataEnabled, NativeQueryMetadataTranslator, ConnectionManagementConnectionManager<ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey, SalesforceConnectorConnectionManagementAdapter, SalesforceOAuthJWTConfig>
{

    /**
     * OAuth consumer Key (the application's consumer key from Salesforce)
     */
    private String consumerKey;
    /**
     * Input a key
     */
    private String keyStore;
    /**
     * SSL Keystore password
     */
    private String storePassword;
    /**
     * The salesforce user for this account
     */
    private String principal;
    /**
     * Change this if you want to set a custom authorization endpoint. Leave blank if you want to use test or login. Enter the custom URI here if you want to use something else
     */
    private String tokenEndpoint;
    /**
     * Determines whether to actually invalidate the session or not.
     */
    private boolean disableSessionInvalidation;
    /**
     * Version of the Salesforce SOAP API, examples are 25 for Spring 10, 26-29 for Summer 10-13 etc. Version 26 introduces new fields for Opportunity and Asset, please refer to Salesforce developer documentation for details.
     */
    private Double apiVersion;
    /**
     * Specifies a unique client ID (string) for your application. If you omit this parameter, the client ID is automatically set to SfdcPartnerAPI.
     */
    private String clientId;
    /**
     * Specifies an existing assignment rule's ID. Regardless of the assignment rule's active (true/false) value, the owner and SendEMailAddress fields are ignored, but not the email header and email template.
     */
    private String assignmentRuleId;
    /**
     * Specifies whether to use the default assignment rule when creating or updating cases. Regardless of the assignment rule's active (true/false) value, the owner and SendEMailAddress fields are ignored, but not the email header and email template.
     */
    private Boolean useDefaultRule;
    /**
     * When this flag is set to true the connector provides additional support for Salesforce fields that are unable to persist the value for the field due to invalid values being passed in from an external system. For example, an integer field truncates a value before the decimal place. A boolean column can only hold true or false values.
     */
    private Boolean allowFieldTruncationSupport;
    /**
     * Fetches all Apex SOAP properties for method search and populates Anypoint Studio's auto completion. It is recommended to disable this feature to prevent Anypoint Studio's performance slowdown when having more than 200 Apex SOAP properties in the service provider.
     */
    private boolean fetchAllApexSoapMetadata;
    /**
     * Fetches all Apex REST properties for method search and populates Anypoint Studio's auto completion. It is recommended to disable this feature to prevent Anypoint Studio's performance slowdown when having more than 200 Apex REST properties in the service provider.
     */
    private boolean fetchAllApexRestMetadata;
    /**
     * A list of apex class names to retrieve the Apex REST methods metadata for each of them. Metadata from that specific class names will be retrieved and be available in Anypoint Studio's auto completion. This property applies when fetchAllApexRestMetadata is set to false, if this property is set to false, the apexClassNames property will be ignored.
     */
    private List<String> apexClassNames;
    /**
     * Clears null out the values on the Salesforce object, in other words, if you set all values to null, invoking one of the create or update methods in the connector will have no effect, unless this property is set to true
     */
    private boolean clearNullFields;
    /**
     * Default read timeout in milliseconds
     */
    private Integer readTimeout;
    /**
     * Default connection timeout in milliseconds
     */
    private Integer connectionTimeout;
    /**
     * For example: 10.0.0.1
     */
    private String proxyHost;
    /**
     * proxy port
     */
    private String proxyPort;
    /**
     * If usename and password information supplied, use BasicAuth
     */
    private String proxyUsername;
    /**
     * If usename and password information supplied, use BasicAuth
     */
    private String proxyPassword;
    /**
     * An object store configured of Date's to help us for the conditional(ifModifiedSince/ifUnmodifiedSince) attributes. You can also provide a persistent storage implementation
     */
    private ObjectStore<? extends Serializable> timeObjectStore;
    /**
     * Max depth to process collection elements for sobject
     */
    private Integer batchSobjectMaxDepth;
    protected MuleContext muleContext;
    /**
     * Stays null until initialise() runs. Acquiring, releasing or destroying a connection before
     * then, or disposing, dereferences null.
     */
    private KeyedObjectPool connectionPool;
    /**
     * Choose how you would like to control your the pool used is the connectors
     */
    protected PoolingProfile poolingProfile;
    /**
     * The retry policy
     */
    protected RetryPolicyTemplate retryPolicyTemplate;
    /**
     * These constants are returned unchanged by getModuleName, getModuleVersion, getDevkitVersion,
     * getDevkitBuild and getMinMuleVersion.
     */
    private final static String MODULE_NAME = "Salesforce";
    private final static String MODULE_VERSION = "8.1.0";
    private final static String DEVKIT_VERSION = "3.9.0";
    private final static String DEVKIT_BUILD = "UNNAMED.2793.f49b6c7";
    private final static String MIN_MULE_VERSION = "3.5";

    /**
     * OAuth consumer Key (the application's consumer key from Salesforce)
     * 
     * @param value Value to set
     */
    public void setConsumerKey(String value) {
        this.consumerKey = value;
    }

    /**
     * OAuth consumer Key (the application's consumer key from Salesforce)
     * 
     */
    public String getConsumerKey() {
        return this.consumerKey;
    }

    /**
     * Input a key
     * 
     * @param value Value to set
     */
    public void setKeyStore(String value) {
        this.keyStore = value;
    }

    /**
     * Input a key
     * 
     */
    public String getKeyStore() {
        return this.keyStore;
    }

    /**
     * SSL Keystore password
     * 
     * @param value Value to set
     */
    public void setStorePassword(String value) {
        this.storePassword = value;
    }

    /**
     * SSL Keystore password
     * 
     */
    public String getStorePassword() {
        return this.storePassword;
    }

    /**
     * The salesforce user for this account
     * 
     * @param value Value to set
     */
    public void setPrincipal(String value) {
        this.principal = value;
    }

    /**
     * The salesforce user for this account
     * 
     */
    public String getPrincipal() {
        return this.principal;
    }

    /**
     * Change this if you want to set a custom authorization endpoint. Leave blank if you want to use test or login. Enter the custom URI here if you want to use something else
     * 
     * @param value Value to set
     */
    public void setTokenEndpoint(String value) {
        this.tokenEndpoint = value;
    }

    /**
     * Change this if you want to set a custom authorization endpoint. Leave blank if you want to use test or login. Enter the custom URI here if you want to use something else
     * 
     */
    public String getTokenEndpoint() {
        return this.tokenEndpoint;
    }

    /**
     * Determines whether to actually invalidate the session or not.
     * 
     * @param value Value to set
     */
    public void setDisableSessionInvalidation(boolean value) {
        this.disableSessionInvalidation = value;
    }

    /**
     * Determines whether to actually invalidate the session or not.
     * 
     */
    public boolean getDisableSessionInvalidation() {
        return this.disableSessionInvalidation;
    }

    /**
     * Version of the Salesforce SOAP API, examples are 25 for Spring 10, 26-29 for Summer 10-13 etc. Version 26 introduces new fields for Opportunity and Asset, please refer to Salesforce developer documentation for details.
     * 
     * @param value Value to set
     */
    public void setApiVersion(Double value) {
        this.apiVersion = value;
    }

    /**
     * Version of the Salesforce SOAP API, examples are 25 for Spring 10, 26-29 for Summer 10-13 etc. Version 26 introduces new fields for Opportunity and Asset, please refer to Salesforce developer documentation for details.
     * 
     */
    public Double getApiVersion() {
        return this.apiVersion;
    }

    /**
     * Specifies a unique client ID (string) for your application. If you omit this parameter, the client ID is automatically set to SfdcPartnerAPI.
     * 
     * @param value Value to set
     */
    public void setClientId(String value) {
        this.clientId = value;
    }

    /**
     * Specifies a unique client ID (string) for your application. If you omit this parameter, the client ID is automatically set to SfdcPartnerAPI.
     * 
     */
    public String getClientId() {
        return this.clientId;
    }

    /**
     * Specifies an existing assignment rule's ID. Regardless of the assignment rule's active (true/false) value, the owner and SendEMailAddress fields are ignored, but not the email header and email template.
     * 
     * @param value Value to set
     */
    public void setAssignmentRuleId(String value) {
        this.assignmentRuleId = value;
    }

    /**
     * Specifies an existing assignment rule's ID. Regardless of the assignment rule's active (true/false) value, the owner and SendEMailAddress fields are ignored, but not the email header and email template.
     * 
     */
    public String getAssignmentRuleId() {
        return this.assignmentRuleId;
    }

    /**
     * Specifies whether to use the default assignment rule when creating or updating cases. Regardless of the assignment rule's active (true/false) value, the owner and SendEMailAddress fields are ignored, but not the email header and email template.
     * 
     * @param value Value to set
     */
    public void setUseDefaultRule(Boolean value) {
        this.useDefaultRule = value;
    }

    /**
     * Specifies whether to use the default assignment rule when creating or updating cases. Regardless of the assignment rule's active (true/false) value, the owner and SendEMailAddress fields are ignored, but not the email header and email template.
     * 
     */
    public Boolean getUseDefaultRule() {
        return this.useDefaultRule;
    }

    /**
     * When this flag is set to true the connector provides additional support for Salesforce fields that are unable to persist the value for the field due to invalid values being passed in from an external system. For example, an integer field truncates a value before the decimal place. A boolean column can only hold true or false values.
     * 
     * @param value Value to set
     */
    public void setAllowFieldTruncationSupport(Boolean value) {
        this.allowFieldTruncationSupport = value;
    }

    /**
     * When this flag is set to true the connector provides additional support for Salesforce fields that are unable to persist the value for the field due to invalid values being passed in from an external system. For example, an integer field truncates a value before the decimal place. A boolean column can only hold true or false values.
     * 
     */
    public Boolean getAllowFieldTruncationSupport() {
        return this.allowFieldTruncationSupport;
    }

    /**
     * Fetches all Apex SOAP properties for method search and populates Anypoint Studio's auto completion. It is recommended to disable this feature to prevent Anypoint Studio's performance slowdown when having more than 200 Apex SOAP properties in the service provider.
     * 
     * @param value Value to set
     */
    public void setFetchAllApexSoapMetadata(boolean value) {
        this.fetchAllApexSoapMetadata = value;
    }

    /**
     * Fetches all Apex SOAP properties for method search and populates Anypoint Studio's auto completion. It is recommended to disable this feature to prevent Anypoint Studio's performance slowdown when having more than 200 Apex SOAP properties in the service provider.
     * 
     */
    public boolean getFetchAllApexSoapMetadata() {
        return this.fetchAllApexSoapMetadata;
    }

    /**
     * Fetches all Apex REST properties for method search and populates Anypoint Studio's auto completion. It is recommended to disable this feature to prevent Anypoint Studio's performance slowdown when having more than 200 Apex REST properties in the service provider.
     * 
     * @param value Value to set
     */
    public void setFetchAllApexRestMetadata(boolean value) {
        this.fetchAllApexRestMetadata = value;
    }

    /**
     * Fetches all Apex REST properties for method search and populates Anypoint Studio's auto completion. It is recommended to disable this feature to prevent Anypoint Studio's performance slowdown when having more than 200 Apex REST properties in the service provider.
     * 
     */
    public boolean getFetchAllApexRestMetadata() {
        return this.fetchAllApexRestMetadata;
    }

    /**
     * A list of apex class names to retrieve the Apex REST methods metadata for each of them. Metadata from that specific class names will be retrieved and be available in Anypoint Studio's auto completion. This property applies when fetchAllApexRestMetadata is set to false, if this property is set to false, the apexClassNames property will be ignored.
     * 
     * @param value Value to set
     */
    public void setApexClassNames(List<String> value) {
        this.apexClassNames = value;
    }

    /**
     * A list of apex class names to retrieve the Apex REST methods metadata for each of them. Metadata from that specific class names will be retrieved and be available in Anypoint Studio's auto completion. This property applies when fetchAllApexRestMetadata is set to false, if this property is set to false, the apexClassNames property will be ignored.
     * 
     */
    public List<String> getApexClassNames() {
        return this.apexClassNames;
    }

    /**
     * Clears null out the values on the Salesforce object, in other words, if you set all values to null, invoking one of the create or update methods in the connector will have no effect, unless this property is set to true
     * 
     * @param value Value to set
     */
    public void setClearNullFields(boolean value) {
        this.clearNullFields = value;
    }

    /**
     * Clears null out the values on the Salesforce object, in other words, if you set all values to null, invoking one of the create or update methods in the connector will have no effect, unless this property is set to true
     * 
     */
    public boolean getClearNullFields() {
        return this.clearNullFields;
    }

    /**
     * Default read timeout in milliseconds
     * 
     * @param value Value to set
     */
    public void setReadTimeout(Integer value) {
        this.readTimeout = value;
    }

    /**
     * Default read timeout in milliseconds
     * 
     */
    public Integer getReadTimeout() {
        return this.readTimeout;
    }

    /**
     * Default connection timeout in milliseconds
     * 
     * @param value Value to set
     */
    public void setConnectionTimeout(Integer value) {
        this.connectionTimeout = value;
    }

    /**
     * Default connection timeout in milliseconds
     * 
     */
    public Integer getConnectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * For example: 10.0.0.1
     * 
     * @param value Value to set
     */
    public void setProxyHost(String value) {
        this.proxyHost = value;
    }

    /**
     * For example: 10.0.0.1
     * 
     */
    public String getProxyHost() {
        return this.proxyHost;
    }

    /**
     * proxy port
     * 
     * @param value Value to set
     */
    public void setProxyPort(String value) {
        this.proxyPort = value;
    }

    /**
     * proxy port
     * 
     */
    public String getProxyPort() {
        return this.proxyPort;
    }

    /**
     * If usename and password information supplied, use BasicAuth
     * 
     * @param value Value to set
     */
    public void setProxyUsername(String value) {
        this.proxyUsername = value;
    }

    /**
     * If usename and password information supplied, use BasicAuth
     * 
     */
    public String getProxyUsername() {
        return this.proxyUsername;
    }

    /**
     * If usename and password information supplied, use BasicAuth
     * 
     * @param value Value to set
     */
    public void setProxyPassword(String value) {
        this.proxyPassword = value;
    }

    /**
     * If usename and password information supplied, use BasicAuth
     * 
     */
    public String getProxyPassword() {
        return this.proxyPassword;
    }

    /**
     * An object store configured of Date's to help us for the conditional(ifModifiedSince/ifUnmodifiedSince) attributes. You can also provide a persistent storage implementation
     * 
     * @param value Value to set
     */
    public void setTimeObjectStore(ObjectStore<? extends Serializable> value) {
        this.timeObjectStore = value;
    }

    /**
     * An object store configured of Date's to help us for the conditional(ifModifiedSince/ifUnmodifiedSince) attributes. You can also provide a persistent storage implementation
     * 
     */
    public ObjectStore<? extends Serializable> getTimeObjectStore() {
        return this.timeObjectStore;
    }

    /**
     * Max depth to process collection elements for sobject
     * 
     * @param value Value to set
     */
    public void setBatchSobjectMaxDepth(Integer value) {
        this.batchSobjectMaxDepth = value;
    }

    /**
     * Max depth to process collection elements for sobject
     * 
     */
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
     * Gets muleContext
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
     * Gets poolingProfile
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
     * Gets retryPolicyTemplate
     * 
     */
    @Override
    public RetryPolicyTemplate getRetryPolicyTemplate() {
        return this.retryPolicyTemplate;
    }

    /**
     * Create a new connection pool
     */
    @Override
    public void initialise() {
        // The factory gets this manager, so it can call back into newConnection and newConnector
        // when the pool needs a new instance. Pool sizing and exhaustion behaviour come from
        // poolingProfile, so set it before initialise().
        this.connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), this.poolingProfile);
        // A retry policy set explicitly is kept. Only a missing one is replaced by the registry's
        // default, which needs muleContext to be set first.
        if (this.retryPolicyTemplate == null) {
            this.retryPolicyTemplate = ((RetryPolicyTemplate) muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate"));
        }
    }

    /**
     * Close existing connection pool
     */
    @Override
    public void dispose() {
        // Errors while closing the pool are discarded, so shutdown carries on even if a pooled
        // connection fails to close.
        try {
            this.connectionPool.close();
        } catch (Exception _x) {
        }
    }

    /**
     * Borrow client from pool
     * <p>
     *
     * @return client object
     */
    @Override
    public SalesforceConnectorConnectionManagementAdapter acquireConnection(ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key)
        throws Exception
    {
        // Each distinct key has its own set of instances. Two keys that differ in any of the three
        // fields never share a connection.
        return ((SalesforceConnectorConnectionManagementAdapter) this.connectionPool.borrowObject(key));
    }

    /**
     * Return client to pool
     * <p>
     *
     * @param connection Connector object to be returned to pool
     */
    @Override
    public void releaseConnection(ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // The key must be the one used to borrow, or the instance goes back under the wrong key.
        this.connectionPool.returnObject(key, connection);
    }

    /**
     * Destroy client that encountered an error
     * <p>
     *
     * @param connection Connector object to be invalidated from the pool
     */
    @Override
    public void destroyConnection(ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        // Removes the instance from the pool instead of returning it, so a broken connection is
        // not handed out again.
        this.connectionPool.invalidateObject(key, connection);
    }

    /**
     * Returns true if this module implements such capability
     */
    public boolean isCapableOf(ModuleCapability capability) {
        // Only lifecycle and connection management are reported. Every other capability answers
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
     * @return ProcessTemplate
     */
    @Override
    public<P >ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> getProcessTemplate() {
        return new ConnectionManagementProcessTemplate<>(this, muleContext);
    }

    /**
     * Built from the raw configured values without expression evaluation. Metadata, native query
     * and test() calls use this key because they run without an event.
     */
    @Override
    public ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        return new ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey(this.getConsumerKey(), this.getKeyStore(), this.getStorePassword());
    }

    /**
     * With an event, each of the three key fields is evaluated as an expression against that
     * event. Without an event, the default key is returned unevaluated.
     */
    @Override
    public ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event)
        throws Exception
    {
        if (event!= null) {
            // The target type for evaluation is read by reflection from the declared field, so the
            // field names in these strings must match the fields above.
            String _transformedConsumerKey = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("consumerKey").getGenericType(), null, this.getConsumerKey()));
            // A null result after evaluation aborts acquisition with
            // UnableToAcquireConnectionException, before any key or connection is created.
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
            return new ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey(_transformedConsumerKey, _transformedKeyStore, _transformedStorePassword);
        }
        return this.getDefaultConnectionKey();
    }

    /**
     * @return Name for this module
     */
    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * @return Version for this module
     */
    @Override
    public String getModuleVersion() {
        return MODULE_VERSION;
    }

    /**
     * @return Version for the DevKit used to generate this module
     */
    @Override
    public String getDevkitVersion() {
        return DEVKIT_VERSION;
    }

    /**
     * @return buildNumber for this module
     */
    @Override
    public String getDevkitBuild() {
        return DEVKIT_BUILD;
    }

    public String getMinMuleVersion() {
        return MIN_MULE_VERSION;
    }

    /**
     * The message processor is ignored. The key depends only on the event.
     */
    @Override
    public ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey getConnectionKey(MessageProcessor messageProcessor, MuleEvent event)
        throws Exception
    {
        return this.getEvaluatedConnectionKey(event);
    }

    /**
     * principal, tokenEndpoint and the other non-key settings are copied here. consumerKey,
     * keyStore and storePassword are left out because they reach the connection through the pool
     * key.
     */
    @Override
    public ConnectionManagementConnectionAdapter newConnection() {
        SalesforceOAuthJWTConfigSalesforceConnectorAdapter connection = new SalesforceOAuthJWTConfigSalesforceConnectorAdapter();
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
     * The connection becomes the connector's config. getConnectionAdapter relies on this to get
     * the connection back from a connector.
     */
    @Override
    public ConnectionManagementConnectorAdapter newConnector(ConnectionManagementConnectionAdapter<SalesforceOAuthJWTConfig, ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey> connection) {
        SalesforceConnectorConnectionManagementAdapter connector = new SalesforceConnectorConnectionManagementAdapter();
        connector.setConfig(connection.getStrategy());
        return connector;
    }

    /**
     * Only valid for adapters produced by newConnector. Any other adapter type fails the cast.
     */
    @Override
    public ConnectionManagementConnectionAdapter getConnectionAdapter(ConnectionManagementConnectorAdapter adapter) {
        SalesforceConnectorConnectionManagementAdapter connector = ((SalesforceConnectorConnectionManagementAdapter) adapter);
        ConnectionManagementConnectionAdapter strategy = ((ConnectionManagementConnectionAdapter) connector.getConfig());
        return strategy;
    }

    /**
     * Builds a standalone connection and connector outside the pool, so a connectivity test never
     * takes a pooled instance. Both must get the Mule context and be initialised and started
     * before the connection is tested with the default key.
     */
    @Override
    public TestResult test() {
        try {
            SalesforceOAuthJWTConfigSalesforceConnectorAdapter strategy = ((SalesforceOAuthJWTConfigSalesforceConnectorAdapter) this.newConnection());
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            LifeCycleManager.executeInitialiseAndStart(strategy);
            ConnectionManagementConnectorAdapter connectorAdapter = this.newConnector(strategy);
            MuleContextAwareManager.setMuleContext(connectorAdapter, muleContext);
            LifeCycleManager.executeInitialiseAndStart(connectorAdapter);
            strategy.test(this.getDefaultConnectionKey());
            return new DefaultTestResult(Result.Status.SUCCESS);
        } catch (ConfigurationWarning warning) {
            return ConnectivityTestingErrorHandler.buildWarningTestResult(warning);
        } catch (Exception e) {
            return ConnectivityTestingErrorHandler.buildFailureTestResult(e);
        }
    }

    /**
     * Uses the default key, so the keys reflect the static configuration rather than any event.
     * The inner catch reports errors from listing keys as a metadata-keys failure. The outer catch
     * reports errors from acquiring the connection as a connectivity failure.
     */
    public Result<List<MetaDataKey>> getMetaDataKeys() {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key = this.getDefaultConnectionKey();
        try {
            connection = this.acquireConnection(key);
            try {
                List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
                ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                // Apex SOAP and Apex REST keys are flattened into simple keys joined with "||".
                // getMetaData splits them again with the same separator, so the two must stay in
                // step.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
                MetadataCategory metadataCategory = new MetadataCategory();
                metadataCategory.setConnector(connection);
                // These category name strings are what getMetaData later matches on. Renaming one
                // here without changing it there makes its keys unresolvable.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                apexRestMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                sObjectMetadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                // Keys are listed in category order: Apex SOAP, Metadata, Apex REST, then SObject.
                return new DefaultResult<List<MetaDataKey>>(gatheredMetaDataKeys, Result.Status.SUCCESS);
            } catch (Exception e) {
                return new DefaultResult<List<MetaDataKey>>(null, Result.Status.FAILURE, "There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace", MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                this.destroyConnection(key, connection);
            } catch (Exception _x) {
            }
            return ConnectivityTestingErrorHandler.buildFailureTestResult(e);
        } finally {
            // Reached on every path, including after an early return, so a successfully acquired
            // connection is always handed back. When acquisition itself failed, connection is
            // still null and nothing is released.
            if (connection!= null) {
                try {
                    this.releaseConnection(key, connection);
                } catch (Exception _x) {
                }
            }
        }
    }

    /**
     * Dispatches on the key's category string. A key with the OUTPUT type scope gets output
     * metadata. A key with no TypeDescribingProperty, or any other scope, gets input metadata.
     */
    @Override
    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key = this.getDefaultConnectionKey();
        try {
            connection = this.acquireConnection(key);
            try {
                MetaData metaData = null;
                TypeDescribingProperty property = metaDataKey.getProperty(TypeDescribingProperty.class);
                // Assumes every key is a DefaultMetaDataKey, as produced by getMetaDataKeys.
                String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
                // Keys without a category are rejected before dispatch. The error lands in the
                // inner catch, so it is reported as a metadata failure rather than a connectivity
                // failure.
                if (category == null) {
                    throw new Exception((("Invalid key type. There is no matching category for [" + metaDataKey.getId()) + "]. All keys must contain a category with any of the following options:[ApexSoapMetadataCategory, MetadataCategory, ApexRestMetadataCategory, SObjectMetadataCategory]"));
                }
				// Apex SOAP and Apex REST keys are rebuilt from the "||" form created in
				// getMetaDataKeys.
				if (category.equals("ApexSoapMetadataCategory")) {
                    ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                    apexSoapMetadataCategory.setSalesforceConnector(connection);
                    if ((property!= null) && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        metaData = apexSoapMetadataCategory.getOutputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                    } else {
                        metaData = apexSoapMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                    }
                } else if (category.equals("MetadataCategory")) {
                    MetadataCategory metadataCategory = new MetadataCategory();
                    metadataCategory.setConnector(connection);
                    if ((property!= null) && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        metaData = metadataCategory.getOutputMetaData(metaDataKey);
                    } else {
                        metaData = metadataCategory.getMetaData(metaDataKey);
                    }
                } else if (category.equals("ApexRestMetadataCategory")) {
                    ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                    apexRestMetadataCategory.setConnector(connection);
                    if ((property!= null) && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        metaData = apexRestMetadataCategory.getOutputMetadata(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                    } else {
                        metaData = apexRestMetadataCategory.getInputMetaData(InternalComposedMetaDataKeyBuilder.fromSimpleKey(metaDataKey, "||"));
                    }
                } else if (category.equals("SObjectMetadataCategory")) {
                    SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                    sObjectMetadataCategory.setConnector(connection);
                    if ((property!= null) && property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        // For output on SObject keys, a key carrying a NativeQueryKeyProperty is
                        // described from its query instead of its object type.
                        if (metaDataKey.hasProperty(NativeQueryKeyProperty.class)) {
                            metaData = sObjectMetadataCategory.getMetadataNativeQuery(metaDataKey);
                        } else {
                            metaData = sObjectMetadataCategory.getOutputMetadata(metaDataKey);
                        }
                    } else {
                        metaData = sObjectMetadataCategory.getMetaData(metaDataKey);
                    }
                } else {
                    throw new Exception(((("Invalid key type. There is no matching category for [" + metaDataKey.getId()) + "]. All keys must contain a category with any of the following options:[ApexSoapMetadataCategory, MetadataCategory, ApexRestMetadataCategory, SObjectMetadataCategory]") + ", but found [") + category+ "] instead");
                }
                // Tags the payload with the key it was built for, so the resulting structure can
                // be traced back to that key.
                metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                return new DefaultResult<MetaData>(metaData);
            } catch (Exception e) {
                // Any failure after the connection was acquired, including an unknown category, is
                // returned as a FAILURE result instead of being thrown.
                return new DefaultResult<MetaData>(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                this.destroyConnection(key, connection);
            } catch (Exception _x) {
            }
            return ConnectivityTestingErrorHandler.buildFailureTestResult(e);
        } finally {
            if (connection!= null) {
                try {
                    this.releaseConnection(key, connection);
                } catch (Exception _x) {
                }
            }
        }
    }

    /**
     * Translates a DSQL query into its native form using a connection borrowed with the default
     * key. Failures return a FAILURE result carrying only the exception message.
     */
    @Override
    public Result<String> toNativeQuery(DsqlQuery query) {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigOauthJwtBearerSalesforceConnectorConnectionKey key = this.getDefaultConnectionKey();
        try {
            connection = this.acquireConnection(key);
            // The translated query object is returned as its string form.
            return new DefaultResult<String>(connection.toNativeQuery(query).toString());
        } catch (Exception e) {
            try {
                this.destroyConnection(key, connection);
            } catch (Exception _x) {
            }
            connection = null;
            return new DefaultResult<String>(null, Result.Status.FAILURE, e.getMessage());
        } finally {
            if (connection!= null) {
                try {
                    this.releaseConnection(key, connection);
                } catch (Exception _x) {
                }
            }
        }
    }

}
