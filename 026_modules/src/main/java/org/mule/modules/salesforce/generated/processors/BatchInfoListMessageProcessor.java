/*
 * Runs the connector's batch-list call for one job inside a Mule flow. doProcess resolves two
 * configured values per event, a job id as String and a content type as ContentType. It then runs
 * batchInfoList through the process template of the connector found for that event and puts the
 * returned BatchInfoList in the message payload. Tooling metadata declares no input, a
 * BatchInfoList model for output, and passes generic lookups to the connector, turning every
 * failure into a FAILURE result instead of an exception.
 */
package org.mule.modules.salesforce.generated.processors;

import com.sforce.async.BatchInfoList;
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
 * MessageProcessor that calls {@link SalesforceConnector#batchInfoList} with the given job id
 * and content type and sets the returned {@link BatchInfoList} as the message payload.
 */
public class BatchInfoListMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Unresolved job id as configured, either a literal or an expression. It is evaluated anew for
     * each event.
     */
    protected Object jobId;
    /**
     * Holds no value. Its declared type, String, is fetched by reflection and used as the
     * conversion target for jobId.
     */
    protected String _jobIdType;
    /**
     * Unresolved content type as configured, converted per event in doProcess.
     */
    protected Object contentType;
    /**
     * Only its declared type matters: ContentType is the target type when contentType is
     * converted.
     */
    protected ContentType _contentTypeType;

    public BatchInfoListMessageProcessor(String operationName) {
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

    public void setContentType(Object value) {
        this.contentType = value;
    }

    public MuleEvent doProcess(final MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // Finds or creates the connector instance; this object must implement ProcessAdapter
            // for the template lookup below.
            moduleObject = findOrCreate(null, false, event);
            // Evaluates jobId against this event and converts the result to String before the
            // connector is touched, so a bad id fails here.
            String _transformedJobId = ((String) evaluateAndTransform(getMuleContext(), event, BatchInfoListMessageProcessor.class.getDeclaredField("_jobIdType").getGenericType(), null, jobId));
            // Same resolution for the content type. For example, a configured text value goes
            // through the Mule transformers to reach a ContentType; if that fails, the call below
            // never runs.
            ContentType _transformedContentType = ((ContentType) evaluateAndTransform(getMuleContext(), event, BatchInfoListMessageProcessor.class.getDeclaredField("_contentTypeType").getGenericType(), null, contentType));
            ProcessTemplate<java.lang.Object, java.lang.Object> processTemplate = ((ProcessAdapter) moduleObject).getProcessTemplate();
            // The anonymous callback can only capture final locals, hence these copies of both
            // converted values.
            final String _transformedJobId1 = _transformedJobId;
            final ContentType _transformedContentType1 = _transformedContentType;
            Object resultPayload = processTemplate.execute(new ProcessCallback<java.lang.Object, java.lang.Object>() {


                // Lists the two exception types the template treats as managed for this call:
                // expired sessions and socket connection failures.
                @SuppressWarnings({
                    "unchecked"
                })
                public List<Class<? extends Exception>> getManagedExceptions() {
                    return Arrays.asList(SalesforceSessionExpiredException.class, SalesforceSocketConnectionException.class);
                }

                // Tells the template the call is protected.
                public boolean isProtected() {
                    return true;
                }

                public java.lang.Object process(java.lang.Object object)
                    throws Exception
                {
                    try {
                        // Both arguments are the values converted before the template ran. The
                        // object passed in is cast to SalesforceConnector.
                        return ((SalesforceConnector) object).batchInfoList(_transformedJobId1, _transformedContentType1);
                    } catch (Exception e) {
                        // Each failure goes through the decorator, then the original exception is
                        // rethrown, so its type reaches the template unchanged.
                        ExceptionDecorator handler = new ExceptionDecorator();
                        handler.process(e);
                        throw e;
                    }
                }

            }
            , this, event);
            // Overwrites the payload of the incoming message with the BatchInfoList and returns
            // the same event.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            // Passes every exception up unchanged.
            throw (e);
        }
    }

    /**
     * Success with a null value: no input payload structure is declared.
     */
    public Result<MetaData> getInputMetaData() {
        return new DefaultResult(null, org.mule.common.Result.Status.SUCCESS);
    }

    /**
     * Describes BatchInfoList regardless of inputMetadata, tagged with an OUTPUT_METADATA key in
     * the SObjectMetadataCategory category.
     */
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(BatchInfoList.class);
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey("OUTPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload));
    }

    /**
     * Returns a POJO model when DataTypeFactory classifies the class as POJO, and otherwise a
     * simple model of the reported data type.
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
     * Asks the connector for metadata by key. Every outcome is returned as a Result, so an
     * Exception never escapes to the caller.
     */
    public Result<MetaData> getGenericMetaData(MetaDataKey metaDataKey) {
        try {
            // Called without an event. A connector that is not ConnectorMetaDataEnabled makes the
            // cast throw, and the ClassCastException handler explains it.
            ConnectorMetaDataEnabled connector = ((ConnectorMetaDataEnabled)(findOrCreate(null, false, null)));
            try {
                Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                // A FAILURE from the connector is returned as it is, message included.
                if ((Result.Status.FAILURE).equals(metadata.getStatus())) {
                    return metadata;
                }
                // Only a success that carries a value is passed through; a null value is changed
                // into a FAILURE.
                if (metadata.get()!= null) {
                    return metadata;
                } else {
                    return new DefaultResult(null, Result.Status.FAILURE, "There was an error processing metadata at SalesforceConnector at batchInfoList retrieving was successful but result is null");
                }
            } catch (Exception e) {
                // Catches errors thrown by getMetaData, so the handlers below only deal with
                // findOrCreate and the cast.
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
            // Last handler for any other exception from findOrCreate; the more specific types
            // above take priority.
            return new DefaultResult(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        }
    }

}
