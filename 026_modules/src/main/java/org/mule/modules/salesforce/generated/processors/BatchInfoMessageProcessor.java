/*
 * Runs the connector's batch-status call inside a Mule flow. Per event, doProcess resolves a
 * configured BatchInfo and a content type and then calls batchInfo through the process template of
 * the connector it finds. The BatchInfo it gets back becomes the message payload. Unlike the
 * job-level processors, this one declares BatchInfo on both sides for tooling, as input metadata
 * and as output metadata. Generic metadata comes from the connector, and the code reports a
 * missing connection, a null value or any exception as a FAILURE result.
 */
package org.mule.modules.salesforce.generated.processors;

import com.sforce.async.BatchInfo;
import com.sforce.async.ContentType;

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
 * MessageProcessor that calls {@link SalesforceConnector#batchInfo} with the given
 * {@link BatchInfo} and content type and sets the returned {@link BatchInfo} as the message payload.
 */
public class BatchInfoMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Unresolved batch argument as configured. Because it is typed Object, it can be an expression
     * that produces a BatchInfo when evaluated against the event.
     */
    protected Object batchInfo;
    /**
     * Never set. Reflection reads its declared type, BatchInfo, to tell evaluateAndTransform what
     * to convert batchInfo into.
     */
    protected BatchInfo _batchInfoType;
    /**
     * Unresolved content type, evaluated for each event.
     */
    protected Object contentType;
    /**
     * Its declared type, ContentType, is the conversion target for contentType.
     */
    protected ContentType _contentTypeType;

    public BatchInfoMessageProcessor(String operationName) {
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

    public void setBatchInfo(Object value) {
        this.batchInfo = value;
    }

    public void setContentType(Object value) {
        this.contentType = value;
    }

    public MuleEvent doProcess(final MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // Finds or creates the connector object for this event; it must implement
            // ProcessAdapter for the cast further down.
            moduleObject = findOrCreate(null, false, event);
            // Evaluates batchInfo against the event and converts it to BatchInfo. For example, an
            // expression that points at a BatchInfo in the message gives that object; a result
            // that cannot become BatchInfo fails here.
            BatchInfo _transformedBatchInfo = ((BatchInfo) evaluateAndTransform(getMuleContext(), event, BatchInfoMessageProcessor.class.getDeclaredField("_batchInfoType").getGenericType(), null, batchInfo));
            // The content type is converted the same way, and both conversions finish before the
            // template starts.
            ContentType _transformedContentType = ((ContentType) evaluateAndTransform(getMuleContext(), event, BatchInfoMessageProcessor.class.getDeclaredField("_contentTypeType").getGenericType(), null, contentType));
            // The template supplied by the connector runs the call below.
            ProcessTemplate<java.lang.Object, java.lang.Object> processTemplate = ((ProcessAdapter) moduleObject).getProcessTemplate();
            // Final copies, as the anonymous callback can only capture final locals.
            final BatchInfo _transformedBatchInfo1 = _transformedBatchInfo;
            final ContentType _transformedContentType1 = _transformedContentType;
            Object resultPayload = processTemplate.execute(new ProcessCallback<java.lang.Object, java.lang.Object>() {


                // Exception types the template treats as managed for this call: an expired session
                // and a broken socket connection.
                @SuppressWarnings({
                    "unchecked"
                })
                public List<Class<? extends Exception>> getManagedExceptions() {
                    return Arrays.asList(SalesforceSessionExpiredException.class, SalesforceSocketConnectionException.class);
                }

                // Declares the call protected for the template.
                public boolean isProtected() {
                    return true;
                }

                public java.lang.Object process(java.lang.Object object)
                    throws Exception
                {
                    try {
                        // Passes the converted BatchInfo and ContentType to the connector the
                        // template supplied, cast to SalesforceConnector.
                        return ((SalesforceConnector) object).batchInfo(_transformedBatchInfo1, _transformedContentType1);
                    } catch (Exception e) {
                        // Any exception is first handed to the decorator, then the original object
                        // is rethrown, so its type is kept.
                        ExceptionDecorator handler = new ExceptionDecorator();
                        handler.process(e);
                        throw e;
                    }
                }

            }
            , this, event);
            // The returned BatchInfo replaces the payload of the incoming message, and the same
            // event goes back to the flow.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            // Rethrows without wrapping.
            throw (e);
        }
    }

    /**
     * Declares the input as a BatchInfo model under an INPUT_METADATA key in the
     * SObjectMetadataCategory category, the same model the output method builds.
     */
    public Result<MetaData> getInputMetaData() {
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(BatchInfo.class);
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey("INPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload));
    }

    /**
     * Ignores inputMetadata and describes the result as BatchInfo under an OUTPUT_METADATA key.
     */
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(BatchInfo.class);
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey("OUTPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload));
    }

    /**
     * POJO classes get a model built from the class, and other types get a simple model of
     * whatever DataType the factory reports.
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
     * Lets the connector answer metadata lookups by key. Every path returns a Result, so callers
     * never get an Exception from here.
     */
    public Result<MetaData> getGenericMetaData(MetaDataKey metaDataKey) {
        try {
            // With no event available, findOrCreate gets null. If the object returned lacks
            // ConnectorMetaDataEnabled, the ClassCastException branch gives its own message.
            ConnectorMetaDataEnabled connector = ((ConnectorMetaDataEnabled)(findOrCreate(null, false, null)));
            try {
                Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                // The connector's FAILURE result goes back unchanged.
                if ((Result.Status.FAILURE).equals(metadata.getStatus())) {
                    return metadata;
                }
                // A success without a value is reported as FAILURE, so callers receive a non-null
                // value only with a success status.
                if (metadata.get()!= null) {
                    return metadata;
                } else {
                    return new DefaultResult(null, Result.Status.FAILURE, "There was an error processing metadata at SalesforceConnector at batchInfo retrieving was successful but result is null");
                }
            } catch (Exception e) {
                // Errors from getMetaData stop here, so the outer catches only cover findOrCreate
                // and the cast.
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
            // Final catch for any other exception from findOrCreate; the specific types above are
            // matched first.
            return new DefaultResult(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        }
    }

}
