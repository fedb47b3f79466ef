// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// the connection strategy (the config) that a pooled connector works through.
package org.mule.devkit._3._9._5.internal.connection.management;

import org.mule.api.ConnectionException;

public interface ConnectionManagementConnectionAdapter<S, K extends ConnectionManagementConnectionKey> {

    S getStrategy();

    void connect(K key) throws ConnectionException;

    void disconnect();

    String connectionId();

    boolean isConnected();
}
