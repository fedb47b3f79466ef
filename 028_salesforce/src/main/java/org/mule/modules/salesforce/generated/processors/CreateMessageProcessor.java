/*
 * Exposes the connector's create operation as a message processor; the operation takes an object
 * type name, a list of field maps and a map of headers. doProcess resolves all three against the
 * event into the types declared by the matching underscore-prefixed fields, runs the connector
 * call inside the module's process template and stores the result as the payload. Input metadata
 * is fetched from the connector by the configured type and wrapped as a list. Output metadata is a
 * list of SaveResult models labelled with the type. Both metadata methods return FAILURE when no
 * type is set.
 */
package org.mule.modules.salesforce.generated.processors;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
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
import org.mule.security.oauth.callback.ProcessCallback;

public class CreateMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Raw value from setType. doProcess evaluates it per event, while the metadata methods use its
     * toString() unevaluated.
     */
    protected Object type;
    /**
     * Never assigned. Only its declared type is read, by the name "_typeType", to make
     * evaluateAndTransform yield a String.
     */
    protected String _typeType;
    protected Object objects;
    /**
     * Its full parameterised type is passed to evaluateAndTransform through getGenericType, not
     * just the List class.
     */
    protected List<Map<String, Object>> _objectsType;
    /**
     * Raw value from setHeaders, evaluated per event in doProcess like the other arguments.
     */
    protected Object headers;
    /**
     * Read only for its declared type, which makes the headers argument a map keyed by
     * SalesforceHeader.
     */
    protected Map<SalesforceHeader, Object> _headersType;

    public CreateMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Does nothing. Configured values are not checked until doProcess or the metadata methods use
     * them.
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

    public void setHeaders(Object value) {
        this.headers = value;
    }

    public void setType(Object value) {
        this.type = value;
    }

    public void setObjects(Object value) {
        this.objects = value;
    }

    /**
     * Handles one event. It looks up the module, resolves type, objects and headers, runs create
     * through the template and returns the same event with the result as its payload.
     */
    public MuleEvent doProcess(MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // The module object must be a ProcessAdapter for the template cast below.
            moduleObject = findOrCreate(null, false, event);
            // All three arguments are resolved before execute, so an evaluation error stops the
            // call before the connector is reached. The final locals can be captured by the
            // callback.
            final String _transformedType = ((String) evaluateAndTransform(getMuleContext(), event, CreateMessageProcessor.class.getDeclaredField("_typeType").getGenericType(), null, this.type));
            final List<Map<String, Object>> _transformedObjects = ((List<Map<String, Object>> ) evaluateAndTransform(getMuleContext(), event, CreateMessageProcessor.class.getDeclaredField("_objectsType").getGenericType(), null, this.objects));
            // Headers are resolved the same way as the other two arguments, through the reflected
            // type of _headersType.
            final Map<SalesforceHeader, Object> _transformedHeaders = ((Map<SalesforceHeader, Object> ) evaluateAndTransform(getMuleContext(), event, CreateMessageProcessor.class.getDeclaredField("_headersType").getGenericType(), null, this.headers));
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object> ) moduleObject).getProcessTemplate();
            Object resultPayload = processTemplate.execute(new ProcessCallback<Object,Object>() {


                // Names SalesforceSessionExpiredException as the only exception type handed to the
                // template for this call.
                public List<Class<? extends Exception>> getManagedExceptions() {
                    return Arrays.asList(new Class[] {SalesforceSessionExpiredException.class });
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
                        // The template's argument is cast to SalesforceConnector. A
                        // ClassCastException from any other object is caught, decorated and
                        // rethrown like any other failure.
                        return ((SalesforceConnector) object).create(_transformedType, _transformedObjects, _transformedHeaders);
                    } catch (Exception e) {
                        // The decorator runs on every failure, and afterwards the original
                        // exception is rethrown so the template and caller still see it.
                        ExceptionDecorator handler = new ExceptionDecorator();
                        handler.process(e);
                        throw e;
                    }
                }

            }, this, event);
            // The incoming event is changed in place and returned, and no copy is made.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            // Failures from the lookup, the evaluation or the call pass through unchanged.
            throw e;
        }
    }

    @Override
    public Result<MetaData> getInputMetaData() {
        // Both checks guard the type.toString() calls below. For example, type "Contact" gives the
        // lookup key "Contact".
        if ((type == null)||(type.toString() == null)) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error retrieving metadata from parameter: type at processor create at module SalesforceConnector");
        }
        DefaultMetaDataKey metaDataKey = new DefaultMetaDataKey(type.toString(), null);
        metaDataKey.setCategory("SObjectMetadataCategory");
        // Tags the key with INPUT scope and the operation name create before the connector lookup.
        metaDataKey.addProperty(new TypeDescribingProperty(TypeDescribingProperty.TypeScope.INPUT, "create"));
        Result<MetaData> genericMetaData = getGenericMetaData(metaDataKey);
        // A FAILURE from the lookup is passed straight back to the caller.
        if (Result.Status.FAILURE.equals(genericMetaData.getStatus())) {
            return genericMetaData;
        }
        // get() cannot be null here, because getGenericMetaData reports a successful null value as
        // FAILURE.
        MetaDataModel metaDataPayload = genericMetaData.get().getPayload();
        // A separate key with the same type name labels the model through the STUDIO7157 property.
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey(type.toString(), null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        // Wrapped as a list because the objects argument is a list of records of the type.
        MetaDataModel wrappedMetaDataModel = new DefaultListMetaDataModel(metaDataPayload);
        return new org.mule.common.DefaultResult<MetaData>(MetaDataGeneratorUtils.extractPropertiesToMetaData(wrappedMetaDataModel, genericMetaData.get()));
    }

    @Override
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        // Needed because the output label below is built from type.toString().
        if ((type == null)||(type.toString() == null)) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error retrieving metadata from parameter: type at processor create at module SalesforceConnector");
        }
        // Output is one SaveResult model per record, wrapped as a list in the return. Type
        // "Contact" gives the label "Contact Result". The inputMetadata argument is ignored.
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(com.sforce.soap.partner.SaveResult.class);
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey((type.toString()+" Result"), null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new org.mule.common.DefaultResult<MetaData>(new DefaultMetaData(new DefaultListMetaDataModel(metaDataPayload)));
    }

    /**
     * Returns a class-based model when the factory reports POJO, and otherwise a simple model of
     * the reported data type.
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
     * Looks up connector metadata for a key. For any Exception it returns a FAILURE result instead
     * of throwing, keeping the exception where one was caught.
     */
    public Result<MetaData> getGenericMetaData(MetaDataKey metaDataKey) {
        try {
            // Called with a null event, so the lookup is not tied to any message. A module that is
            // not ConnectorMetaDataEnabled fails this cast.
            final ConnectorMetaDataEnabled connector = ((ConnectorMetaDataEnabled) findOrCreate(null, false, null));
            try {
                Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                if (Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                }
                // A success without a value becomes FAILURE, so callers can rely on get() being
                // non-null for any non-failure result.
                if (metadata.get()!= null) {
                    return metadata;
                }
                else {
                    return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error processing metadata at SalesforceConnector at create retrieving was successful but result is null");
                }
            }
            catch (Exception e) {
                // Catches failures raised by getMetaData itself, including unchecked ones, and
                // keeps their message and cause.
                return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
            }
        } catch (java.lang.ClassCastException cast) {
            // Reached only from the lookup and cast, because the inner handler catches exceptions
            // thrown by getMetaData first.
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
