/*
 * Base servlet for GWT RPC services: it logs any RuntimeException that a service call throws and
 * then rethrows it unchanged, and it refuses any request that arrives without a GWT permutation
 * name.
 */
package com.elrelix.webclient.server;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

public class FWRemoteServiceServlet extends RemoteServiceServlet {

    @Override
    public String processCall(String payload) throws SerializationException {
        try {
            return super.processCall(payload);
        } catch (RuntimeException e) {
            Log.warn("Service Layer threw exception: ", e);
            // Rethrowing keeps the default GWT handling of the failure, so logging here adds a
            // record without changing the response.
            throw e;
        }
    }

    protected void onAfterResponseSerialized(String serializedResponse) {
    }

    protected void onBeforeRequestDeserialized(String serializedRequest) {
        //  for security reasons, server MUST check permutationStrongName
        String permutationStrongName = getPermutationStrongName();
        // getPermutationStrongName is read from the X-GWT-Permutation header that the GWT client
        // sends; a plain HTML form post cannot add that custom header, so a request without it is
        // refused before it is deserialized.
        if (permutationStrongName == null) {
            throw new SecurityException("Blocked request without GWT permutation header (XSRF attack?)");
        }
    }
}
