package com.ixvovex.armi;

/**
 * The object names of another core, looked up over a connection to it.
 */
public interface IObjectRegister {

    IRemoteObject lookupRemoteObject(String name) throws TimeOutException;
}
