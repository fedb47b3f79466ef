package com.ixvovex.armi;

import com.ixvovex.net4j.IChannel;

import java.util.List;

/**
 * Decides what happens to a connection request for a resource on a channel the core listens on.
 */
public interface IResourceResolver {

    void onResolve(ICore core, IChannel channel, String strResource, List<String> vectorEncoding,
            IResolveResult resolveResult);
}
