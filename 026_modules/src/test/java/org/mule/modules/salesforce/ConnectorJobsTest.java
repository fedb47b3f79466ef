package org.mule.modules.salesforce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sforce.async.BatchInfo;
import com.sforce.async.BatchInfoList;
import com.sforce.async.BatchResult;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.JobStateEnum;
import com.sforce.soap.partner.SaveResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import local.stubs.remoteorg.RemoteOrg;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.common.FailureType;
import org.mule.common.Result;
import org.mule.common.TestResult;
import org.mule.common.metadata.ListMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.query.DsqlQuery;
import org.mule.common.query.dsql.parser.MuleDsqlParser;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.devkit.processor.DevkitBasedMessageProcessor;
import org.mule.modules.salesforce.exception.SalesforceException;
import org.mule.modules.salesforce.exception.SalesforceSessionExpiredException;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.connectivity.CachedSalesforceBasicAuthConfigSalesforceConnectorAdapter;
import org.mule.modules.salesforce.generated.connectivity.ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey;
import org.mule.modules.salesforce.generated.connectivity.ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey;
import org.mule.modules.salesforce.generated.connectivity.SalesforceConnectorCachedBasicConfigConnectionManagementConnectionManager;
import org.mule.modules.salesforce.generated.connectivity.SalesforceConnectorConfigConnectionManagementConnectionManager;
import org.mule.modules.salesforce.generated.connectivity.SalesforceConnectorCachedConfigOauthJwtBearerConnectionManagementConnectionManager;
import org.mule.modules.salesforce.generated.connectivity.SalesforceConnectorCachedConfigOauthSamlBearerConnectionManagementConnectionManager;
import org.mule.modules.salesforce.generated.connectivity.SalesforceConnectorCachedConfigOauthUserPassConnectionManagementConnectionManager;
import org.mule.modules.salesforce.generated.connectivity.SalesforceConnectorConfigOauthJwtBearerConnectionManagementConnectionManager;
import org.mule.modules.salesforce.generated.connectivity.SalesforceConnectorConfigOauthSamlBearerConnectionManagementConnectionManager;
import org.mule.modules.salesforce.generated.connectivity.SalesforceConnectorConfigOauthUserPassConnectionManagementConnectionManager;
import org.mule.modules.salesforce.generated.processors.AbortJobMessageProcessor;
import org.mule.modules.salesforce.generated.processors.BatchInfoListMessageProcessor;
import org.mule.modules.salesforce.generated.processors.BatchInfoMessageProcessor;
import org.mule.modules.salesforce.generated.processors.BatchResultMessageProcessor;
import org.mule.modules.salesforce.generated.processors.BatchResultStreamMessageProcessor;
import org.mule.modules.salesforce.generated.processors.ChangeOwnPasswordMessageProcessor;
import org.mule.modules.salesforce.generated.processors.CreateBatchStreamMessageProcessor;
import org.mule.modules.salesforce.generated.processors.CreateBulkMessageProcessor;
import org.mule.modules.salesforce.generated.processors.CreateMessageProcessor;
import org.mule.modules.salesforce.generated.processors.UpdateSingleMessageProcessor;
import org.mule.modules.salesforce.generated.processors.UpsertBulkMessageProcessor;
import org.mule.modules.salesforce.generated.processors.PublishPlatformEventMessageMessageProcessor;
import org.mule.modules.salesforce.generated.sources.ReplayStreamingChannelMessageSource;
import org.mule.modules.salesforce.generated.sources.ReplayTopicMessageSource;
import org.mule.modules.salesforce.streaming.generic.ReplayOption;
import org.mule.security.oauth.processor.AbstractListeningMessageProcessor;

/**
 * The connector's jobs, run as the Mule host runs them (a Mule context, the connection managers
 * and the processors and sources), against the remote org stand-in on 127.0.0.1.
 */
class ConnectorJobsTest {

    private static final String USER = "ada@example.org";
    private static final String OTHER_USER = "bob@example.org";
    private static final String APP = "app-key";

