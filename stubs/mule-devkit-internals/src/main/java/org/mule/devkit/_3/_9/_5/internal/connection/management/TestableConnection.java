// Stand-in for the DevKit 3.9.5 runtime internals that a generated connector carries (not served by any registry);
// a connection that can check its parameters.
package org.mule.devkit._3._9._5.internal.connection.management;

import org.mule.api.ConnectionException;

public interface TestableConnection<K> {

    void test(K key) throws ConnectionException;
}
