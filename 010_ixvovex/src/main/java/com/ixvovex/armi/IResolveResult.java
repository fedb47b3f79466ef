package com.ixvovex.armi;

import com.ixvovex.net4j.IChannel;

import java.util.List;

/**
 * The answer of a resource resolver to one connection request: serve it here with one of the
 * offered encodings, forward its bytes to another URI, or refuse it.
 */
public interface IResolveResult {

    void accept(IChannel channel, List<String> encodings);

    void acceptProxy(IChannel channel, List<String> encodings, String uri, String options);

    void reject(IChannel channel, int code, String message);
}
