/*
 * Exposes the connector's abortJob call as a message processor and describes its metadata. For
 * each event, doProcess turns the stored jobId into a String and gets the module object. It then
 * runs abortJob inside a callback given to that object's process template, and the call's result
 * replaces the message payload. The metadata methods report no input and a JobInfo output, and
 * pass key-based lookups to the connector. Every metadata failure becomes a FAILURE result instead
 * of an exception.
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
import org.mule.common.FailureType;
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
import org.mule.devkit._3._8._1.internal.metadata.fixes.STUDIO7157;
import org.mule.devkit.processor.DevkitBasedMessageProcessor;
import org.mule.modules.salesforce.ExceptionDecorator;
import org.mule.modules.salesforce.SalesforceConnector;
import org.mule.modules.salesforce.exception.SalesforceSessionExpiredException;
import org.mule.security.oauth.callback.ProcessCallback;

public class AbortJobMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Raw job id as configured. It can be any object and is only resolved and converted when each
     * event is processed.
     */
    protected Object jobId;
    /**
     * Never assigned. It exists so doProcess can read its declared type (String) by reflection as
     * the target type for jobId. Renaming or removing it makes getDeclaredField throw
     * NoSuchFieldException on every event.
     */
    protected String _jobIdType;

    public AbortJobMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Nothing is prepared here; all work happens per event in doProcess.
     */
    public void initialise()
        throws InitialisationException
    {
    }

    /**
     * The lifecycle methods only delegate to the base class; this class holds no resources of its
     * own to start, stop or dispose.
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

    /**
     * Stores the value as is, without checks, so a bad value only shows up when an event is
     * processed.
     */
    public void setJobId(Object value) {
        this.jobId = value;
    }

    /**
     * This method is called every time that an event is sent to this message processor.
     * 
     * @param event The event received by this message processor.
     * @return The processed event.
     * @throws Exception in case of an exception thrown by the module.
     */
    public MuleEvent doProcess(MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // Gets the module object from the base class for this event. It must implement
            // ProcessAdapter, or the cast two lines below throws a ClassCastException out of
            // doProcess.
            moduleObject = findOrCreate(null, false, event);
            // Evaluates jobId against the event and converts it to the type read from _jobIdType.
            // The result is final so the anonymous callback can capture it.
            final String _transformedJobId = ((String) evaluateAndTransform(getMuleContext(), event, AbortJobMessageProcessor.class.getDeclaredField("_jobIdType").getGenericType(), null, jobId));
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter) moduleObject).getProcessTemplate();
            // The template runs the callback with this processor and the event; whatever it
            // returns becomes the new payload.
            final Object resultPayload = processTemplate.execute(new ProcessCallback<Object, Object>() {


                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    // Names SalesforceSessionExpiredException as the one exception type the
                    // template is told to manage for this call.
                    return Arrays.asList((Class[]) new Class[] {SalesforceSessionExpiredException.class});  
                }

                public boolean isProtected() {
                    return true;
                }

                @Override
                public Object process(Object object)
                    throws Exception
                {
                    try {
                        // The object handed in by the template is cast to SalesforceConnector, so
                        // it must be a connector instance.
                        return ((SalesforceConnector) object).abortJob(_transformedJobId);
                    } catch (Exception e) {
                        // A failure is passed to ExceptionDecorator and then the same exception
                        // object is rethrown, so a failed call never yields a payload.
                        ExceptionDecorator handler = new ExceptionDecorator();
                        handler.process(e);
                        throw e;
                    }
                }

            }
            , this, event);
            // The incoming event is changed in place and returned; no new event is created.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        // Reports success with no metadata, so no input payload is described for this operation.
        return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.SUCCESS);
    }

    public Result<MetaData > getOutputMetaData(MetaData inputMetadata) {
        // The output model is built from JobInfo and tagged with an OUTPUT_METADATA key in the
        // SObjectMetadataCategory category through the STUDIO7157 property helper.
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(JobInfo.class);
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey("OUTPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new org.mule.common.DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload));
    }

    /**
     * Chooses the model by how DataTypeFactory classifies the class. A POJO gets a model of the
     * class itself; any other type gets a simple model of its data type.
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
     * Never throws: every path returns a Result, and caught exceptions become FAILURE results
     * carrying the message and the cause.
     */
    public Result<MetaData> getGenericMetaData(MetaDataKey metaDataKey) {
        try {
            // No event exists during a metadata request, so null is passed. If the object found is
            // not ConnectorMetaDataEnabled, the cast fails and the ClassCastException branch
            // returns a fixed message.
            final ConnectorMetaDataEnabled connector = (ConnectorMetaDataEnabled)findOrCreate(null, false, null);
            try {
                final Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                // A FAILURE from the connector is returned unchanged. A SUCCESS whose get() is
                // null is turned into a FAILURE with a fixed message, so a SUCCESS seen by callers
                // always carries a MetaData.
                if (Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                } else {
                    if (null != metadata.get()) {
                        return metadata;
                    } else {
                        return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error processing metadata at SalesforceConnector at abortJob retrieving was successful but result is null");
                    }
                }
            } catch (Exception e) {
                // Exceptions from the connector's getMetaData call are caught here, before the
                // outer handlers, which only see errors from finding or casting the connector.
                return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
            }
        } catch (ClassCastException cast) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector");
        } catch (ConfigurationException e) {
            // These branches all build the same FAILURE result from the exception and differ only
            // in the type caught.
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        } catch (RegistrationException e) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        } catch (IllegalAccessException e) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        } catch (InstantiationException e) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        } catch (Exception e) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        }
    }

}
