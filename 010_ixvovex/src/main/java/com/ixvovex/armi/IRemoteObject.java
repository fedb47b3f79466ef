package com.ixvovex.armi;

/**
 * Client side handle of an object hosted by another core.
 */
public interface IRemoteObject {

    IRemoteRequest createRequest(MethodInfo methodInfo, ICompletionHandler completionHandler) throws ConnectionException;

    IRemoteRequest createRequest(MethodInfo methodInfo, ICompletionHandler completionHandler, int nTimeoutMs)
            throws ConnectionException;

    boolean refersToSame(IRemoteObject remoteObject);

    int getLocalObjectId();

    IConnection getConnection();

    String getUri();
}
