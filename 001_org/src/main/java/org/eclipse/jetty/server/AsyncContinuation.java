/*
 * Hooks Jetty's async completion so that the agent learns an async request has finished.
 */
package org.eclipse.jetty.server;

import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.AgentBridge;

@Weave
public abstract class AsyncContinuation {
	public abstract boolean isResumed();
	public abstract boolean isAsyncStarted();

	public void complete() {
		// This continuation is passed before the original completes it.
		AgentBridge.asyncApi.completeAsync(this);
		Weaver.callOriginal();
	}
}
