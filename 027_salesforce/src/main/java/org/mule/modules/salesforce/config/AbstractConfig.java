/*
 * Holds the settings of a Salesforce connector config (proxy, timeouts, API version, client id,
 * assignment rule, Apex class names) and builds the clients that talk to the org from one
 * PartnerConnection. setPartnerConnection stores that connection, applies the call headers and
 * starts subscriptions registered earlier. getUrls then fetches the identity service's URL map
 * once, and the Bulk, Apex, push-event REST and Metadata clients take their endpoints from its
 * partner or metadata entry. Streaming uses two lazily built Bayeux clients: a plain one, and one
 * with a replay extension whose replay ids come from a Mule object store of processed events.
 * Subclasses supply the session id and the logout switch; they can open an OAuth session, reuse a
 * session from a static cache keyed by hashed credentials, keep it alive on a timer and end it
 * with destroySession.
 */
package org.mule.modules.salesforce.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sforce.async.BulkConnection;
import com.sforce.soap.metadata.CallOptions_element;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.AssignmentRuleHeader_element;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.StatusCode;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.MessageHandler;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;

import org.apache.http._4_4_4.shade.NameValuePair;
import org.apache.http._4_4_4.shade.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.ConnectionException;
import org.mule.api.ConnectionExceptionCode;
import org.mule.api.MuleContext;
import org.mule.api.callback.SourceCallback;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;
import org.mule.modules.salesforce.Config;
import org.mule.modules.salesforce.ExceptionDecorator;
import org.mule.modules.salesforce.HttpClientService;
import org.mule.modules.salesforce.ProxyAuthenticator;
import org.mule.modules.salesforce.SalesforceBayeuxClient;
import org.mule.modules.salesforce.SalesforceBayeuxMessageListener;
import org.mule.modules.salesforce.SalesforceBayeuxReplayMessageListener;
import org.mule.modules.salesforce.SalesforceReplayExtension;
import org.mule.modules.salesforce.StreamingEventStatus;
import org.mule.modules.salesforce.Subscription;
import org.mule.modules.salesforce.apex.ApexClient;
import org.mule.modules.salesforce.dto.ProxyDTO;
import org.mule.modules.salesforce.exception.SalesforceException;
import org.mule.modules.salesforce.exception.SalesforceRuntimeException;
import org.mule.modules.salesforce.exception.SalesforceSessionExpiredException;
import org.mule.modules.salesforce.streaming.generic.PushEventRestClient;
import org.mule.modules.salesforce.validator.ValidatorFactory;
import org.mule.modules.salesforce.validator.ValidatorService;
import org.mule.modules.salesforce.validator.dto.ApexClassesValidator;
import org.mule.modules.salesforce.validator.dto.ProxyValidator;
import org.mule.util.store.ObjectStorePartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract configuration class for the Salesforce connector. Provides methods for initialising the connections to
 * Salesforce.
 */
public abstract class AbstractConfig implements Config {

    private static final Logger logger = LoggerFactory.getLogger(AbstractConfig.class);

    /**
     * Lower bound in verifyApiVersion: a version under 37.0 fails the connection, and a version
     * from 37.0 up to but not including 38.0 only logs a warning.
     */
    private static final double MIN_SUPPORTED_API_VERSION = 37.0d;
    /**
     * Default for apiVersion and also the highest version verifyApiVersion accepts: 38.0 passes
     * silently while 38.5 is rejected.
     */
    public static final double RECOMMENDED_API_VERSION = 38.0d;
    /**
     * Formatted with base URL, organization id and user id, so base "host", org "O" and user "U"
     * give "host/id/O/U".
     */
    private static final String IDENTITY_URL_TEMPLATE = "%s/id/%s/%s";
    /**
     * Token inside the metadata URL from the identity map; buildMetadataConnectorConfig replaces
     * it with the configured API version.
     */
    private static final String VERSION_PLACEHOLDER = "{version}";
    private static final String URLS_FIELD = "urls";
    /**
     * computeBaseUrl cuts a URL at the last occurrence of this segment; what comes before it is
     * used as the instance base.
     */
    private static final String BASE_URL_END_FIELD = "/services";
    /**
     * Key of the identity URL map whose value feeds the Bulk, Apex and push-event REST endpoints.
     */
    private static final String PARTNER_URL_FIELD = "partner";
    /**
     * Key of the identity URL map whose value becomes the Metadata API service endpoint.
     */
    private static final String METADATA_URL_FIELD = "metadata";

    /**
     * These locks are static, so every instance of this class shares them; one creation lock
     * guards both the plain and the replay Bayeux client.
     */
    private static final Lock BAYEUX_CLIENT_CREATION_LOCK = new ReentrantLock();
    private static final Lock BAYEUX_CLIENT_DESTRUCTION_LOCK = new ReentrantLock();
    private static final Lock URLS_CREATION_LOCK = new ReentrantLock();

    /**
     * Name of the Mule object store holding, per user and topic, the last streaming event's
     * timestamp, replay id and status.
     */
    private static final String STREAMING_OBJECT_STORE = "StreamingObjectStore";

