package com.ixvovex.armi;

/**
 * Makes the stub of one remote interface for a remote object.
 */
public interface IRemoteObjectFactory {

    IObject createInstance(IRemoteObject ro);
}
