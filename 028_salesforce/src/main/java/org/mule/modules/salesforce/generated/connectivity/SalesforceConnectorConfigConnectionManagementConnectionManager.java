/*
 * Manages pooled Salesforce connections for one connector configuration, and provides metadata
 * lookup, connectivity testing and query translation on top of that pool. Configuration arrives
 * through the setters. initialise then builds a keyed pool whose factory receives this manager.
 * Each operation borrows an adapter under a connection key built from six credential fields, then
 * returns or invalidates it. newConnection copies the non-key settings into each new connection
 * adapter, newConnector wraps that adapter in a connector adapter, and getConnectionAdapter reads
 * it back. The metadata methods dispatch over four metadata categories bound to the borrowed
 * connector, and these methods and test report exceptions as failure results rather than throwing
 * them.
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
import org.mule.modules.salesforce.config.SalesforceBasicAuthConfig;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.pooling.DevkitGenericKeyedObjectPool;

/**
 * This class holds both the configuration and the pool, so the setters and setMuleContext must run
 * before initialise. acquireConnection and the metadata methods dereference connectionPool, which
 * stays null until initialise has run.
 */
public class SalesforceConnectorConfigConnectionManagementConnectionManager
    extends ExpressionEvaluatorSupport
    implements MetadataAware, MuleContextAware, ProcessAdapter<SalesforceConnectorConnectionManagementAdapter>, Capabilities, Disposable, Initialisable, Testable, ConnectorMetaDataEnabled, NativeQueryMetadataTranslator, ConnectionManagementConnectionManager<ConnectionManagementConfigSalesforceConnectorConnectionKey, SalesforceConnectorConnectionManagementAdapter, SalesforceBasicAuthConfig>
{

    /**
     * username, password, securityToken, url, sessionId and serviceEndpoint are never copied onto
     * connections by newConnection. They are used only to build the connection key that is handed
     * to the pool when borrowing, returning or invalidating.
     */
    private String username;
    private String password;
    private String securityToken;
    private String url;
    private String sessionId;
    /**
     * Optional endpoint to override the one received in the response of the login operation
     * 
     */
    private String serviceEndpoint;
    /**
     * Disables session invalidation on server
     * 
     */
    private boolean disableSessionInvalidation;
    /**
     * The ID of the client passed to the call being made
     * 
     */
    private String clientId;
    /**
     * The Id of the Assignment Rule.
     * 
     */
    private String assignmentRuleId;
    /**
     * Indicates if the operation should use an User default Assignment Rule.
     * 
     */
    private Boolean useDefaultRule;
    /**
     * Allow fields to be truncated by Salesforce system when being updated or inserted. The fields will be truncated if they are larger than the Salesforce internal schema describe. If set to false an error will be return by Salesforce and the field will not be truncated
     * 
     */
    private Boolean allowFieldTruncationSupport;
    /**
     * Sets the fetchAllApexSoapMetadataCategories
     * 
     */
    private boolean fetchAllApexSoapMetadata;
    /**
     * When this property is set to false, the Apex Rest Metadata Category opens and is updated when a SOQL query is generated. Also, it doesn't return any metadata until the SOQL query is executed. If it was set to true, the category would return all the accessible Apex Rest Classes for the ApexClass Object
     * 
     */
    private boolean fetchAllApexRestMetadata;
    /**
     * Indicate to the metadata API which if any for restricting the metadata returned
     * 
     */
    private List<String> apexClassNames;
    /**
     * Read timeout used to establish a connection with the Salesforce servers
     * 
     */
    private Integer readTimeout;
    /**
     * Connection timeout used to establish a connection with the Salesforce servers
     * 
     */
    private Integer connectionTimeout;
    /**
     * The websevice proxy host parameter
     * 
     */
    private String proxyHost;
    /**
     * The websevice proxy port parameter
     * 
     */
    private String proxyPort;
    /**
     * The websevice proxy username parameter
     * 
     */
    private String proxyUsername;
    /**
     * The websevice proxy password parameter
     * 
     */
    private String proxyPassword;
    /**
     * The objectStore used to store last time a successful call was done to the api. This allows DevKit connectors to pool a salesforce instance, without reprocessing the same messages again and again
     * 
     */
    private ObjectStore<? extends Serializable> timeObjectStore;
    /**
     * Defines the max depth level that can be reached retrieving a Bulk SObject. This allows to control the max nesting level of children elements. Note that big recursions (controlled only by this parameter) can lead to a StackOverFlow error. This parameter can be increased only when needing to recursively fetch big hierarchies for a particular SOBject
     * 
     */
    private Integer batchSobjectMaxDepth;
    /**
     * Used for expression evaluation in getEvaluatedConnectionKey, for the registry lookup in
     * initialise and to prepare the objects built in test. The same reference is passed to every
     * ConnectionManagementProcessTemplate created by getProcessTemplate.
     */
    protected MuleContext muleContext;
    /**
     * Keyed pool of connector adapters, created in initialise and closed in dispose. Borrow,
     * return and invalidate all take a key, so a connection must be returned or invalidated under
     * the same key it was borrowed with.
     */
    private KeyedObjectPool connectionPool;
    /**
     * Configuration for pool sizes
     * 
     */
    protected PoolingProfile poolingProfile;
    /**
     * When left unset, initialise fills this from the registry's default retry policy template, so
     * afterwards it holds either the configured template or whatever the registry returns for that
     * name.
     */
    protected RetryPolicyTemplate retryPolicyTemplate;
    /**
     * The five constants below are returned unchanged by getModuleName, getModuleVersion,
     * getDevkitVersion, getDevkitBuild and getMinMuleVersion.
     */
    private final static String MODULE_NAME = "Salesforce";
    private final static String MODULE_VERSION = "7.1.0";
    private final static String DEVKIT_VERSION = "3.8.1";
    private final static String DEVKIT_BUILD = "develop.2766.00fd851";
    private final static String MIN_MULE_VERSION = "3.5";

    public void setUsername(String value) {
        this.username = value;
    }

    public String getUsername() {
        return this.username;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSecurityToken(String value) {
        this.securityToken = value;
    }

    public String getSecurityToken() {
        return this.securityToken;
    }

    public void setServiceEndpoint(String value) {
        this.serviceEndpoint = value;
    }

    public String getServiceEndpoint() {
        return this.serviceEndpoint;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public String getPassword() {
        return this.password;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public String getUrl() {
        return this.url;
    }

    public void setDisableSessionInvalidation(boolean value) {
        this.disableSessionInvalidation = value;
    }

    public boolean getDisableSessionInvalidation() {
        return this.disableSessionInvalidation;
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

    /**
     * Stores the caller's list reference without copying it, and newConnection passes that same
     * reference on. Mutating the list after configuration therefore changes what later connections
     * receive.
     */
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

    /**
     * The same store instance is passed to every connection that newConnection creates.
     */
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

    public void setMuleContext(MuleContext value) {
        this.muleContext = value;
    }

    public MuleContext getMuleContext() {
        return this.muleContext;
    }

    /**
     * Read only once, in initialise, when the pool is constructed.
     */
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
     * Builds the pool with a factory that receives this manager, then defaults the retry policy.
     * muleContext must already be set whenever retryPolicyTemplate is still null, because the
     * lookup goes through muleContext.getRegistry().
     */
    public void initialise() {
        connectionPool = new DevkitGenericKeyedObjectPool(new ConnectionManagementConnectorFactory(this), poolingProfile);
        if (retryPolicyTemplate == null) {
            retryPolicyTemplate = ((RetryPolicyTemplate) muleContext.getRegistry().lookupObject("_defaultRetryPolicyTemplate"));
        }
    }

    /**
     * Any exception from closing is discarded so dispose completes without throwing. This includes
     * the NullPointerException raised when initialise never ran and connectionPool is still null.
     */
    public void dispose() {
        try {
            connectionPool.close();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Borrows from the pool partition for the given key; the pool decides whether to reuse an idle
     * adapter or create a new one. The caller must later pass the same key and adapter to
     * releaseConnection or destroyConnection.
     */
    public SalesforceConnectorConnectionManagementAdapter acquireConnection(ConnectionManagementConfigSalesforceConnectorConnectionKey key)
        throws Exception
    {
        // The cast holds as long as the pool's factory produces
        // SalesforceConnectorConnectionManagementAdapter instances.
        return ((SalesforceConnectorConnectionManagementAdapter) connectionPool.borrowObject(key));
    }

    public void releaseConnection(ConnectionManagementConfigSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        connectionPool.returnObject(key, connection);
    }

    /**
     * invalidateObject removes the adapter from the pool instead of making it available again. The
     * metadata and query methods call it after their outer catch fires.
     */
    public void destroyConnection(ConnectionManagementConfigSalesforceConnectorConnectionKey key, SalesforceConnectorConnectionManagementAdapter connection)
        throws Exception
    {
        connectionPool.invalidateObject(key, connection);
    }

    /**
     * Reports only lifecycle and connection-management capability; any other ModuleCapability
     * value, and null, yields false.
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
     * The unchecked cast lets one kind of ConnectionManagementProcessTemplate serve any P. The
     * template receives this manager and muleContext.
     */
    public<P >ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> getProcessTemplate() {
        return ((ProcessTemplate<P, SalesforceConnectorConnectionManagementAdapter> ) new ConnectionManagementProcessTemplate(this, muleContext));
    }

    /**
     * Uses the raw field values with no expression evaluation and no null checks, unlike
     * getEvaluatedConnectionKey. The argument order (username, password, securityToken, url,
     * sessionId, serviceEndpoint) must match the key constructor.
     */
    public ConnectionManagementConfigSalesforceConnectorConnectionKey getDefaultConnectionKey() {
        return new ConnectionManagementConfigSalesforceConnectorConnectionKey(getUsername(), getPassword(), getSecurityToken(), getUrl(), getSessionId(), getServiceEndpoint());
    }

    /**
     * Builds the connection key by evaluating the connection parameters against the given event.
     */
    public ConnectionManagementConfigSalesforceConnectorConnectionKey getEvaluatedConnectionKey(MuleEvent event)
        throws Exception
    {
        // With a null event there is nothing to evaluate expressions against, so the raw
        // configured values are used and the username and password null checks are skipped.
        if (event!= null) {
            // The declared field's generic type (String) is the target type passed to
            // evaluateAndTransform. getDeclaredField throws NoSuchFieldException when no field has
            // that name, so each string literal must match a field name exactly.
            String _transformedUsername = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("username").getGenericType(), null, getUsername()));
            // Username and password are mandatory: if evaluation yields null, the key is rejected
            // before any pool access. The other four parameters may evaluate to null.
            if (_transformedUsername == null) {
                throw new  UnableToAcquireConnectionException("Parameter username in method connect can't be null because is not @Optional");
            }
            String _transformedPassword = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("password").getGenericType(), null, getPassword()));
            if (_transformedPassword == null) {
                throw new  UnableToAcquireConnectionException("Parameter password in method connect can't be null because is not @Optional");
            }
            String _transformedSecurityToken = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("securityToken").getGenericType(), null, getSecurityToken()));
            String _transformedUrl = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("url").getGenericType(), null, getUrl()));
            String _transformedSessionId = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("sessionId").getGenericType(), null, getSessionId()));
            String _transformedServiceEndpoint = ((String) evaluateAndTransform(muleContext, event, this.getClass().getDeclaredField("serviceEndpoint").getGenericType(), null, getServiceEndpoint()));
            // A fresh key is built for each event, so two events whose expressions evaluate
            // differently can select different pool partitions.
            return new ConnectionManagementConfigSalesforceConnectorConnectionKey(_transformedUsername, _transformedPassword, _transformedSecurityToken, _transformedUrl, _transformedSessionId, _transformedServiceEndpoint);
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
     * The message processor is not consulted; the key depends only on the event.
     */
    public ConnectionManagementConfigSalesforceConnectorConnectionKey getConnectionKey(MessageProcessor messageProcessor, MuleEvent event)
        throws Exception
    {
        return getEvaluatedConnectionKey(event);
    }

    /**
     * Copies every non-credential setting onto a new adapter; the six key fields are not set here
     * because the connection key carries them. Any new setting that connections need has to be
     * copied here as well.
     */
    public ConnectionManagementConnectionAdapter newConnection() {
        SalesforceBasicAuthConfigSalesforceConnectorAdapter connection = new SalesforceBasicAuthConfigSalesforceConnectorAdapter();
        connection.setDisableSessionInvalidation(getDisableSessionInvalidation());
        connection.setClientId(getClientId());
        connection.setAssignmentRuleId(getAssignmentRuleId());
        connection.setUseDefaultRule(getUseDefaultRule());
        connection.setAllowFieldTruncationSupport(getAllowFieldTruncationSupport());
        connection.setFetchAllApexSoapMetadata(getFetchAllApexSoapMetadata());
        connection.setFetchAllApexRestMetadata(getFetchAllApexRestMetadata());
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
     * The connector's config is set to connection.getStrategy(). getConnectionAdapter later casts
     * that config back to a connection adapter, so the two methods must stay consistent.
     */
    public ConnectionManagementConnectorAdapter newConnector(ConnectionManagementConnectionAdapter<SalesforceBasicAuthConfig, ConnectionManagementConfigSalesforceConnectorConnectionKey> connection) {
        SalesforceConnectorConnectionManagementAdapter connector = new SalesforceConnectorConnectionManagementAdapter();
        connector.setConfig(connection.getStrategy());
        return connector;
    }

    /**
     * Throws ClassCastException if the adapter is not a
     * SalesforceConnectorConnectionManagementAdapter or if its config is not a
     * ConnectionManagementConnectionAdapter.
     */
    public ConnectionManagementConnectionAdapter getConnectionAdapter(ConnectionManagementConnectorAdapter adapter) {
        SalesforceConnectorConnectionManagementAdapter connector = ((SalesforceConnectorConnectionManagementAdapter) adapter);
        ConnectionManagementConnectionAdapter strategy = ((ConnectionManagementConnectionAdapter) connector.getConfig());
        return strategy;
    }

    /**
     * Builds a standalone connection and connector outside the pool, initialises and starts both,
     * then runs the strategy's test against the default, unevaluated key. An exception at any step
     * becomes a failure result through ConnectivityTestingErrorHandler, and success carries no
     * payload.
     */
    public TestResult test() {
        try {
            SalesforceBasicAuthConfigSalesforceConnectorAdapter strategy = ((SalesforceBasicAuthConfigSalesforceConnectorAdapter) newConnection());
            // The context is injected before initialise and start on each object, so lifecycle
            // code that reads the context finds it set.
            MuleContextAwareManager.setMuleContext(strategy, muleContext);
            LifeCycleManager.executeInitialiseAndStart(strategy);
            ConnectionManagementConnectorAdapter connectorAdapter = newConnector(strategy);
            MuleContextAwareManager.setMuleContext(connectorAdapter, muleContext);
            LifeCycleManager.executeInitialiseAndStart(connectorAdapter);
            strategy.test(getDefaultConnectionKey());
            return new DefaultTestResult(Result.Status.SUCCESS);
        } catch (Exception e) {
            return ((DefaultTestResult) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        }
    }

    /**
     * Borrows with the default key and gathers keys from the four categories in a fixed order:
     * Apex REST, Apex SOAP, SObject, then Metadata. The nested try separates failures: an
     * exception while reading the categories yields an ERROR_METADATA_KEYS_RETRIEVER result, while
     * only acquireConnection can reach the outer catch.
     */
    public Result<List<MetaDataKey>> getMetaDataKeys() {
        SalesforceConnectorConnectionManagementAdapter connection = null;
        // No event is passed to the metadata methods, so the key comes from the raw configured
        // values.
        ConnectionManagementConfigSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        DefaultResult result;
        try {
            connection = acquireConnection(key);
            try {
                List<MetaDataKey> gatheredMetaDataKeys = new ArrayList<MetaDataKey>();
                ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                apexRestMetadataCategory.setConnector(connection);
                // The two Apex categories produce composite keys that are flattened with the "||"
                // separator and tagged with their category name. getMetaData splits them with the
                // same separator, so both strings must stay equal.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexRestMetadataCategory.getMetaDataKeys(), "||", "ApexRestMetadataCategory"));
                ApexSoapMetadataCategory apexSoapMetadataCategory = new ApexSoapMetadataCategory();
                apexSoapMetadataCategory.setSalesforceConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.toSimpleKeyWithCategory(apexSoapMetadataCategory.getMetadataKeys(), "||", "ApexSoapMetadataCategory"));
                SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                sObjectMetadataCategory.setConnector(connection);
                // SObject and Metadata keys are only tagged with a category, not flattened, and
                // getMetaData passes them to their category unchanged.
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(sObjectMetadataCategory.getMetaDataKeys(), "SObjectMetadataCategory"));
                MetadataCategory metadataCategory = new MetadataCategory();
                metadataCategory.setConnector(connection);
                gatheredMetaDataKeys.addAll(MetaDataGeneratorUtils.fillCategory(metadataCategory.getMetadataKeys(), "MetadataCategory"));
                result = new DefaultResult<List<MetaDataKey>>(gatheredMetaDataKeys, Result.Status.SUCCESS);
            } catch (Exception e) {
                // Returning here still runs the outer finally block, so the borrowed connection
                // goes back to the pool.
                return new DefaultResult<List<MetaDataKey>>(null, Result.Status.FAILURE, "There was an error retrieving the metadata keys from service provider after acquiring connection, for more detailed information please read the provided stacktrace", MetaDataFailureType.ERROR_METADATA_KEYS_RETRIEVER, e);
            }
        } catch (Exception e) {
            // Reached only when acquireConnection throws, so connection is still null and the
            // finally block releases nothing. The failure is reported as a connectivity test
            // result cast to Result.
            try {
                destroyConnection(key, connection);
            } catch (Exception ie) {
                ;
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            // This null check skips the release when acquisition failed.
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception ie) {
                    ;
                }
            }
        }
        return result;
    }

    /**
     * 
     * @return an object which contains information to generate a metadata.
     */
    public Result<MetaData> getMetaData(MetaDataKey metaDataKey) {
        // Dispatches on the key's category string. Output metadata is chosen only when the key
        // carries a TypeDescribingProperty with OUTPUT scope; input metadata is chosen otherwise,
        // including when no such property exists. For example, a key with category
        // "SObjectMetadataCategory" and no property goes to sObjectMetadataCategory.getMetaData.
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        DefaultResult result;
        try {
            connection = acquireConnection(key);
            try {
                MetaData metaData = null;
                TypeDescribingProperty property = ((TypeDescribingProperty) metaDataKey.getProperty(TypeDescribingProperty.class));
                // The cast assumes every key is a DefaultMetaDataKey. Any other implementation
                // throws ClassCastException, which the inner catch turns into an
                // ERROR_METADATA_RETRIEVER failure.
                String category = ((DefaultMetaDataKey) metaDataKey).getCategory();
                // A key without a category fails here, and the message lists the accepted
                // categories.
                if (category == null) {
                    throw new Exception("Invalid key type. There is no matching category for [" +metaDataKey.getId() +"]. All keys must contain a category with any of the following options:[ApexRestMetadataCategory, ApexSoapMetadataCategory, SObjectMetadataCategory, MetadataCategory]");
                }
                if (category.equals("ApexRestMetadataCategory")) {
                    ApexRestMetadataCategory apexRestMetadataCategory = new ApexRestMetadataCategory();
                    apexRestMetadataCategory.setConnector(connection);
                    if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                        // Apex keys are rebuilt from their "||"-joined form before lookup,
                        // mirroring how getMetaDataKeys flattened them.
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
                        if (category.equals("SObjectMetadataCategory")) {
                            SObjectMetadataCategory sObjectMetadataCategory = new SObjectMetadataCategory();
                            sObjectMetadataCategory.setConnector(connection);
                            if ((property!= null)&&property.getTypeScope().equals(TypeDescribingProperty.TypeScope.OUTPUT)) {
                                metaData = sObjectMetadataCategory.getOutputMetadata(metaDataKey);
                            } else {
                                metaData = sObjectMetadataCategory.getMetaData(metaDataKey);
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
                                // Unlike the null-category message, this one also names the
                                // category that was found.
                                throw new Exception(new StringBuilder().append("Invalid key type. There is no matching category for [").append(metaDataKey.getId()).append("]. All keys must contain a category with any of the following options:[ApexRestMetadataCategory, ApexSoapMetadataCategory, SObjectMetadataCategory, MetadataCategory]").append(", but found [").append(category).append("] instead").toString());
                            }
                        }
                    }
                }
                // Tags the payload with the key it was built from. If a category returned null,
                // this line throws NullPointerException, which the inner catch reports as a
                // metadata failure.
                metaData.getPayload().addProperty(new StructureIdentifierMetaDataModelProperty(metaDataKey, false));
                result = new DefaultResult<MetaData>(metaData);
            } catch (Exception e) {
                // As in getMetaDataKeys, returning here still runs the finally block that releases
                // the connection.
                return new DefaultResult<MetaData>(null, Result.Status.FAILURE, MetaDataGeneratorUtils.getMetaDataException(metaDataKey), MetaDataFailureType.ERROR_METADATA_RETRIEVER, e);
            }
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception ie) {
                ;
            }
            return ((Result) ConnectivityTestingErrorHandler.buildFailureTestResult(e));
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception ie) {
                    ;
                }
            }
        }
        return result;
    }

    /**
     * 
     * @return a query translated
     */
    public Result<String> toNativeQuery(DsqlQuery query) {
        // Borrows with the default key and asks the connector to translate the DSQL query,
        // returning the translated object's toString as the result. Unlike the metadata methods,
        // acquisition and translation failures share one catch and yield a FAILURE result carrying
        // only the exception message.
        SalesforceConnectorConnectionManagementAdapter connection = null;
        ConnectionManagementConfigSalesforceConnectorConnectionKey key = getDefaultConnectionKey();
        Result<String> result;
        try {
            connection = acquireConnection(key);
            result = new DefaultResult<String>(connection.toNativeQuery(query).toString());
        } catch (Exception e) {
            try {
                destroyConnection(key, connection);
            } catch (Exception ie) {
                ;
            }
            // Clearing the reference after invalidation stops the finally block from returning a
            // destroyed connection to the pool. When acquisition itself failed, the reference is
            // already null.
            connection = null;
            result = new DefaultResult<String>(null, Result.Status.FAILURE, e.getMessage());
        } finally {
            if (connection!= null) {
                try {
                    releaseConnection(key, connection);
                } catch (Exception ie) {
                    ;
                }
            }
        }
        return result;
    }

}
