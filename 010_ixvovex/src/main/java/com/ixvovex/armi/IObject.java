package com.ixvovex.armi;

/**
 * What every remote interface, its stubs and its skeletons share.
 */
public interface IObject {

    void heartbeat() throws TimeOutException, UserException;

    int getLocalObjectId();

    boolean refersToSameObject(IObject otherObject);
}
