package org.mule.modules.salesforce;

import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchInfoList;
import com.sforce.async.BatchRequest;
import com.sforce.async.BatchResult;
import com.sforce.async.BulkConnection;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.OperationEnum;
import com.sforce.soap.partner.ChangeOwnPasswordResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.api.callback.SourceCallback;
import org.mule.api.callback.StopSourceCallback;
import org.mule.common.query.DefaultOperatorVisitor;
import org.mule.common.query.DefaultQueryVisitor;
import org.mule.common.query.DsqlQuery;
import org.mule.common.query.Field;
import org.mule.common.query.Type;
import org.mule.common.query.expression.Direction;
import org.mule.common.query.expression.OperatorVisitor;
import org.mule.common.query.expression.Value;
import org.mule.modules.salesforce.api.SalesforceHeader;
import org.mule.modules.salesforce.config.AbstractConfig;
import org.mule.modules.salesforce.exception.SalesforceException;
import org.mule.modules.salesforce.streaming.generic.ReplayOption;

/**
 * The connector's operations, each run on the session of its config: Bulk API jobs and batches
 * through the bulk client, record writes, account and platform-event calls through the partner client, and
 * replay sources through the streaming client.
 */
public class SalesforceConnector {

    private static final String TOPIC_PREFIX = "/topic/";
    private static final String STREAMING_CHANNEL_PREFIX = "/u/";

    private AbstractConfig config;

    public AbstractConfig getConfig() {
        return config;
    }

    public void setConfig(AbstractConfig config) {
        this.config = config;
    }

    public JobInfo abortJob(String jobId) throws Exception {
        try {
            return bulk().abortJob(jobId);
        } catch (AsyncApiException e) {
            throw ExceptionDecorator.decorateException(e);
        }
    }

    public BatchInfo batchInfo(BatchInfo batchInfo, ContentType contentType) throws Exception {
        try {
            return bulk().getBatchInfo(batchInfo.getJobId(), batchInfo.getId(), contentType == null ? ContentType.XML : contentType);
        } catch (AsyncApiException e) {
            throw ExceptionDecorator.decorateException(e);
        }
    }

    public BatchInfoList batchInfoList(String jobId, ContentType contentType) throws Exception {
        try {
            return bulk().getBatchInfoList(jobId, contentType == null ? ContentType.XML : contentType);
        } catch (AsyncApiException e) {
            throw ExceptionDecorator.decorateException(e);
        }
    }

    public BatchResult batchResult(BatchInfo batchInfo) throws Exception {
        try {
            return bulk().getBatchResult(batchInfo.getJobId(), batchInfo.getId());
        } catch (AsyncApiException e) {
            throw ExceptionDecorator.decorateException(e);
        }
    }

