/*
 * Wraps a named remote message-listener service behind the same interface, fetching the remote
 * object from the provider only when first needed and caching the stub it builds. heartbeat and
 * getVersion retry once after a ConnectionException; the other methods map any failure to a fixed
 * result instead of throwing.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class MessageListenerServiceSingleton implements IMessageListenerService {

	private final String name;
	private final IRemoteObjectProvider provider;
	private IMessageListenerService stub;
	public MessageListenerServiceSingleton(String name, IRemoteObjectProvider provider) {
		this.name = name;
		this.provider = provider;
	}

	/**
	 * Lets a caller resolve the remote object eagerly, so lookup errors (InvalidUseException,
	 * TimeOutException) surface here rather than on the first service call.
	 */
	public void retrieveStub() throws InvalidUseException, TimeOutException {
		currentStub();
	}

	/**
	 * Reads stub once into a local so the null check and the returned value use the same
	 * reference.
	 */
	private IMessageListenerService currentStub() throws InvalidUseException, TimeOutException {
		IMessageListenerService s = stub;
		if (s == null) {
			IRemoteObject ro = provider.retrieve(name);
			s = IMessageListenerService.Factory.getInstance().create(ro);
			stub = s;
		}
		return s;
	}


	public int getLocalObjectId() {
		try {
			// Any failure, including a failed lookup, yields 0.
			return currentStub().getLocalObjectId();
		} catch (Exception ex) { return 0;}
	}

	public boolean refersToSameObject(IObject otherObject) {
		try {
			return currentStub().refersToSameObject(otherObject);
		} catch (Exception ex) { return false;}
	}

	public void heartbeat() throws UserException, TimeOutException {
		try {
			currentStub().heartbeat();

		} catch (ConnectionException ex) {
			// Dropping the stub forces currentStub to look the object up again; a second
			// ConnectionException is not caught here.
			stub = null;

			currentStub().heartbeat();
		}
	}

	public String getVersion() throws UserException, TimeOutException {
		try {
			return currentStub().getVersion();

		} catch (ConnectionException ex) {
			stub = null;

			return currentStub().getVersion();
		}
	}

	public void SendAsyncMessage(String ticket, MessageData message) {
		try {
			currentStub().SendAsyncMessage(ticket, message);

		} catch (Exception e) {}
	}

}
