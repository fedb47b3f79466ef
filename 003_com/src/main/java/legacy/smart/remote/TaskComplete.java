/*
 * Used by AladdinRemoteSession and the remote commands: callback run
 * when a long remote command ends, before its final reply is sent.
 */
package legacy.smart.remote;

import legacy.smart.remote.command.RemoteCommand;

/** Completion callback of a remote command. */
public interface TaskComplete {
    void complete(RemoteCommand command);
}