    private String clientId;
    private String assignmentRuleId;
    private Boolean useDefaultRule;
    private Boolean allowFieldTruncationSupport;
    private boolean fetchAllApexSoapMetadata;
    private boolean fetchAllApexRestMetadata;
    /**
     * Kept as a private copy; the setter copies the input and the getter returns a new list, so
     * callers never hold this list.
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
    private Double apiVersion = RECOMMENDED_API_VERSION;
    //This field should be initialized only once
    private volatile Map<String, String> urls;

    /**
     * Injected by Mule; getStreamingObjectStore needs it, so replay subscriptions fail if it is
     * missing.
     */
    @Inject
    private MuleContext muleContext;
    /**
     * Topics registered before a connection exists; processSubscriptions subscribes the ones not
     * yet subscribed each time a partner connection is set.
     */
    private final List<Subscription> subscriptions = new ArrayList<Subscription>();
    /**
     * Topic to replay id; handed to the SalesforceReplayExtension when the replay client gets its
     * first extension, after which new topics go into the extension's own map.
     */
    private Map<String, Long> replayMap = new HashMap<String, Long>();
    private String username;
    /**
     * Null until setPartnerConnection and again after sendLogoutRequestToSalesforce; most client
     * builders check it first.
     */
    private PartnerConnection partnerConnection;
    private SalesforceBayeuxClient bayeuxClient;
    private SalesforceBayeuxClient bayeuxClientWithReplay;

