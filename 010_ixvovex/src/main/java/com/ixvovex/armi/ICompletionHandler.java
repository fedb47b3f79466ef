package com.ixvovex.armi;

/**
 * Receives the reply packet of a two-way remote invocation.
 */
public interface ICompletionHandler {

    void complete(IPacketExtractor pe);
}
