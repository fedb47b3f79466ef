/*
 * Server-side base for the message-listener interface: it decodes incoming packets by method id,
 * calls the matching method through impl, and encodes any result. invokePacket serves the two
 * request/reply methods and writes into the inserter, while notifyPacket serves SendAsyncMessage,
 * which sends nothing back. setLogger swaps impl between this object and a logging wrapper around
 * it, and setLocalObjectId stores the id and core that deactivate and getCore rely on.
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

public abstract class MessageListenerServiceSkeleton implements ISkeletonObject, IMessageListenerService {

	public MethodInfo getMethodInfo(String methodName) {
		return MessageListenerServiceIds.getMethodInfo(methodName);
	};

	public MethodInfo getMethodInfo(int methodId) {
		// No range check: an id outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return MessageListenerServiceIds.Methods[methodId];
	};

	public void notifyPacket(int methodId, IPacketExtractor pe) {
		// Ids other than SendAsyncMessage's are ignored without error.
		switch(methodId) {
			case MessageListenerServiceIds.Method.SendAsyncMessage.ID:
			SendAsyncMessageNotify( pe);
			break;
		}
	}

	public void invokePacket(int methodId, IPacketExtractor pe, IPacketInserter pi) throws UserException {
		try {
			switch(methodId) {
				case MessageListenerServiceIds.Method.heartbeat.ID:
				heartbeatInvoke( pe,  pi);
				break;
				case MessageListenerServiceIds.Method.getVersion.ID:
				getVersionInvoke( pe,  pi);
				break;
			}
		} catch (TimeOutException ex) {
			// TimeOutException is not in this method's throws clause, so it is wrapped in an
			// unchecked RuntimeException; UserException passes through unchanged.
			throw new RuntimeException(ex);
		}
	}


	void heartbeatInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
		// The scopes are entered and left even with no arguments, keeping the packet framing
		// identical to what the stub writes and reads.
		pe.enterScope(MessageListenerServiceIds.Method.heartbeat.InArg.Names);
		pe.leaveScope();

		impl.heartbeat();

		pi.enterScope(MessageListenerServiceIds.Method.heartbeat.OutArg.Names);
		pi.leaveScope();
	}

	void getVersionInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
		pe.enterScope(MessageListenerServiceIds.Method.getVersion.InArg.Names);
		pe.leaveScope();

		String returnValue;
		returnValue = impl.getVersion();

		pi.enterScope(MessageListenerServiceIds.Method.getVersion.OutArg.Names);
		pi.insertString(MessageListenerServiceIds.Method.getVersion.OutArg.ID.returnValue, returnValue);
		pi.leaveScope();
	}

	void SendAsyncMessageNotify(IPacketExtractor pe) {
String ticket = new String();
MessageData message = new MessageData();

		pe.enterScope(MessageListenerServiceIds.Method.SendAsyncMessage.InArg.Names);
		ticket = pe.extractString(MessageListenerServiceIds.Method.SendAsyncMessage.InArg.ID.ticket, null);
		message = pe.extractRecord(MessageListenerServiceIds.Method.SendAsyncMessage.InArg.ID.message, null, MessageData.class);
		pe.leaveScope();

		impl.SendAsyncMessage(ticket, message);

	}

	public MessageListenerServiceSkeleton() {}
	/**
	 * Field initialisers run before the constructor body, so impl is this from construction until
	 * setLogger replaces it.
	 */
	private IMessageListenerService impl = this;
	public void setLogger(IEventLogger eventLogger) {
		if (eventLogger == null) {
			impl = this;
		} else {
			impl = new LoggedMessageListenerService(this, eventLogger);
		}
	}

	/**
	 * Requires setLocalObjectId first; until then m_Core is null and this throws
	 * NullPointerException.
	 */
	public void deactivate() { m_Core.deactivate(this); }
	public ICore getCore() { return m_Core; }

	private int m_ObjectID = 0;
	private ICore m_Core = null;

	public int getLocalObjectId() {
		return m_ObjectID;
	}

	public void heartbeat() throws TimeOutException, UserException {  }

	public String getVersion() throws TimeOutException, UserException { return "cf928d7317e2d27eec68d9163c609fa8e53c35d9";}

	public boolean refersToSameObject(IObject skeletonObject) {return this == skeletonObject;}
	public boolean hasValidObjectID() { return m_ObjectID != 0; }
	public void setLocalObjectId(int objId, ICore core) {
		m_ObjectID = objId;
		m_Core     = core;
	}

}