    @NotNull
    @Override
    public Map<String, String> getUrls() throws SalesforceException {
        // Double-checked lazy load: the unlocked test skips locking once the map is cached, the
        // locked test stops a second thread from fetching it again.
        if (urls == null) {
            if (partnerConnection == null) {
                // Without a connection a fresh empty map is returned and not cached, so a call
                // after connecting still fetches the real URLs.
                return new HashMap<String, String>();
            }
            try {
                URLS_CREATION_LOCK.lock();
                if (urls == null) {
                    urls = retrieveIdentityURLs();
                }
            } finally {
                URLS_CREATION_LOCK.unlock();
            }
        }
        // This check only fires if the retrieval left the field null. An empty map (no "urls"
        // object in the response) is cached as it is. It then makes
        // every later lookup by key return null until the field is cleared.
        if (urls == null) {
            throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, "Unable to retrieve Identity URLs.");
        }
        return urls;
    }

    @Nullable
    @Override
    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    @Override
    public String getProxyPort() {
        return proxyPort;
    }

    /**
     * A null port yields null; a port string that is not a decimal integer makes Integer.valueOf
     * throw NumberFormatException.
     */
    public Integer getProxyPortAsInteger(){
        return getProxyPort() != null ? Integer.valueOf(getProxyPort()) : null;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    @Nullable
    @Override
    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    @Nullable
    @Override
    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public MuleContext getMuleContext() {
        return muleContext;
    }

    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    @Override
    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @Nullable
    @Override
    public PartnerConnection getPartnerConnection() {
        return partnerConnection;
    }

    public void setPartnerConnection(@NotNull PartnerConnection partnerConnection) throws SalesforceException {
        // The field is set first because setConnectionOptions works on it and processSubscriptions
        // reaches getBayeuxClient, which calls validatePartnerConnection.
        this.partnerConnection = partnerConnection;
        setConnectionOptions(this.partnerConnection);
        processSubscriptions();
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getAssignmentRuleId() {
        return assignmentRuleId;
    }

    @Override
    public void setAssignmentRuleId(String assignmentRuleId) {
        this.assignmentRuleId = assignmentRuleId;
    }

    @Override
	public Boolean getUseDefaultRule() {
		return useDefaultRule;
	}

    @Override
	public void setUseDefaultRule(Boolean useDefaultRule) {
		this.useDefaultRule = useDefaultRule;
	}

    @Override
    public Boolean getAllowFieldTruncationSupport() {
        return allowFieldTruncationSupport;
    }

    @Override
    public void setAllowFieldTruncationSupport(Boolean allowFieldTruncationSupport) {
        this.allowFieldTruncationSupport = allowFieldTruncationSupport;
    }

    @NotNull
    @Override
    public List<Subscription> getSubscriptions() {
        // Returns a copy, so a caller adding to or removing from the list does not change the
        // registered subscriptions.
        return new ArrayList<Subscription>(subscriptions);
    }

    public void addSubscription(Subscription subscription) {
        this.subscriptions.add(subscription);
    }

    @NotNull
    @Override
    public List<String> getApexClassNames() {
        // A null name list comes back as an empty list, never as null.
        List<String> result = new ArrayList();
        if (apexClassNames != null) {
            result.addAll(apexClassNames);
        }
        return result;
    }

    @Override
    public void setApexClassNames(@Nullable List<String> apexClassNames) {
        if (apexClassNames != null) {
            this.apexClassNames = new ArrayList<String>(apexClassNames);
        } else {
            this.apexClassNames = null;
        }
    }

    @Override
    public boolean getFetchAllApexSoapMetadata() {
        return fetchAllApexSoapMetadata;
    }

    @Override
    public void setFetchAllApexSoapMetadata(boolean fetchAllApexMetadata) {
        this.fetchAllApexSoapMetadata = fetchAllApexMetadata;
    }

    public boolean getClearNullFields() {
        return clearNullFields;
    }

    public void setClearNullFields(boolean clearNullFields) {
        this.clearNullFields = clearNullFields;
    }

    @Override
    public boolean isReadyToSubscribe() {
        // Depends only on the subclass's getSessionId: any non-null session id counts as ready.
        return getSessionId() != null;
    }

    @Nullable
    @Override
    public abstract String getSessionId();

    /**
     * Validate the API Version, throws an exception if is unsupported version. Writes a warn log if the current version
     * is lower than the recommended.
     *
     * @throws ConnectionException
     */
    protected void verifyApiVersion() throws ConnectionException {
        // getApiVersion is a Double and is unboxed here, so a null version throws
        // NullPointerException. Trace: 36.0 throws, 37.5 warns, 38.0 passes, 39.0 throws.
        if ( getApiVersion() < MIN_SUPPORTED_API_VERSION) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, "Incorrect API version", "Unsupported API version " + getApiVersion() + " Recommended version is " + RECOMMENDED_API_VERSION);
        } else if (getApiVersion() < RECOMMENDED_API_VERSION) {
            logger.warn("API version " + getApiVersion() + " is lower than the recommended " + RECOMMENDED_API_VERSION + " version");
        }else if (getApiVersion() > RECOMMENDED_API_VERSION) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, "Incorrect API version", "Unsupported API version " + getApiVersion() + " Recommended version is " + RECOMMENDED_API_VERSION);
        }
    }

    @Override
    public boolean getFetchAllApexRestMetadata() {
        return fetchAllApexRestMetadata;
    }

    @Override
    public void setFetchAllApexRestMetadata(boolean fetchAllApexRestMetadata) {
        this.fetchAllApexRestMetadata = fetchAllApexRestMetadata;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @NotNull
    private Map<String, String> retrieveIdentityURLs() throws SalesforceException {
        // If there is no partner connection, no request is made and an empty map is returned.
        final Map<String, String> identityUrls = new HashMap<String, String>();
        // Sent with the form post below; the Authorization header carries the current session id
        // as a bearer token.
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("charset", "UTF-8");
        headers.put("Accept-Encoding", "gzip, deflate, sdch");
        headers.put("Authorization", "Bearer " + getSessionId());
        // Single form parameter asking the identity service to answer in JSON, which the parser
        // below expects.
        final NameValuePair[] nameValuePairs = {new BasicNameValuePair("format", "json")};
        try {
            if (partnerConnection != null) {
                // getUserInfo supplies the organization and user ids that fill
                // IDENTITY_URL_TEMPLATE.
                final GetUserInfoResult getUserInfoResult = partnerConnection.getUserInfo();
                final HttpClientService httpClientService = new HttpClientService(getProxyHost(), getProxyPortAsInteger(), getProxyUsername(), getProxyPassword(), getConnectionTimeout(), getReadTimeout());
                // The base comes from the partner service endpoint: "host/services/Soap/u/38.0"
                // gives "host", so the post goes to "host/id/ORG/USER".
                final InputStream responseStream = httpClientService.sendPost(String.format(IDENTITY_URL_TEMPLATE, computeBaseUrl(partnerConnection.getConfig().getServiceEndpoint()), getUserInfoResult.getOrganizationId(), getUserInfoResult.getUserId()), nameValuePairs, headers, null);
                final InputStreamReader inputStreamReader = new InputStreamReader(responseStream, Charset.forName("UTF-8"));
                final JsonParser jsonParser = new JsonParser();
                final JsonObject jsonObject = jsonParser.parse(inputStreamReader).getAsJsonObject();
                final JsonElement jsonUrls = jsonObject.get(URLS_FIELD);
                // Without a "urls" object the map stays empty; inside it, only primitive values
                // are copied and nested objects or arrays are skipped.
                if (jsonUrls != null && jsonUrls.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> entry : jsonUrls.getAsJsonObject().entrySet()) {
                        if (entry.getValue().isJsonPrimitive()) {
                            identityUrls.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, "Unable to retrieve identity urls", e);
        }
        return identityUrls;
    }

    @NotNull
    @VisibleForTesting
    public String computeBaseUrl(String url) throws SalesforceException {
        // Keeps everything before the last "/services": "host/services/Soap/u/38.0" becomes
        // "host". Without that segment lastIndexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException.
        return url.substring(0, url.lastIndexOf(BASE_URL_END_FIELD));
    }

    @NotNull
    @Override
    public com.sforce.async.BulkConnection getBulkConnection() throws SalesforceException {
        // Needs a live partner connection and the identity map's partner URL; either missing ends
        // in an exception before any client is built.
        validatePartnerConnection();
        final Map<String, String> serviceUrls = getUrls();
        final String partnerUrlField = serviceUrls.get(PARTNER_URL_FIELD);
        if (partnerUrlField == null) {
            throw new SalesforceException("Unable to configure connection with Bulk API - Partner URL could not be retrieved");
        }
        try {
            String baseUrl = computeBaseUrl(partnerUrlField);
            // Double concatenation prints 38.0 as "38.0", so the endpoint ends in
            // "/services/async/38.0".
            String restEndpoint = baseUrl + "/services/async/" + getApiVersion();
            // The REST endpoint is set on the partner connection's config, and the BulkConnection
            // below is built from that same config.
            partnerConnection.getConfig().setRestEndpoint(restEndpoint);
            return new BulkConnection(partnerConnection.getConfig());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, "Unable to configure connection with Bulk API", e);
        }
    }

    @NotNull
    @Override
    public SalesforceBayeuxClient getBayeuxClient() throws SalesforceException {
        // Lazy creation under the shared lock; the first caller also performs the handshake, so
        // later callers get a client ready for subscribe.
        if (bayeuxClient == null) {
            try {
                // Preventing double bayeux client creation in case two threads want to retrieve it
                BAYEUX_CLIENT_CREATION_LOCK.lock();
                if (bayeuxClient == null) {
                    validatePartnerConnection();
                    bayeuxClient = getNewInstanceOfSalesforceBayeuxClient(false);
                    // Start the Bayeux client
                    if (!bayeuxClient.isHandshook()) {
                        bayeuxClient.handshake();
                    }
                }
            } finally {
                BAYEUX_CLIENT_CREATION_LOCK.unlock();
            }
        }
        return bayeuxClient;
    }

    @NotNull
    public SalesforceBayeuxClient getBayeuxClientWithReplay() throws SalesforceException {
        // Unlike getBayeuxClient, no handshake happens here; the replay subscribe method
        // handshakes after it has installed the replay extension.
        if (bayeuxClientWithReplay == null) {
            try {
                // Preventing double bayeux client creation in case two threads want to retrieve it
                BAYEUX_CLIENT_CREATION_LOCK.lock();
                if (bayeuxClientWithReplay == null) {
                    validatePartnerConnection();
                    bayeuxClientWithReplay = getNewInstanceOfSalesforceBayeuxClient(true);
                }
            } finally {
                BAYEUX_CLIENT_CREATION_LOCK.unlock();
            }
        }
        return bayeuxClientWithReplay;
    }

    /**
     * Throws an unchecked exception, so callers declaring only SalesforceException still stop here
     * when no connection was set.
     */
    protected void validatePartnerConnection() {
        if (partnerConnection == null) {
            throw new SalesforceRuntimeException("Connection not yet initialized");
        }
    }

    protected void validateApexClassesConfiguration() throws SalesforceException {
        // Each call builds a new validator service around the current partner connection and
        // checks the names from buildApexClassesNames.
        final ValidatorService validatorService = new ValidatorService(new ValidatorFactory(getPartnerConnection()));
        validatorService.validate(ApexClassesValidator.class, buildApexClassesNames());
    }

    protected void validateCurrentSession() throws SalesforceException {
        try {
            validatePartnerConnection();
            // getUserInfo serves as a round trip to the org: if the session id is rejected, the
            // call fails and the error is wrapped below.
            final GetUserInfoResult userInfoResult = partnerConnection.getUserInfo();
            logger.debug("GetUserInfo successfully called, so the session obtained for \"{}\" is valid.", userInfoResult.getUserName());
        } catch (com.sforce.ws.ConnectionException e) {
            throw new SalesforceException("Unable to establish connection with server.", e);
        }

    }

    private List<String> buildApexClassesNames() {
        final List<String> apexClassNameList = new ArrayList<String>();
        // Names are checked unless both fetch-all flags are true: REST true with SOAP false still
        // yields the configured names, both true yields an empty list.
        if (!getFetchAllApexRestMetadata() || !getFetchAllApexSoapMetadata()) {
            apexClassNameList.addAll(getApexClassNames());
        }
        return apexClassNameList;
    }

    protected void validateProxyConfiguration() throws SalesforceException {
        // Validates host, port and proxy credentials as a ProxyDTO built from the current
        // settings.
        final ValidatorService validatorService = new ValidatorService(new ValidatorFactory(getPartnerConnection()));
        validatorService.validate(ProxyValidator.class, buildProxyDTO());
    }

    private ProxyDTO buildProxyDTO() {
        final ProxyDTO proxyDTO = new ProxyDTO();
        proxyDTO.setHost(getProxyHost());
        // Shares getProxyPortAsInteger's conversion, so a non-numeric port fails here with
        // NumberFormatException.
        proxyDTO.setPort(getProxyPortAsInteger());
        proxyDTO.setUsername(getProxyUsername());
        proxyDTO.setPassword(getProxyPassword());
        return proxyDTO;
    }

    protected SalesforceBayeuxClient getNewInstanceOfSalesforceBayeuxClient(boolean withReplay) throws SalesforceException {
        final String serviceURL;
        try {
            // The CometD URL is the partner base plus "/cometd/" plus the version, so
            // "host/services/Soap/u/38.0" with version 38.0 gives "host/cometd/38.0".
            serviceURL = computeBaseUrl(partnerConnection.getConfig().getServiceEndpoint()) + getCometdResource(withReplay) + getApiVersion();
            bayeuxClient = new SalesforceBayeuxClient(this, serviceURL, buildProxyDTO());
            return bayeuxClient;
        } catch (MalformedURLException e) {
            logger.error(e.getMessage(), e);
            throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, "Unable to configure connection for Subscription Processor API", e);
        }
    }

    private String getCometdResource(boolean withReplay) {
        return "/cometd/";
    }

    @Override
    @NotNull
    public final ApexClient getApexClient() throws SalesforceException {
        // Same partner-URL lookup as getBulkConnection; the Apex client gets the cut base path,
        // the proxy and timeout settings and the current session id.
        final Map<String, String> serviceUrls = getUrls();
        final String partnerUrlField = serviceUrls.get(PARTNER_URL_FIELD);
        if (partnerUrlField == null) {
            throw new SalesforceException("Unable to configure connection with Bulk API - Partner URL could not be retrieved");
        }
        try {
            final String basePath = computeBaseUrl(partnerUrlField);
            final ApexClient apexClient = new ApexClient(getProxyHost(), getProxyPortAsInteger(), getProxyUsername(), getProxyPassword(), getConnectionTimeout(), getReadTimeout(), basePath);
            apexClient.setSessionId(getSessionId());
            return apexClient;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, "Unable to configure connection with Apex API", e);
        }
    }

    public final PushEventRestClient getPushEventRestClient() throws SalesforceException {
        final Map<String, String> serviceUrls = getUrls();
        final String partnerUrlField = serviceUrls.get(PARTNER_URL_FIELD);
        if (partnerUrlField == null) {
            throw new SalesforceException("Unable to configure connection with Bulk API - Partner URL could not be retrieved");
        }

        try {
            final String basePath = computeBaseUrl(partnerUrlField);
            // Converted from the Double, so version 38.0 is passed as the string "38.0".
            final String apiVersion = Double.toString(getApiVersion().doubleValue());

            final PushEventRestClient pushClient = new PushEventRestClient(getProxyHost(), getProxyPortAsInteger(), getProxyUsername(), getProxyPassword(), getConnectionTimeout(), getReadTimeout(), apiVersion, basePath);
            pushClient.setSessionId(getSessionId());
            return pushClient;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, "Unable to configure connection with Rest API", e);
        }
    }

    @NotNull
    @Override
    public final MetadataConnection getMetadataConnection() throws com.sforce.ws.ConnectionException {
        // Reports failures as the WSC ConnectionException; a SalesforceException from the URL
        // lookup is turned into one that keeps only its message.
        if (partnerConnection == null) {
            throw new com.sforce.ws.ConnectionException("Connection not yet initialized");
        }
        ConnectorConfig connectorConfig = null;
        try {
            connectorConfig = buildMetadataConnectorConfig(partnerConnection.getConfig());
        } catch (SalesforceException e) {
            logger.error(e.getMessage(), e);
            throw new com.sforce.ws.ConnectionException(e.getMessage());
        }
        final MetadataConnection metadataConnection = new MetadataConnection(connectorConfig);
        // Puts the configured client id on the metadata connection as it does for partner
        // connections; with no client id no call options are set.
        setConnectionOptions(metadataConnection);
        return metadataConnection;
    }

    private void setConnectionOptions(MetadataConnection metadataConnection) {
        if (getClientId() != null) {
            final CallOptions_element callOptions = new CallOptions_element();
            callOptions.setClient(getClientId());
            metadataConnection.__setCallOptions(callOptions);
        }
    }

    @NotNull
    private ConnectorConfig buildMetadataConnectorConfig(@NotNull ConnectorConfig config) throws SalesforceException {
        final Map<String, String> serviceUrls = getUrls();
        final String metadataUrlField = serviceUrls.get(METADATA_URL_FIELD);
        if (metadataUrlField == null) {
            throw new SalesforceException("Unable to configure connection with Metadata API - Metadata URL could not be retrieved");
        }
        // A metadata URL containing "{version}" gets "38.0" in its place when the API version is
        // 38.0.
        final String metadata = metadataUrlField.replace(VERSION_PLACEHOLDER, getApiVersion().toString());
        final ConnectorConfig result = new ConnectorConfig();
        // Copies username, password and auth endpoint from the partner config but takes the
        // session id from getSessionId, so both connections share the session.
        result.setUsername(config.getUsername());
        result.setPassword(config.getPassword());
        result.setAuthEndpoint(config.getAuthEndpoint());
        result.setSessionId(getSessionId());
        result.setServiceEndpoint(metadata);
        // Adds timeouts, debug logging and proxy settings; it sets the session id again to the
        // same getSessionId value.
        initConnectionConfig(result);
        return result;
    }

    protected void destroySession() {
        try {
            // The Bayeux client is disconnected before logout; logout runs only when a connection
            // exists and the subclass allows session invalidation.
            disconnectBayeuxClientIfExists();
            if (shouldICallLogOutOnPartnerConnection()) {
                logger.debug("Sending logout request to invalidate session.");
                logoutPartnerConnection();
            }
        } catch (SalesforceException e) {
            // Failures are logged and not rethrown, so callers of destroySession go on even if
            // logout failed.
            logger.error("Failed destroying partner connection", e);
        }
    }

    public void logoutPartnerConnection() throws SalesforceException {
        // Throws "Already logged out." when the connection was already cleared, for example by an
        // earlier logout.
        checkThatUserIsLoggedIn();
        sendLogoutRequestToSalesforce();
    }

    private void disconnectBayeuxClientIfExists() {
        // Unlocked check, locked re-check, then disconnect; the finally block clears the field
        // even if disconnect throws.
        if (bayeuxClient != null) {
            try {
                BAYEUX_CLIENT_DESTRUCTION_LOCK.lock();
                if (bayeuxClient != null) {
                    bayeuxClient.disconnect();
                }
            } finally {
                BAYEUX_CLIENT_DESTRUCTION_LOCK.unlock();
                bayeuxClient = null;
            }
        }
    }

    private void sendLogoutRequestToSalesforce() throws SalesforceException {
        try {
            // An expired session counts as already logged out and is only logged; other errors
            // propagate after ExceptionDecorator maps them.
            partnerConnection.logout();
        } catch (com.sforce.ws.ConnectionException ce) {
            SalesforceException exception = ExceptionDecorator.decorateException(ce);
            if (exception instanceof SalesforceSessionExpiredException) {
                logger.debug("The current Session Id is invalid! ", ce);
            } else {
                throw exception;
            }
        } finally {
            // Cleared in every case, so a failed logout still leaves no connection for later calls
            // to use.
            partnerConnection = null;
        }
    }

    private void checkThatUserIsLoggedIn() throws SalesforceException {
        if (partnerConnection == null) {
            throw new SalesforceException(StatusCode.UNKNOWN_EXCEPTION, "Already logged out.");
        }
    }

    private boolean shouldICallLogOutOnPartnerConnection() {
        return partnerConnection != null && !isDisableSessionInvalidationActive();
    }

    protected abstract boolean isDisableSessionInvalidationActive();

    /**
     * Builds the common WSC settings: session id, automatic login off, compression off, and the
     * configured connection and read timeouts.
     */
    protected void initConnectionConfig(@NotNull ConnectorConfig connectorConfig) {
        final String sessionId = getSessionId();
        connectorConfig.setSessionId(sessionId);
        connectorConfig.setManualLogin(false);
        connectorConfig.setCompression(false);
        connectorConfig.setConnectionTimeout(getConnectionTimeout());
        connectorConfig.setReadTimeout(getReadTimeout());

        // The debug handler is added only when debug logging is on while the config is built; it
        // then logs full request and response bodies as UTF-8.
        if (logger.isDebugEnabled()) {
            connectorConfig.addMessageHandler(new MessageHandler() {
                public void handleRequest(URL endpoint, byte[] request) {
                    logger.debug("Sending request to " + endpoint.toString());
                    logger.debug(new String(request, Charset.forName("UTF-8")));
                }

                public void handleResponse(URL endpoint, byte[] response) {
                    logger.debug("Receiving response from " + endpoint.toString());
                    logger.debug(new String(response, Charset.forName("UTF-8")));
                }
            });
        }
        // A proxy host needs a proxy port: with credentials, getProxyPortAsInteger is unboxed for
        // InetSocketAddress, and without them Integer.valueOf(proxyPort) parses the string.
        if (proxyHost != null) {
            if (proxyUsername != null && proxyPassword != null) {
                ProxyAuthenticator proxyAuthenticator = new ProxyAuthenticator(proxyUsername, proxyPassword);
                // Authenticator.setDefault replaces the JVM-wide default authenticator, so these
                // credentials also apply to other HTTP connections in the process.
                Authenticator.setDefault(proxyAuthenticator);
                final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, getProxyPortAsInteger()));
                connectorConfig.setProxy(proxy);
            } else {
                connectorConfig.setProxy(proxyHost, Integer.valueOf(proxyPort));
            }
        }
    }

    @Override
    public void setConnectionOptions(@NotNull PartnerConnection connection) {

        // Each header is added only when its setting is present, so an unset option leaves the
        // connection's default header untouched.
        if (getClientId() != null) {
            final com.sforce.soap.partner.CallOptions_element callOptions = new com.sforce.soap.partner.CallOptions_element();
            callOptions.setClient(getClientId());
            connection.__setCallOptions(callOptions);
        }
        // One assignment rule header holds whichever of rule id and default-rule flag is set; with
        // neither set no header is added.
        if (getAssignmentRuleId() != null || getUseDefaultRule() != null) {
            final AssignmentRuleHeader_element assignmentRule = new AssignmentRuleHeader_element();
            if (getAssignmentRuleId() != null) {
                assignmentRule.setAssignmentRuleId(getAssignmentRuleId());
            }
            if (getUseDefaultRule() != null) {
                assignmentRule.setUseDefaultRule(getUseDefaultRule());
            }
            connection.__setAssignmentRuleHeader(assignmentRule);
        }
        // The truncation header is sent only for an explicit true; null or false leaves it off.
        if (getAllowFieldTruncationSupport() != null && getAllowFieldTruncationSupport()) {
            connection.setAllowFieldTruncationHeader(getAllowFieldTruncationSupport());
        }
    }

    public void processSubscriptions() throws SalesforceException {
        // Only subscriptions not yet subscribed are sent; the first one makes getBayeuxClient
        // create and handshake the client.
        for (Subscription subscription : subscriptions) {
            if (!subscription.isSubscribed()) {
                subscribe(subscription.getTopic(), subscription.getCallback());
            }
        }
    }

    /**
     * Subscribe to a given topic.
     *
     * @param topicName The topic you want to subscribe to.
     * @param callback  The source callback.
     * @throws SalesforceException
     */
    @Override
    public void subscribe(@NotNull String topicName, @NotNull SourceCallback callback) throws SalesforceException {
        // Wraps the callback in a plain listener with no replay extension and subscribes through
        // the shared non-replay client.
        final SalesforceBayeuxMessageListener listener = new SalesforceBayeuxMessageListener(callback);
        getBayeuxClient().subscribe(topicName, listener);
    }

    public void subscribe(@NotNull final String topicRefference, @NotNull final Long replayId, @NotNull final SourceCallback callback, final String username, boolean automaticReplay) throws SalesforceException, com.sforce.ws.ConnectionException {
        // Store cleanup runs on every replay subscription; a cleanup failure is only logged so the
        // subscription still goes ahead.
        ObjectStore<Serializable> streamingObjectStore = getStreamingObjectStore();
        try {
            cleanupStreamingObjectStore();
        } catch (ObjectStoreException e) {
            logger.error("Exception occured while performing streaming object store cleanup.", e);
        }
        String userId = getUsername();
        // The listener records events in the streaming store under the configured username, the
        // same prefix used for the replay lookup below.
        final SalesforceBayeuxMessageListener listener = new SalesforceBayeuxReplayMessageListener(callback, streamingObjectStore, userId);
        final SalesforceBayeuxClient client = getBayeuxClientWithReplay();

        Long processedReplayId = replayId;

        if (automaticReplay) {
            // Looks up the store entry under username plus topic, so user "u" and topic "/topic/T"
            // use key "u/topic/T"; if none is usable, replayId stands.
            processedReplayId = getStartReplayId(streamingObjectStore, getUsername() + topicRefference, replayId);
        }

        // The first replay subscription installs a SalesforceReplayExtension over replayMap; later
        // ones put their topic into that extension's data map, which is cast from the first
        // extension.
        if (client.getExtensions().isEmpty()) {
            replayMap.put(topicRefference, processedReplayId);
            client.addExtension(new SalesforceReplayExtension(replayMap));
        } else {
            final SalesforceReplayExtension salesForceReplayExtension = (SalesforceReplayExtension) client.getExtensions().get(0);
            salesForceReplayExtension.getDataMap().put(topicRefference, processedReplayId);
        }
        // The handshake comes after the extension is installed, so the extension and its replay
        // ids are in place before the client connects.
        if (!client.isHandshook()) {
            client.handshake();
        }
        client.subscribe(topicRefference, listener);
    }

    /**
     * Returns the replay id to resume from, using initialReplayId whenever the entry is missing,
     * unreadable, incomplete or older than 24 hours.
     */
    private long getStartReplayId(@NotNull ObjectStore<Serializable> streamingObjectStore, @NotNull String entryKey, @NotNull Long initialReplayId) {
        Map<String, String> entry = null;
        // The read is synchronized on the store object, so concurrent subscriptions read it one at
        // a time.
        synchronized (streamingObjectStore) {
            try {
                entry = (Map<String, String>) streamingObjectStore.retrieve(entryKey);
            } catch (ObjectStoreException e) {
                logger.warn("Streaming entry with key: " + entryKey + " could not be retrieved. Replaying based on selected replay option.", e);
                return initialReplayId;
            }
        }

        if (entry == null) {
            logger.warn("Streaming entry with key: " + entryKey + " could not be retrieved. Replaying based on selected replay option.");
            return initialReplayId;
        }

        String lastEventTimestamp = entry.get("eventTimestamp");
        if (lastEventTimestamp == null) {
            logger.error("Timestamp for the last processed event is missing. Replaying based on selected replay option.");
            return initialReplayId;
        }

        if (isDurabilityTimeFrameStillActive(lastEventTimestamp)) {
            String lastReplayId = entry.get("replayId");
            if (lastReplayId == null) {
                logger.error("Replay id for the last processed event is missing. Replaying based on selected replay option.");
                return initialReplayId;
            }
            // A stored replay id or timestamp that is not a number makes Long.parseLong throw
            // NumberFormatException, which leaves subscribe uncaught.
            long resultReplayId = Long.parseLong(lastReplayId);

            // Entry with replayId "42": status PROCESSED resumes from 42; any other status resumes
            // from 41, one below the last recorded event.
            if (StreamingEventStatus.PROCESSED.toString().equals(entry.get("eventStatus"))) {
                return resultReplayId;
            } else {
                return resultReplayId - 1;
            }
        }
        //If we reached this point we know that the replay id is more than 24 hours old (outside of durabilit window)
        return initialReplayId;
    }

    //24 hours durability window in salesforce
    private boolean isDurabilityTimeFrameStillActive(String lastEventTimestamp) {
        // Window check in milliseconds: an event 23 hours old is inside (82,800,000 < 86,400,000),
        // one 25 hours old is outside.
        long lastTime = Long.parseLong(lastEventTimestamp);
        return System.currentTimeMillis() - lastTime < 24L * 3600L * 1000L;
    }

    private ObjectStore<Serializable> getStreamingObjectStore() {
        // The store is requested as persistent and needs the injected MuleContext.
        return muleContext.getObjectStoreManager().getObjectStore(STREAMING_OBJECT_STORE, true);
    }

    private void cleanupStreamingObjectStore() throws ObjectStoreException {
        logger.info("Starting cleanup for streaming object store");
        ObjectStore<Serializable> objectStore = getStreamingObjectStore();
        // Only a partitioned store can list its keys, so other store types are left as they are.
        if (objectStore instanceof ObjectStorePartition) {
            // Locks on the class, so cleanups from all configs run one at a time.
            synchronized (AbstractConfig.class) {
                List<Serializable> keys = ((ObjectStorePartition<Serializable>) objectStore).allKeys();
                for (Serializable key : keys) {
                    if (key instanceof String) {
                        Serializable entry = objectStore.retrieve(key);
                        // Entries that are not maps or have no timestamp are kept; only string
                        // keys are looked at.
                        if (entry instanceof Map) {
                            String eventTimestamp = (String) ((Map) entry).get("eventTimestamp");
                            if (eventTimestamp != null) {
                                long entryLifetime = System.currentTimeMillis() - Long.valueOf(eventTimestamp);
                                //allow 1 hour of gap plus 24 hours rolling window
                                if (entryLifetime > 25L*3600L*1000L) {
                                    logger.info("Removing old entry: " + entry.toString());
                                    objectStore.remove(key);
                                }
                            }
                        }
                    }
                }
            }
        }
    }



    public ObjectStore<? extends Serializable> getTimeObjectStore() {
        return timeObjectStore;
    }

    public void setTimeObjectStore(ObjectStore<? extends Serializable> timeObjectStore) {
        this.timeObjectStore = timeObjectStore;
    }

    public Integer getBatchSobjectMaxDepth() {
        return batchSobjectMaxDepth;
    }

    public void setBatchSobjectMaxDepth(Integer batchSobjectMaxDepth) {
        this.batchSobjectMaxDepth = batchSobjectMaxDepth;
    }

    public Double getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(Double apiVersion) {
        // No range check here; verifyApiVersion is where versions outside 37.0 to 38.0 are
        // rejected.
        this.apiVersion = apiVersion;
    }

    /**
     * Asks the OAuth token endpoint for an access token with the given grant and opens a partner
     * connection on it: the token is the session id and the instance URL gives the SOAP endpoint.
     * A refused grant is reported as incorrect credentials.
     */
    protected PartnerConnection openOAuthSession(String tokenEndpoint, NameValuePair[] grant) throws ConnectionException {
        // The grant pairs are posted as a form; the response body must be a JSON object.
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept", "application/json");
        final JsonObject token;
        try {
            final HttpClientService httpClientService = new HttpClientService(getProxyHost(), getProxyPortAsInteger(), getProxyUsername(), getProxyPassword(), getConnectionTimeout(), getReadTimeout());
            token = new JsonParser().parse(new InputStreamReader(httpClientService.sendPost(tokenEndpoint, grant, headers, null), Charset.forName("UTF-8"))).getAsJsonObject();
        } catch (java.io.IOException e) {
            // An IOException whose message starts with "HTTP 400" or "HTTP 401" is reported as
            // incorrect credentials, any other as an unreachable host.
            boolean refused = e.getMessage() != null && (e.getMessage().startsWith("HTTP 400") || e.getMessage().startsWith("HTTP 401"));
            throw new ConnectionException(refused ? ConnectionExceptionCode.INCORRECT_CREDENTIALS : ConnectionExceptionCode.CANNOT_REACH, null, e.getMessage(), e);
        }
        // Both fields are needed: the access token becomes the session id and the instance URL the
        // base of the SOAP endpoint.
        if (token.get("access_token") == null || token.get("instance_url") == null) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, "The token endpoint answered without access token or instance URL: " + token);
        }
        final ConnectorConfig connectorConfig = new ConnectorConfig();
        // initConnectionConfig sets getSessionId() as the session, so the token must be set after
        // it; reversing the two lines would keep the old session id.
        initConnectionConfig(connectorConfig);
        // Instance URL "host" and version 38.0 give "host/services/Soap/u/38.0", used as both
        // service and auth endpoint.
        final String serviceEndpoint = token.get("instance_url").getAsString() + "/services/Soap/u/" + getApiVersion();
        connectorConfig.setSessionId(token.get("access_token").getAsString());
        connectorConfig.setServiceEndpoint(serviceEndpoint);
        connectorConfig.setAuthEndpoint(serviceEndpoint);
        try {
            return com.sforce.soap.partner.Connector.newConnection(connectorConfig);
        } catch (com.sforce.ws.ConnectionException e) {
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, null, e.getMessage(), e);
        }
    }

    /**
     * Sessions kept by the cached configs, by their credentials: the session id and the SOAP
     * endpoint it was issued for.
     */
    private static final Map<String, String[]> CACHED_SESSIONS = new java.util.concurrent.ConcurrentHashMap<String, String[]>();

    /**
     * One executor per config; null while no keep-alive runs, which lets startKeepAlive start a
     * new one after stopKeepAlive.
     */
    private java.util.concurrent.ScheduledExecutorService keepAliveExecutor;

    /**
     * Opens the partner connection on the session cached under the key, if there is one and the org
     * still accepts it; a session that was refused leaves the cache.
     *
     * @return whether a cached session is now in use
     */
    protected boolean reuseCachedSession(String cacheKey) {
        final String[] session = CACHED_SESSIONS.get(cacheKey);
        if (session == null) {
            return false;
        }
        try {
            final ConnectorConfig connectorConfig = new ConnectorConfig();
            initConnectionConfig(connectorConfig);
            connectorConfig.setSessionId(session[0]);
            connectorConfig.setServiceEndpoint(session[1]);
            final PartnerConnection connection = com.sforce.soap.partner.Connector.newConnection(connectorConfig);
            // getUserInfo is the check that the org still accepts the session; only after it
            // succeeds does setPartnerConnection apply options and subscriptions.
            connection.getUserInfo();
            setPartnerConnection(connection);
            return true;
        } catch (Exception e) {
            logger.debug("Cached session for {} is no longer valid", cacheKey, e);
            // The two-argument remove deletes the entry only if it still holds this same array, so
            // a session cached meanwhile by another config stays.
            CACHED_SESSIONS.remove(cacheKey, session);
            return false;
        }
    }

    /**
     * @return the cache key of a set of credentials: a SHA-256 digest, so no secret is kept in it
     */
    protected static String sessionCacheKey(String... credentials) {
        try {
            final java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            // Each credential is hashed as UTF-8 followed by a zero byte, so ("ab","c") and
            // ("a","bc") give different keys; a null credential is hashed as the text "null".
            for (String credential : credentials) {
                digest.update(String.valueOf(credential).getBytes(Charset.forName("UTF-8")));
                digest.update((byte) 0);
            }
            // Hex of the digest as a positive BigInteger; leading zero digits are dropped, so keys
            // can be shorter than 64 characters.
            return new java.math.BigInteger(1, digest.digest()).toString(16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void cacheSession(String cacheKey) {
        if (partnerConnection != null) {
            // Stores the current session id and service endpoint; without a connection nothing is
            // stored and an existing entry stays.
            CACHED_SESSIONS.put(cacheKey, new String[] {partnerConnection.getConfig().getSessionId(), partnerConnection.getConfig().getServiceEndpoint()});
        }
    }

    /**
     * Keeps the session alive with a light call every frequency milliseconds, after the initial
     * delay, until the session is destroyed.
     */
    protected void startKeepAlive(long initialDelay, long frequency) {
        // A non-positive frequency is refused by scheduleAtFixedRate, hence the guard; a second
        // call while an executor exists does nothing.
        if (frequency <= 0 || keepAliveExecutor != null) {
            return;
        }
        keepAliveExecutor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
        keepAliveExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // Exceptions are caught because one thrown out of a fixed-rate task stops all
                // later runs of that task.
                try {
                    validateCurrentSession();
                } catch (Exception e) {
                    logger.warn("Keep-alive request failed", e);
                }
            }
        }, initialDelay, frequency, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected void stopKeepAlive() {
        if (keepAliveExecutor != null) {
            // shutdownNow also interrupts a keep-alive call in progress; clearing the field allows
            // a later restart.
            keepAliveExecutor.shutdownNow();
            keepAliveExecutor = null;
        }
    }

    /**
     * Checks the session just opened and the config's proxy and Apex class settings, then ends the
     * session: a connectivity test keeps nothing open.
     */
    protected void validateOpenSession() throws ConnectionException {
        // Order is proxy, then session, then Apex classes; the first failing check ends the
        // validation.
        try {
            validateProxyConfiguration();
            validateCurrentSession();
            validateApexClassesConfiguration();
        } catch (SalesforceException e) {
            // The SalesforceException's status code, as text, becomes the connection exception's
            // vendor code.
            throw new ConnectionException(ConnectionExceptionCode.UNKNOWN, String.valueOf(e.getStatusCode()), e.getMessage(), e);
        } finally {
            // Runs on success and on failure, including the unchecked exception thrown when no
            // connection was set.
            destroySession();
        }
    }
}
