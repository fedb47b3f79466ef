/*
 * Stands for an object on the far side of a connection, identified by an id, and turns method
 * calls on it into request packets. A call without a completion handler becomes a one-way notify
 * request. A call with a handler becomes an invocation request that carries a packet-level
 * completion handler and a timeout.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.ICompletionHandler;
import com.ixvovex.armi.IConnection;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteRequest;
import com.ixvovex.armi.MethodInfo;

class RemoteObject implements IRemoteObject
{
	private int m_LocalObjectID;
	private Connection m_Connection;
	/**
	 * Marks that no timeout was given, in which case createRequest uses the configured invocation
	 * timeout.
	 */
	private static final int _defaultTimeOut = -1;

	RemoteObject(int localObjectID, Connection connection)
	{
		m_LocalObjectID = localObjectID;
		m_Connection = connection;
	}

	@Override
	public IRemoteRequest createRequest(MethodInfo methodInfo, ICompletionHandler completionHandler)
			throws ConnectionException
	{
		// The two-argument form passes -1, so the timeout is taken from the core's config when the
		// request is created.
		return createRequest(methodInfo, completionHandler, _defaultTimeOut);
	}

	@Override
	public IRemoteRequest createRequest(MethodInfo methodInfo, ICompletionHandler completionHandler, int nTimeoutMs)
			throws ConnectionException
	{
		if (completionHandler == null)
		{
			// geen completion handler, dus dit is een notify request
			PacketFactory packetFactory = m_Connection.getPacketFactory();
			IPacket packet = packetFactory.createRequestPacket(m_LocalObjectID, methodInfo, null);
			return new RemoteNotifyRequest(packet, m_Connection);
		}
		else
		{
			// maak een invocation completion handler
			RemoteInvocationCompletionHandler rich = new RemoteInvocationCompletionHandler();

			// maak een packet voor de invoke dingen
			PacketFactory packetFactory = m_Connection.getPacketFactory();
			IPacket packet = packetFactory.createRequestPacket(m_LocalObjectID, methodInfo, rich);

			// invocation timeout
			if (nTimeoutMs == _defaultTimeOut)
				nTimeoutMs = m_Connection.getCore().getConfig().getInvocationTimeout();

			// maak de invocation request
			return new RemoteInvocationRequest(packet, completionHandler, m_Connection, rich, nTimeoutMs);
		}
	}

	@Override
	public boolean refersToSame(IRemoteObject remoteObject)
	{
		// Two proxies match only when both the id and the connection are equal, so the same id on
		// another connection counts as a different object.
		if (m_LocalObjectID == remoteObject.getLocalObjectId())
			return m_Connection.equals(remoteObject.getConnection());
		return false;
	}

	@Override
	public int getLocalObjectId()
	{
		return m_LocalObjectID;
	}

	@Override
	public IConnection getConnection()
	{
		return m_Connection;
	}

	@Override
	public String getUri()
	{
		// For a remote URI R and id 7, the result is R?7.
		String strRemoteUri = m_Connection.getRemoteURI();
		strRemoteUri += "?";
		strRemoteUri += m_LocalObjectID;
		return strRemoteUri;
	}
}
