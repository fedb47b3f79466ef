/*
 * Supplies Jetty with a session data store: each call returns a new NullSessionDataStore, so
 * session data is kept only in the session cache and is not persisted anywhere.
 */
package com.quaneria.jetty.session;

import org.eclipse.jetty.server.session.NullSessionDataStore;
import org.eclipse.jetty.server.session.SessionDataStore;
import org.eclipse.jetty.server.session.SessionDataStoreFactory;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * SessionDataStoreFactory whose store keeps no session data beyond the cache.
 */
public class SessionDataStoreFactoryImpl implements SessionDataStoreFactory {

    @Override
    public SessionDataStore getSessionDataStore(SessionHandler handler) {
        return new NullSessionDataStore();
    }

}//SessionDataStoreFactoryImpl
