// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// the pool owner that hands out connectors by key.
package org.mule.devkit._3._9._5.internal.connection.management;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.retry.RetryPolicyTemplate;

public interface ConnectionManagementConnectionManager<K extends ConnectionManagementConnectionKey, C extends ConnectionManagementConnectorAdapter, S> {

    C acquireConnection(K key) throws Exception;

    void releaseConnection(K key, C connection) throws Exception;

    void destroyConnection(K key, C connection) throws Exception;

    K getDefaultConnectionKey();

    K getEvaluatedConnectionKey(MuleEvent event) throws Exception;

    K getConnectionKey(MessageProcessor messageProcessor, MuleEvent event) throws Exception;

    ConnectionManagementConnectionAdapter<S, K> newConnection();

    ConnectionManagementConnectorAdapter<C, K> newConnector(ConnectionManagementConnectionAdapter<S, K> connection);

    ConnectionManagementConnectionAdapter<S, K> getConnectionAdapter(ConnectionManagementConnectorAdapter<C, K> adapter);

    RetryPolicyTemplate getRetryPolicyTemplate();

    MuleContext getMuleContext();
}
