package org.mule.modules.salesforce.category;

import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.SaveResult;

import org.mule.common.metadata.DefaultListMetaDataModel;
import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.DefaultPojoMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;

/**
 * DataSense of the org's platform events (types named with "__e"): a message holds the event's
 * creatable fields, publishing one answers save results.
 */
public class PlatformEventMetadataCategory extends SObjectMetadataCategory {

    @Override
    protected boolean accepts(DescribeGlobalSObjectResult sobject) {
        return sobject.getName().endsWith("__e");
    }

    @Override
    public MetaData getMetaData(MetaDataKey key) throws Exception {
        return new DefaultMetaData(model(key, true));
    }

    @Override
    public MetaData getOutputMetadata(MetaDataKey key) throws Exception {
        return new DefaultMetaData(new DefaultListMetaDataModel(new DefaultPojoMetaDataModel(SaveResult.class)));
    }
}
