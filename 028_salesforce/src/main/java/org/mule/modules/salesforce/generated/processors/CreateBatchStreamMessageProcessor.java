/*
 * Exposes the connector's createBatchStream operation as a message processor and describes its
 * input and output to tooling. At run time doProcess resolves the configured job info and stream
 * against the current event. It converts each to the type declared by a matching
 * underscore-prefixed field, runs the connector call through the module's process template and
 * puts the returned value in the message payload. The input and output metadata are fixed models
 * built from the JobInfo and BatchInfo classes. getGenericMetaData asks the connector for metadata
 * by key and turns failures into FAILURE results.
 */
package org.mule.modules.salesforce.generated.processors;

import java.util.List;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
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
import org.mule.security.oauth.callback.ProcessCallback;

public class CreateBatchStreamMessageProcessor extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Raw value given through setJobInfo. doProcess evaluates and converts it for each event and
     * leaves this field unchanged.
     */
    protected Object jobInfo;
    /**
     * Never assigned. doProcess reads only its declared type, by the literal name "_jobInfoType"
     * through reflection, to tell evaluateAndTransform to produce a JobInfo. Renaming the field
     * makes getDeclaredField throw NoSuchFieldException at run time.
     */
    protected com.sforce.async.JobInfo _jobInfoType;
    /**
     * Raw value given through setStream, resolved per event in doProcess like jobInfo.
     */
    protected Object stream;
    /**
     * Read only for its declared type, as with _jobInfoType, through the literal name
     * "_streamType".
     */
    protected java.io.InputStream _streamType;

    public CreateBatchStreamMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Does nothing. Values set through the setters are not checked until doProcess evaluates them.
     */
    public void initialise()
        throws InitialisationException
    {


    }

    /**
     * start, stop and dispose only delegate to the base class lifecycle.
     */
    @Override
    public void start()
        throws MuleException
    {
        super.start();
    }

    @Override
    public void stop()
        throws MuleException
    {
        super.stop();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    public void setStream(Object value) {
        this.stream = value;
    }

    public void setJobInfo(Object value) {
        this.jobInfo = value;
    }

    /**
     * Runs one createBatchStream call for the event and returns the same event object with its
     * payload replaced by the call's result. Both arguments are evaluated before the template
     * runs, so a bad job info or stream fails before any connector call.
     */
    public MuleEvent doProcess(MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // The module object must be a ProcessAdapter, because the cast below assumes it. A
            // null first argument and false are passed along with the event.
            moduleObject = findOrCreate(null, false, event);
            // The results are held in final locals so the anonymous callback below can capture
            // them.
            final com.sforce.async.JobInfo _transformedJobInfo = ((com.sforce.async.JobInfo) evaluateAndTransform(getMuleContext(), event, CreateBatchStreamMessageProcessor.class.getDeclaredField("_jobInfoType").getGenericType(), null, this.jobInfo));
            final java.io.InputStream _transformedStream = ((java.io.InputStream) evaluateAndTransform(getMuleContext(), event, CreateBatchStreamMessageProcessor.class.getDeclaredField("_streamType").getGenericType(), null, this.stream));
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object> ) moduleObject).getProcessTemplate();
            Object resultPayload = processTemplate.execute(new ProcessCallback<Object,Object>() {


                // Returns null and names no exception types for the template to manage. The create
                // and createBulk processors name SalesforceSessionExpiredException here instead.
                public List<Class<? extends Exception>> getManagedExceptions() {
                    return null;
                }

                public boolean isProtected() {
                    return true;
                }

                @Override
                @SuppressWarnings("unchecked")
                public Object process(Object object)
                    throws Exception
                {
                    try {
                        // The template's argument is cast to SalesforceConnector. Any other object
                        // gives a ClassCastException, which the catch below also handles.
                        return ((SalesforceConnector) object).createBatchStream(_transformedJobInfo, _transformedStream);
                    } catch (Exception e) {
                        // A new ExceptionDecorator processes each failure. The same exception
                        // object is then rethrown, so the template and the caller still receive
                        // it.
                        ExceptionDecorator handler = new ExceptionDecorator();
                        handler.process(e);
                        throw e;
                    }
                }

            }, this, event);
            // The event is changed in place, and the event returned is the same instance that was
            // passed in.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            // Exceptions from the lookup, the evaluation or the call reach the caller unchanged.
            throw e;
        }
    }

    /**
     * Input metadata is fixed and makes no call to the connector. It is a model of the JobInfo
     * class tagged with a key named INPUT_METADATA in the SObjectMetadataCategory.
     */
    @Override
    public Result<MetaData> getInputMetaData() {
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(com.sforce.async.JobInfo.class);
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey("INPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new org.mule.common.DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload));
    }

    /**
     * Mirrors getInputMetaData but models BatchInfo under the key OUTPUT_METADATA. The
     * inputMetadata argument is ignored.
     */
    @Override
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(com.sforce.async.BatchInfo.class);
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey("OUTPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new org.mule.common.DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload));
    }

    /**
     * Picks the model by the data type the factory reports for the class. A POJO gets a
     * class-based model, and any other data type gets a simple model of just that type.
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
     * Fetches metadata for a key from the connector. For any Exception it returns a FAILURE result
     * instead of throwing, and it attaches the exception where there is one.
     */
    public Result<MetaData> getGenericMetaData(MetaDataKey metaDataKey) {
        try {
            // The lookup is made with a null event, so it is not tied to any message. A module
            // that is not ConnectorMetaDataEnabled fails this cast and lands in the
            // ClassCastException branch below.
            final ConnectorMetaDataEnabled connector = ((ConnectorMetaDataEnabled) findOrCreate(null, false, null));
            try {
                Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                if (Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                }
                // A success with no value is turned into FAILURE, so every non-failure result this
                // method returns has a non-null get().
                if (metadata.get()!= null) {
                    return metadata;
                }
                else {
                    return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error processing metadata at SalesforceConnector at createBatchStream retrieving was successful but result is null");
                }
            }
            catch (Exception e) {
                return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
            }
        } catch (java.lang.ClassCastException cast) {
            // This branch covers only the lookup and cast above. A ClassCastException thrown
            // inside getMetaData is caught by the inner handler instead.
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector");
        } catch (org.mule.api.config.ConfigurationException e) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        } catch (org.mule.api.registry.RegistrationException e) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        } catch (java.lang.IllegalAccessException e) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        } catch (java.lang.InstantiationException e) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        } catch (Exception e) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
        }
    }

}
