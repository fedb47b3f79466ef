package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/**
 * Proxy that fetches the stub by name on first use and, after a ConnectionException, fetches a
 * fresh one and retries once.
 */
public class MessageListenerServiceSingleton implements IMessageListenerService {

	private final String name;
	private final IRemoteObjectProvider provider;
	private IMessageListenerService stub;
	public MessageListenerServiceSingleton(String name, IRemoteObjectProvider provider) {
		this.name = name;
		this.provider = provider;
	}

	public void retrieveStub() throws InvalidUseException, TimeOutException {
		if (stub == null) {
			IRemoteObject ro = provider.retrieve(name);
			stub = IMessageListenerService.Factory.getInstance().create(ro);
		}
	}


	/**
	 * Any failure, including a failed lookup, is reported as id 0.
	 */
	public int getLocalObjectId() {
		try {
			retrieveStub();
			return stub.getLocalObjectId();
		} catch (Exception ex) { return 0;}
	}

	public boolean refersToSameObject(IObject otherObject) {
		try {
			retrieveStub();
			return stub.refersToSameObject(otherObject);
		} catch (Exception ex) { return false;}
	}

	public void heartbeat() throws UserException, TimeOutException {
		try {
			retrieveStub();
			stub.heartbeat();

		} catch (ConnectionException ex) {
			// Dropping the stub forces retrieveStub to look the object up again; a second
			// ConnectionException is not caught here.
			stub = null;

			retrieveStub();
			stub.heartbeat();
		}
	}

	public String getVersion() throws UserException, TimeOutException {
		try {
			retrieveStub();
			return stub.getVersion();

		} catch (ConnectionException ex) {
			stub = null;

			retrieveStub();
			return stub.getVersion();
		}
	}

	/**
	 * Fire-and-forget: every exception is swallowed, so the caller never learns whether the
	 * message was sent.
	 */
	public void SendAsyncMessage(String ticket, MessageData message) {
		try {
			retrieveStub();
			stub.SendAsyncMessage(ticket, message);

		} catch (Exception e) {}
	}

}
