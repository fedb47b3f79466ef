package com.ixvovex.armi.jetty;

import com.ixvovex.armi.jetty.websocket.BinaryWebSocketWritableByteChannel;
import com.ixvovex.armi.jetty.websocket.JSONWebSocketWritableByteChannel;
import com.ixvovex.armi.jetty.websocket.WebsocketChannelEncoding;
import com.ixvovex.net4j.IChannelHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketChannelHandlerBridgeImpl implements WebsocketChannelHandlerBridge {

    private static final Logger logger = LoggerFactory.getLogger(WebsocketChannelHandlerBridgeImpl.class);
    // - - -
    // STUFF to do thread safe
    private final Lock m_Lock = new ReentrantLock(true);
    private final Condition m_Cond = m_Lock.newCondition();
    // - - -
    //
    private Thread m_connectionObserverThread;
    private IChannelHandler m_ChannelHandler;
    private IWebSocketSession m_connection;
    // This is Set to false when close called.
    private boolean m_connectionObserverThreadKeepRunning = true;
    // Set when close is delivered on the observer thread; the observer closes the handler on exit.
    private boolean m_closeFromObserver = false;
    private boolean m_bKeep = true;
    private WritableByteChannel m_ByteChannel;
    private final WebsocketChannelEncoding channelEnc;

    public WebsocketChannelHandlerBridgeImpl(WebsocketChannelEncoding channelEnc) {
        this.channelEnc = channelEnc;
    }

    /**
     * Passes the UTF-8 bytes of the message to the channel handler while the
     * connection is open.
     *
     * @param message
     */
    @Override
    public void onMessage(String message) {
        m_Lock.lock();
        try {
            // Assumes onOpen has set m_connection and setChannelHandler has been called; messages
            // on a closed session are dropped without a word.
            if (m_connection.isOpen()) {
                try {
                    logger.trace("onMessage( " + message + " )");

                    // Each text frame's UTF-8 bytes go to the handler until it has read them all.
                    deliver(ByteBuffer.wrap(message.getBytes("UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    logger.error("UnsupportedEncodingException : ", e);
                } catch (IOException e) {
                    logger.error("IOException : ", e);
                }
            }
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * A binary frame: the peer speaks binary (as the client tunnel does), so from then on the
     * answers go out as binary frames too.
     */
    @Override
    public void onMessage(byte[] payload, int offset, int len) {
        m_Lock.lock();
        try {
            if (m_connection.isOpen()) {
                if (!(m_ByteChannel instanceof BinaryWebSocketWritableByteChannel)) {
                    m_ByteChannel = getWritableByteChannel(WebsocketChannelEncoding.BINARY);
                }
                try {
                    deliver(ByteBuffer.wrap(payload, offset, len));
                } catch (IOException e) {
                    logger.error("IOException : ", e);
                }
            }
        } finally {
            m_Lock.unlock();
        }
    }

    /**
     * Hands the bytes to the channel handler until it has read them all: a handler may read only
     * part per call (the handshake 512 bytes, a forwarding connection what its buffer holds). One
     * that reads nothing for a second loses the rest.
     */
    private void deliver(ByteBuffer data) throws IOException {
        ReadableByteChannel channel = new ReadableByteChannel() {
            public int read(ByteBuffer dst) {
                if (!data.hasRemaining()) {
                    return -1;
                }
                int n = Math.min(dst.remaining(), data.remaining());
                ByteBuffer part = data.duplicate();
                part.limit(part.position() + n);
                dst.put(part);
                data.position(data.position() + n);
                return n;
            }

            public boolean isOpen() {
                return true;
            }

            public void close() {
            }
        };
        int idleRounds = 0;
        while (data.hasRemaining() && idleRounds < 200) {
            int before = data.remaining();
            m_ChannelHandler.onRead(channel);
            if (data.remaining() == before) {
                idleRounds++;
                try {
                    m_Cond.await(5, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                idleRounds = 0;
            }
        }
        if (data.hasRemaining()) {
            logger.warn("dropping {} bytes that the channel handler did not read", data.remaining());
        }
    }

    @Override
    public void onOpen(final IWebSocketSession connection) {

        logger.trace("onOpen()");
        //

        m_connection = connection;
        //
        // Engage and create write channel
        m_ByteChannel = getWritableByteChannel(channelEnc);
        //
        // This thread writes the pending data of the channel handler until
        // it is told to stop or writing fails.
        m_connectionObserverThread = new Thread(new Runnable() {
            // DEBUG PURPOSE
            long cnt = 0;

            @Override
            public void run() {
                m_Lock.lock();
                try {
                    while (m_connectionObserverThreadKeepRunning) {

                        // wait for a signal or the timeout
                        try {
                            // Polls every 20 ms or sooner when signalled; await releases the lock,
                            // so onMessage can run in between.
                            m_Cond.await(20, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ex) {
                        }
                        // Keeps writing while the handler reports pending data, under the lock, so
                        // no message is read halfway through a write batch.
                        while (m_connectionObserverThreadKeepRunning && m_ChannelHandler.hasDataToWrite()) {

                            try {
                                m_ChannelHandler.onWrite(m_ByteChannel);

                            } catch (IOException ex) {
                                logger.error("IOException, terminating thread:", ex);
                                // Returning still unlocks through the finally, but after a write
                                // failure nothing writes to the connection again.
                                return;
                            }
                        }
                    }
                } finally {
                    try {
                        if (m_closeFromObserver) {
                            m_ChannelHandler.onClose();
                        }
                    } finally {
                        m_Lock.unlock();
                    }
                }
            }
        });

        m_connectionObserverThread.start();
    }


    /**
     *
     * @param channelEnc
     *
     * @return
     */
    private WritableByteChannel getWritableByteChannel(WebsocketChannelEncoding channelEnc) {
        WritableByteChannel channel;
        switch (channelEnc) {
            case JSON:
                channel = new JSONWebSocketWritableByteChannel(m_connection);
                break;
            default:
                channel = new BinaryWebSocketWritableByteChannel(m_connection);
                break;
        }
        return channel;
    }

    @Override
    public void onClose(int statusCode, String reason) {
        logger.info("onClose( statusCode = {}, reason = {}", statusCode, reason);
        m_Lock.lock();
        try {
            // Re-entrant from the observer thread: joining itself would deadlock, so that call
            // only stops the observer, which closes the handler when it exits.
            if ( Thread.currentThread().getId()==m_connectionObserverThread.getId()) { 
                // call of close came from observer
                this.m_connectionObserverThreadKeepRunning = false;
                this.m_closeFromObserver = true;
                return;
            }
            // signal to terminate the thread
            this.m_connectionObserverThreadKeepRunning = false;
            //
            this.m_Cond.signal();
            // join the thread:
            try {
                // Wait to join thread but release the locking
                m_Lock.unlock();
                // join the thread 
                m_connectionObserverThread.join();
            } catch (InterruptedException ex) {
                // well maybe it didnt join..
            } finally {
                // make sure lock is re-activated!!!
                m_Lock.lock();
            }
            logger.trace("onClose()");
            // Runs only after the observer has stopped, so the handler is not closed while a write
            // is in progress.
            m_ChannelHandler.onClose();
        } finally { 
            m_Lock.unlock();
        }
    }

    @Override
    public WritableByteChannel getWritableByteChannel() {
        logger.trace("getWritableByteChannel() -> {}", m_ByteChannel);
        return m_ByteChannel;
    }

    @Override
    public void close() {
        // TODO: close gracefully??
        m_connectionObserverThreadKeepRunning = false;

        m_connection.close();
    }

    @Override
    public void setChannelHandler(IChannelHandler channelHandler) {
        this.m_ChannelHandler = channelHandler;
    }

    boolean isConnectionObserverThreadAlive() {
        return m_connectionObserverThread.isAlive();
    }
}
