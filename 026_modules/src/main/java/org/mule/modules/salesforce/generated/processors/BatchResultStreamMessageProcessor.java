/*
 * Runs the connector's batchResultStream operation as one flow step. It passes a BatchInfo and a
 * map of string headers, both resolved from configured values for each event. doProcess finds the
 * module object, converts both arguments, and gives the process template a callback that calls the
 * connector. The template's return value becomes the message payload. The metadata methods
 * describe the input as BatchInfo and the output as InputStream, and getGenericMetaData forwards a
 * key to the connector and turns each Exception into a FAILURE result.
 */
package org.mule.modules.salesforce.generated.processors;

import com.sforce.async.BatchInfo;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.RegistrationException;
import org.mule.common.DefaultResult;
import org.mule.common.FailureType;
import org.mule.common.Result;
import org.mule.common.metadata.ConnectorMetaDataEnabled;
import org.mule.common.metadata.DefaultMetaData;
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

@SuppressWarnings({"all","unchecked","unused"})
public class BatchResultStreamMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    // Holds whatever was configured, unconverted. Conversion happens per event in doProcess, so
    // one processor can give each message a different BatchInfo.
    protected Object batchInfo;
    protected BatchInfo _batchInfoType;
    protected Object headers;
    // Used only as a type holder. getGenericType on this field returns the parameterized
    // Map<String, String>, not the raw Map, so the key and value types reach evaluateAndTransform
    // along with the container type.
    protected Map<String, String> _headersType;

    public BatchResultStreamMessageProcessor(String operationName) {
        super(operationName);
    }

    // Intentionally empty. The lifecycle methods below only pass through to
    // DevkitBasedMessageProcessor.
    public void initialise()
        throws   InitialisationException
    {
    }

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

    public void setHeaders(Object value) {
        this.headers = value;
    }

    public void setBatchInfo(Object value) {
        this.batchInfo = value;
    }

    @Override
    public MuleEvent doProcess(final MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // Called with the event so the module object is found for this message. The same
            // object supplies the process template a few lines down.
            moduleObject = findOrCreate(null, false, event);
            final BatchInfo _transformedBatchInfo = ((BatchInfo) evaluateAndTransform(getMuleContext(), event, BatchResultStreamMessageProcessor.class.getDeclaredField("_batchInfoType").getGenericType(), null, batchInfo));
            // The headers are converted after batchInfo, and both conversions finish before the
            // connector is called. If either value cannot be converted or cast, the operation is
            // never run.
            final Map<String, String> _transformedHeaders = ((Map<String, String> ) evaluateAndTransform(getMuleContext(), event, BatchResultStreamMessageProcessor.class.getDeclaredField("_headersType").getGenericType(), null, headers));
            final ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object> ) moduleObject).getProcessTemplate();
            final Object resultPayload = processTemplate.execute(new ProcessCallback<Object,Object>(){


            	@SuppressWarnings("unchecked")
				public List<Class<? extends Exception>> getManagedExceptions() {
				    // These two exception classes go to the template as the managed exceptions of
				    // this call.
				    return ((List<Class<? extends Exception>> )(List) Arrays.asList(((Class[]) new Class<?>[]{SalesforceSessionExpiredException.class, SalesforceSocketConnectionException.class})));
				}

				@Override
				public boolean isProtected() {
				    // Always true for this operation.
				    return true;
				}

				@Override
				public Object process(Object object)
				    throws Exception
				{
				    try {
				        // The template's object is cast to SalesforceConnector, and both values
				        // converted earlier are captured by this callback as final locals.
				        return ((SalesforceConnector) object).batchResultStream(_transformedBatchInfo, _transformedHeaders);
				    } catch (Exception e) {
				        // ExceptionDecorator handles the exception first, and then the original
				        // exception is thrown again unchanged.
				        ExceptionDecorator handler = new ExceptionDecorator();
				        handler.process(e);
				        throw e;
				    }
				}

			}
            , this, event);
            // Whatever the connector call produced becomes the payload of the same event that came
            // in.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            // Rethrows unchanged, with no wrapping or logging.
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        final MetaDataModel metaDataPayload = this.getPojoOrSimpleModel(BatchInfo.class);
        final org.mule.common.metadata.DefaultMetaDataKey keyForStudio = new org.mule.common.metadata.DefaultMetaDataKey("INPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false,false));
        return (new DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload)));
    }

    public Result<MetaData> getOutputMetaData(final MetaData inputMetadata) {
        // The output is described as InputStream, which goes through the same POJO-or-simple
        // selection as BatchInfo does for the input.
        final MetaDataModel metaDataPayload = this.getPojoOrSimpleModel(InputStream.class);
        final org.mule.common.metadata.DefaultMetaDataKey keyForStudio = new org.mule.common.metadata.DefaultMetaDataKey("OUTPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false,false));
        return (new DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload)));
    }

    // This copy uses the same rule as the other processors. A POJO class gets a model of the
    // class; any other type gets a simple model of its data type.
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }

    public Result<MetaData> getGenericMetaData(final MetaDataKey metaDataKey) {
        try {
            // The event is null here because metadata is requested with no message in play.
            final ConnectorMetaDataEnabled connector = ((ConnectorMetaDataEnabled) findOrCreate(null, false, null));
            try {
                final Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                if (Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                }
                if (metadata.get()!= null) {
                    return metadata;
                }
                // A successful status with a null payload is still reported as a failure.
                return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error processing metadata at SalesforceConnector at batchResultStream retrieving was successful but result is null"));
            } catch (Exception e) {
                return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e));
            }
        } catch (ClassCastException _cce) {
            // Reached when the found object cannot be cast to ConnectorMetaDataEnabled.
            return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector"));
        } catch (ConfigurationException ce) {
            return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, ce.getMessage(), FailureType.UNSPECIFIED, ce));
        } catch (RegistrationException re) {
            return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, re.getMessage(), FailureType.UNSPECIFIED, re));
        } catch (IllegalAccessException iae) {
            return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, iae.getMessage(), FailureType.UNSPECIFIED, iae));
        } catch (InstantiationException ie) {
            return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, ie.getMessage(), FailureType.UNSPECIFIED, ie));
        } catch (Exception cause) {
            return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, cause.getMessage(), FailureType.UNSPECIFIED, cause));
        }
    }

}
