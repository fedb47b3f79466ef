/*
 * Runs the connector's changeOwnPassword operation as one flow step. Two string arguments, the old
 * and new password, are resolved from configured values for each event. doProcess finds the module
 * object, converts both values to String, and passes a callback to the process template that calls
 * the connector. The template's return value replaces the message payload. The input metadata has
 * no model, the output metadata models ChangeOwnPasswordResult, and getGenericMetaData turns each
 * Exception into a FAILURE result.
 */
package org.mule.modules.salesforce.generated.processors;

import com.sforce.soap.partner.ChangeOwnPasswordResult;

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
public class ChangeOwnPasswordMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    protected Object oldPassword;
    // Reflection reads this field's declared type, String, as the conversion target for
    // oldPassword. The field is never assigned, but its name must match the getDeclaredField
    // lookup in doProcess.
    protected String _oldPasswordType;
    protected Object newPassword;
    protected String _newPasswordType;

    public ChangeOwnPasswordMessageProcessor(String operationName) {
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

    // Stores the raw value only. It is evaluated against each event in doProcess, not here.
    public void setOldPassword(Object value) {
        this.oldPassword = value;
    }

    public void setNewPassword(Object value) {
        this.newPassword = value;
    }

    @Override
    public MuleEvent doProcess(final MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            moduleObject = findOrCreate(null, false, event);
            // Converts oldPassword to String before newPassword. A failure in either conversion
            // stops processing before the connector is called.
            final String _transformedOldPassword = ((String) evaluateAndTransform(getMuleContext(), event, ChangeOwnPasswordMessageProcessor.class.getDeclaredField("_oldPasswordType").getGenericType(), null, oldPassword));
            // Same steps for the new value, with _newPasswordType as the target type.
            final String _transformedNewPassword = ((String) evaluateAndTransform(getMuleContext(), event, ChangeOwnPasswordMessageProcessor.class.getDeclaredField("_newPasswordType").getGenericType(), null, newPassword));
            final ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object> ) moduleObject).getProcessTemplate();
            final Object resultPayload = processTemplate.execute(new ProcessCallback<Object,Object>(){


            	@SuppressWarnings("unchecked")
				public List<Class<? extends Exception>> getManagedExceptions() {
				    // The two managed exception types given to the template for this call.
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
				        // Calls the connector with the old value first and the new value second,
				        // matching changeOwnPassword's parameter order.
				        return ((SalesforceConnector) object).changeOwnPassword(_transformedOldPassword, _transformedNewPassword);
				    } catch (Exception e) {
				        // The exception is passed through ExceptionDecorator and then thrown again
				        // as the same object.
				        ExceptionDecorator handler = new ExceptionDecorator();
				        handler.process(e);
				        throw e;
				    }
				}

			}
            , this, event);
            // The result replaces the incoming payload, so the converted argument values are not
            // put back on the message.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        }
    }

    public Result<MetaData> getInputMetaData() {
        // Returns SUCCESS with no metadata at all, unlike the other operations, which model their
        // input type.
        return (new DefaultResult<MetaData>(null, Result.Status.SUCCESS));
    }

    public Result<MetaData> getOutputMetaData(final MetaData inputMetadata) {
        // The output is modeled from ChangeOwnPasswordResult through the same POJO-or-simple
        // selection.
        final MetaDataModel metaDataPayload = this.getPojoOrSimpleModel(ChangeOwnPasswordResult.class);
        // The key has only an id and a category, and is attached to the model through STUDIO7157
        // with both flags false.
        final org.mule.common.metadata.DefaultMetaDataKey keyForStudio = new org.mule.common.metadata.DefaultMetaDataKey("OUTPUT_METADATA", null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false,false));
        return (new DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload)));
    }

    // A class DataTypeFactory classifies as POJO gets a model of the class; any other type gets a
    // simple model of its data type.
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }

    public Result<MetaData> getGenericMetaData(final MetaDataKey metaDataKey) {
        try {
            // The event is null because metadata lookup runs without a message.
            final ConnectorMetaDataEnabled connector = ((ConnectorMetaDataEnabled) findOrCreate(null, false, null));
            try {
                final Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                // A FAILURE from the connector goes back as-is, and a success with a null payload
                // becomes a FAILURE below.
                if (Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                }
                if (metadata.get()!= null) {
                    return metadata;
                }
                return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error processing metadata at SalesforceConnector at changeOwnPassword retrieving was successful but result is null"));
            } catch (Exception e) {
                return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e));
            }
        } catch (ClassCastException _cce) {
            // Covers a found object that is not ConnectorMetaDataEnabled. It gives a fixed message
            // and no cause.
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
            // The final branch catches any other Exception, so each Exception reaches the caller
            // as a FAILURE that carries its message and the exception itself.
            return (new DefaultResult<MetaData>(null, Result.Status.FAILURE, cause.getMessage(), FailureType.UNSPECIFIED, cause));
        }
    }

}
