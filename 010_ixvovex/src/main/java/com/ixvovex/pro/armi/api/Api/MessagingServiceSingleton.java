/*
 * Presents a named remote messaging service through the same interface, looking the remote object
 * up from the provider on first use and caching the stub. Each of the six service operations calls
 * the cached stub and, on a ConnectionException, clears the cache and repeats the call once
 * against a freshly retrieved stub, so a second failure propagates. getLocalObjectId and
 * refersToSameObject instead absorb any exception and return 0 or false.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class MessagingServiceSingleton implements IMessagingService {

	private final String name;
	private final IRemoteObjectProvider provider;
	private IMessagingService stub;
	public MessagingServiceSingleton(String name, IRemoteObjectProvider provider) {
		this.name = name;
		this.provider = provider;
	}

	/**
	 * Calling this early surfaces lookup failures before the first service call.
	 */
	public void retrieveStub() throws InvalidUseException, TimeOutException {
		currentStub();
	}

	/**
	 * The provider is called only while stub is null, that is on first use and after a
	 * ConnectionException cleared it.
	 */
	private IMessagingService currentStub() throws InvalidUseException, TimeOutException {
		IMessagingService s = stub;
		if (s == null) {
			IRemoteObject ro = provider.retrieve(name);
			s = IMessagingService.Factory.getInstance().create(ro);
			stub = s;
		}
		return s;
	}


	public int getLocalObjectId() {
		try {
			// Returns 0 when lookup or the stub call fails, the same value the skeleton uses for
			// an unassigned id.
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

	public int TerminateConnection(String ticket, String connectionId) throws UserException, TimeOutException {
		try {
			// The retry repeats the call with identical arguments; no other exception type
			// triggers it.
			return currentStub().TerminateConnection(ticket, connectionId);

		} catch (ConnectionException ex) {
			stub = null;

			return currentStub().TerminateConnection(ticket, connectionId);
		}
	}

	public ConnectionInfo CreateConnection(String ticket, IMessageListenerService listener) throws UserException, TimeOutException {
		try {
			return currentStub().CreateConnection(ticket, listener);

		} catch (ConnectionException ex) {
			stub = null;

			return currentStub().CreateConnection(ticket, listener);
		}
	}

	/**
	 * Same retry-once pattern; queueId and connectionId reach the stub in the order the interface
	 * declares.
	 */
	public int AddQueueToConnection(String ticket, String queueId, String connectionId) throws UserException, TimeOutException {
		try {
			return currentStub().AddQueueToConnection(ticket, queueId, connectionId);

		} catch (ConnectionException ex) {
			stub = null;

			return currentStub().AddQueueToConnection(ticket, queueId, connectionId);
		}
	}

	public int RemoveQueueFromConnection(String ticket, String queueId, String connectionId) throws UserException, TimeOutException {
		try {
			return currentStub().RemoveQueueFromConnection(ticket, queueId, connectionId);

		} catch (ConnectionException ex) {
			stub = null;

			return currentStub().RemoveQueueFromConnection(ticket, queueId, connectionId);
		}
	}

}
