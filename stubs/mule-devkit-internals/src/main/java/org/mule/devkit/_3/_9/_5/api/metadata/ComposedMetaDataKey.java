// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// a metadata key made of several levels (for example class and method).
package org.mule.devkit._3._9._5.api.metadata;

import java.util.List;

import org.mule.common.metadata.MetaDataKey;

public interface ComposedMetaDataKey extends MetaDataKey {

    List<String> getSortedLevels();
}
