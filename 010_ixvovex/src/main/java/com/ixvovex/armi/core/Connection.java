package com.ixvovex.armi.core;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketProtocol;
import com.ixvovex.armi.IPacketReceiver;
import com.ixvovex.net4j.IChannel;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One logical link over a net4j channel; m_lockQueueOutPacket guards the outgoing queue and the
 * shutdown flag, and onRead, enqueue and shutdown all run under it.
 */
class Connection implements IBaseConnection {

    private static Logger logger = LoggerFactory.getLogger(Connection.class);

    private ConnectionStore m_ConnectionStore;
    private IChannel m_Channel;
    private DispatcherPool m_DispatcherPool;
    private IPacketReceiver m_PacketReceiver;
    private boolean m_bPassive;
    private String m_strLocalURI;
    private String m_strRemoteURI;
    private String m_strDescription; // < human readable description for logging purposes
    private PacketFactory m_PacketFactory;
    private AtomicReference<IPacket> m_currentInPacket;
    /**
     * The lock is fair, so a waiting writer or reader acquires it in arrival order rather than
     * being overtaken by the thread that just released it.
     */
    private final Lock m_lockQueueOutPacket = new ReentrantLock(true);
    private final Condition m_condQueueOutPacket = m_lockQueueOutPacket.newCondition();
    private boolean m_bShuttingDown;
    private PriorityQueue<OutgoingPacket> m_queueOutPacket;
    private long m_nPacketRecv;
    private long m_nPacketSend;
    private WritableByteChannel m_WritableByteChannel;

    // construction
    Connection(ICore theCore, ConnectionStore connectionStore, boolean bPassive, IChannel newChannel, IPacketProtocol packetProtocol,
            DispatcherPool dispatcherPool, String strResource ) {

        // set supplied pointers
        m_ConnectionStore = connectionStore;
        m_Channel = newChannel;
        m_bPassive = bPassive;
        m_DispatcherPool = dispatcherPool;

        try {

            // suffix path
            URI theURI = new URI( m_Channel.getRemoteURI() );
            // The channel URI must carry only scheme and authority; the resource path is appended
            // here, so any existing path would be doubled.
            if ( !"".equals( theURI.getPath() ) ) {
                throw new InternalException( "unexpected path found in channel remote URI" );
            }
            // Scheme and authority are kept and strResource becomes the path, with query and
            // fragment dropped.
            URI theLinkURI = new URI( theURI.getScheme(), theURI.getAuthority(), strResource, null, null );
            m_strRemoteURI = theLinkURI.toString();
        }
        catch ( URISyntaxException se ) {
            // this should not happen, as the resource path should be formatted correctly
            throw new InternalException( "internal error", se );
        }

        try {

            // suffix path
            URI theURI = new URI( m_Channel.getLocalURI() );
            if ( !"".equals( theURI.getPath() ) ) {
                throw new InternalException( "unexpected path found in channel local URI" );
            }
            URI theLinkURI = new URI( theURI.getScheme(), theURI.getAuthority(), strResource, null, null );
            m_strLocalURI = theLinkURI.toString();
        }
        catch ( URISyntaxException se ) {
            // this should not happen, as the resource path should be formatted correctly
            throw new InternalException( "internal error", se );
        }

        // build human readable description of connection
        m_strDescription = "{";
        m_strDescription += (m_bPassive ? "Passive" : "Active");
        m_strDescription += ", ";
        m_strDescription += packetProtocol.getName();
        m_strDescription += ", ";
        m_strDescription += m_strLocalURI;
        m_strDescription += " <-> ";
        m_strDescription += m_strRemoteURI;
        m_strDescription += "}";

        // create objects
        m_PacketReceiver = packetProtocol.createPacketReceiver(theCore);
        m_PacketFactory = new PacketFactory( theCore, this, packetProtocol );

        // initialize variables
        m_currentInPacket = new AtomicReference<IPacket>();
        m_queueOutPacket = new PriorityQueue<OutgoingPacket>();
        m_bShuttingDown = false;
        m_WritableByteChannel = m_Channel.getWritableByteChannel();
        m_nPacketRecv = 0L;
        m_nPacketSend = 0L;
    }

