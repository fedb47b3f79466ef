package com.ixvovex.armi;

/**
 * A link to another ARMI core.
 */
public interface IConnection {

    String getLocalURI();

    String getRemoteURI();

    ICore getCore();

    boolean isOpen();

    void close();
}
