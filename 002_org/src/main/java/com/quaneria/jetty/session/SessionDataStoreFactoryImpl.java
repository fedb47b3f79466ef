package com.quaneria.jetty.session;

import org.eclipse.jetty.server.session.SessionDataStoreFactory;

/**
 * Declares SessionDataStoreFactory but adds no members of its own.
 */
public class SessionDataStoreFactoryImpl implements SessionDataStoreFactory {

}//SessionDataStoreFactoryImpl
