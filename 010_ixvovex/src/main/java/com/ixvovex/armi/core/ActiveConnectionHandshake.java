package com.ixvovex.armi.core;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The side that opens a channel: sends the request for a resource and waits for the result, a
 * redirect or an error.
 */
class ActiveConnectionHandshake extends ConnectionHandshakeBase {

    private static Logger logger = LoggerFactory.getLogger(ActiveConnectionHandshake.class);

    private ResourceResult m_Result;

    void start(String strResource, List<String> listEncodings) {
        m_Lock.lock();
        try {
            sendRequest(strResource, listEncodings);
        }
        finally {
            m_Lock.unlock();
        }
    }

    /** The outcome, or null when none came within the timeout. */
    ResourceResult awaitResult(int nTimeoutMs) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(nTimeoutMs);
        m_Lock.lock();
        try {
            while (m_Result == null) {
                long left = deadline - System.nanoTime();
                if (left <= 0 || !m_Cond.await(left, TimeUnit.NANOSECONDS)) {
                    break;
                }
            }
            return m_Result;
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return m_Result;
        }
        finally {
            m_Lock.unlock();
        }
    }

    @Override
    protected void onSendResultComplete() {
        logger.trace("request sent");
    }

    @Override
    protected void onHandleResult(ResourceResult r) {
        // the first outcome counts; a close after it is no news
        if (m_Result == null) {
            m_Result = r;
            m_Cond.signalAll();
        }
    }

    @Override
    protected void onHandleRequest(String strResource, List<String> listEncodings) {
        onHandleResult(new ResourceResult(-6, "a request was sent to the side that asked"));
    }
}
