package com.ixvovex.armi;

/**
 * Looks up a remote object by the name it is registered under.
 */
public interface IRemoteObjectProvider {

    IRemoteObject retrieve(String name) throws InvalidUseException, TimeOutException;
}
