package com.quaneria.jetty.session;

import org.eclipse.jetty.server.session.SessionCacheFactory;

/**
 * Declares SessionCacheFactory but adds no members of its own.
 */
public class SessionCacheFactoryImpl implements SessionCacheFactory {

}
