/*
 * Publishes a platform event message through the Salesforce connector and describes the
 * operation's input and output metadata. The setters store raw parameter values. doProcess
 * resolves those values against the current event, runs the connector call inside the module's
 * process template and writes the result into the message payload. getInputMetaData asks the
 * connector for metadata keyed by the event name, while getOutputMetaData builds a
 * list-of-SaveResult model locally. Both metadata methods need platformEventName to be set first,
 * and return a failure result otherwise.
 */
package org.mule.modules.salesforce.generated.processors;

import com.sforce.soap.partner.SaveResult;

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
import org.mule.common.metadata.DefaultListMetaDataModel;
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
import org.mule.common.metadata.key.property.TypeDescribingProperty;
import org.mule.devkit._3._9._5.internal.metadata.MetaDataGeneratorUtils;
import org.mule.devkit._3._9._5.internal.metadata.fixes.STUDIO7157;
import org.mule.devkit.processor.DevkitBasedMessageProcessor;
import org.mule.modules.salesforce.ExceptionDecorator;
import org.mule.modules.salesforce.SalesforceConnector;
import org.mule.modules.salesforce.api.SalesforceHeader;
import org.mule.modules.salesforce.exception.SalesforceSessionExpiredException;
import org.mule.modules.salesforce.exception.SalesforceSocketConnectionException;
import org.mule.security.oauth.callback.ProcessCallback;

/**
 * The purpose of this message processor is to invoke the methods that have been decorated with the @Processor annotation.
 * 
 */
public class PublishPlatformEventMessageMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{
    /**
     * Raw values as configured, which may still need evaluation against an event; each one is
     * paired with the underscore-prefixed field that follows it.
     */
    protected Object platformEventName;
    /**
     * Never assigned; doProcess looks these fields up by name with getDeclaredField and uses their
     * generic types as conversion targets, so renaming one makes processing fail with
     * NoSuchFieldException.
     */
    protected String _platformEventNameType;
    protected Object platformEventMessage;
    protected Map<String, Object> _platformEventMessageType;
    protected Object headers;
    protected Map<SalesforceHeader, Object> _headersType;

    public PublishPlatformEventMessageMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Nothing is prepared here because every parameter is resolved per event in doProcess.
     */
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

    public void setHeaders(Object value) {
        this.headers = value;
    }

    public void setPlatformEventName(Object value) {
        this.platformEventName = value;
    }

    public void setPlatformEventMessage(Object value) {
        this.platformEventMessage = value;
    }