    @TempDir
    static Path dir;

    private static RemoteOrg org;
    private static MuleContext muleContext;
    private static Flow flow;
    private static String keyStore;

    @BeforeAll
    static void start() throws Exception {
        keyStore = new File(dir.toFile(), "app.p12").getPath();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "app", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=app", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore,
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        org = new RemoteOrg()
                .addUser(USER, "pass1", "TOK")
                .addUser(OTHER_USER, "pass2", "TOK2")
                .addConnectedApp(APP, "app-secret", (X509Certificate) store.getCertificate("app"))
                .addSObjectType("Account", "Name", "Industry", "AccountNumber")
                .addSObjectType("Order_Event__e", "OrderNumber__c")
                .addPushTopic("AccountUpdates", "Account")
                .start(0);
        muleContext = new DefaultMuleContextFactory().createMuleContext();
        muleContext.start();
        flow = new Flow("jobs", muleContext);
    }

    @AfterAll
    static void stop() throws Exception {
        muleContext.dispose();
        org.stop();
    }

    /** Sets the host's defaults and the given properties on a connection manager, then initialises it. */
    private static <M> M manager(M manager, Object... properties) throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("MuleContext", muleContext);
        values.put("ConnectionTimeout", 10000);
        values.put("ReadTimeout", 10000);
        for (int i = 0; i < properties.length; i += 2) {
            values.put((String) properties[i], properties[i + 1]);
        }
        for (Map.Entry<String, Object> value : values.entrySet()) {
            for (Method method : manager.getClass().getMethods()) {
                if (method.getName().equals("set" + value.getKey()) && method.getParameterCount() == 1) {
                    method.invoke(manager, value.getValue());
                    break;
                }
            }
        }
        manager.getClass().getMethod("initialise").invoke(manager);
        return manager;
    }

    private static SalesforceConnectorCachedBasicConfigConnectionManagementConnectionManager basic(String password) throws Exception {
        return manager(new SalesforceConnectorCachedBasicConfigConnectionManagementConnectionManager(),
                "Username", USER, "Password", password, "SecurityToken", "TOK", "Url", org.getLoginUrl("38.0"));
    }

    private static Object process(DevkitBasedMessageProcessor processor, Object moduleObject) throws Exception {
        processor.setMuleContext(muleContext);
        processor.setFlowConstruct(flow);
        processor.setModuleObject(moduleObject);
        processor.initialise();
        MuleEvent event = new DefaultMuleEvent(new DefaultMuleMessage("", muleContext), MessageExchangePattern.REQUEST_RESPONSE, flow);
        return processor.process(event).getMessage().getPayload();
    }

    private static BatchInfo batch(String[] jobAndBatch) {
        BatchInfo batchInfo = new BatchInfo();
        batchInfo.setJobId(jobAndBatch[0]);
        batchInfo.setId(jobAndBatch[1]);
        return batchInfo;
    }

    private static String[] seedJob() throws Exception {
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        records.add(Collections.singletonMap("Name", "Acme"));
        records.add(Collections.singletonMap("Name", "Globex"));
        return org.seedJob("Account", records);
    }

    @Test
    void eachConnectionConfigConnectsAndPassesItsConnectivityTest() throws Exception {
        String token = org.getTokenEndpoint();
        List<Object> managers = Arrays.<Object>asList(
                basic("pass1"),
                manager(new SalesforceConnectorConfigConnectionManagementConnectionManager(),
                        "Username", USER, "Password", "pass1", "SecurityToken", "TOK", "Url", org.getLoginUrl("37.0")),
                manager(new SalesforceConnectorConfigOauthUserPassConnectionManagementConnectionManager(), "ConsumerKey", APP, "ConsumerSecret", "app-secret",
                        "Username", USER, "Password", "pass1", "SecurityToken", "TOK", "TokenEndpoint", token, "ApiVersion", 38.0d),
                manager(new SalesforceConnectorCachedConfigOauthUserPassConnectionManagementConnectionManager(), "ConsumerKey", APP, "ConsumerSecret", "app-secret",
                        "Username", USER, "Password", "pass1", "SecurityToken", "TOK", "TokenEndpoint", token, "ApiVersion", 38.0d),
                manager(new SalesforceConnectorConfigOauthJwtBearerConnectionManagementConnectionManager(), "ConsumerKey", APP, "KeyStore", keyStore,
                        "StorePassword", "changeit", "Principal", USER, "TokenEndpoint", token, "ApiVersion", 38.0d),
                manager(new SalesforceConnectorCachedConfigOauthJwtBearerConnectionManagementConnectionManager(), "ConsumerKey", APP, "KeyStore", keyStore,
                        "StorePassword", "changeit", "Principal", USER, "TokenEndpoint", token, "ApiVersion", 38.0d),
                manager(new SalesforceConnectorConfigOauthSamlBearerConnectionManagementConnectionManager(), "ConsumerKey", APP, "KeyStore", keyStore,
                        "StorePassword", "changeit", "Principal", USER, "TokenEndpoint", token, "ApiVersion", 38.0d),
                manager(new SalesforceConnectorCachedConfigOauthSamlBearerConnectionManagementConnectionManager(), "ConsumerKey", APP, "KeyStore", keyStore,
                        "StorePassword", "changeit", "Principal", USER, "TokenEndpoint", token, "ApiVersion", 38.0d));
        for (Object manager : managers) {
            TestResult result = (TestResult) manager.getClass().getMethod("test").invoke(manager);
            assertEquals(Result.Status.SUCCESS, result.getStatus(), manager.getClass().getSimpleName() + ": " + result.getMessage());
        }
    }

    @Test
    void wrongCredentialsFailTheConnectivityTestWithTheConnectorsException() throws Exception {
        TestResult basic = basic("wrong").test();
        assertEquals(Result.Status.FAILURE, basic.getStatus());
        assertEquals(FailureType.INVALID_CREDENTIALS, basic.getFailureType());
        assertTrue(basic.getStacktrace().contains("org.mule.api.ConnectionException"), basic.getStacktrace());

        TestResult oauth = manager(new SalesforceConnectorConfigOauthUserPassConnectionManagementConnectionManager(), "ConsumerKey", APP, "ConsumerSecret", "app-secret",
                "Username", USER, "Password", "wrong", "SecurityToken", "TOK", "TokenEndpoint", org.getTokenEndpoint(), "ApiVersion", 38.0d).test();
        assertEquals(FailureType.INVALID_CREDENTIALS, oauth.getFailureType());

        TestResult jwtOfOtherApp = manager(new SalesforceConnectorConfigOauthJwtBearerConnectionManagementConnectionManager(), "ConsumerKey", "unknown-app",
                "KeyStore", keyStore, "StorePassword", "changeit", "Principal", USER, "TokenEndpoint", org.getTokenEndpoint(), "ApiVersion", 38.0d).test();
        assertEquals(FailureType.INVALID_CREDENTIALS, jwtOfOtherApp.getFailureType());

        TestResult newerApi = manager(new SalesforceConnectorConfigOauthUserPassConnectionManagementConnectionManager(), "ConsumerKey", APP, "ConsumerSecret", "app-secret",
                "Username", USER, "Password", "pass1", "SecurityToken", "TOK", "TokenEndpoint", org.getTokenEndpoint(), "ApiVersion", 42.0d).test();
        assertEquals(Result.Status.FAILURE, newerApi.getStatus());
        assertTrue(newerApi.getMessage().contains("Unsupported API version"), newerApi.getMessage());
    }

    @Test
    void twoUsersOfOneConnectedAppEachGetAConnectionOfTheirOwn() throws Exception {
        SalesforceConnectorConfigOauthUserPassConnectionManagementConnectionManager manager = manager(new SalesforceConnectorConfigOauthUserPassConnectionManagementConnectionManager(),
                "ConsumerKey", APP, "ConsumerSecret", "app-secret", "Username", USER, "Password", "pass1", "SecurityToken", "TOK", "TokenEndpoint", org.getTokenEndpoint(), "ApiVersion", 38.0d);
        ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey first = manager.getDefaultConnectionKey();
        manager.releaseConnection(first, manager.acquireConnection(first));
        ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey other = new ConnectionManagementConfigOauthUserPassSalesforceConnectorConnectionKey(APP, "app-secret",
                OTHER_USER, "pass2", "TOK2", org.getTokenEndpoint(), manager.getDisableSessionInvalidation());
        SalesforceConnectorConnectionManagementAdapter connection = manager.acquireConnection(other);
        assertEquals(OTHER_USER, connection.getConfig().getPartnerConnection().getUserInfo().getUserName());
        manager.releaseConnection(other, connection);
    }

    @Test
    void aQueryThatCannotBeTranslatedDropsItsConnectionFromThePool() throws Exception {
        SalesforceConnectorCachedBasicConfigConnectionManagementConnectionManager manager = basic("pass1");
        ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey key = manager.getDefaultConnectionKey();
        SalesforceConnectorConnectionManagementAdapter used = manager.acquireConnection(key);
        manager.releaseConnection(key, used);
        assertEquals(Result.Status.FAILURE, manager.toNativeQuery(null).getStatus());
        assertNotSame(used, manager.acquireConnection(key));
    }

    @Test
    void identityUrlsAskedForBeforeConnectingAreFetchedOnceConnected() throws Exception {
        CachedSalesforceBasicAuthConfigSalesforceConnectorAdapter config = new CachedSalesforceBasicAuthConfigSalesforceConnectorAdapter();
        config.setConnectionTimeout(10000);
        config.setReadTimeout(10000);
        assertThrows(SalesforceException.class, config::getApexClient);
        config.connect(USER, "pass1", "TOK", org.getLoginUrl("38.0"), null, null);
        assertNotNull(config.getApexClient());
        config.disconnect();
    }

    @Test
    void abortJob() throws Exception {
        AbortJobMessageProcessor processor = new AbortJobMessageProcessor("abortJob");
        processor.setJobId(seedJob()[0]);
        JobInfo job = (JobInfo) process(processor, basic("pass1"));
        assertEquals(JobStateEnum.Aborted, job.getState());
        assertEquals(2, job.getNumberRecordsProcessed());
    }

    @Test
    void batchInfoAndBatchInfoList() throws Exception {
        String[] seeded = seedJob();
        BatchInfoMessageProcessor info = new BatchInfoMessageProcessor("batchInfo");
        info.setBatchInfo(batch(seeded));
        info.setContentType(ContentType.XML);
        BatchInfo batchInfo = (BatchInfo) process(info, basic("pass1"));
        assertEquals(BatchStateEnum.Completed, batchInfo.getState());
        assertEquals(2, batchInfo.getNumberRecordsProcessed());

        BatchInfoListMessageProcessor list = new BatchInfoListMessageProcessor("batchInfoList");
        list.setJobId(seeded[0]);
        list.setContentType(ContentType.XML);
        BatchInfoList batches = (BatchInfoList) process(list, basic("pass1"));
        assertEquals(1, batches.getBatchInfo().length);
        assertEquals(seeded[1], batches.getBatchInfo()[0].getId());
    }

    @Test
    void batchResultAndResultStream() throws Exception {
        String[] seeded = seedJob();
        BatchResultMessageProcessor result = new BatchResultMessageProcessor("batchResult");
        result.setBatchInfo(batch(seeded));
        BatchResult batchResult = (BatchResult) process(result, basic("pass1"));
        assertEquals(2, batchResult.getResult().length);
        assertTrue(batchResult.getResult()[0].getSuccess());

        BatchResultStreamMessageProcessor stream = new BatchResultStreamMessageProcessor("batchResultStream");
        stream.setBatchInfo(batch(seeded));
        InputStream in = (InputStream) process(stream, basic("pass1"));
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body.contains("<id>" + batchResult.getResult()[1].getId() + "</id>"), body);
    }

    @Test
    void changeOwnPassword() throws Exception {
        org.addUser("grace@example.org", "old-pass", "TOK");
        ChangeOwnPasswordMessageProcessor processor = new ChangeOwnPasswordMessageProcessor("changeOwnPassword");
        processor.setOldPassword("old-pass");
        processor.setNewPassword("new-pass");
        process(processor, manager(new SalesforceConnectorCachedBasicConfigConnectionManagementConnectionManager(),
                "Username", "grace@example.org", "Password", "old-pass", "SecurityToken", "TOK", "Url", org.getLoginUrl("38.0")));
        assertEquals("new-pass", org.getPassword("grace@example.org"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void publishPlatformEvent() throws Exception {
        PublishPlatformEventMessageMessageProcessor processor = new PublishPlatformEventMessageMessageProcessor("publishPlatformEventMessage");
        processor.setPlatformEventName("Order_Event__e");
        processor.setPlatformEventMessage(Collections.singletonMap("OrderNumber__c", "PO-7"));
        List<SaveResult> results = (List<SaveResult>) process(processor, basic("pass1"));
        assertTrue(results.get(0).isSuccess());
        List<Map<String, Object>> events = org.getEvents("/event/Order_Event__e");
        assertEquals("PO-7", ((Map<String, String>) events.get(events.size() - 1).get("payload")).get("OrderNumber__c"));

        processor = new PublishPlatformEventMessageMessageProcessor("publishPlatformEventMessage");
        processor.setPlatformEventName("Order_Event__e");
        processor.setPlatformEventMessage(Collections.singletonMap("NoSuchField__c", "x"));
        results = (List<SaveResult>) process(processor, basic("pass1"));
        assertFalse(results.get(0).isSuccess());
    }

    /** Collects what a source hands to its flow. */
    private static BlockingQueue<Object> listen(AbstractListeningMessageProcessor source) {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        source.setListener(event -> {
            received.add(event.getMessage().getPayload());
            return event;
        });
        source.setMuleContext(muleContext);
        source.setFlowConstruct(flow);
        return received;
    }

    @Test
    @SuppressWarnings("unchecked")
    void replayTopicDeliversStoredAndNewEvents() throws Exception {
        long stored = org.publish("/topic/AccountUpdates", "sobject", Collections.singletonMap("Name", "Before"));
        ReplayTopicMessageSource source = new ReplayTopicMessageSource("replayTopic");
        BlockingQueue<Object> received = listen(source);
        source.setModuleObject(basic("pass1"));
        source.setTopic("AccountUpdates");
        source.setReplayOption(ReplayOption.FROM_REPLAY_ID);
        source.setReplayId(String.valueOf(stored - 1));
        source.setAutoReplay(false);
        source.start();
        try {
            Map<String, Object> first = (Map<String, Object>) received.poll(10, TimeUnit.SECONDS);
            assertNotNull(first, "the stored event was not replayed");
            assertEquals("Before", ((Map<String, Object>) first.get("sobject")).get("Name"));
            org.publish("/topic/AccountUpdates", "sobject", Collections.singletonMap("Name", "After"));
            Map<String, Object> second = (Map<String, Object>) received.poll(10, TimeUnit.SECONDS);
            assertNotNull(second, "the new event was not delivered");
            assertEquals("After", ((Map<String, Object>) second.get("sobject")).get("Name"));
        } finally {
            source.stop();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void replayStreamingChannelDeliversAPublishedEvent() throws Exception {
        ReplayStreamingChannelMessageSource source = new ReplayStreamingChannelMessageSource("replayStreamingChannel");
        BlockingQueue<Object> received = listen(source);
        source.setModuleObject(basic("pass1"));
        source.setStreamingChannel("Alerts");
        source.setReplayOption(ReplayOption.ALL);
        source.setAutoReplay(false);
        org.publish("/u/Alerts", "payload", "disk almost full");
        source.start();
        try {
            Map<String, Object> event = (Map<String, Object>) received.poll(10, TimeUnit.SECONDS);
            assertNotNull(event, "no event delivered");
            assertEquals("disk almost full", event.get("payload"));
        } finally {
            source.stop();
        }
    }

    private static List<Map<String, Object>> accounts(String... numbersAndNames) {
        List<Map<String, Object>> accounts = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < numbersAndNames.length; i += 2) {
            Map<String, Object> account = new HashMap<String, Object>();
            account.put("AccountNumber", numbersAndNames[i]);
            account.put("Name", numbersAndNames[i + 1]);
            accounts.add(account);
        }
        return accounts;
    }

    /** The org's Account records with that account number. */
    private static List<Map<String, String>> accountsNumbered(String accountNumber) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> account : org.getRecords("Account")) {
            if (accountNumber.equals(account.get("AccountNumber"))) {
                found.add(account);
            }
        }
        return found;
    }

    @Test
    @SuppressWarnings("unchecked")
    void createRecordsAndDescribeTheirInput() throws Exception {
        CreateMessageProcessor processor = new CreateMessageProcessor("create");
        processor.setType("Account");
        processor.setObjects(accounts("C-1", "Initech", "C-2", "Hooli"));
        List<SaveResult> results = (List<SaveResult>) process(processor, basic("pass1"));
        assertEquals(2, results.size());
        assertTrue(results.get(1).isSuccess());
        assertEquals(results.get(1).getId(), accountsNumbered("C-2").get(0).get("Id"));

        Result<MetaData> input = processor.getInputMetaData();
        assertEquals(Result.Status.SUCCESS, input.getStatus(), input.getMessage());
        assertTrue(input.get().getPayload() instanceof ListMetaDataModel);
    }

    @Test
    void outputMetaDataWithoutTheTypeIsAFailure() {
        assertEquals(Result.Status.FAILURE, new CreateBulkMessageProcessor("createBulk").getOutputMetaData(null).getStatus());
        assertEquals(Result.Status.FAILURE, new CreateMessageProcessor("create").getOutputMetaData(null).getStatus());
        assertEquals(Result.Status.FAILURE, new UpsertBulkMessageProcessor("upsertBulk").getOutputMetaData(null).getStatus());
        assertEquals(Result.Status.FAILURE, new UpdateSingleMessageProcessor("updateSingle").getOutputMetaData(null).getStatus());
        assertEquals(Result.Status.FAILURE, new PublishPlatformEventMessageMessageProcessor("publishPlatformEventMessage").getOutputMetaData(null).getStatus());
    }

    @Test
    void updateSingleSetsFieldsAndClearsNullOnes() throws Exception {
        org.seedJob("Account", Collections.singletonList(Collections.singletonMap("AccountNumber", "U-1")));
        String id = accountsNumbered("U-1").get(0).get("Id");
        Map<String, Object> changes = new HashMap<String, Object>();
        changes.put("Id", id);
        changes.put("Name", "Renamed");
        changes.put("AccountNumber", null);
        UpdateSingleMessageProcessor processor = new UpdateSingleMessageProcessor("updateSingle");
        processor.setType("Account");
        processor.setObject(changes);
        SaveResult result = (SaveResult) process(processor, manager(new SalesforceConnectorCachedBasicConfigConnectionManagementConnectionManager(),
                "Username", USER, "Password", "pass1", "SecurityToken", "TOK", "Url", org.getLoginUrl("38.0"), "ClearNullFields", true));
        assertTrue(result.isSuccess(), Arrays.toString(result.getErrors()));
        Map<String, String> record = null;
        for (Map<String, String> account : org.getRecords("Account")) {
            record = id.equals(account.get("Id")) ? account : record;
        }
        assertEquals("Renamed", record.get("Name"));
        assertFalse(record.containsKey("AccountNumber"), record.toString());
    }

    @Test
    void createBulkSendsOneBatchOfAnInsertJob() throws Exception {
        CreateBulkMessageProcessor processor = new CreateBulkMessageProcessor("createBulk");
        processor.setType("Account");
        processor.setObjects(accounts("B-1", "Umbrella", "B-2", "Stark"));
        BatchInfo batchInfo = (BatchInfo) process(processor, basic("pass1"));
        assertEquals(2, batchInfo.getNumberRecordsProcessed());
        assertEquals("Stark", accountsNumbered("B-2").get(0).get("Name"));
    }

    @Test
    void upsertBulkUpdatesMatchedRecordsAndInsertsTheOthers() throws Exception {
        org.seedJob("Account", Collections.singletonList(Collections.singletonMap("AccountNumber", "P-1")));
        UpsertBulkMessageProcessor processor = new UpsertBulkMessageProcessor("upsertBulk");
        processor.setType("Account");
        processor.setExternalIdFieldName("AccountNumber");
        processor.setObjects(accounts("P-1", "Matched", "P-2", "Inserted"));
        BatchInfo batchInfo = (BatchInfo) process(processor, basic("pass1"));
        assertEquals(2, batchInfo.getNumberRecordsProcessed());
        assertEquals(1, accountsNumbered("P-1").size());
        assertEquals("Matched", accountsNumbered("P-1").get(0).get("Name"));
        assertEquals("Inserted", accountsNumbered("P-2").get(0).get("Name"));
    }

    @Test
    void createBatchStreamAddsACsvBatchToAnOpenJob() throws Exception {
        JobInfo job = new JobInfo();
        job.setId(org.openJob("Account", "insert", "CSV"));
        job.setContentType(ContentType.CSV);
        CreateBatchStreamMessageProcessor processor = new CreateBatchStreamMessageProcessor("createBatchStream");
        processor.setJobInfo(job);
        processor.setStream(new java.io.ByteArrayInputStream("AccountNumber,Name\r\nS-1,\"Wayne, \"\"Enterprises\"\"\"\r\n".getBytes(StandardCharsets.UTF_8)));
        BatchInfo batchInfo = (BatchInfo) process(processor, basic("pass1"));
        assertEquals(job.getId(), batchInfo.getJobId());
        assertEquals(1, batchInfo.getNumberRecordsProcessed());
        assertEquals("Wayne, \"Enterprises\"", accountsNumbered("S-1").get(0).get("Name"));
    }

    @Test
    void bulkCallsThatCannotRunFailWithTheConnectorsException() throws Exception {
        CreateBulkMessageProcessor unknownType = new CreateBulkMessageProcessor("createBulk");
        unknownType.setType("NoSuchObject");
        unknownType.setObjects(accounts("X-1", "Nobody"));
        assertTrue(failure(() -> process(unknownType, basic("pass1"))).getMessage().contains("InvalidEntity"));

        UpsertBulkMessageProcessor noExternalId = new UpsertBulkMessageProcessor("upsertBulk");
        noExternalId.setType("Account");
        noExternalId.setExternalIdFieldName("NoSuchField__c");
        noExternalId.setObjects(accounts("X-2", "Nobody"));
        assertTrue(failure(() -> process(noExternalId, basic("pass1"))).getMessage().contains("InvalidJob"));

        CreateBulkMessageProcessor tooDeep = new CreateBulkMessageProcessor("createBulk");
        tooDeep.setType("Account");
        List<Map<String, Object>> nested = accounts("X-3", "Nobody");
        nested.get(0).put("Parent", Collections.singletonMap("AccountNumber", "X-0"));
        tooDeep.setObjects(nested);
        assertTrue(failure(() -> process(tooDeep, manager(new SalesforceConnectorCachedBasicConfigConnectionManagementConnectionManager(), "Username", USER,
                "Password", "pass1", "SecurityToken", "TOK", "Url", org.getLoginUrl("38.0"), "BatchSobjectMaxDepth", 1))).getMessage().contains("max depth"));

        JobInfo aborted = new JobInfo();
        aborted.setId(seedJob()[0]);
        aborted.setContentType(ContentType.XML);
        AbortJobMessageProcessor abort = new AbortJobMessageProcessor("abortJob");
        abort.setJobId(aborted.getId());
        process(abort, basic("pass1"));
        CreateBatchStreamMessageProcessor toAbortedJob = new CreateBatchStreamMessageProcessor("createBatchStream");
        toAbortedJob.setJobInfo(aborted);
        toAbortedJob.setStream(new java.io.ByteArrayInputStream("<sObjects xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\"/>".getBytes(StandardCharsets.UTF_8)));
        assertTrue(failure(() -> process(toAbortedJob, basic("pass1"))).getMessage().contains("InvalidJobState"));
        assertTrue(accountsNumbered("X-1").isEmpty() && accountsNumbered("X-2").isEmpty() && accountsNumbered("X-3").isEmpty());
    }

    /** The connector's exception that a processor's failure carries. */
    private static SalesforceException failure(org.junit.jupiter.api.function.Executable call) {
        Throwable cause = assertThrows(Exception.class, call);
        while (cause != null && !(cause instanceof SalesforceException)) {
            cause = cause.getCause();
        }
        assertNotNull(cause, "expected the connector's exception");
        return (SalesforceException) cause;
    }

    @Test
    void dataSenseListsMetadataKeys() throws Exception {
        Result<List<MetaDataKey>> keys = basic("pass1").getMetaDataKeys();
        assertEquals(Result.Status.SUCCESS, keys.getStatus(), keys.getMessage());
        List<String> ids = new ArrayList<String>();
        for (MetaDataKey key : keys.get()) {
            ids.add(key.getCategory() + ":" + key.getId());
        }
        assertTrue(ids.contains("SObjectMetadataCategory:Account"), ids.toString());
        assertTrue(ids.contains("PlatformEventMetadataCategory:Order_Event__e"), ids.toString());
        assertTrue(ids.contains("MetadataCategory:CustomObject"), ids.toString());
        assertFalse(ids.contains("SObjectMetadataCategory:Order_Event__e"), ids.toString());
    }

    @Test
    void dataSenseQueryTranslatesToSoqlWithQuotedLiterals() throws Exception {
        DsqlQuery query = new MuleDsqlParser().parse("dsql:SELECT Id, Name FROM Account WHERE (Name = 'it\\'s' AND Industry <> 'Oil') OR Name LIKE 'A%' ORDER BY Name ASC LIMIT 5");
        Result<String> soql = basic("pass1").toNativeQuery(query);
        assertEquals(Result.Status.SUCCESS, soql.getStatus(), soql.getMessage());
        assertEquals("SELECT Id,Name FROM Account WHERE ((Name = 'it\\'s' AND Industry != 'Oil') OR Name LIKE 'A%') ORDER BY Name ASC LIMIT 5", soql.get());
    }

    @Test
    void anExpiredSessionFailsTheCallAndTheNextCallLogsInAgain() throws Exception {
        SalesforceConnectorCachedBasicConfigConnectionManagementConnectionManager manager = basic("pass1");
        AbortJobMessageProcessor first = new AbortJobMessageProcessor("abortJob");
        first.setJobId(seedJob()[0]);
        process(first, manager);
        org.expireSessions();
        AbortJobMessageProcessor second = new AbortJobMessageProcessor("abortJob");
        second.setJobId(seedJob()[0]);
        Exception failure = assertThrows(Exception.class, () -> process(second, manager));
        Throwable cause = failure;
        while (cause != null && !(cause instanceof SalesforceSessionExpiredException)) {
            cause = cause.getCause();
        }
        assertNotNull(cause, "expected a session-expired failure, got " + failure);
        AbortJobMessageProcessor third = new AbortJobMessageProcessor("abortJob");
        third.setJobId(seedJob()[0]);
        assertEquals(JobStateEnum.Aborted, ((JobInfo) process(third, manager)).getState());
    }
}
