/*
 * Runs the connector's upsertBulk call for one Mule event and describes that call's input and
 * output for design-time metadata. doProcess resolves the raw type, externalIdFieldName and
 * objects values against the event into two Strings and a list of field maps. It then runs
 * upsertBulk through the connector's ProcessTemplate and stores the returned value as the message
 * payload. Input metadata is the connector's model for the type, tagged for upsertBulk and wrapped
 * in a list; output metadata is a BatchInfo model. getGenericMetaData reports every failure on the
 * input path as a FAILURE Result rather than an exception.
 */
package org.mule.modules.salesforce.generated.processors;

import com.sforce.async.BatchInfo;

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
import org.mule.modules.salesforce.exception.SalesforceSessionExpiredException;
import org.mule.security.oauth.callback.ProcessCallback;

public class UpsertBulkMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    // the _xxxType fields only carry the target generic type, read by reflection in doProcess
    protected Object type;
    /**
     * The names of these typed fields appear as string literals in doProcess, so a rename must
     * also change the literal, or getDeclaredField throws NoSuchFieldException at processing time.
     */
    protected String _typeType;
    /**
     * type, externalIdFieldName and objects keep the values as configured; the conversion into
     * typed values is redone for every event in doProcess.
     */
    protected Object externalIdFieldName;
    protected String _externalIdFieldNameType;
    protected Object objects;
    protected List<Map<String, Object>> _objectsType;

    public UpsertBulkMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Empty, so nothing is validated at initialisation; a bad or absent value is only noticed by
     * doProcess or the metadata methods.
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
     * Stores the value unconverted; it is only resolved against an event later.
     */
    public void setExternalIdFieldName(Object externalIdFieldName) {
        this.externalIdFieldName = externalIdFieldName;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public void setObjects(Object objects) {
        this.objects = objects;
    }

    public MuleEvent doProcess(MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // The connector object found here must be a ProcessAdapter, because its template is
            // fetched by a cast below.
            moduleObject = findOrCreate(null, false, event);
            // Both type and externalIdFieldName target the generic type String of their _xxxType
            // fields, so each is evaluated against the event and cast to String.
            java.lang.String _transformedType = ((String) evaluateAndTransform(getMuleContext(), event, UpsertBulkMessageProcessor.class.getDeclaredField("_typeType").getGenericType(), null, type));
            java.lang.String _transformedExternalIdFieldName = ((String) evaluateAndTransform(getMuleContext(), event, UpsertBulkMessageProcessor.class.getDeclaredField("_externalIdFieldNameType").getGenericType(), null, externalIdFieldName));
            // objects is converted to List<Map<String, Object>>, a list whose elements are field
            // maps, matching _objectsType.
            java.util.List<java.util.Map<java.lang.String, java.lang.Object>> _transformedObjects = ((List<Map<String, Object>> ) evaluateAndTransform(getMuleContext(), event, UpsertBulkMessageProcessor.class.getDeclaredField("_objectsType").getGenericType(), null, objects));
            ProcessTemplate<java.lang.Object, java.lang.Object> processTemplate = (((ProcessAdapter) moduleObject).getProcessTemplate());
            // The callback, this processor and the event go to the template; the object handed to
            // process is cast to SalesforceConnector for the upsertBulk call.
            java.lang.Object resultPayload = processTemplate.execute(new ProcessCallback<java.lang.Object, java.lang.Object>() {


                public List<Class<? extends Exception>> getManagedExceptions() {
                    // SalesforceSessionExpiredException is the only managed exception; the array
                    // cast is unchecked but holds for that single element.
                    return Arrays.asList(((Class<? extends Exception> []) new Class<?>[] {SalesforceSessionExpiredException.class }));
                }

                public boolean isProtected() {
                    // Always reports the call as protected; the ProcessTemplate implementation
                    // decides what that flag and the managed list change.
                    return true;
                }

                public java.lang.Object process(Object object)
                    throws Exception
                {
                    try {
                        // The three resolved locals are captured by the anonymous class; each is
                        // assigned once, which allows the capture.
                        return ((SalesforceConnector) object).upsertBulk(_transformedType, _transformedExternalIdFieldName, _transformedObjects);
                    } catch (Exception e) {
                        // Any exception is passed to a new ExceptionDecorator and then rethrown
                        // unchanged, so its type reaches the template and the caller.
                        ExceptionDecorator handler = new ExceptionDecorator();
                        handler.process(e);
                        throw e;
                    }
                }

            }
            , this, event);
            // Whatever upsertBulk returns becomes the payload, and the incoming event object
            // itself is returned.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (java.lang.Exception e) {
            throw e;
        }
    }

    public Result<org.mule.common.metadata.MetaData> getInputMetaData() {
        // validate if we have to generate inputMetadata
        if ((type == null)||(type.toString() == null)) {
            return new DefaultResult(null, Result.Status.FAILURE, ((("There was an error retrieving metadata from parameter: type "+"at processor ")+ "upsertBulk")+" at module ")+"SalesforceConnector");
        // generate inputMetadata
        } else {
            // type+"" uses the raw value's toString, so the key is the configured text, not a
            // value resolved per event.
            DefaultMetaDataKey metaDataKey = new DefaultMetaDataKey((type+""), null);
            metaDataKey.setCategory("SObjectMetadataCategory");
            // Marks the key as an INPUT description for the operation named upsertBulk before the
            // connector is asked for it.
            metaDataKey.addProperty(new TypeDescribingProperty(TypeDescribingProperty.TypeScope.INPUT, "upsertBulk"));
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
                // wrap metadata in a list
                MetaDataModel wrappedMetaDataModel = new DefaultListMetaDataModel(metaDataPayload);
                return new DefaultResult(MetaDataGeneratorUtils.extractPropertiesToMetaData(wrappedMetaDataModel, genericMetaData.get()));
            }
        }
    }

    /**
     * inputMetadata is not read; the output is always modelled on BatchInfo, keyed by type plus "
     * Result", so a type of Contact gives "Contact Result".
     */
    public Result<org.mule.common.metadata.MetaData> getOutputMetaData(MetaData inputMetadata) {
        if ((type == null)||(type.toString() == null)) {
            return new DefaultResult(null, Result.Status.FAILURE, ((("There was an error retrieving metadata from parameter: type "+"at processor ")+ "upsertBulk")+" at module ")+"SalesforceConnector");
        }
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(BatchInfo.class);
        // add structure id
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey((type.toString()+" Result"), null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new DefaultResult(new DefaultMetaData(metaDataPayload));
    }

    /**
     * Picks the model by DataTypeFactory's classification: a POJO model built from the class, or
     * else a simple model of the data type.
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
            // A module object that is not ConnectorMetaDataEnabled throws ClassCastException here,
            // which becomes the FAILURE with the connection manager message.
            ConnectorMetaDataEnabled connector = ((ConnectorMetaDataEnabled)(moduleObject));
            try {
                Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                // A FAILURE or a non-null success is returned as is; only a success with null data
                // is turned into a FAILURE that names upsertBulk.
                if (Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                } else {
                    if (metadata.get()!= null) {
                        return metadata;
                    } else {
                        return new DefaultResult(null, Result.Status.FAILURE, (((((("There was an error processing metadata at SalesforceConnector"+" at ")+ "upsertBulk")+ " retrieving was successful but result is null")))));
                    }
                }
            } catch (Exception exception) {
                // Exceptions thrown by getMetaData are caught here; those from findOrCreate fall
                // to the outer catches, which keep the exception in the Result, except for
                // ClassCastException.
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
