/*
 * Runs the connector's batchResult operation as one step of a Mule flow and describes that step's
 * input and output types. doProcess finds the module object, resolves the configured batchInfo
 * value against the current event into a BatchInfo, and hands a callback to the module's process
 * template. The callback calls batchResult on the connector, and the value the template returns
 * replaces the message payload. getGenericMetaData asks the connector for metadata under a key and
 * reports every Exception as a FAILURE result instead of throwing it.
 */
package org.mule.modules.salesforce.generated.processors;

import com.sforce.async.BatchInfo;
import com.sforce.async.BatchResult;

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
public class BatchResultMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    protected Object batchInfo;
    // Never assigned or read as a value. doProcess reads this field's declared type by reflection
    // and uses it as the conversion target, so renaming the field makes getDeclaredField throw
    // NoSuchFieldException on every event.
    protected BatchInfo _batchInfoType;

    public BatchResultMessageProcessor(String operationName) {
        super(operationName);
    }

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

    public void setBatchInfo(Object value) {
        this.batchInfo = value;
    }

    @Override
    public MuleEvent doProcess(final MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(null, false, event);
            // The configured value is evaluated against this event and converted to the type taken
            // from _batchInfoType. A result that is not a BatchInfo fails at this cast with
            // ClassCastException, before the connector is reached.
            final BatchInfo _transformedBatchInfo = ((BatchInfo) evaluateAndTransform(getMuleContext(), event, BatchResultMessageProcessor.class.getDeclaredField("_batchInfoType").getGenericType(), null, batchInfo));
            // The module object found above must implement ProcessAdapter, or this cast throws
            // ClassCastException.
            final ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object> ) moduleObject).getProcessTemplate();
            final Object resultPayload = processTemplate.execute(new ProcessCallback<Object,Object>(){


            	@SuppressWarnings("unchecked")
				public List<Class<? extends Exception>> getManagedExceptions() {
				    // Hands the template the two Salesforce exception types this call treats as
				    // managed. The double cast is only there to fit the array into the generic
				    // list type.
				    return ((List<Class<? extends Exception>> )(List) Arrays.asList(((Class[]) new Class<?>[]{SalesforceSessionExpiredException.class, SalesforceSocketConnectionException.class})));
				}

				@Override
				public boolean isProtected() {
				    return true;
				}

				@Override
				public Object process(Object object)
				    throws Exception
				{
				    try {
				        return ((SalesforceConnector) object).batchResult(_transformedBatchInfo);
				    } catch (Exception e) {
				        // The exception goes through ExceptionDecorator first, and then the same
				        // exception object is rethrown, so callers see its original type with no
				        // wrapper.
				        ExceptionDecorator handler = new ExceptionDecorator();
				        handler.process(e);
				        throw e;
				    }
				}

			}
            , this, event);
            // The payload is replaced in place and the same event is returned, so later steps get
            // the operation's result rather than the incoming message.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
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
        final MetaDataModel metaDataPayload = this.getPojoOrSimpleModel(BatchResult.class);
        final org.mule.common.metadata.DefaultMetaDataKey keyForStudio = new org.mule.common.metadata.DefaultMetaDataKey("OUTPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false,false));
        return (new DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload)));
    }

    // DataTypeFactory decides the model. A class it classifies as POJO gets a model built from the
    // class itself; any other data type gets a simple model of just that type.
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }

    public Result<MetaData> getGenericMetaData(final MetaDataKey metaDataKey) {
        try {
            // If the found object does not implement ConnectorMetaDataEnabled, this cast fails,
            // and the ClassCastException branch below reports it with a fixed message.
            final ConnectorMetaDataEnabled connector = ((ConnectorMetaDataEnabled) findOrCreate(null, false, null));
            try {
                final Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                // A FAILURE from the connector is passed back unchanged. A success whose payload
                // is null is turned into a FAILURE two lines down.
                if (Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                }
                if (metadata.get()!= null) {
                    return metadata;
                }
                return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error processing metadata at SalesforceConnector at batchResult retrieving was successful but result is null"));
            } catch (Exception e) {
                return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e));
            }
        } catch (ClassCastException _cce) {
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
