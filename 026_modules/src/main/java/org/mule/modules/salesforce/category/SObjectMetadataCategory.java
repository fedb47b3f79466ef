package org.mule.modules.salesforce.category;

import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.PartnerConnection;

import java.util.ArrayList;
import java.util.List;

import org.mule.common.metadata.DefaultListMetaDataModel;
import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.builder.DefaultMetaDataBuilder;
import org.mule.common.metadata.builder.DynamicObjectBuilder;
import org.mule.common.metadata.datatype.DataType;
import org.mule.modules.salesforce.SalesforceConnector;

/**
 * DataSense of the org's SObject types: the keys come from the global describe, the structure of a
 * type from its describe.
 */
public class SObjectMetadataCategory {

    private SalesforceConnector connector;

    public void setConnector(SalesforceConnector connector) {
        this.connector = connector;
    }

    public List<MetaDataKey> getMetaDataKeys() throws Exception {
        List<MetaDataKey> keys = new ArrayList<MetaDataKey>();
        for (DescribeGlobalSObjectResult sobject : describeGlobal().getSobjects()) {
            if (accepts(sobject)) {
                keys.add(new DefaultMetaDataKey(sobject.getName(), sobject.getLabel()));
            }
        }
        return keys;
    }

    public MetaData getMetaData(MetaDataKey key) throws Exception {
        return new DefaultMetaData(model(key, false));
    }

    public MetaData getOutputMetadata(MetaDataKey key) throws Exception {
        return new DefaultMetaData(model(key, false));
    }

    public MetaData getMetadataNativeQuery(MetaDataKey key) throws Exception {
        return new DefaultMetaData(new DefaultListMetaDataModel(model(key, false)));
    }

    protected boolean accepts(DescribeGlobalSObjectResult sobject) {
        return !sobject.getName().endsWith("__e");
    }

    protected DescribeGlobalResult describeGlobal() throws Exception {
        return partner().describeGlobal();
    }

    /**
     * @return the type's fields as a dynamic object, only the creatable ones when asked
     */
    protected MetaDataModel model(MetaDataKey key, boolean creatableOnly) throws Exception {
        DescribeSObjectResult describe = partner().describeSObject(key.getId());
        DynamicObjectBuilder<?> builder = new DefaultMetaDataBuilder().createDynamicObject(describe.getName());
        for (com.sforce.soap.partner.Field field : describe.getFields()) {
            if (!creatableOnly || field.isCreateable()) {
                builder.addSimpleField(field.getName(), dataType(field.getType()));
            }
        }
        return builder.build();
    }

    protected PartnerConnection partner() {
        return connector.getConfig().getPartnerConnection();
    }

    private static DataType dataType(FieldType type) {
        if (type == null) {
            return DataType.STRING;
        }
        switch (type) {
            case _boolean: return DataType.BOOLEAN;
            case _int: return DataType.INTEGER;
            case _double: case percent: return DataType.DOUBLE;
            case currency: return DataType.DECIMAL;
            case date: return DataType.DATE;
            case datetime: return DataType.DATE_TIME;
            case base64: return DataType.STRING;
            default: return DataType.STRING;
        }
    }
}