    public InputStream batchResultStream(BatchInfo batchInfo, Map<String, String> headers) throws Exception {
        try {
            BulkConnection bulkConnection = bulk();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    bulkConnection.addHeader(header.getKey(), header.getValue());
                }
            }
            return bulkConnection.getBatchResultStream(batchInfo.getJobId(), batchInfo.getId());
        } catch (AsyncApiException e) {
            throw ExceptionDecorator.decorateException(e);
        }
    }

    public ChangeOwnPasswordResult changeOwnPassword(String oldPassword, String newPassword) throws Exception {
        try {
            return partner().changeOwnPassword(oldPassword, newPassword);
        } catch (com.sforce.ws.ConnectionException e) {
            throw ExceptionDecorator.decorateException(e);
        }
    }

    /**
     * Publishes one platform event: an SObject of the event's type with the message's fields, created
     * through the partner client with the given headers set for this call only.
     */
    public List<SaveResult> publishPlatformEventMessage(String platformEventName, Map<String, Object> platformEventMessage, Map<SalesforceHeader, Object> headers) throws Exception {
        SObject event = new SObject(platformEventName);
        for (Map.Entry<String, Object> field : platformEventMessage.entrySet()) {
            event.setField(field.getKey(), field.getValue());
        }
        return save(false, new SObject[] {event}, headers);
    }

    /**
     * Creates records of one type through the partner client, one result a record in their order.
     */
    public List<SaveResult> create(String type, List<Map<String, Object>> objects, Map<SalesforceHeader, Object> headers) throws Exception {
        SObject[] sobjects = new SObject[objects.size()];
        for (int i = 0; i < sobjects.length; i++) {
            sobjects[i] = toSObject(type, objects.get(i));
        }
        return save(false, sobjects, headers);
    }

    /**
     * Updates one record, named by its "Id" field, through the partner client.
     */
    public SaveResult updateSingle(String type, Map<String, Object> object, Map<SalesforceHeader, Object> headers) throws Exception {
        return save(true, new SObject[] {toSObject(type, object)}, headers).get(0);
    }

    /**
     * Sends the records as one batch of a new Bulk API insert job on the type, then closes the job.
     */
    public BatchInfo createBulk(String type, List<Map<String, Object>> objects) throws Exception {
        return bulkBatch(OperationEnum.insert, type, null, objects);
    }

    /**
     * Sends the records as one batch of a new Bulk API upsert job on the type, matched on the external
     * id field, then closes the job.
     */
    public BatchInfo upsertBulk(String type, String externalIdFieldName, List<Map<String, Object>> objects) throws Exception {
        return bulkBatch(OperationEnum.upsert, type, externalIdFieldName, objects);
    }

    /**
     * Adds a batch to an open job, its content (in the job's content type) read from the stream.
     */
    public BatchInfo createBatchStream(JobInfo jobInfo, InputStream stream) throws Exception {
        try {
            return bulk().createBatchFromStream(jobInfo, stream);
        } catch (AsyncApiException e) {
            throw ExceptionDecorator.decorateException(e);
        }
    }

    private List<SaveResult> save(boolean update, SObject[] sobjects, Map<SalesforceHeader, Object> headers) throws Exception {
        PartnerConnection connection = partner();
        try {
            applyHeaders(connection, headers);
            return new ArrayList<SaveResult>(Arrays.asList(update ? connection.update(sobjects) : connection.create(sobjects)));
        } catch (com.sforce.ws.ConnectionException e) {
            throw ExceptionDecorator.decorateException(e);
        } finally {
            if (headers != null && !headers.isEmpty()) {
                connection.clearAllowFieldTruncationHeader();
                connection.clearAssignmentRuleHeader();
                connection.clearCallOptions();
                config.setConnectionOptions(connection);
            }
        }
    }

    /**
     * A record of the type with the map's fields. A nested map becomes a related record (its type in
     * its "type" entry, else the field's name); a null value is sent as a field to null when the config clears null fields,
     * else left out.
     */
    @SuppressWarnings("unchecked")
    private SObject toSObject(String type, Map<String, Object> fields) {
        SObject sobject = new SObject(type);
        List<String> fieldsToNull = new ArrayList<String>();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            if (value == null) {
                if (config.getClearNullFields()) {
                    fieldsToNull.add(field.getKey());
                }
            } else if ("Id".equals(field.getKey())) {
                sobject.setId(String.valueOf(value));
            } else if (value instanceof Map) {
                Map<String, Object> related = new java.util.LinkedHashMap<String, Object>((Map<String, Object>) value);
                sobject.setField(field.getKey(), toSObject(related.containsKey("type") ? String.valueOf(related.remove("type")) : field.getKey(), related));
            } else {
                sobject.setField(field.getKey(), value);
            }
        }
        if (!fieldsToNull.isEmpty()) {
            sobject.setFieldsToNull(fieldsToNull.toArray(new String[fieldsToNull.size()]));
        }
        return sobject;
    }

    private BatchInfo bulkBatch(OperationEnum operation, String type, String externalIdFieldName, List<Map<String, Object>> objects) throws Exception {
        BulkConnection bulkConnection = bulk();
        try {
            JobInfo job = new JobInfo();
            job.setOperation(operation);
            job.setObject(type);
            job.setExternalIdFieldName(externalIdFieldName);
            job.setContentType(ContentType.XML);
            job = bulkConnection.createJob(job);
            BatchRequest request = bulkConnection.createBatch(job);
            for (Map<String, Object> object : objects) {
                request.addSObject(toBulkSObject(object, 1));
            }
            BatchInfo batchInfo = request.completeRequest();
            bulkConnection.closeJob(job.getId());
            return batchInfo;
        } catch (AsyncApiException e) {
            throw ExceptionDecorator.decorateException(e);
        }
    }

    /**
     * A Bulk API record: a nested map becomes a reference to a related record (matched on its fields),
     * down to the config's batch sObject depth; dates are sent in ISO 8601, in UTC.
     */
    @SuppressWarnings("unchecked")
    private com.sforce.async.SObject toBulkSObject(Map<String, Object> fields, int depth) throws SalesforceException {
        Integer maxDepth = config.getBatchSobjectMaxDepth();
        com.sforce.async.SObject sobject = maxDepth == null ? new com.sforce.async.SObject() : new com.sforce.async.SObject(maxDepth);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object value = field.getValue();
            if (value instanceof Map) {
                if (maxDepth != null && depth >= maxDepth) {
                    throw new SalesforceException(com.sforce.soap.partner.StatusCode.INVALID_FIELD, "Field " + field.getKey() + " nests records deeper than the batch sObject max depth " + maxDepth);
                }
                sobject.setFieldReference(field.getKey(), toBulkSObject((Map<String, Object>) value, depth + 1));
            } else {
                if (value instanceof java.util.Calendar) {
                    value = ((java.util.Calendar) value).getTime();
                }
                sobject.setField(field.getKey(), value instanceof java.util.Date ? ((java.util.Date) value).toInstant().toString() : value == null ? null : String.valueOf(value));
            }
        }
        return sobject;
    }

    public StopSourceCallback replayTopic(String topic, ReplayOption replayOption, String replayId, Boolean autoReplay, SourceCallback sourceCallback) throws Exception {
        return replay(TOPIC_PREFIX + topic, replayOption, replayId, autoReplay, null, sourceCallback);
    }

    public StopSourceCallback replayStreamingChannel(String streamingChannel, ReplayOption replayOption, String replayId, Boolean autoReplay, Long bufferSizeInBytes, SourceCallback sourceCallback) throws Exception {
        return replay(STREAMING_CHANNEL_PREFIX + streamingChannel, replayOption, replayId, autoReplay, bufferSizeInBytes, sourceCallback);
    }

    private StopSourceCallback replay(final String channel, ReplayOption replayOption, String replayId, Boolean autoReplay, Long bufferSizeInBytes, SourceCallback sourceCallback) throws Exception {
        final SalesforceBayeuxClient client = config.getBayeuxClientWithReplay();
        if (bufferSizeInBytes != null) {
            client.setOption(org.cometd.client.transport.ClientTransport.MAX_MESSAGE_SIZE_OPTION, bufferSizeInBytes.intValue());
        }
        ReplayOption option = replayOption == null ? ReplayOption.ONLY_NEW : replayOption;
        config.subscribe(channel, option.replayIdFor(replayId), sourceCallback, config.getUsername(), Boolean.TRUE.equals(autoReplay));
        return new StopSourceCallback() {
            public void stop() throws Exception {
                client.getChannel(channel).unsubscribe();
            }
        };
    }

    /**
     * Translates a DataSense query into SOQL. A single quote in a string literal that is not already
     * escaped gets a backslash.
     */
    public String toNativeQuery(DsqlQuery query) {
        final StringBuilder select = new StringBuilder();
        final StringBuilder from = new StringBuilder();
        final StringBuilder soql = new StringBuilder();
        query.accept(new DefaultQueryVisitor() {

            @Override
            public void visitFields(List<Field> fields) {
                select.append("SELECT ").append(join(fields));
            }

            @Override
            public void visitTypes(List<Type> types) {
                from.append(" FROM ");
                for (Iterator<Type> it = types.iterator(); it.hasNext(); ) {
                    from.append(it.next().getName()).append(it.hasNext() ? "," : "");
                }
            }

            @Override
            public OperatorVisitor operatorVisitor() {
                return new DefaultOperatorVisitor() {

                    @Override
                    public String notEqualsOperator() {
                        return " != ";
                    }

                    @Override
                    public String likeOperator() {
                        return " LIKE ";
                    }
                };
            }

            @Override
            public void visitBeginExpression() {
                soql.append(" WHERE ");
            }

            @Override
            public void visitAnd() {
                soql.append(" AND ");
            }

            @Override
            public void visitOR() {
                soql.append(" OR ");
            }

            @Override
            public void visitInitPrecedence() {
                soql.append("(");
            }

            @Override
            public void visitEndPrecedence() {
                soql.append(")");
            }

            @Override
            public void visitComparison(String operator, Field field, Value<?> value) {
                soql.append(field.getName()).append(operator.trim().isEmpty() ? operator : " " + operator.trim() + " ").append(literal(value.getValue()));
            }

            @Override
            public void visitOrderByFields(List<Field> fields, Direction direction) {
                soql.append(" ORDER BY ").append(join(fields));
                if (direction != null) {
                    soql.append(" ").append(direction.name());
                }
            }

            @Override
            public void visitLimit(int limit) {
                soql.append(" LIMIT ").append(limit);
            }

            @Override
            public void visitOffset(int offset) {
                soql.append(" OFFSET ").append(offset);
            }
        });
        return select.toString() + from + soql;
    }

    private static String join(List<Field> fields) {
        StringBuilder names = new StringBuilder();
        for (Field field : fields) {
            names.append(names.length() > 0 ? "," : "").append(field.getName());
        }
        return names.toString();
    }

    private static String literal(Object value) {
        if (value instanceof String) {
            return "'" + ((String) value).replaceAll("(?<!\\\\)'", "\\\\'") + "'";
        }
        return String.valueOf(value);
    }

    private void applyHeaders(PartnerConnection connection, Map<SalesforceHeader, Object> headers) {
        if (headers == null) {
            return;
        }
        com.sforce.soap.partner.AssignmentRuleHeader_element assignmentRule = null;
        for (Map.Entry<SalesforceHeader, Object> header : headers.entrySet()) {
            String value = String.valueOf(header.getValue());
            switch (header.getKey()) {
                case ALLOW_FIELD_TRUNCATION:
                    connection.setAllowFieldTruncationHeader(Boolean.parseBoolean(value));
                    break;
                case CLIENT_ID:
                    connection.setCallOptions(value, null);
                    break;
                case ASSIGNMENT_RULE_ID:
                case USE_DEFAULT_RULE:
                    if (assignmentRule == null) {
                        assignmentRule = new com.sforce.soap.partner.AssignmentRuleHeader_element();
                    }
                    if (header.getKey() == SalesforceHeader.ASSIGNMENT_RULE_ID) {
                        assignmentRule.setAssignmentRuleId(value);
                    } else {
                        assignmentRule.setUseDefaultRule(Boolean.parseBoolean(value));
                    }
                    break;
                default:
                    break;
            }
        }
        if (assignmentRule != null) {
            connection.__setAssignmentRuleHeader(assignmentRule);
        }
    }

    private BulkConnection bulk() throws SalesforceException {
        return config.getBulkConnection();
    }

    private PartnerConnection partner() {
        PartnerConnection connection = config.getPartnerConnection();
        if (connection == null) {
            throw new org.mule.modules.salesforce.exception.SalesforceRuntimeException("Connection not yet initialized");
        }
        return connection;
    }
}
