// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// tags keys with their category and flattens composed keys.
package org.mule.devkit._3._9._5.internal.metadata;

import java.util.ArrayList;
import java.util.List;

import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.MetaDataPropertyScope;
import org.mule.common.metadata.key.property.MetaDataKeyProperty;
import org.mule.devkit._3._9._5.api.metadata.ComposedMetaDataKey;

public final class MetaDataGeneratorUtils {

    private MetaDataGeneratorUtils() {
    }

    public static List<MetaDataKey> fillCategory(List<MetaDataKey> keys, String category) {
        List<MetaDataKey> result = new ArrayList<MetaDataKey>();
        for (MetaDataKey key : keys) {
            DefaultMetaDataKey copy = new DefaultMetaDataKey(key.getId(), key.getDisplayName(), key.getProperties());
            copy.setCategory(category);
            result.add(copy);
        }
        return result;
    }

    public static List<MetaDataKey> toSimpleKeyWithCategory(List<ComposedMetaDataKey> keys, String separator, String category) {
        List<MetaDataKey> result = new ArrayList<MetaDataKey>();
        for (ComposedMetaDataKey key : keys) {
            StringBuilder id = new StringBuilder();
            for (String level : key.getSortedLevels()) {
                if (id.length() > 0) {
                    id.append(separator);
                }
                id.append(level);
            }
            DefaultMetaDataKey simple = new DefaultMetaDataKey(id.toString(), key.getDisplayName(), new ArrayList<MetaDataKeyProperty>(key.getProperties()));
            simple.setCategory(category);
            result.add(simple);
        }
        return result;
    }

    public static String getMetaDataException(MetaDataKey key) {
        return "There was an error retrieving metadata from key: " + key.getId() + " after acquiring connection, for more detailed information please read the provided stacktrace";
    }

    public static MetaData extractPropertiesToMetaData(MetaDataModel model, MetaData source) {
        DefaultMetaData result = new DefaultMetaData(model);
        for (MetaDataPropertyScope scope : MetaDataPropertyScope.values()) {
            result.copyAllPropertiesWithScope(source, scope);
        }
        return result;
    }
}
