// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// a connector instance (A) bound to one connection opened with a key (K).
package org.mule.devkit._3._9._5.internal.connection.management;

public interface ConnectionManagementConnectorAdapter<A, K extends ConnectionManagementConnectionKey> {
}
