package com.ixvovex.armi;

import com.ixvovex.armi.core.Engine;

/**
 * Entry point: makes configurations, resolvers and cores.
 */
public final class ARMI {

    private ARMI() {
    }

    /** Invocation timeout 30 s, connect timeout 10 s, forward buffers of 64 KiB. */
    public static IConfig createStandardConfig() {
        return new Config();
    }

    /** Accepts every resource with the encodings offered. */
    public static IResourceResolver createDefaultResourceResolver() {
        return (core, channel, strResource, vectorEncoding, resolveResult) -> resolveResult.accept(channel, vectorEncoding);
    }

    public static ICore createInstance(IResourceResolver resolver) {
        return createInstance(resolver, createStandardConfig());
    }

    /** A core with the tcp transport and the json packet protocol. */
    public static ICore createInstance(IResourceResolver resolver, IConfig config) {
        return new Engine(resolver, config);
    }

    private static final class Config implements IConfig {
        private int invocationTimeout = 30000;
        private int connectTimeout = 10000;
        private int forwardBufferSize = 64 * 1024;

        public int getInvocationTimeout() {
            return invocationTimeout;
        }

        public void setInvocationTimeout(int nTimeoutMs) {
            invocationTimeout = nTimeoutMs;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public void setConnectTimeout(int nTimeoutMs) {
            connectTimeout = nTimeoutMs;
        }

        public int getForwardBufferSize() {
            return forwardBufferSize;
        }

        public void setForwardBufferSize(int nBytes) {
            forwardBufferSize = nBytes;
        }
    }
}
