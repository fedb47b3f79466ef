package com.ixvovex.armi;

/**
 * Settings of one ARMI core, all in milliseconds or bytes.
 */
public interface IConfig {

    /** How long a two-way call waits for its reply. */
    int getInvocationTimeout();

    void setInvocationTimeout(int nTimeoutMs);

    /** How long opening a connection (channel and handshake) may take. */
    int getConnectTimeout();

    void setConnectTimeout(int nTimeoutMs);

    /** Size of each of the two buffers of a forwarded (proxied) connection. */
    int getForwardBufferSize();

    void setForwardBufferSize(int nBytes);
}
