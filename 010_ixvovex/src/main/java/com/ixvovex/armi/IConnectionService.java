package com.ixvovex.armi;

/**
 * A listen service of a core: the channel server that takes connections at a local URI.
 */
public interface IConnectionService {

    String getLocalURI();

    void close();

    String object2uri(ISkeletonObject skeleton);
}