    @Override
    /**
     * Shuts the connection down. If requested, it first waits for the queued packets to be flushed: indefinitely when the timeout
     * is -1, otherwise until the specified number of milliseconds has elapsed, in which case it aborts with a warning. Remaining
     * packets are then discarded, the channel is closed and the connection is removed from the connection store.
     * 
     */
    public void shutdown( boolean bFlushMessagesFirst, int nFlushTimeoutMs ) {

        // Only the first call flushes and clears the queue; a repeat call skips straight to
        // closing the channel and dropping references.
        logger.trace( "shutdown(" + (bFlushMessagesFirst ? "True" : "False") + ", " + nFlushTimeoutMs + " )" );

        m_lockQueueOutPacket.lock();
        try {

            if ( !m_bShuttingDown ) {

                m_bShuttingDown = true;

                if ( bFlushMessagesFirst && m_queueOutPacket.size() > 0 ) {

                    // use infinite timeout in case the timeout is -1
                    if ( nFlushTimeoutMs == -1 ) {
                        do {
                            m_condQueueOutPacket.awaitUninterruptibly();
                            // loop in case of spurious wakeup
                        } while ( m_queueOutPacket.size() > 0 );
                    }

                    else {
                        // The deadline is absolute, so spurious wakeups do not extend the total
                        // wait; with 1000 ms the wait ends one second after this line at the
                        // latest.
                        Date d = new Date( System.currentTimeMillis() + nFlushTimeoutMs );
                        try {
                            // loop in case of spurious wakeup
                            while ( m_queueOutPacket.size() > 0 && m_condQueueOutPacket.awaitUntil( d ) ) {
                            }
                            if ( m_queueOutPacket.size() > 0 ) {
                                // timeout has elapsed
                                logger.warn( "while shutting down not all messages could be flushed due to timeout" );
                            }
                        }
                        catch ( InterruptedException ex ) {
                            logger
                                    .warn( "while shutting down not all messages could be flushed due to interrupted exception: "
                                            + ex.toString() );
                        }
                    }
                }

                // we can safely clear the packetqueue now
                clearPacketQueue();

                m_PacketFactory.clearCompletionHandlers();
            }

        }
        finally {
            m_lockQueueOutPacket.unlock();
        }

        // close
        if ( m_Channel != null ) {
            m_Channel.close();
        }
        m_Channel = null;

        if ( m_ConnectionStore != null ) {
            m_ConnectionStore.removeConnection( this );
        }

        // After this the connection cannot be reused; getPacketFactory will throw
        // ConnectionException.
        clearPointers();
    }

    @Override
    public String toString() {
        if ( m_strDescription != null ) {
            return m_strDescription;
        }
        else {
            return super.toString();
        }
    }

    /**
     * This is the local ARMI URI for this particular link
     */
    @Override
    public String getLocalURI() {
        return m_strLocalURI;
    }

    /**
     * This is the remote ARMI URI for this particular link
     */
    @Override
    public String getRemoteURI() {
        return m_strRemoteURI;
    }

    @Override
    public boolean hasDataToWrite() {
        m_lockQueueOutPacket.lock();
        try {
            return (m_queueOutPacket.size() > 0);
        }
        finally {
            m_lockQueueOutPacket.unlock();
        }
    }

    @Override
    /**
     * the event handler for the net4j layer
     * 
     * @throws IOException
     */
    public void onRead( ReadableByteChannel inputChannel ) throws IOException {

        logger.trace( "onRead[{}]({})", this.toString(), inputChannel );

        // As exceptions are being propagated from here, we want to do explicit
        // locking
        m_lockQueueOutPacket.lock();
        try {

            // don't process received data when we're about to detach the link
            if ( m_bShuttingDown ) {
                logger.warn( "receiving data while logical layer is being shut down" );
                return;
            }

            // first, receive data in input buffer
            if ( m_PacketReceiver.receiveData( inputChannel, m_currentInPacket ) ) {
                // One read can contain several packets; each complete packet is dispatched before
                // the receiver is asked for the next one.
                do {

                    // dispatch the method
                    // note that the package will still have to wait for the dispatcher thread to actually execute it
                    m_nPacketRecv += 1;
                    m_DispatcherPool.dispatch( m_currentInPacket.get(), m_PacketFactory );

                    // the packet has been handed to the dispatcher, reset the current packet
                    m_currentInPacket.set( null );

                } while ( m_PacketReceiver.receiveNextPacket( m_currentInPacket ) );
            }

        }
        finally {
            m_lockQueueOutPacket.unlock();
        }
    }

    @Override
    public void onWrite( WritableByteChannel outputChannel ) throws IOException {

        logger.trace( "onWrite[{}]({})", this.toString(), outputChannel );

        // connection port is ready for output operations.
        // Only write to port if the packet queue has packets available...
        m_lockQueueOutPacket.lock();
        OutgoingPacket outPacket = null;
        try {

            // get first message from the queue
            outPacket = m_queueOutPacket.peek();

        }
        finally {
            m_lockQueueOutPacket.unlock();
        }

        // send through
        if ( outPacket.getPacket().commit( outputChannel ) ) {

            // we're done with the message, free the resources and remove from queue
            m_lockQueueOutPacket.lock();
            try {

                // remove the item from the priority queue
                m_queueOutPacket.remove();
                m_nPacketSend += 1;

                // also clear the dequeue once the connection has been shutdown
                if ( m_bShuttingDown && m_queueOutPacket.size() == 0 ) {

                    // notify the shutdown thread that is waiting for it
                    m_condQueueOutPacket.signal();
                }

            }
            finally {
                m_lockQueueOutPacket.unlock();
            }

            // free resources outside the lock
            outPacket.destroy();
        }

    }

