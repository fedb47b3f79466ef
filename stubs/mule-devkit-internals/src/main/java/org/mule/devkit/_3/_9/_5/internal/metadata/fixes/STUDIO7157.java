// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// builds the structure identifier property that tags an operation's input or output model.
package org.mule.devkit._3._9._5.internal.metadata.fixes;

import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.MetaDataModelProperty;
import org.mule.common.metadata.property.StructureIdentifierMetaDataModelProperty;

public final class STUDIO7157 {

    private STUDIO7157() {
    }

    public static MetaDataModelProperty getStructureIdentifierMetaDataModelProperty(MetaDataKey key, boolean dynamic, boolean isList) {
        return new StructureIdentifierMetaDataModelProperty(key, dynamic, isList);
    }
}
