/*
 * Runs the connector's abort-job call inside a Mule flow. doProcess finds the connector instance
 * for the event, converts the configured job id to a String, and runs the call through the
 * connector's process template. The JobInfo that comes back replaces the message payload. The
 * metadata methods describe the operation to tooling: no input metadata, a JobInfo model for
 * output, and generic metadata passed on to the connector, with each failure turned into a FAILURE
 * result.
 */
package org.mule.modules.salesforce.generated.processors;

import com.sforce.async.JobInfo;

import java.util.Arrays;
import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.RegistrationException;
import org.mule.common.DefaultResult;
import org.mule.common.Result;
import org.mule.common.metadata.ConnectorMetaDataEnabled;
import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.DefaultPojoMetaDataModel;
import org.mule.common.metadata.DefaultSimpleMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.OperationMetaDataEnabled;
import org.mule.common.metadata.datatype.DataType;
import org.mule.common.metadata.datatype.DataTypeFactory;
import org.mule.devkit._3._9._5.internal.metadata.fixes.STUDIO7157;
import org.mule.devkit.processor.DevkitBasedMessageProcessor;
import org.mule.modules.salesforce.ExceptionDecorator;
import org.mule.modules.salesforce.SalesforceConnector;
import org.mule.modules.salesforce.exception.SalesforceSessionExpiredException;
import org.mule.modules.salesforce.exception.SalesforceSocketConnectionException;
import org.mule.security.oauth.callback.ProcessCallback;

/**
 * MessageProcessor that calls {@link SalesforceConnector#abortJob} with the given job id
 * and sets the returned {@link JobInfo} as the message payload.
 */
public class AbortJobMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Raw value given through setJobId. It may be a literal or an expression, and it is only
     * resolved against an event inside doProcess.
     */
    protected Object jobId;
    /**
     * Never assigned. It is read by reflection only for its declared type, String, which is the
     * target type evaluateAndTransform converts the job id to.
     */
    protected String _jobIdType;

    public AbortJobMessageProcessor(String operationName) {
        super(operationName);
    }

    public void initialise()
        throws InitialisationException
    {
    }

    public void start()
        throws MuleException
    {
        super.start();
    }

    public void stop()
        throws MuleException
    {
        super.stop();
    }

    public void dispose() {
        super.dispose();
    }

    public void setJobId(Object value) {
        this.jobId = value;
    }

    public MuleEvent doProcess(final MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // Looks up or creates the connector instance this processor works on; the null and
            // false arguments are passed to the base class as they are.
            moduleObject = findOrCreate(null, false, event);
            // Resolves jobId against the current event and converts it to String, so each message
            // can carry a different id. A conversion that yields something other than a String
            // fails on the cast.
            String _transformedJobId = ((String) evaluateAndTransform(getMuleContext(), event, AbortJobMessageProcessor.class.getDeclaredField("_jobIdType").getGenericType(), null, jobId));
            // The connector object must implement ProcessAdapter; the template it supplies wraps
            // the real call.
            ProcessTemplate<java.lang.Object, java.lang.Object> processTemplate = ((ProcessAdapter) moduleObject).getProcessTemplate();
            // Final copy, so the anonymous callback below can capture the converted id.
            final String _transformedJobId1 = _transformedJobId;
            Object resultPayload = processTemplate.execute(new ProcessCallback<java.lang.Object, java.lang.Object>() {


                // Exception types handed to the template as managed for this call: expired
                // sessions and broken socket connections.
                @SuppressWarnings({
                    "unchecked"
                })
                public List<Class<? extends Exception>> getManagedExceptions() {
                    return Arrays.asList(SalesforceSessionExpiredException.class, SalesforceSocketConnectionException.class);
                }

                // Marks the call as protected for the template.
                public boolean isProtected() {
                    return true;
                }

                public java.lang.Object process(java.lang.Object object)
                    throws Exception
                {
                    try {
                        // The template passes the connector in as object, and the cast assumes it
                        // is a SalesforceConnector.
                        return ((SalesforceConnector) object).abortJob(_transformedJobId1);
                    } catch (Exception e) {
                        // The decorator handles the exception first, then the same exception
                        // object is rethrown, so callers still see its original type.
                        ExceptionDecorator handler = new ExceptionDecorator();
                        handler.process(e);
                        throw e;
                    }
                }

            }
            , this, event);
            // The returned JobInfo replaces the payload of the incoming message, and the same
            // event is returned rather than a new one.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            // Rethrows unchanged; nothing is wrapped or logged here.
            throw (e);
        }
    }

    /**
     * Reports success with a null value, so no input payload structure is declared for this
     * operation.
     */
    public Result<MetaData> getInputMetaData() {
        return new DefaultResult(null, org.mule.common.Result.Status.SUCCESS);
    }

    /**
     * Ignores inputMetadata and describes JobInfo. The model is tagged with an OUTPUT_METADATA key
     * in the SObjectMetadataCategory category through the STUDIO7157 property.
     */
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(JobInfo.class);
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey("OUTPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload));
    }

    /**
     * Picks the model by how DataTypeFactory classifies the class: a POJO gets a model built from
     * the class itself, and any other type gets a simple model of its data type.
     */
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        } else {
            return new DefaultSimpleMetaDataModel(dataType);
        }
    }

    /**
     * Passes the lookup to the connector's own metadata support and never throws an Exception;
     * each failure becomes a FAILURE result.
     */
    public Result<MetaData> getGenericMetaData(MetaDataKey metaDataKey) {
        try {
            // No event exists here, so findOrCreate gets null. If the object returned is not
            // ConnectorMetaDataEnabled, the cast fails and the ClassCastException branch below
            // answers.
            ConnectorMetaDataEnabled connector = ((ConnectorMetaDataEnabled)(findOrCreate(null, false, null)));
            try {
                Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                // A failed lookup is passed back as it is, keeping the connector's own message.
                if ((Result.Status.FAILURE).equals(metadata.getStatus())) {
                    return metadata;
                }
                // A success status with a null value is reported as a failure instead of being
                // returned.
                if (metadata.get()!= null) {
                    return metadata;
                } else {
                    return new DefaultResult(null, Result.Status.FAILURE, "There was an error processing metadata at SalesforceConnector at abortJob retrieving was successful but result is null");
                }
            } catch (Exception e) {
                // Exceptions from getMetaData itself end here, so the outer handlers only see
                // errors from findOrCreate and the cast.
                return new DefaultResult(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
            }
        } catch (ClassCastException cast) {
            return new DefaultResult(null, Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector");
        } catch (ConfigurationException e) {
            return new DefaultResult(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        } catch (RegistrationException e) {
            return new DefaultResult(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        } catch (IllegalAccessException e) {
            return new DefaultResult(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        } catch (InstantiationException e) {
            return new DefaultResult(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        } catch (Exception e) {
            // Catch-all for anything else thrown by findOrCreate. ClassCastException is caught
            // earlier, so it keeps its own message.
            return new DefaultResult(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        }
    }

}
