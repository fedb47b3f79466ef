package com.ixvovex.armi.core;

/**
 * Outcome of a connection handshake. resultCode 0 is success (strData the encoding), 1 a redirect
 * (strData the URI), a negative code an error (strData its message; -10 with the peer's own code
 * in remoteCode).
 */
class ResourceResult {

    final int resultCode;
    final String strData;
    final int remoteCode;

    ResourceResult(int resultCode, String strData) {
        this(resultCode, strData, 0);
    }

    ResourceResult(int resultCode, String strData, int remoteCode) {
        this.resultCode = resultCode;
        this.strData = strData;
        this.remoteCode = remoteCode;
    }
}
