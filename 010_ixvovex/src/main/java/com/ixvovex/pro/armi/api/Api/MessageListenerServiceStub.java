/*
 * Client-side proxy for the message-listener interface: each call builds a request on the remote
 * object, writes its arguments under the method's InArg scope, and executes it. For heartbeat and
 * getVersion a local Result handler reads the OutArg scope when the reply completes, and
 * getVersion returns the value that handler stored. SendAsyncMessage is one-way, with no handler
 * and asynchronous execution.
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

public class MessageListenerServiceStub implements IMessageListenerService {

	IRemoteObject remoteObject;

	public void heartbeat() throws UserException, TimeOutException {
		// The handler still enters and leaves the empty OutArg scope so the reply is consumed in
		// the expected shape.
		class Result extends BaseCompletionHandler {

			public void complete(IPacketExtractor pe) {
				pe.enterScope(MessageListenerServiceIds.Method.heartbeat.OutArg.Names);
				pe.leaveScope();
			}
		}

		Result r = new Result();
		IRemoteRequest rr = remoteObject.createRequest(MessageListenerServiceIds.Method.Info.heartbeat, r);

		IPacketInserter pi = rr.getPacketInserter();
		pi.enterScope(MessageListenerServiceIds.Method.heartbeat.InArg.Names);
		pi.leaveScope();

		rr.execute();
	}
	public String getVersion() throws UserException, TimeOutException {
		class Result extends BaseCompletionHandler {

			String returnValue;
			public void complete(IPacketExtractor pe) {
				pe.enterScope(MessageListenerServiceIds.Method.getVersion.OutArg.Names);

				returnValue = pe.extractString(MessageListenerServiceIds.Method.getVersion.OutArg.ID.returnValue, null);

				pe.leaveScope();
			}
		}

		Result r = new Result();
		IRemoteRequest rr = remoteObject.createRequest(MessageListenerServiceIds.Method.Info.getVersion, r);

		IPacketInserter pi = rr.getPacketInserter();
		pi.enterScope(MessageListenerServiceIds.Method.getVersion.InArg.Names);
		pi.leaveScope();

		rr.execute();
		// Relies on complete having stored returnValue by the time execute returns; if it has not
		// run, this is null.
		return r.returnValue;
	}
	public void SendAsyncMessage(String ticket, MessageData message) {
		try {
			// A null handler is passed because no reply is read; a TimeOutException from building
			// or sending is discarded.
			IRemoteRequest rr = remoteObject.createRequest(MessageListenerServiceIds.Method.Info.SendAsyncMessage, null);

			IPacketInserter pi = rr.getPacketInserter();
			pi.enterScope(MessageListenerServiceIds.Method.SendAsyncMessage.InArg.Names);
			pi.insertString(MessageListenerServiceIds.Method.SendAsyncMessage.InArg.ID.ticket, ticket);
			pi.insertRecord(MessageListenerServiceIds.Method.SendAsyncMessage.InArg.ID.message, message);
			pi.leaveScope();

			rr.execute_async();
		} catch (TimeOutException e) {}
	}

	MessageListenerServiceStub(IRemoteObject remoteObject) {
		this.remoteObject = remoteObject;
	}

	public IRemoteObject getRemoteObject() {
		return remoteObject;
	}

	public int getLocalObjectId() {
		return remoteObject.getLocalObjectId();
	}

	public boolean refersToSameObject(IObject otherObject) {
		try {
			// Only another stub can match; any other IObject type fails the cast and yields false.
			MessageListenerServiceStub otherStub = (MessageListenerServiceStub)otherObject;
			return remoteObject.refersToSame(otherStub.remoteObject);
		} catch (ClassCastException castException) {
			return false;
		}
	}

}
