// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// splits a flat key back into its levels.
package org.mule.devkit._3._9._5.internal.metadata;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.key.property.MetaDataKeyProperty;
import org.mule.devkit._3._9._5.api.metadata.ComposedMetaDataKey;

public final class InternalComposedMetaDataKeyBuilder {

    private InternalComposedMetaDataKeyBuilder() {
    }

    public static ComposedMetaDataKey fromSimpleKey(MetaDataKey key, String separator) {
        DefaultComposedMetaDataKey composed = new DefaultComposedMetaDataKey(Arrays.asList(key.getId().split(Pattern.quote(separator))), key.getDisplayName(), separator);
        composed.setCategory(key.getCategory());
        for (MetaDataKeyProperty property : key.getProperties()) {
            composed.addProperty(property);
        }
        return composed;
    }
}
