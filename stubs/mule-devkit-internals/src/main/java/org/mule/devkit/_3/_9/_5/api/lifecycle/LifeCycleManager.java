// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// drives the Mule lifecycle of an object that takes part in it.
package org.mule.devkit._3._9._5.api.lifecycle;

import org.mule.api.MuleException;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;

public final class LifeCycleManager {

    private LifeCycleManager() {
    }

    public static void executeInitialiseAndStart(Object object) throws MuleException {
        if (object instanceof Initialisable) {
            ((Initialisable) object).initialise();
        }
        if (object instanceof Startable) {
            ((Startable) object).start();
        }
    }

    public static void executeStopAndDispose(Object object) throws MuleException {
        if (object instanceof Stoppable) {
            ((Stoppable) object).stop();
        }
        if (object instanceof Disposable) {
            ((Disposable) object).dispose();
        }
    }
}
