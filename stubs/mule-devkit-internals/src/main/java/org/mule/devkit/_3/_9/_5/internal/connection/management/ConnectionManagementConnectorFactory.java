// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// the pool factory: a new pooled object is a connector whose connection was opened with the pool key.
package org.mule.devkit._3._9._5.internal.connection.management;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.mule.devkit._3._9._5.api.lifecycle.LifeCycleManager;
import org.mule.devkit._3._9._5.api.lifecycle.MuleContextAwareManager;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ConnectionManagementConnectorFactory implements KeyedPoolableObjectFactory {

    private final ConnectionManagementConnectionManager manager;

    public ConnectionManagementConnectorFactory(ConnectionManagementConnectionManager manager) {
        this.manager = manager;
    }

    public Object makeObject(Object key) throws Exception {
        ConnectionManagementConnectionAdapter connection = manager.newConnection();
        MuleContextAwareManager.setMuleContext(connection, manager.getMuleContext());
        LifeCycleManager.executeInitialiseAndStart(connection);
        connection.connect((ConnectionManagementConnectionKey) key);
        ConnectionManagementConnectorAdapter connector = manager.newConnector(connection);
        MuleContextAwareManager.setMuleContext(connector, manager.getMuleContext());
        LifeCycleManager.executeInitialiseAndStart(connector);
        return connector;
    }

    public void destroyObject(Object key, Object obj) throws Exception {
        manager.getConnectionAdapter((ConnectionManagementConnectorAdapter) obj).disconnect();
        LifeCycleManager.executeStopAndDispose(obj);
    }

    public boolean validateObject(Object key, Object obj) {
        return manager.getConnectionAdapter((ConnectionManagementConnectorAdapter) obj).isConnected();
    }

    public void activateObject(Object key, Object obj) throws Exception {
        ConnectionManagementConnectionAdapter connection = manager.getConnectionAdapter((ConnectionManagementConnectorAdapter) obj);
        if (!connection.isConnected()) {
            connection.connect((ConnectionManagementConnectionKey) key);
        }
    }

    public void passivateObject(Object key, Object obj) {
    }
}
