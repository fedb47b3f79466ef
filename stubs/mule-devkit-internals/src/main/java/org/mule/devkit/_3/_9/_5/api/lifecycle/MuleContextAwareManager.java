// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// hands the Mule context to an object that wants it.
package org.mule.devkit._3._9._5.api.lifecycle;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;

public final class MuleContextAwareManager {

    private MuleContextAwareManager() {
    }

    public static void setMuleContext(Object object, MuleContext muleContext) {
        if (object instanceof MuleContextAware) {
            ((MuleContextAware) object).setMuleContext(muleContext);
        }
    }
}
