package org.mule.modules.salesforce.example;

import com.sforce.async.BatchInfo;
import com.sforce.async.BulkConnection;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.OperationEnum;
import com.sforce.soap.partner.SaveResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.common.metadata.MetaDataKey;
import org.mule.construct.Flow;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.devkit.processor.DevkitBasedMessageProcessor;
import org.mule.modules.salesforce.generated.adapters.SalesforceConnectorConnectionManagementAdapter;
import org.mule.modules.salesforce.generated.connectivity.ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey;
import org.mule.modules.salesforce.generated.connectivity.SalesforceConnectorCachedBasicConfigConnectionManagementConnectionManager;
import org.mule.modules.salesforce.generated.processors.AbortJobMessageProcessor;
import org.mule.modules.salesforce.generated.processors.BatchInfoListMessageProcessor;
import org.mule.modules.salesforce.generated.processors.BatchInfoMessageProcessor;
import org.mule.modules.salesforce.generated.processors.BatchResultMessageProcessor;
import org.mule.modules.salesforce.generated.processors.BatchResultStreamMessageProcessor;
import org.mule.modules.salesforce.generated.processors.CreateBatchStreamMessageProcessor;
import org.mule.modules.salesforce.generated.processors.CreateBulkMessageProcessor;
import org.mule.modules.salesforce.generated.processors.CreateMessageProcessor;
import org.mule.modules.salesforce.generated.processors.PublishPlatformEventMessageMessageProcessor;
import org.mule.modules.salesforce.generated.processors.UpdateSingleMessageProcessor;
import org.mule.modules.salesforce.generated.processors.UpsertBulkMessageProcessor;
import org.mule.modules.salesforce.generated.sources.ReplayStreamingChannelMessageSource;
import org.mule.modules.salesforce.generated.sources.ReplayTopicMessageSource;
import org.mule.modules.salesforce.streaming.generic.ReplayOption;

/**
 * Does the host's part that a Mule XML flow would do: starts a Mule context, configures the cached
 * basic-auth connection, and sends events through the processors and sources, against an org at the
 * given base URL (the stand-in's demo org: user demo@example.org, password "secret", token "TOKEN").
 */
public class ConnectorExample {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        String baseUrl = args.length > 0 ? args[0] : "http://127.0.0.1:8787";
        MuleContext muleContext = new DefaultMuleContextFactory().createMuleContext();
        muleContext.start();
        Flow flow = new Flow("example", muleContext);

        SalesforceConnectorCachedBasicConfigConnectionManagementConnectionManager config = new SalesforceConnectorCachedBasicConfigConnectionManagementConnectionManager();
        config.setMuleContext(muleContext);
        config.setUsername("demo@example.org");
        config.setPassword("secret");
        config.setSecurityToken("TOKEN");
        config.setUrl(baseUrl + "/services/Soap/u/38.0");
        config.setConnectionTimeout(10000);
        config.setReadTimeout(10000);
        config.initialise();
        System.out.println("connectivity test: " + config.test().getStatus());
        for (MetaDataKey key : config.getMetaDataKeys().get()) {
            System.out.println("DataSense key: " + key.getCategory() + " / " + key.getId());
        }

        // a Bulk job, opened through the connection's own bulk client, and a batch added by createBatchStream
        ConnectionManagementCachedBasicConfigSalesforceConnectorConnectionKey key = config.getDefaultConnectionKey();
        SalesforceConnectorConnectionManagementAdapter connection = config.acquireConnection(key);
        BulkConnection bulk = connection.getConfig().getBulkConnection();
        JobInfo job = new JobInfo();
        job.setObject("Account");
        job.setOperation(OperationEnum.insert);
        job.setContentType(ContentType.XML);
        job = bulk.createJob(job);
        config.releaseConnection(key, connection);
        CreateBatchStreamMessageProcessor createBatchStream = new CreateBatchStreamMessageProcessor("createBatchStream");
        createBatchStream.setJobInfo(job);
        createBatchStream.setStream(new ByteArrayInputStream(
                "<sObjects xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\"><sObject><Name>Acme</Name></sObject><sObject><Name>Globex</Name></sObject></sObjects>"
                        .getBytes(StandardCharsets.UTF_8)));
        BatchInfo batch = (BatchInfo) run(createBatchStream, config, muleContext, flow);
        System.out.println("createBatchStream: " + batch);

        ReplayTopicMessageSource topic = new ReplayTopicMessageSource("replayTopic");
        topic.setTopic("AccountUpdates");
        topic.setReplayOption(ReplayOption.ALL);
        topic.setAutoReplay(false);
        start(topic, "replayTopic", config, muleContext, flow);
        ReplayStreamingChannelMessageSource channel = new ReplayStreamingChannelMessageSource("replayStreamingChannel");
        channel.setStreamingChannel("Alerts");
        channel.setReplayOption(ReplayOption.ONLY_NEW);
        channel.setAutoReplay(false);
        start(channel, "replayStreamingChannel", config, muleContext, flow);

