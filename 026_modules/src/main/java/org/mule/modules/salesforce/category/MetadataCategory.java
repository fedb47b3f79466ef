package org.mule.modules.salesforce.category;

import com.sforce.soap.metadata.DescribeMetadataObject;
import com.sforce.soap.metadata.DescribeMetadataResult;

import java.util.ArrayList;
import java.util.List;

import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.DefaultPojoMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.modules.salesforce.SalesforceConnector;

/**
 * DataSense of the Metadata API: the keys are the metadata types the org describes, each shaped
 * like its class in the metadata client.
 */
public class MetadataCategory {

    private static final String METADATA_PACKAGE = "com.sforce.soap.metadata.";

    private SalesforceConnector connector;

    public void setConnector(SalesforceConnector connector) {
        this.connector = connector;
    }

    public List<MetaDataKey> getMetadataKeys() throws Exception {
        DescribeMetadataResult describe = connector.getConfig().getMetadataConnection().describeMetadata(connector.getConfig().getApiVersion());
        List<MetaDataKey> keys = new ArrayList<MetaDataKey>();
        for (DescribeMetadataObject type : describe.getMetadataObjects()) {
            if (typeClass(type.getXmlName()) != null) {
                keys.add(new DefaultMetaDataKey(type.getXmlName(), type.getXmlName()));
            }
        }
        return keys;
    }

    public MetaData getMetaData(MetaDataKey key) throws Exception {
        Class<?> type = typeClass(key.getId());
        if (type == null) {
            throw new IllegalArgumentException("Unknown metadata type " + key.getId());
        }
        return new DefaultMetaData(new DefaultPojoMetaDataModel(type));
    }

    public MetaData getOutputMetaData(MetaDataKey key) throws Exception {
        return getMetaData(key);
    }

    private static Class<?> typeClass(String xmlName) {
        try {
            return Class.forName(METADATA_PACKAGE + xmlName);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
