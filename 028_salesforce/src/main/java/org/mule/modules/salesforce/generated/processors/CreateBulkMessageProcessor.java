/*
 * Exposes the connector's createBulk operation as a message processor with metadata for tooling;
 * the operation takes an object type name and a list of field maps. doProcess resolves both
 * arguments against the event into the types declared by the underscore-prefixed fields, runs the
 * connector call inside the module's process template and stores the result as the payload. Input
 * metadata is fetched from the connector through getGenericMetaData, keyed by the configured type,
 * then wrapped as a list. Output metadata is a BatchInfo model labelled with the type. Both
 * metadata methods return FAILURE when the type is missing.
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
import org.mule.modules.salesforce.exception.SalesforceSessionExpiredException;
import org.mule.security.oauth.callback.ProcessCallback;

public class CreateBulkMessageProcessor
    extends DevkitBasedMessageProcessor
    implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Raw value from setType. doProcess evaluates it per event, but the metadata methods use its
     * toString() directly, unevaluated.
     */
    protected Object type;
    /**
     * Never assigned. doProcess reads its generic type by the name "_typeType" so that
     * evaluateAndTransform yields a String, and renaming the field breaks that lookup at run time.
     */
    protected String _typeType;
    /**
     * Raw value from setObjects, evaluated per event in doProcess.
     */
    protected Object objects;
    /**
     * Only its declared type is used, read reflectively by name. getGenericType hands
     * evaluateAndTransform the full parameterised List<Map<String, Object>>, not the bare List
     * class.
     */
    protected List<Map<String, Object>> _objectsType;

    public CreateBulkMessageProcessor(String operationName) {
        super(operationName);
    }

    /**
     * Does nothing. Values set through setType and setObjects are not checked until doProcess or
     * the metadata methods use them.
     */
    public void initialise()
        throws InitialisationException
    {


    }

    /**
     * start, stop and dispose only delegate to the base class.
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

    public void setType(Object value) {
        this.type = value;
    }

    public void setObjects(Object value) {
        this.objects = value;
    }

    /**
     * Handles one event. It looks up the module, resolves type and objects, runs createBulk
     * through the template and returns the same event with the result as its payload.
     */
    public MuleEvent doProcess(MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // The module object must be a ProcessAdapter for the cast that fetches the template.
            moduleObject = findOrCreate(null, false, event);
            // Resolving here, before execute, makes evaluation errors surface before any connector
            // call. The final locals can then be captured by the callback.
            final String _transformedType = ((String) evaluateAndTransform(getMuleContext(), event, CreateBulkMessageProcessor.class.getDeclaredField("_typeType").getGenericType(), null, this.type));
            final List<Map<String, Object>> _transformedObjects = ((List<Map<String, Object>> ) evaluateAndTransform(getMuleContext(), event, CreateBulkMessageProcessor.class.getDeclaredField("_objectsType").getGenericType(), null, this.objects));
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object> ) moduleObject).getProcessTemplate();
            Object resultPayload = processTemplate.execute(new ProcessCallback<Object,Object>() {


                // Names SalesforceSessionExpiredException as the one exception type handed to the
                // template for this call. The batch stream processor passes null instead.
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
                        // The template's argument is cast to SalesforceConnector. Any other object
                        // gives a ClassCastException, which the catch below decorates and
                        // rethrows.
                        return ((SalesforceConnector) object).createBulk(_transformedType, _transformedObjects);
                    } catch (Exception e) {
                        // The decorator sees every failure first, and then the same exception
                        // object is rethrown.
                        ExceptionDecorator handler = new ExceptionDecorator();
                        handler.process(e);
                        throw e;
                    }
                }

            }, this, event);
            // The payload is replaced on the incoming event, and no new event is created.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            // Failures from any step reach the caller unchanged.
            throw e;
        }
    }

    @Override
    public Result<MetaData> getInputMetaData() {
        // type.toString() is used here and below, so both checks guard the key construction. For
        // example, a configured type of "Account" gives the lookup key "Account".
        if ((type == null)||(type.toString() == null)) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error retrieving metadata from parameter: type at processor createBulk at module SalesforceConnector");
        }
        DefaultMetaDataKey metaDataKey = new DefaultMetaDataKey(type.toString(), null);
        metaDataKey.setCategory("SObjectMetadataCategory");
        // Tags the key with INPUT scope and the operation name createBulk before it is sent to the
        // connector.
        metaDataKey.addProperty(new TypeDescribingProperty(TypeDescribingProperty.TypeScope.INPUT, "createBulk"));
        Result<MetaData> genericMetaData = getGenericMetaData(metaDataKey);
        // A FAILURE from the lookup is returned as it is, including one built from a caught
        // exception.
        if (Result.Status.FAILURE.equals(genericMetaData.getStatus())) {
            return genericMetaData;
        }
        // get() is non-null here because getGenericMetaData turns a successful null result into
        // FAILURE.
        MetaDataModel metaDataPayload = genericMetaData.get().getPayload();
        // A second key with the same type name is attached to the model through the STUDIO7157
        // property. The lookup key above is not reused for this.
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey(type.toString(), null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        // Wrapped as a list because the objects argument is a list of records of that type.
        MetaDataModel wrappedMetaDataModel = new DefaultListMetaDataModel(metaDataPayload);
        // The result is built from the list model together with the metadata fetched above.
        return new org.mule.common.DefaultResult<MetaData>(MetaDataGeneratorUtils.extractPropertiesToMetaData(wrappedMetaDataModel, genericMetaData.get()));
    }

    @Override
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        // As in getInputMetaData, a missing type returns FAILURE.
        if ((type == null)||(type.toString() == null)) {
            return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error retrieving metadata from parameter: type at processor createBulk at module SalesforceConnector");
        }
        // Output is a single BatchInfo, not a list. It is labelled with the type plus " Result",
        // so type "Account" gives the key "Account Result". The inputMetadata argument is ignored.
        MetaDataModel metaDataPayload = getPojoOrSimpleModel(com.sforce.async.BatchInfo.class);
        DefaultMetaDataKey keyForStudio = new DefaultMetaDataKey((type.toString()+" Result"), null);
        keyForStudio.setCategory("SObjectMetadataCategory");
        metaDataPayload.addProperty(STUDIO7157.getStructureIdentifierMetaDataModelProperty(keyForStudio, false, false));
        return new org.mule.common.DefaultResult<MetaData>(new DefaultMetaData(metaDataPayload));
    }

    /**
     * A POJO class gets a class-based model, and any other data type reported by the factory gets
     * a simple model of that type.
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
     * Asks the connector for metadata by key. For any Exception it returns a FAILURE result
     * instead of throwing.
     */
    public Result<MetaData> getGenericMetaData(MetaDataKey metaDataKey) {
        try {
            // The lookup runs with a null event. A module that is not ConnectorMetaDataEnabled
            // fails the cast and is reported by the ClassCastException branch.
            final ConnectorMetaDataEnabled connector = ((ConnectorMetaDataEnabled) findOrCreate(null, false, null));
            try {
                Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                if (Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                }
                // A successful result with a null value becomes FAILURE, which lets
                // getInputMetaData call get().getPayload() without its own check.
                if (metadata.get()!= null) {
                    return metadata;
                }
                else {
                    return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error processing metadata at SalesforceConnector at createBulk retrieving was successful but result is null");
                }
            }
            catch (Exception e) {
                // Failures from getMetaData itself, including unchecked ones, become FAILURE
                // results that keep the exception and its message.
                return new org.mule.common.DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), org.mule.common.FailureType.UNSPECIFIED, e);
            }
        } catch (java.lang.ClassCastException cast) {
            // Reached only from the lookup and cast, not from getMetaData, whose exceptions the
            // inner handler catches first.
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
