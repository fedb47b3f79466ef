// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// a composed key whose id is its levels joined by the separator.
package org.mule.devkit._3._9._5.internal.metadata;

import java.util.ArrayList;
import java.util.List;

import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.devkit._3._9._5.api.metadata.ComposedMetaDataKey;

public class DefaultComposedMetaDataKey extends DefaultMetaDataKey implements ComposedMetaDataKey {

    private final List<String> levels;

    public DefaultComposedMetaDataKey(List<String> levels, String displayName, String separator) {
        super(join(levels, separator), displayName);
        this.levels = new ArrayList<String>(levels);
    }

    private static String join(List<String> levels, String separator) {
        StringBuilder id = new StringBuilder();
        for (String level : levels) {
            if (id.length() > 0) {
                id.append(separator);
            }
            id.append(level);
        }
        return id.toString();
    }

    public List<String> getSortedLevels() {
        return new ArrayList<String>(levels);
    }
}
