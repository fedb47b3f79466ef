/*
 * Runs the connector's updateSingle call for one Mule event and describes that call's input and
 * output for design-time metadata. The setters store raw parameter values. doProcess resolves them
 * against the event into a String type, a field map and a SalesforceHeader map, runs updateSingle
 * through the connector's ProcessTemplate, and puts the returned value in the message payload.
 * getInputMetaData builds a key from the raw type value and asks the connector through
 * getGenericMetaData, which turns every failure into a FAILURE Result instead of throwing.
 * getOutputMetaData describes SaveResult under a key derived from the same type.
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
import org.mule.security.oauth.callback.ProcessCallback;

public class UpdateSingleMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    // the _xxxType fields only carry the target generic type, read by reflection in doProcess
    protected Object type;
    /**
     * doProcess looks up each of these field names as a string literal, so renaming a field
     * without changing its literal makes getDeclaredField throw NoSuchFieldException, which
     * doProcess passes on.
     */
    protected String _typeType;
    /**
     * type, object and headers hold the configured values before any evaluation; they are resolved
     * again on every event, so one processor instance can serve events that resolve them
     * differently.
     */
    protected Object object;
    protected Map<String, Object> _objectType;
    protected Object headers;
    protected Map<SalesforceHeader, Object> _headersType;

    public UpdateSingleMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Does nothing, so no parameter is checked here; a missing or malformed value only shows up
     * when doProcess or the metadata methods run.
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

    /**
     * Keeps the raw value with no conversion; evaluateAndTransform in doProcess does the
     * resolving.
     */
    public void setHeaders(Object headers) {
        this.headers = headers;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public MuleEvent doProcess(MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // Obtains the connector object for this event; it is later cast to ProcessAdapter to
            // get its template, so an object of another kind fails there with ClassCastException.
            moduleObject = findOrCreate(null, false, event);
            // Each parameter is evaluated against the event, converted to the generic type of its
            // _xxxType field and cast to it: String here, Map<String, Object> for object and
            // Map<SalesforceHeader, Object> for headers.
            java.lang.String _transformedType = ((String) evaluateAndTransform(getMuleContext(), event, UpdateSingleMessageProcessor.class.getDeclaredField("_typeType").getGenericType(), null, type));
            java.util.Map<java.lang.String, java.lang.Object> _transformedObject = ((Map<String, Object> ) evaluateAndTransform(getMuleContext(), event, UpdateSingleMessageProcessor.class.getDeclaredField("_objectType").getGenericType(), null, object));
            java.util.Map<org.mule.modules.salesforce.api.SalesforceHeader, java.lang.Object> _transformedHeaders = ((Map<SalesforceHeader, Object> ) evaluateAndTransform(getMuleContext(), event, UpdateSingleMessageProcessor.class.getDeclaredField("_headersType").getGenericType(), null, headers));
            ProcessTemplate<java.lang.Object, java.lang.Object> processTemplate = (((ProcessAdapter) moduleObject).getProcessTemplate());
            // The template receives the callback, this processor and the event, and the callback's
            // process method receives the object that the updateSingle call is made on.
            java.lang.Object resultPayload = processTemplate.execute(new ProcessCallback<java.lang.Object, java.lang.Object>() {


                public List<Class<? extends Exception>> getManagedExceptions() {
                    // Lists SalesforceSessionExpiredException as the single managed exception; the
                    // unchecked cast from Class<?>[] holds because that one element is an
                    // Exception subclass.
                    return Arrays.asList(((Class<? extends Exception> []) new Class<?>[] {SalesforceSessionExpiredException.class }));
                }

                public boolean isProtected() {
                    return true;
                }

                public java.lang.Object process(Object object)
                    throws Exception
                {
                    try {
                        // The three resolved values are assigned once and never changed, which
                        // lets the anonymous class capture them.
                        return ((SalesforceConnector) object).updateSingle(_transformedType, _transformedObject, _transformedHeaders);
                    } catch (Exception e) {
                        // ExceptionDecorator is given the exception first, then the same exception
                        // object is rethrown, so the caller still sees its original type.
                        ExceptionDecorator handler = new ExceptionDecorator();
                        handler.process(e);
                        throw e;
                    }
                }

            }
            , this, event);
            // The payload is replaced by updateSingle's return value, and the same event object is
            // returned, not a copy.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (java.lang.Exception e) {
            throw e;
        }
    }

    public Result<org.mule.common.metadata.MetaData> getInputMetaData() {
        // validate if we have to generate inputMetadata
        if ((type == null)||(type.toString() == null)) {
            return new DefaultResult(null, Result.Status.FAILURE, ((("There was an error retrieving metadata from parameter: type "+"at processor ")+ "updateSingle")+" at module ")+"SalesforceConnector");
        // generate inputMetadata
        } else {
            // The key name is type+"", the toString of the raw configured value, so an expression
            // that doProcess would evaluate is used here as its literal text.
            DefaultMetaDataKey metaDataKey = new DefaultMetaDataKey((type+""), null);
            metaDataKey.setCategory("SObjectMetadataCategory");
            // Tags the key as describing INPUT for the operation named updateSingle; how that tag
            // is used is up to the connector's getMetaData.
            metaDataKey.addProperty(new TypeDescribingProperty(TypeDescribingProperty.TypeScope.INPUT, "updateSingle"));
            Result<org.mule.common.metadata.MetaData> genericMetaData = getGenericMetaData(metaDataKey);
            // retrieve from generic metadata
            if (Result.Status.FAILURE.equals(genericMetaData.getStatus())) {
                return genericMetaData;
            } else {
                // add structure id
                MetaDataModel metaDataPayload = genericMetaData.get().getPayload();
                DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey((type+""), null);
                keyForStudio.setCategory("SObjectMetadataCategory");
                metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
                // wrappedMetaDataModel which contains the metaDataPayload
                MetaDataModel wrappedMetaDataModel = metaDataPayload;
                return new DefaultResult(MetaDataGeneratorUtils.extractPropertiesToMetaData(wrappedMetaDataModel, genericMetaData.get()));
            }
        }
    }

    /**
     * inputMetadata is ignored; the output is always modelled from SaveResult and only the key
     * name depends on type, so a type of Account gives the key "Account Result".
     */
    public Result<org.mule.common.metadata.MetaData> getOutputMetaData(MetaData inputMetadata) {
        if ((type == null)||(type.toString() == null)) {
            return new DefaultResult(null, Result.Status.FAILURE, ((("There was an error retrieving metadata from parameter: type "+"at processor ")+ "updateSingle")+" at module ")+"SalesforceConnector");
        }
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(SaveResult.class);
        // add structure id
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey((type.toString()+" Result"), null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new DefaultResult(new DefaultMetaData(metaDataPayload));
    }

    /**
     * DataTypeFactory classifies the class; a POJO gets a model built from the class itself, and
     * anything else gets a simple model of its data type.
     */
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        } else {
            return new DefaultSimpleMetaDataModel(dataType);
        }
    }

    public Result<org.mule.common.metadata.MetaData> getGenericMetaData(MetaDataKey metaDataKey) {
        try {
            // retrieve generic metadata from cloud connector
            Object moduleObject = findOrCreate(null, false, null);
            // If the object is not ConnectorMetaDataEnabled, this cast throws ClassCastException,
            // and the outer catch reports it with the connection manager message.
            ConnectorMetaDataEnabled connector = ((ConnectorMetaDataEnabled)(moduleObject));
            try {
                Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                // Three outcomes: a FAILURE from the connector is passed through, a success with
                // data is passed through, and a success with null data becomes a FAILURE that
                // names updateSingle.
                if (Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                } else {
                    if (metadata.get()!= null) {
                        return metadata;
                    } else {
                        return new DefaultResult(null, Result.Status.FAILURE, (((((("There was an error processing metadata at SalesforceConnector"+" at ")+ "updateSingle")+ " retrieving was successful but result is null")))));
                    }
                }
            } catch (Exception exception) {
                // This inner catch covers exceptions from getMetaData itself; the outer catches
                // cover findOrCreate and the cast, and all of them except ClassCastException keep
                // the exception and its message in the Result.
                return new DefaultResult(null, Result.Status.FAILURE, exception.getMessage(), FailureType.UNSPECIFIED, exception);
            }
        } catch (ClassCastException cast) {
            return new DefaultResult(null, Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector");
        } catch (ConfigurationException exception) {
            return new DefaultResult(null, Result.Status.FAILURE, exception.getMessage(), FailureType.UNSPECIFIED, exception);
        } catch (RegistrationException exception) {
            return new DefaultResult(null, Result.Status.FAILURE, exception.getMessage(), FailureType.UNSPECIFIED, exception);
        } catch (IllegalAccessException exception) {
            return new DefaultResult(null, Result.Status.FAILURE, exception.getMessage(), FailureType.UNSPECIFIED, exception);
        } catch (InstantiationException exception) {
            return new DefaultResult(null, Result.Status.FAILURE, exception.getMessage(), FailureType.UNSPECIFIED, exception);
        } catch (Exception exception) {
            return new DefaultResult(null, Result.Status.FAILURE, exception.getMessage(), FailureType.UNSPECIFIED, exception);
        }
    }

}
