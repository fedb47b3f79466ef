// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// runs one operation on a connector borrowed for the event's key; a managed exception drops that connection.
package org.mule.devkit._3._9._5.internal.connection.management;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.filter.Filter;
import org.mule.security.oauth.callback.ProcessCallback;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ConnectionManagementProcessTemplate<P, C extends ConnectionManagementConnectorAdapter> implements ProcessTemplate<P, C> {

    private final ConnectionManagementConnectionManager manager;

    public ConnectionManagementProcessTemplate(ConnectionManagementConnectionManager manager, MuleContext muleContext) {
        this.manager = manager;
    }

    public P execute(ProcessCallback<P, C> callback, MessageProcessor messageProcessor, MuleEvent event) throws Exception {
        return run(callback, manager.getConnectionKey(messageProcessor, event));
    }

    public P execute(ProcessCallback<P, C> callback, Filter filter, MuleMessage message) throws Exception {
        return run(callback, manager.getDefaultConnectionKey());
    }

    private P run(ProcessCallback<P, C> callback, ConnectionManagementConnectionKey key) throws Exception {
        C connection = (C) manager.acquireConnection(key);
        try {
            return callback.process(connection);
        } catch (Exception e) {
            if (callback.getManagedExceptions() != null) {
                for (Class<? extends Exception> managed : callback.getManagedExceptions()) {
                    if (managed.isInstance(e)) {
                        manager.destroyConnection(key, connection);
                        connection = null;
                        break;
                    }
                }
            }
            throw e;
        } finally {
            if (connection != null) {
                manager.releaseConnection(key, connection);
            }
        }
    }
}