        BatchInfoMessageProcessor batchInfo = new BatchInfoMessageProcessor("batchInfo");
        batchInfo.setBatchInfo(batch);
        batchInfo.setContentType(ContentType.XML);
        print("batchInfo", batchInfo, config, muleContext, flow);
        BatchInfoListMessageProcessor batchInfoList = new BatchInfoListMessageProcessor("batchInfoList");
        batchInfoList.setJobId(job.getId());
        batchInfoList.setContentType(ContentType.XML);
        print("batchInfoList", batchInfoList, config, muleContext, flow);
        BatchResultMessageProcessor batchResult = new BatchResultMessageProcessor("batchResult");
        batchResult.setBatchInfo(batch);
        print("batchResult", batchResult, config, muleContext, flow);
        BatchResultStreamMessageProcessor batchResultStream = new BatchResultStreamMessageProcessor("batchResultStream");
        batchResultStream.setBatchInfo(batch);
        InputStream results = (InputStream) run(batchResultStream, config, muleContext, flow);
        System.out.println("batchResultStream: " + new String(results.readAllBytes(), StandardCharsets.UTF_8));
        AbortJobMessageProcessor abortJob = new AbortJobMessageProcessor("abortJob");
        abortJob.setJobId(job.getId());
        print("abortJob", abortJob, config, muleContext, flow);
        PublishPlatformEventMessageMessageProcessor publish = new PublishPlatformEventMessageMessageProcessor("publishPlatformEventMessage");
        publish.setPlatformEventName("Order_Event__e");
        publish.setPlatformEventMessage(Collections.singletonMap("OrderNumber__c", "PO-1001"));
        print("publishPlatformEventMessage", publish, config, muleContext, flow);
        CreateBulkMessageProcessor createBulk = new CreateBulkMessageProcessor("createBulk");
        createBulk.setType("Account");
        createBulk.setObjects(Collections.singletonList(Collections.<String, Object>singletonMap("Name", "Umbrella")));
        print("createBulk", createBulk, config, muleContext, flow);
        UpsertBulkMessageProcessor upsertBulk = new UpsertBulkMessageProcessor("upsertBulk");
        upsertBulk.setType("Account");
        upsertBulk.setExternalIdFieldName("Name");
        Map<String, Object> umbrella = new HashMap<String, Object>();
        umbrella.put("Name", "Umbrella");
        umbrella.put("Industry", "Pharmaceuticals");
        upsertBulk.setObjects(Collections.singletonList(umbrella));
        print("upsertBulk", upsertBulk, config, muleContext, flow);

        // events on the org: a new Account (push topic AccountUpdates) and a push on the Alerts channel
        CreateMessageProcessor create = new CreateMessageProcessor("create");
        create.setType("Account");
        create.setObjects(Collections.singletonList(Collections.<String, Object>singletonMap("Name", "Initech")));
        SaveResult created = ((List<SaveResult>) run(create, config, muleContext, flow)).get(0);
        System.out.println("create: " + created);
        UpdateSingleMessageProcessor updateSingle = new UpdateSingleMessageProcessor("updateSingle");
        updateSingle.setType("Account");
        Map<String, Object> initech = new HashMap<String, Object>();
        initech.put("Id", created.getId());
        initech.put("Industry", "Software");
        updateSingle.setObject(initech);
        print("updateSingle", updateSingle, config, muleContext, flow);
        connection = config.acquireConnection(key);
        String sessionId = connection.getConfig().getSessionId();
        config.releaseConnection(key, connection);
        HttpURLConnection push = (HttpURLConnection) new URL(baseUrl + "/services/data/v38.0/sobjects/StreamingChannel/Alerts/push").openConnection();
        push.setRequestMethod("POST");
        push.setDoOutput(true);
        push.setRequestProperty("Authorization", "Bearer " + sessionId);
        push.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = push.getOutputStream()) {
            out.write("{\"pushEvents\":[{\"payload\":\"disk almost full\"}]}".getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("push on /u/Alerts: HTTP " + push.getResponseCode());
        Thread.sleep(3000);
        topic.stop();
        channel.stop();
        muleContext.dispose();
        config.dispose();
        System.exit(0);
    }

    private static void start(org.mule.security.oauth.processor.AbstractListeningMessageProcessor source, final String name, Object config, MuleContext muleContext, Flow flow) throws Exception {
        source.setMuleContext(muleContext);
        source.setFlowConstruct(flow);
        source.setModuleObject(config);
        source.setListener(event -> {
            System.out.println(name + " delivered: " + event.getMessage().getPayload());
            return event;
        });
        source.start();
    }

    private static Object run(DevkitBasedMessageProcessor processor, Object config, MuleContext muleContext, Flow flow) throws Exception {
        processor.setMuleContext(muleContext);
        processor.setFlowConstruct(flow);
        processor.setModuleObject(config);
        processor.initialise();
        return processor.process(new DefaultMuleEvent(new DefaultMuleMessage("", muleContext), MessageExchangePattern.REQUEST_RESPONSE, flow)).getMessage().getPayload();
    }

    private static void print(String name, DevkitBasedMessageProcessor processor, Object config, MuleContext muleContext, Flow flow) throws Exception {
        System.out.println(name + ": " + run(processor, config, muleContext, flow));
    }
}
