/*
 * Relays bytes between two channels using a linked pair of connections. The public constructor
 * wraps the passive channel and builds a private peer for the active one, and the two share one
 * fair lock. Each side reads its own channel into its own ring buffer, and each side's write
 * callback drains the peer's buffer into its channel, so data read on one channel leaves through
 * the other. A close, shutdown or error on either side unlinks both under the lock, removes the
 * passive side from the connection store, and then shuts the peer down, so one event ends the
 * whole pair.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.IConfig;
import com.ixvovex.armi.ICore;
import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.RingByteBuffer;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ForwardConnection implements IBaseConnection
{
	private static Logger       logger  = LoggerFactory.getLogger(ForwardConnection.class);

	/**
	 * The same lock instance is held by both sides of the pair, so either side may change the
	 * other's fields while holding it.
	 */
	private Lock                m_Lock;
	private ConnectionStore     m_ConnectionStore;
	private ICore               m_Core;
	private IChannel            m_Channel;
	/**
	 * Linked both ways while open, and set to null on both sides when either one terminates, which
	 * also makes hasDataToWrite report false and onWrite do nothing.
	 */
	private ForwardConnection   m_Peer;
	private boolean             m_bIsTerminated;

	private String              m_strLocalURI;
	private String              m_strRemoteURI;

	private String              m_strDescription;

	/**
	 * Holds bytes read from this side's channel until the peer writes them out to its own channel.
	 */
	private RingByteBuffer      m_RingByteBuffer;

	// used on passive side
	ForwardConnection(
		ConnectionStore  connectionStore,
		ICore            core,
		IChannel         passiveChannel,
		IChannel         activeChannel,
		String           strResource,
		IConfig          config)
	{
		// This fair lock is created here and handed to the peer, so the two sides always lock on
		// the same object.
		this.m_Lock = new ReentrantLock(true);
		this.m_ConnectionStore = connectionStore;
		this.m_Core = core;
		this.m_Channel = passiveChannel;
		this.m_bIsTerminated = false;
		this.initBuffer(config);

		this.m_strLocalURI = passiveChannel.getLocalURI();
		this.m_strRemoteURI = passiveChannel.getRemoteURI();
		this.m_strDescription = "{ForwardConnection[Passive], ";
		this.m_strDescription +=  this.m_strLocalURI;
		this.m_strDescription +=  " <-> ";
		this.m_strDescription +=  this.m_strRemoteURI;
		this.m_strDescription +=  "}";

		// make the peer connection
		m_Peer = new ForwardConnection(this.m_Lock, this, activeChannel, config);
	}

	// used on active side
	private ForwardConnection(
		Lock                   lock,
		ForwardConnection      peer,
		IChannel               activeChannel,
		IConfig                config)
	{
		// The active side gets no connection store or core, so getCore returns null for it and its
		// termination skips store removal.
		this.m_Lock = lock;
		this.m_Peer = peer;
		this.m_Channel = activeChannel;
		this.m_bIsTerminated = false;
		this.initBuffer(config);

		this.m_strLocalURI = activeChannel.getLocalURI();
		this.m_strRemoteURI = activeChannel.getRemoteURI();
		this.m_strDescription = "{ForwardConnection[Active], ";
		this.m_strDescription +=  this.m_strLocalURI;
		this.m_strDescription +=  " <-> ";
		this.m_strDescription +=  this.m_strRemoteURI;
		this.m_strDescription +=  "}";
	}

 	@Override
	public void shutdown(boolean bFlushMessagesFirst, int nFlushTimeout)
	{
 		logger.trace("shutdown[" + this.toString() + "]()");

		IChannel myChannel = null;
		ForwardConnection peer = null;

 		this.m_Lock.lock();
 		try
 		{
 			// A second call, or a call after onClose, does nothing.
 			if (this.m_bIsTerminated)
 				return;
 			m_bIsTerminated = true;
 			myChannel = this.m_Channel;
 			this.m_Channel = null;
 			peer = this.m_Peer;
 			this.m_Peer = null;
 			// Clearing the peer's back link means the peer's own shutdown below finds no peer and
 			// does not call back here.
 			if (peer != null)
 			{
 				assert peer.m_Peer == this;
 				peer.m_Peer = null;
 			}
 			if (this.m_ConnectionStore != null)
 			{
 				this.m_ConnectionStore.removeConnection(this);
 				this.m_ConnectionStore = null;
 			}
 		}
 		finally
 		{
 			this.m_Lock.unlock();
 		}

 		// The channel and peer were copied into locals so that closing and the peer's shutdown run
 		// after the lock is released.
 		if (myChannel != null)
 			myChannel.close();
 		if (peer != null)
 			peer.shutdown(true, 1000);
	}

	@Override
	public String toString()
	{
		if (this.m_strDescription != null)
			return this.m_strDescription;
		return super.toString();
	}

	@Override
	public String getLocalURI()
	{
		return this.m_strLocalURI;
	}

	@Override
	public String getRemoteURI()
	{
		return this.m_strRemoteURI;
	}

	@Override
	public ICore getCore()
	{
		return this.m_Core;
	}

	@Override
	public boolean isOpen()
	{
		this.m_Lock.lock();
		try
		{
			return this.m_Channel != null;
		}
		finally
		{
			this.m_Lock.unlock();
		}
	}

	@Override
	public void close()
	{
		this.shutdown(true, 1000);
	}

	@Override
	public boolean hasDataToWrite()
	{
		this.m_Lock.lock();
		try
		{
			ForwardConnection peer = this.m_Peer;
			// Reports on the peer's buffer, because that buffer is what onWrite sends out through
			// this side's channel.
			return peer != null && peer.m_RingByteBuffer.hasWriteRemaining();
		}
		finally
		{
			this.m_Lock.unlock();
		}
	}

	@Override
	public void onRead(ReadableByteChannel inputChannel) throws IOException
	{
		logger.trace("onRead[" + this.toString() + "](" + inputChannel + ")");

		this.m_Lock.lock();
		try
		{
			// When the buffer reports no read room, the channel is left unread until the buffer
			// reports room again.
			if (!this.m_RingByteBuffer.hasReadRemaining())
				return;

			int nBytesRecv = this.m_RingByteBuffer.readFrom(inputChannel);
			if (nBytesRecv == 0)
				return;
			// A count of -1 means end of stream on the input, and it reaches the caller as
			// ClosedChannelException.
			if (nBytesRecv == -1)
				throw new ClosedChannelException();
		}
		finally
		{
			this.m_Lock.unlock();
		}
	}

	@Override
	public void onWrite(WritableByteChannel outputChannel) throws IOException
	{
		logger.trace("onWrite[" + this.toString() + "](" + outputChannel + ")");

		this.m_Lock.lock();
		try
		{
			// Once either side has terminated, m_Peer is null and there is nothing to write.
			if (m_Peer != null)
				m_Peer.writeTo(outputChannel);
		}
		finally
		{
			this.m_Lock.unlock();
		}
	}

	@Override
	public void onClose()
	{
		logger.trace("onClose[" + this.toString() + "]()");

		ForwardConnection peer = null;

		this.m_Lock.lock();
		try
		{
			if (this.m_bIsTerminated)
				return;
			// Unlinks the pair the same way as shutdown, except that this side's channel is only
			// dropped, not closed.
			this.m_bIsTerminated = true;
			this.m_Channel = null;
			peer = this.m_Peer;
			this.m_Peer = null;
			if (peer != null)
			{
				assert peer.m_Peer == this;
				peer.m_Peer = null;
			}
			if (this.m_ConnectionStore != null)
			{
				this.m_ConnectionStore.removeConnection(this);
				this.m_ConnectionStore = null;
			}
		}
		finally
		{
			this.m_Lock.unlock();
		}

		// close the peer
		if (peer != null)
			peer.shutdown(true, 1000);
	}

	@Override
	public void onError()
	{
		logger.warn("onError[" + this.toString() + "]()");
		// An error ends the pair the same way as a close.
		this.onClose();
	}

	// -------------------------------------------------------
	// package interface
	// -------------------------------------------------------

	ForwardConnection getPeer()
	{
		return this.m_Peer;
	}

	// -------------------------------------------------------
	// private
	// -------------------------------------------------------

	private void initBuffer(IConfig config)
	{
		int nBufferSize = config.getForwardBufferSize();
		// Each side builds its own ring from the same configured forward buffer size.
		this.m_RingByteBuffer = new RingByteBuffer(nBufferSize);
	}

	private void writeTo(WritableByteChannel outputChannel) throws IOException
	{
		// Called from the peer's onWrite while the shared lock is held.
		this.m_RingByteBuffer.writeTo(outputChannel);
	}

	IChannel getChannel()
    {
    	// Returns null once this side has terminated.
    	return this.m_Channel;
    }
}
