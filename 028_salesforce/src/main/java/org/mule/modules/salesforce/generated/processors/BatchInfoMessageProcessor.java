/*
 * Exposes the connector's batchInfo call as a message processor and describes its metadata. For
 * each event, doProcess resolves the stored batchInfo value into a BatchInfo and gets the module
 * object. It then runs the connector call through that object's process template inside a
 * callback, and the result replaces the message payload. Both input and output metadata are
 * modelled on BatchInfo. Key-based metadata lookups go to the connector, and each failure comes
 * back as a FAILURE result, never as an exception.
 */
package org.mule.modules.salesforce.generated.processors;

import com.sforce.async.BatchInfo;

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

public class BatchInfoMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Configured argument, held as a plain Object. It may need evaluating against the event before
     * it is a BatchInfo, which doProcess does each time.
     */
    protected Object batchInfo;
    /**
     * Never assigned. Only its declared type, BatchInfo, is used: doProcess reads it by reflection
     * as the conversion target. If this field is renamed, getDeclaredField throws
     * NoSuchFieldException when an event arrives.
     */
    protected BatchInfo _batchInfoType;

    public BatchInfoMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * No set-up is needed; each event is handled from the current field values.
     */
    public void initialise()
        throws InitialisationException
    {
    }

    /**
     * Start, stop and dispose only forward to the base class, since this processor owns nothing
     * extra.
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
     * Keeps the value unchecked; conversion errors appear only in doProcess.
     */
    public void setBatchInfo(Object value) {
        this.batchInfo = value;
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
            // Gets the module object for this event from the base class. The cast to
            // ProcessAdapter below needs it to implement that interface, or a ClassCastException
            // leaves doProcess.
            moduleObject = findOrCreate(null, false, event);
            // Evaluates batchInfo in the context of the event and converts it to BatchInfo, the
            // type of _batchInfoType. It is kept final for capture by the callback.
            final BatchInfo _transformedBatchInfo = ((BatchInfo) evaluateAndTransform(getMuleContext(), event, BatchInfoMessageProcessor.class.getDeclaredField("_batchInfoType").getGenericType(), null, batchInfo));
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter) moduleObject).getProcessTemplate();
            // The template is given the callback, this processor and the event, and its return
            // value is used as the payload.
            final Object resultPayload = processTemplate.execute(new ProcessCallback<Object, Object>() {


                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    // SalesforceSessionExpiredException is the only exception type listed for the
                    // template to manage.
                    return Arrays.asList((Class[]) new Class[] {SalesforceSessionExpiredException.class});  
                }

                public boolean isProtected() {
                    // Tells the template this call is protected; any effect of that lies in the
                    // template.
                    return true;
                }

                @Override
                public Object process(Object object)
                    throws Exception
                {
                    try {
                        // Casts the template's object to SalesforceConnector and passes the
                        // converted BatchInfo to its batchInfo method.
                        return ((SalesforceConnector) object).batchInfo(_transformedBatchInfo);
                    } catch (Exception e) {
                        // The exception goes through ExceptionDecorator, and then that same
                        // exception is rethrown, so no payload is set on failure.
                        ExceptionDecorator handler = new ExceptionDecorator();
                        handler.process(e);
                        throw e;
                    }
                }

            }
            , this, event);
            // The result overwrites the payload of the event that came in, and that same event is
            // returned.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        // The input model is built from BatchInfo, with an INPUT_METADATA key in the
        // SObjectMetadataCategory category attached through the STUDIO7157 helper.
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(BatchInfo.class);
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey("INPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new org.mule.common.DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload));
    }

    public Result<MetaData > getOutputMetaData(MetaData inputMetadata) {
        // Output uses the same BatchInfo model as input, differing only in the OUTPUT_METADATA
        // key.
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(BatchInfo.class);
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey("OUTPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new org.mule.common.DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload));
    }

    /**
     * DataTypeFactory decides the model: a class it calls POJO is modelled by the class itself,
     * and every other data type by a simple model.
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
     * All outcomes are returned as a Result. Exceptions are caught and wrapped as FAILURE with
     * their message and cause, so callers never need a try block.
     */
    public Result<MetaData> getGenericMetaData(MetaDataKey metaDataKey) {
        try {
            // Called with a null event because metadata requests arrive without one. If the object
            // is not ConnectorMetaDataEnabled, the ClassCastException branch answers with a fixed
            // message.
            final ConnectorMetaDataEnabled connector = (ConnectorMetaDataEnabled)findOrCreate(null, false, null);
            try {
                final Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                // A FAILURE from the connector passes through as is. A SUCCESS whose get() is null
                // is swapped for a FAILURE, so a returned SUCCESS always has MetaData.
                if (Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                } else {
                    if (null != metadata.get()) {
                        return metadata;
                    } else {
                        return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error processing metadata at SalesforceConnector at batchInfo retrieving was successful but result is null");
                    }
                }
            } catch (Exception e) {
                // Catches errors raised by the connector's getMetaData call. The outer catches
                // cover only finding and casting the connector.
                return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
            }
        } catch (ClassCastException cast) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector");
        } catch (ConfigurationException e) {
            // Each of these branches wraps the exception in the same way; only the caught type
            // differs.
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
