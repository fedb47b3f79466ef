/*
 * Hooks Jetty's response commit so that the agent's current transaction is told just before the
 * response headers go out.
 */
package org.eclipse.jetty.server;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

import java.io.IOException;

@Weave
public abstract class AbstractHttpConnection {
	public void commitResponse(boolean head) throws IOException
    {
		// This runs before the original commit, while the headers can still be changed.
		AgentBridge.getAgent().getTransaction().beforeSendResponseHeaders();
        Weaver.callOriginal();
    }

    public abstract Request getRequest();
}
