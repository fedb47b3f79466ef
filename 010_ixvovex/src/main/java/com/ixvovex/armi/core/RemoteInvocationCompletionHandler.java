package com.ixvovex.armi.core;

import com.ixvovex.armi.IPacket;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Where the reply to one two-way call arrives: the dispatcher completes it, the calling thread
 * waits for it.
 */
class RemoteInvocationCompletionHandler {

    private final CountDownLatch m_Done = new CountDownLatch(1);
    private volatile IPacket m_Reply;
    private volatile String m_strFailure;
    private int m_nRequestId;

    void setRequestId(int nRequestId) {
        m_nRequestId = nRequestId;
    }

    int getRequestId() {
        return m_nRequestId;
    }

    void complete(IPacket reply) {
        m_Reply = reply;
        m_Done.countDown();
    }

    /** The connection went away before the reply came. */
    void fail(String strReason) {
        m_strFailure = strReason;
        m_Done.countDown();
    }

    /** True when the reply, or a failure, came within the timeout. */
    boolean await(int nTimeoutMs) {
        try {
            return m_Done.await(nTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    IPacket getReply() {
        return m_Reply;
    }

    String getFailure() {
        return m_strFailure;
    }
}