    /**
     * Does the actual cleanup
     * 
     */
    private void doClose() {

        // The caller must hold m_lockQueueOutPacket; on a second close the flag limits it to
        // releasing a shutdown that is waiting for the queue to flush.
        if ( !m_bShuttingDown ) {

            m_bShuttingDown = true;

            // dissociate from the connectionstore as fast as possible
            if ( m_ConnectionStore != null ) {
                m_ConnectionStore.removeConnection( this );
            }

            // clear any remaining packages from the queue
            clearPacketQueue();

            // remove pointers to internal objects
            clearPointers();
        }
        else {
            // the queue can no longer drain, so release a shutdown waiting for it
            clearPacketQueue();
            m_condQueueOutPacket.signalAll();
        }
    }

    @Override
    /**
     * Handler for the net4j layer
     */
    public void onClose() {

        logger.info( "onClose[" + this.toString() + "]" );

        // This first check runs without the lock as a fast exit; doClose checks the flag again
        // under the lock.
        if ( m_bShuttingDown && m_Channel == null ) {
            return;
        }

        // do that explicit locking again, in case this is being called from worker thread
        m_lockQueueOutPacket.lock();
        try {
            doClose();
        }
        finally {
            m_lockQueueOutPacket.unlock();
        }
    }

    @Override
    /**
     * Handler for the net4j layer
     */
    public void onError() {

        logger.trace( "onError[" + this.toString() + "]" );

        this.onClose();
    }

    public void enqueue( IPacket packet ) {

        OutgoingPacket cp = new OutgoingPacket( packet );

        // locking as concurrent c-modification is possible on the priorityQueue
        // (the net4j thread accessing the queue while the worker thread enqueuing a packet)
        m_lockQueueOutPacket.lock();
        try {

            if ( !m_bShuttingDown ) {

                // either queue packet, or send it immediately
                // as there are packets in the queue, the packet should be queued as well
                if ( m_queueOutPacket.size() <= 0 && packet.commit( m_WritableByteChannel ) ) {
                    // packet was sent, and we're done working with it
                    cp.destroy();
                }
                else {
                    // there is more data to send, queue it
                    // if an exception occurs, it will be thrown into the calling function
                    m_queueOutPacket.add( cp );
                }

            }
            else {

                // while shutting down, ignore further packets
                logger.warn( "enqueue[" + this.toString() + "]: discarding packet" );
            }

        }
        finally {
            m_lockQueueOutPacket.unlock();
        }

    }

    @Override
    public ICore getCore() {
        return m_PacketFactory.getCore();
    }

    @Override
    public boolean isOpen() {

        m_lockQueueOutPacket.lock();
        try {
            // A null channel means shutdown or close has run, since both clear m_Channel.
            return (m_Channel != null);
        }
        finally {
            m_lockQueueOutPacket.unlock();
        }
    }

    /**
     * Clears the packetqueue from messages it still contains, destroying each packet
     * 
     */
    private void clearPacketQueue() {

        // Returning early avoids logging a warning when nothing is being discarded.
        if ( m_queueOutPacket.size() == 0 ) {
            return;
        }

        // warn to the log
        logger.warn( "clearPacketQueue[" + this.toString() + "]: discarding " + m_queueOutPacket.size()
                + " packets that are still left in queue" );
        while ( m_queueOutPacket.size() > 0 ) {

            OutgoingPacket cp = m_queueOutPacket.remove();
            cp.destroy();
        }

    }

    /**
     * @return the packet receive count
     */
    long getPacketRecvCnt() {
        return m_nPacketRecv;
    }

    /**
     * @return the packet sent count
     */
    long getPacketSendCnt() {
        return m_nPacketSend;
    }

    /**
     * This throws ConnectionException rather than returning null once the connection has been shut
     * down.
     */
    PacketFactory getPacketFactory() throws ConnectionException {

        if ( m_PacketFactory == null ) {

            String warning = "Connection to remote object has been terminated";
            logger.warn( warning );
            throw new ConnectionException( warning );
        }

        return m_PacketFactory;
    }

    private void clearPointers() {
        m_Channel = null;
        m_ConnectionStore = null;
        m_PacketReceiver = null;
        m_DispatcherPool = null;
        m_PacketFactory = null;
    }

    @Override
    public void close() {
        // Close flushes pending packets first, waiting at most one second.
        shutdown( true, 1000 );
    }
}
