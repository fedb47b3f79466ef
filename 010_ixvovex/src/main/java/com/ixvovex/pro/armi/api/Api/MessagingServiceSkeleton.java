/*
 * Dispatches incoming calls for the messaging service to an implementation. invokePacket picks one
 * of six invoke helpers by numeric method id. Each helper reads the input arguments from the
 * packet extractor inside a named scope, calls the object held in impl, and writes the result into
 * the packet inserter in its own scope. impl starts as this object, and setLogger can replace it
 * with a LoggedMessagingService wrapping this, so dispatched calls go through whichever is
 * current. heartbeat and getVersion are answered here, while the four connection and queue
 * operations are left to a subclass.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public abstract class MessagingServiceSkeleton implements ISkeletonObject, IMessagingService
{
	/**
	 * Looks the method up by name through MessagingServiceIds.
	 */
	public MethodInfo getMethodInfo(String MethodName) { 
		return MessagingServiceIds.getMethodInfo(MethodName); 
	}
	
	/**
	 * Indexes the Methods table directly, so an id outside its bounds throws
	 * ArrayIndexOutOfBoundsException instead of returning null.
	 */
	public MethodInfo getMethodInfo(int methodId)    { 
		return MessagingServiceIds.Methods[methodId];                   
	}
	
	/**
	 * Packets delivered as notifications get no handling; only invokePacket dispatches to the
	 * implementation.
	 */
	public void notifyPacket(int methodId, IPacketExtractor pe)      {}
	
	/**
	 * Case ids come from MessagingServiceIds, and an id that matches no case writes nothing into
	 * pi. A TimeOutException from a helper is rethrown wrapped in a RuntimeException, while a
	 * UserException passes through unchanged.
	 */
	public void invokePacket(int methodId, IPacketExtractor pe, IPacketInserter pi) throws UserException 
	{
		try
		{
			switch(methodId)
			{
			case MessagingServiceIds.Method.heartbeat.ID:
				heartbeatInvoke(pe, pi);
				break;
			case MessagingServiceIds.Method.getVersion.ID:
				getVersionInvoke(pe, pi);
				break;
			case MessagingServiceIds.Method.TerminateConnection.ID:
				TerminateConnectionInvoke(pe, pi);
				break;
			case MessagingServiceIds.Method.CreateConnection.ID:
				CreateConnectionInvoke(pe, pi);
				break;
			case MessagingServiceIds.Method.AddQueueToConnection.ID:
				AddQueueToConnectionInvoke(pe, pi);
				break;
			case MessagingServiceIds.Method.RemoveQueueFromConnection.ID:
				RemoveQueueFromConnectionInvoke(pe, pi);
				break;
			}
		}
		catch(TimeOutException ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Both scopes are entered and left even though they carry nothing, matching the stub's
	 * heartbeat, which writes and reads the same empty scopes.
	 */
	void heartbeatInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
	{
		// extract input arguments
		pe.enterScope(MessagingServiceIds.Method.heartbeat.InArg.Names);
		pe.leaveScope();
		
		// call implementation
		impl.heartbeat();
		
		// insert out arguments
		pi.enterScope(MessagingServiceIds.Method.heartbeat.OutArg.Names);
		pi.leaveScope();
	  
	}

	/**
	 * Calls go through impl rather than this, so a logger installed by setLogger sees them; the
	 * string result is written under its returnValue id.
	 */
	void getVersionInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
	{
		// extract input arguments
		pe.enterScope(MessagingServiceIds.Method.getVersion.InArg.Names);
		pe.leaveScope();
		
		// call implementation
		String returnValue = impl.getVersion();
		
		// insert out arguments
		pi.enterScope(MessagingServiceIds.Method.getVersion.OutArg.Names);
		pi.insertString(MessagingServiceIds.Method.getVersion.OutArg.ID.returnValue, returnValue);
		pi.leaveScope();
	  
	}

	/**
	 * The two strings are read by their InArg ids in the order the stub writes them. The empty
	 * strings assigned first are replaced by whatever extractString returns, and the int result
	 * goes back under the returnValue id.
	 */
	void TerminateConnectionInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
	{
		// extract input arguments
		String ticket = new String();
		String connectionId = new String();
		pe.enterScope(MessagingServiceIds.Method.TerminateConnection.InArg.Names);
		ticket = pe.extractString(MessagingServiceIds.Method.TerminateConnection.InArg.ID.ticket, null);
		connectionId = pe.extractString(MessagingServiceIds.Method.TerminateConnection.InArg.ID.connectionId, null);
		pe.leaveScope();
		
		// call implementation
		int returnValue = impl.TerminateConnection(ticket, connectionId);
		
		// insert out arguments
		pi.enterScope(MessagingServiceIds.Method.TerminateConnection.OutArg.Names);
		pi.insertInt(MessagingServiceIds.Method.TerminateConnection.OutArg.ID.returnValue, returnValue);
		pi.leaveScope();
	  
	}

	/**
	 * The listener is extracted as an object with the factory from IMessageListenerService and
	 * cast to that interface. The ConnectionInfo returned by the implementation is written back as
	 * a record.
	 */
	void CreateConnectionInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
	{
		// extract input arguments
		String ticket = new String();
		IMessageListenerService listener = null;
		pe.enterScope(MessagingServiceIds.Method.CreateConnection.InArg.Names);
		ticket = pe.extractString(MessagingServiceIds.Method.CreateConnection.InArg.ID.ticket, null);
		listener = (IMessageListenerService)pe.extractObject(MessagingServiceIds.Method.CreateConnection.InArg.ID.listener, null, IMessageListenerService.Factory.getInstance());
		pe.leaveScope();
		
		// call implementation
		ConnectionInfo returnValue = impl.CreateConnection(ticket, listener);
		
		// insert out arguments
		pi.enterScope(MessagingServiceIds.Method.CreateConnection.OutArg.Names);
		pi.insertRecord(MessagingServiceIds.Method.CreateConnection.OutArg.ID.returnValue, returnValue);
		pi.leaveScope();
	  
	}

	/**
	 * The three strings are extracted in the order ticket, queueId, connectionId, which is the
	 * order the stub inserts them.
	 */
	void AddQueueToConnectionInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
	{
		// extract input arguments
		String ticket = new String();
		String queueId = new String();
		String connectionId = new String();
		pe.enterScope(MessagingServiceIds.Method.AddQueueToConnection.InArg.Names);
		ticket = pe.extractString(MessagingServiceIds.Method.AddQueueToConnection.InArg.ID.ticket, null);
		queueId = pe.extractString(MessagingServiceIds.Method.AddQueueToConnection.InArg.ID.queueId, null);
		connectionId = pe.extractString(MessagingServiceIds.Method.AddQueueToConnection.InArg.ID.connectionId, null);
		pe.leaveScope();
		
		// call implementation
		int returnValue = impl.AddQueueToConnection(ticket, queueId, connectionId);
		
		// insert out arguments
		pi.enterScope(MessagingServiceIds.Method.AddQueueToConnection.OutArg.Names);
		pi.insertInt(MessagingServiceIds.Method.AddQueueToConnection.OutArg.ID.returnValue, returnValue);
		pi.leaveScope();
	  
	}

	/**
	 * Follows the same three-string, int-result pattern and argument order as
	 * AddQueueToConnectionInvoke.
	 */
	void RemoveQueueFromConnectionInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException
	{
		// extract input arguments
		String ticket = new String();
		String queueId = new String();
		String connectionId = new String();
		pe.enterScope(MessagingServiceIds.Method.RemoveQueueFromConnection.InArg.Names);
		ticket = pe.extractString(MessagingServiceIds.Method.RemoveQueueFromConnection.InArg.ID.ticket, null);
		queueId = pe.extractString(MessagingServiceIds.Method.RemoveQueueFromConnection.InArg.ID.queueId, null);
		connectionId = pe.extractString(MessagingServiceIds.Method.RemoveQueueFromConnection.InArg.ID.connectionId, null);
		pe.leaveScope();
		
		// call implementation
		int returnValue = impl.RemoveQueueFromConnection(ticket, queueId, connectionId);
		
		// insert out arguments
		pi.enterScope(MessagingServiceIds.Method.RemoveQueueFromConnection.OutArg.Names);
		pi.insertInt(MessagingServiceIds.Method.RemoveQueueFromConnection.OutArg.ID.returnValue, returnValue);
		pi.leaveScope();
	  
	}

	/**
	 * Target of every dispatched call: this object by default, or a logging wrapper after
	 * setLogger.
	 */
	private IMessagingService impl;
	/**
	 * Zero means no id has been assigned, which hasValidObjectID reports as invalid.
	 */
	private int          m_ObjectID;
	/**
	 * Stays null until setLocalObjectId runs, and deactivate dereferences it.
	 */
	private ICore m_Core;
	
	/**
	 * Starts with no object id, no core and no logging wrapper.
	 */
	public MessagingServiceSkeleton() 
	{
		impl = this;
		m_ObjectID = 0;
		m_Core     = null;
	}
	
	/**
	 * Null points impl back at this and drops any wrapper. A non-null logger builds a new wrapper
	 * around this object on each call, and it replaces the previous one.
	 */
	public void setLogger(IEventLogger eventLogger)
	{
		if ( eventLogger == null )
		{
			impl = this;
		}
		else
		{
			LoggedMessagingService logged = new LoggedMessagingService(this, eventLogger);
			impl = logged;
		}
	}
	
	/**
	 * Requires setLocalObjectId to have supplied a core first; while m_Core is still null this
	 * throws NullPointerException.
	 */
	public void deactivate()
	{
		m_Core.deactivate(this);
	}

	public ICore getCore() {
		return m_Core;
	}

	public int getLocalObjectId() {
		return m_ObjectID;
	}

	public void heartbeat() throws TimeOutException, UserException{

	}

	/**
	 * Returns a fixed string constant.
	 */
	public String getVersion() throws TimeOutException, UserException{
		return "53ff9ef3aa2bfe0aa1e4d5ec6a6453301a6dcf11";
	}
 
	/**
	 * Identity comparison: only this exact instance matches.
	 */
	public boolean refersToSameObject(IObject skeletonObject) {
		return this == skeletonObject;
	}

	public boolean hasValidObjectID() {
		return m_ObjectID != 0;
	}

	/**
	 * Sets both values together; an objId of 0 leaves hasValidObjectID false.
	 */
	public void setLocalObjectId(int objId, ICore core) {
		m_ObjectID = objId;
		m_Core     = core;
	}

}
