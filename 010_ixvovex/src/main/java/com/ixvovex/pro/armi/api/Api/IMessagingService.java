/*
 * Declares the remote messaging contract and the factory that turns a remote object into a
 * MessagingServiceStub. Every call takes a ticket string. CreateConnection takes an
 * IMessageListenerService and returns a ConnectionInfo. TerminateConnection, AddQueueToConnection
 * and RemoveQueueFromConnection each take a connectionId string, and the queue calls also take an
 * objectId. The factory's create method hands back a stub only after its reported version matches
 * generatedVersion.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectFactory;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.VersionMismatchException;

public interface IMessagingService extends IObject {
	void heartbeat() throws TimeOutException, UserException;

	String getVersion() throws TimeOutException, UserException;

	int TerminateConnection(String ticket, String connectionId)
			throws TimeOutException, UserException;

	/**
	 * The listener is typed as the interface, so any IMessageListenerService can be passed,
	 * including a LoggedMessageListenerService wrapper.
	 */
	ConnectionInfo CreateConnection(String ticket,
			IMessageListenerService messageListener) throws TimeOutException,
			UserException;

	int AddQueueToConnection(String ticket, String connectionId, String objectId)
			throws TimeOutException, UserException;

	int RemoveQueueFromConnection(String ticket, String connectionId,
			String objectId) throws TimeOutException, UserException;

	public static class Factory implements IRemoteObjectFactory {
		private static Factory instance = null;
		public IMessagingService createInstance(IRemoteObject ro) {
			if (ro == null)
				return null;
			return new MessagingServiceStub(ro);
		}

		public IMessagingService create(IRemoteObject ro)
				throws VersionMismatchException {
			if (ro == null)
				return null;

			MessagingServiceStub result = new MessagingServiceStub(ro);
			try {
				// One getVersion call on the new stub decides the result. Equal strings return the
				// stub. A UserException or TimeOutException becomes a VersionMismatchException
				// that carries the cause. Any other string falls through to the plain mismatch
				// below.
				if (result.getVersion().equals(generatedVersion())) {
					return result;
				}
			} catch (UserException ex) {
				throw new VersionMismatchException(
						"IMessagingService: unable to determine version", ex);
			} catch (TimeOutException ex) {
				throw new VersionMismatchException(
						"IMessagingService: unable to determine version", ex);
			}
			throw new VersionMismatchException(
					"IMessagingService: version mismatch");
		}

		public String generatedVersion() {
			return "53ff9ef3aa2bfe0aa1e4d5ec6a6453301a6dcf11";
		}

		public static Factory getInstance() {
			if (instance == null) {
				instance = new Factory();
			}
			return instance;
		}
	}

}
