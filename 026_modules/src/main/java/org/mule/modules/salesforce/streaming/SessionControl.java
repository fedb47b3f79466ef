/*
 * Lets streaming code rebuild the connector session and read its current, possibly null, session
 * id.
 */
package org.mule.modules.salesforce.streaming;

import org.jetbrains.annotations.Nullable;
import org.mule.api.ConnectionException;

public interface SessionControl {

    public void recreateSession() throws ConnectionException;

    /**
     * @return the session Id, possibly <code>null</code>
     */
    @Nullable
    public String getSessionId();

}
