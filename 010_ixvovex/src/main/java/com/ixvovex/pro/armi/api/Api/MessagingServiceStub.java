/*
 * Client-side proxy for the messaging service. Each interface method asks the wrapped
 * IRemoteObject for a request, writes its arguments into the request's packet inserter, executes
 * it, and returns what a method-local completion handler extracted from the reply. Scope names and
 * argument ids come from MessagingServiceIds and match what the skeleton reads and writes on the
 * other end. Object id and identity queries are delegated to the remote object.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.BaseCompletionHandler;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteRequest;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class MessagingServiceStub implements IMessagingService 
{
	/**
	 * The handler only steps through the empty output scope, and nothing is returned to the
	 * caller.
	 */
	public void heartbeat() throws UserException, TimeOutException
	{
		// Local handler that reads the reply's empty output scope when the request completes.
		class Result extends BaseCompletionHandler
		{
			public void complete(IPacketExtractor pe)
			{
				pe.enterScope(MessagingServiceIds.Method.heartbeat.OutArg.Names);
				pe.leaveScope(); 
			}
		}
		Result r = new Result();
		IRemoteRequest rr = remoteObject.createRequest(MessagingServiceIds.Method.Info.heartbeat, r);
		IPacketInserter pi = rr.getPacketInserter();
		pi.enterScope(MessagingServiceIds.Method.heartbeat.InArg.Names);
		pi.leaveScope();
		rr.execute();
		
	}

	/**
	 * r.returnValue is read right after execute returns; if complete has not run by then, it is
	 * still null.
	 */
	public String getVersion() throws UserException, TimeOutException
	{
		class Result extends BaseCompletionHandler
		{
			String returnValue;
			
			public void complete(IPacketExtractor pe)
			{
				pe.enterScope(MessagingServiceIds.Method.getVersion.OutArg.Names);
				returnValue = pe.extractString(MessagingServiceIds.Method.getVersion.OutArg.ID.returnValue, null);
				pe.leaveScope(); 
			}
		}
		Result r = new Result();
		IRemoteRequest rr = remoteObject.createRequest(MessagingServiceIds.Method.Info.getVersion, r);
		IPacketInserter pi = rr.getPacketInserter();
		pi.enterScope(MessagingServiceIds.Method.getVersion.InArg.Names);
		pi.leaveScope();
		rr.execute();
		
		return r.returnValue;
		
	}

	/**
	 * Inserts ticket and then connectionId, the order the skeleton extracts them. The int result
	 * stays 0 if the handler never filled it.
	 */
	public int TerminateConnection(String ticket, String connectionId) throws UserException, TimeOutException
	{
		class Result extends BaseCompletionHandler
		{
			int returnValue;
			
			public void complete(IPacketExtractor pe)
			{
				pe.enterScope(MessagingServiceIds.Method.TerminateConnection.OutArg.Names);
				returnValue = pe.extractInt(MessagingServiceIds.Method.TerminateConnection.OutArg.ID.returnValue, null);
				pe.leaveScope(); 
			}
		}
		Result r = new Result();
		IRemoteRequest rr = remoteObject.createRequest(MessagingServiceIds.Method.Info.TerminateConnection, r);
		IPacketInserter pi = rr.getPacketInserter();
		pi.enterScope(MessagingServiceIds.Method.TerminateConnection.InArg.Names);
		pi.insertString(MessagingServiceIds.Method.TerminateConnection.InArg.ID.ticket, ticket);
		pi.insertString(MessagingServiceIds.Method.TerminateConnection.InArg.ID.connectionId, connectionId);
		pi.leaveScope();
		rr.execute();
		
		return r.returnValue;
		
	}

	/**
	 * The listener is sent with insertObject as an object reference rather than as field values.
	 * The reply is decoded by extractRecord into a ConnectionInfo, using the class token.
	 */
	public ConnectionInfo CreateConnection(String ticket, IMessageListenerService listener) throws UserException, TimeOutException
	{
		class Result extends BaseCompletionHandler
		{
			ConnectionInfo returnValue;
			
			public void complete(IPacketExtractor pe)
			{
				pe.enterScope(MessagingServiceIds.Method.CreateConnection.OutArg.Names);
				returnValue = pe.extractRecord(MessagingServiceIds.Method.CreateConnection.OutArg.ID.returnValue, null, ConnectionInfo.class);
				pe.leaveScope(); 
			}
		}
		Result r = new Result();
		IRemoteRequest rr = remoteObject.createRequest(MessagingServiceIds.Method.Info.CreateConnection, r);
		IPacketInserter pi = rr.getPacketInserter();
		pi.enterScope(MessagingServiceIds.Method.CreateConnection.InArg.Names);
		pi.insertString(MessagingServiceIds.Method.CreateConnection.InArg.ID.ticket, ticket);
		pi.insertObject(MessagingServiceIds.Method.CreateConnection.InArg.ID.listener, listener);
		pi.leaveScope();
		rr.execute();
		
		return r.returnValue;
		
	}

	/**
	 * Inserts the three strings as ticket, queueId, connectionId to match the skeleton's
	 * extraction order. The handler's int is returned, and it defaults to 0.
	 */
	public int AddQueueToConnection(String ticket, String queueId, String connectionId) throws UserException, TimeOutException
	{
		class Result extends BaseCompletionHandler
		{
			int returnValue;
			
			public void complete(IPacketExtractor pe)
			{
				pe.enterScope(MessagingServiceIds.Method.AddQueueToConnection.OutArg.Names);
				returnValue = pe.extractInt(MessagingServiceIds.Method.AddQueueToConnection.OutArg.ID.returnValue, null);
				pe.leaveScope(); 
			}
		}
		Result r = new Result();
		IRemoteRequest rr = remoteObject.createRequest(MessagingServiceIds.Method.Info.AddQueueToConnection, r);
		IPacketInserter pi = rr.getPacketInserter();
		pi.enterScope(MessagingServiceIds.Method.AddQueueToConnection.InArg.Names);
		pi.insertString(MessagingServiceIds.Method.AddQueueToConnection.InArg.ID.ticket, ticket);
		pi.insertString(MessagingServiceIds.Method.AddQueueToConnection.InArg.ID.queueId, queueId);
		pi.insertString(MessagingServiceIds.Method.AddQueueToConnection.InArg.ID.connectionId, connectionId);
		pi.leaveScope();
		rr.execute();
		
		return r.returnValue;
		
	}

	/**
	 * Same request shape and argument order as AddQueueToConnection, aimed at the
	 * RemoveQueueFromConnection method info.
	 */
	public int RemoveQueueFromConnection(String ticket, String queueId, String connectionId) throws UserException, TimeOutException
	{
		class Result extends BaseCompletionHandler
		{
			int returnValue;
			
			public void complete(IPacketExtractor pe)
			{
				pe.enterScope(MessagingServiceIds.Method.RemoveQueueFromConnection.OutArg.Names);
				returnValue = pe.extractInt(MessagingServiceIds.Method.RemoveQueueFromConnection.OutArg.ID.returnValue, null);
				pe.leaveScope(); 
			}
		}
		Result r = new Result();
		IRemoteRequest rr = remoteObject.createRequest(MessagingServiceIds.Method.Info.RemoveQueueFromConnection, r);
		IPacketInserter pi = rr.getPacketInserter();
		pi.enterScope(MessagingServiceIds.Method.RemoveQueueFromConnection.InArg.Names);
		pi.insertString(MessagingServiceIds.Method.RemoveQueueFromConnection.InArg.ID.ticket, ticket);
		pi.insertString(MessagingServiceIds.Method.RemoveQueueFromConnection.InArg.ID.queueId, queueId);
		pi.insertString(MessagingServiceIds.Method.RemoveQueueFromConnection.InArg.ID.connectionId, connectionId);
		pi.leaveScope();
		rr.execute();
		
		return r.returnValue;
		
	}

	/**
	 * Every call on this stub creates its requests from this one remote object.
	 */
	IRemoteObject remoteObject;
	/**
	 * Package-private, so only code in this package can create stubs.
	 */
	MessagingServiceStub(IRemoteObject remote)
	{
		remoteObject = remote;
	}

	public IRemoteObject getRemoteObject()
	{
		return remoteObject;
	}
	
	
	/**
	 * The id comes from the remote object; the stub keeps no id of its own.
	 */
	public int getLocalObjectId()
	{
		return remoteObject.getLocalObjectId();
	}

   /**
    * Two stubs match when their remote objects refer to the same target. Any object that is not a
    * MessagingServiceStub gives false through the caught ClassCastException.
    */
   public boolean refersToSameObject(IObject otherObject)
   { 
       try
       {
          MessagingServiceStub otherStub = (MessagingServiceStub)otherObject;
          return remoteObject.refersToSame(otherStub.remoteObject);
       }
       catch(ClassCastException castException)
       {
          return false;
       }
   }

}
