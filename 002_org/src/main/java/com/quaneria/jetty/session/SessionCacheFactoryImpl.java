/*
 * Supplies Jetty with a session cache: each call builds a new DefaultSessionCache bound to the
 * handler passed in, so no two handlers share a cache.
 */
package com.quaneria.jetty.session;

import org.eclipse.jetty.server.session.DefaultSessionCache;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionCacheFactory;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * SessionCacheFactory that gives each session handler an in-memory cache.
 */
public class SessionCacheFactoryImpl implements SessionCacheFactory {

    @Override
    public SessionCache getSessionCache(SessionHandler handler) {
        return new DefaultSessionCache(handler);
    }

}
