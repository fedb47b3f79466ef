/*
 * Serves the accepting side of a connection handshake: an incoming resource request is handed to
 * the handshake thread and is answered through completeUseConnection or completeDisconnect.
 * Accepting stores the factory, packet protocol and resource, then sends result code 0 carrying
 * the protocol. Once that result has been sent, onSendResultComplete builds the connection and
 * installs it as the channel's handler.
 */
package com.ixvovex.armi.core;

import com.ixvovex.net4j.IChannel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PassiveConnectionHandshake extends ConnectionHandshakeBase
{
	private static Logger logger = LoggerFactory.getLogger(PassiveConnectionHandshake.class);

	private ConnectionHandshakeThread m_Thread;

	private IChannel m_Channel;
	private IConnectionFactory m_ConnectionFactory;
	private String m_strPacketProtocol;
	private String m_strResource;

	PassiveConnectionHandshake(
		IChannel         newChannel,
		ConnectionHandshakeThread handshakeThread)
	{
		m_Channel = newChannel;
		m_Thread = handshakeThread;
	}

	@Override
	protected void onSendResultComplete()
	{
		logger.trace("onSendResultComplete");

		// The factory is null after a disconnect result, because only completeUseConnection sets
		// it, so in that case the channel gets no new handler.
		if (m_ConnectionFactory != null)
		{
			IBaseConnection cnx = m_ConnectionFactory.createConnection(m_Channel, true, m_strPacketProtocol, m_strResource);
			if (cnx != null)
				m_Channel.setChannelHandler(cnx);
		}
	}

	@Override
	protected void onHandleResult(ResourceResult result)
	{
		logger.trace("onHandleResult");

		// The passive side expects requests, not results, so an incoming result is only logged.
		logger.warn("not handling result: " + result.resultCode + " : '" + result.strData + "'");
	}

	@Override
	protected void onHandleRequest(String strResource, List<String> listEncoding)
	{
		// relay this request to the thread.
		logger.trace("onHandleRequest");

		m_Thread.queueRequest(this, strResource, listEncoding);
	}

	IChannel getChannel()
	{
		logger.trace("getChannel");

		return m_Channel;
	}

	void completeUseConnection(
			IConnectionFactory connectionFactory,
			String strPacketProtocol,
	        String strResource)
	{
		logger.trace("completeUseConnection");

		m_Lock.lock();
		try
		{
			// These fields are set under the lock before sendResult, so they are in place when the
			// send completes.
			this.m_ConnectionFactory = connectionFactory;
			m_strPacketProtocol = strPacketProtocol;
			m_strResource = strResource;
			super.sendResult(new ResourceResult(0, strPacketProtocol));
		}
		finally
		{
			m_Lock.unlock();
		}
	}

	void completeDisconnect(ResourceResult r)
	{
		logger.trace("completeDisconnect");

		m_Lock.lock();
		try
		{
			super.sendResult(r);
		}
		finally
		{
			m_Lock.unlock();
		}
	}
}
