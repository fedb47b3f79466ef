package org.mule.modules.salesforce.category;

import java.util.ArrayList;
import java.util.List;

import org.mule.common.metadata.MetaData;
import org.mule.devkit._3._9._5.api.metadata.ComposedMetaDataKey;
import org.mule.modules.salesforce.SalesforceConnector;

/**
 * DataSense of Apex REST classes. Reading an Apex class's REST methods needs the Apex source
 * parser, which this build does not hold: no keys are offered and asking for one fails.
 */
public class ApexRestMetadataCategory {

    private SalesforceConnector connector;

    public void setConnector(SalesforceConnector connector) {
        this.connector = connector;
    }

    public List<ComposedMetaDataKey> getMetaDataKeys() {
        return new ArrayList<ComposedMetaDataKey>();
    }

    public MetaData getInputMetaData(ComposedMetaDataKey key) {
        throw new UnsupportedOperationException("No Apex REST metadata for " + key.getId() + ": the Apex class parser is not part of this build");
    }

    public MetaData getOutputMetadata(ComposedMetaDataKey key) {
        throw new UnsupportedOperationException("No Apex REST metadata for " + key.getId() + ": the Apex class parser is not part of this build");
    }
}
