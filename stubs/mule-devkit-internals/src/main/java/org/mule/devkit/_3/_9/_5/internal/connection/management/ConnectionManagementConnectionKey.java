// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// the key that names one pooled connection.
package org.mule.devkit._3._9._5.internal.connection.management;

public interface ConnectionManagementConnectionKey {
}
