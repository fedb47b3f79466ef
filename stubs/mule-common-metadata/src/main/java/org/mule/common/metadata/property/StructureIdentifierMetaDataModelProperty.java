// Stand-in for the mule-common metadata property that tags a model with the key of the structure it describes
// (mule-common 3.5.0, the newest served, lacks it); only what the connector's callers use.
package org.mule.common.metadata.property;

import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.MetaDataModelProperty;

public class StructureIdentifierMetaDataModelProperty implements MetaDataModelProperty {

    private final MetaDataKey metaDataKey;
    private final boolean dynamic;
    private final boolean isList;

    public StructureIdentifierMetaDataModelProperty(MetaDataKey metaDataKey, boolean dynamic) {
        this(metaDataKey, dynamic, false);
    }

    public StructureIdentifierMetaDataModelProperty(MetaDataKey metaDataKey, boolean dynamic, boolean isList) {
        this.metaDataKey = metaDataKey;
        this.dynamic = dynamic;
        this.isList = isList;
    }

}
