// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// marks a key that stands for a native query.
package org.mule.devkit._3._9._5.internal.metadata.property.key;

import org.mule.common.metadata.key.property.MetaDataKeyProperty;

public class NativeQueryKeyProperty implements MetaDataKeyProperty {
}