    public MuleEvent doProcess(final MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // The module object found here is later cast to ProcessAdapter to obtain the process
            // template that runs the connector call.
            moduleObject = findOrCreate(null, false, event);

            String _transformedPlatformEventName;
            // The value is evaluated against this event and converted to String, the generic type
            // of _platformEventNameType; the two maps below follow the same pattern with their own
            // target types.
            _transformedPlatformEventName = ((String) evaluateAndTransform(getMuleContext(), event, PublishPlatformEventMessageMessageProcessor.class.getDeclaredField("_platformEventNameType").getGenericType(), null, this.platformEventName));
            Map<String, Object> _transformedPlatformEventMessage;
            _transformedPlatformEventMessage = ((Map) evaluateAndTransform(getMuleContext(), event, PublishPlatformEventMessageMessageProcessor.class.getDeclaredField("_platformEventMessageType").getGenericType(), null, this.platformEventMessage));
            Map<SalesforceHeader, Object> _transformedHeaders;
            _transformedHeaders = ((Map) evaluateAndTransform(getMuleContext(), event, PublishPlatformEventMessageMessageProcessor.class.getDeclaredField("_headersType").getGenericType(), null, this.headers));

            // The template receives the callback, this processor and the event, and hands the
            // module object to the callback's process method.
            ProcessTemplate<java.lang.Object, java.lang.Object> processTemplate = ((ProcessAdapter) moduleObject).getProcessTemplate();
            Object resultPayload = processTemplate.execute(new ProcessCallback<Object, Object>() {


                @SuppressWarnings("unchecked")
                public List<Class<? extends Exception>> getManagedExceptions() {
                    // These are the two exception types the callback declares to the template as
                    // managed.
                    return ((List) Arrays.asList(new Class[] {SalesforceSessionExpiredException.class, SalesforceSocketConnectionException.class}));
                }

                public boolean isProtected() {
                    return true;
                }

                public Object process(Object object)
                    throws Exception
                {
                    try {
                        // The template supplies the module object, which is cast to
                        // SalesforceConnector; the three converted parameters are captured by this
                        // anonymous class.
                        return ((SalesforceConnector) object).publishPlatformEventMessage(_transformedPlatformEventName, _transformedPlatformEventMessage, _transformedHeaders);
                    } catch (Exception e) {
                        // The exception goes to ExceptionDecorator first and is then rethrown as
                        // the same object, so callers still see the original exception.
                        ExceptionDecorator handler = new org.mule.modules.salesforce.ExceptionDecorator();
                        handler.process(e);
                        throw e;
                    }
                }
            }
            , this, event);
            // The connector's result replaces the payload of the incoming message, and that same
            // event instance is returned rather than a new one.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
    
            throw e;
        }
    }

    @Override
    public Result<MetaData> getInputMetaData() {
        // Without an event name there is no metadata key to look up, so a failure result is
        // returned instead of an exception.
        if (((platformEventName == null)||(platformEventName.toString() == null))) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE,"There was an error retrieving metadata from parameter: platformEventName at processor publishPlatformEventMessage at module SalesforceConnector");
        }        String key = platformEventName.toString();
        // The event name's text is the key; the category directs the lookup to platform event
        // metadata, and the INPUT property marks the request as input for
        // publishPlatformEventMessage.
        DefaultMetaDataKey metaDataKey = new DefaultMetaDataKey(key, null);
        metaDataKey.setCategory("PlatformEventMetadataCategory");
        metaDataKey.addProperty(new TypeDescribingProperty(TypeDescribingProperty.TypeScope.INPUT, "publishPlatformEventMessage"));
        Result<MetaData> genericMetaData = getGenericMetaData(metaDataKey);
        // A connector-side failure is passed back unchanged, with its message and cause.
        if (Result.Status.FAILURE.equals(genericMetaData.getStatus())) {
            return genericMetaData;
        }
        MetaDataModel modelPayload = genericMetaData.get().getPayload();
        DefaultMetaDataKey entityKey = new DefaultMetaDataKey(key, null);
        entityKey.setCategory("PlatformEventMetadataCategory");
        // The structure identifier is built from a second key with the same name and category but
        // without the type-describing property.
        modelPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(entityKey, false, false));
        MetaDataModel completeModel = modelPayload;
        // The properties attached to the model are carried over into the returned MetaData
        // alongside the connector's result.
        return new DefaultResult<MetaData>(MetaDataGeneratorUtils.extractPropertiesToMetaData(completeModel, genericMetaData.get()));
    }

    @Override
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        if (((platformEventName == null)||(platformEventName.toString() == null))) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE,"There was an error retrieving metadata from parameter: platformEventName at processor publishPlatformEventMessage at module SalesforceConnector");
        }
        // The output model comes from the SaveResult class alone, without contacting the
        // connector, and is wrapped in a list model on the return line.
        MetaDataModel modelPayload = (getPojoOrSimpleModel(SaveResult.class));
        // For an event named "Order_Event__e", the key is "Order_Event__e Result".
        String key = (String.valueOf(platformEventName.toString()+" Result"));
        DefaultMetaDataKey entityKey = new DefaultMetaDataKey(key, null);
        entityKey.setCategory("PlatformEventMetadataCategory");
        modelPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(entityKey, false, false));
        return new DefaultResult<MetaData>(new DefaultMetaData(new DefaultListMetaDataModel(modelPayload)));
    }

    /**
     * DataTypeFactory classifies the class; a POJO gets a bean-style model built from the class,
     * and any other data type gets a simple model of that type.
     */
    private MetaDataModel getPojoOrSimpleModel(Class input) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(input);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(input);
        }
        return new DefaultSimpleMetaDataModel(dataType);
    }

    /**
     * Every failure is turned into a FAILURE result instead of being thrown, so metadata callers
     * only need to check the status.
     */
    public Result<MetaData> getGenericMetaData(MetaDataKey metaDataKey) {
        try {
            // The lookup runs without an event. If the object found is not
            // ConnectorMetaDataEnabled, the cast throws ClassCastException, which is reported as a
            // missing connection manager.
            ConnectorMetaDataEnabled connector = ((ConnectorMetaDataEnabled) findOrCreate(null, false, null));
            try {
                Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                if (Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                }
                // A successful status with a null payload is still treated as a failure, so
                // callers never receive a successful result holding null.
                if ((metadata.get() != null)) {
                    return metadata;
                }
                return new DefaultResult<MetaData>(null, Result.Status.FAILURE,"There was an error processing metadata at SalesforceConnector at publishPlatformEventMessage retrieving was successful but result is null");
            } catch (Exception e) {
                return new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
            }
        } catch (ClassCastException cast) {
                return new DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector");
        } catch (ConfigurationException e) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        } catch (RegistrationException e) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        } catch (IllegalAccessException e) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        } catch (InstantiationException e) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        } catch (Exception e) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        }
    }

}
