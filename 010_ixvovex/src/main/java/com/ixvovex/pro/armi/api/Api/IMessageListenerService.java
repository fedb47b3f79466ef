/*
 * Declares the remote message-listener contract and a factory that wraps a remote object in a
 * MessageListenerServiceStub. createInstance wraps the object without any check. create first asks
 * the stub for its version and returns it only if that string equals generatedVersion. Callers get
 * the factory through getInstance, which keeps one lazily created instance in a static field.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectFactory;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.VersionMismatchException;

public interface IMessageListenerService extends IObject {
	void heartbeat() throws TimeOutException, UserException;

	String getVersion() throws TimeOutException, UserException;

	/**
	 * Unlike heartbeat and getVersion, this declares no checked exceptions, so implementations can
	 * fail only with unchecked ones.
	 */
	void SendAsyncMessage(String ticket, MessageData message);

	public static class Factory implements IRemoteObjectFactory {
		private static Factory instance = null;
		public IMessageListenerService createInstance(IRemoteObject ro) {
			if (ro == null)
				return null;
			return new MessageListenerServiceStub(ro);
		}

		public IMessageListenerService create(IRemoteObject ro)
				throws VersionMismatchException {
			if (ro == null)
				return null;

			MessageListenerServiceStub result = new MessageListenerServiceStub(
					ro);
			try {
				if (result.getVersion().equals(generatedVersion())) {
					return result;
				}
			} catch (UserException ex) {
				throw new VersionMismatchException(
						"IMessageListenerService: unable to determine version",
						ex);
			} catch (TimeOutException ex) {
				throw new VersionMismatchException(
						"IMessageListenerService: unable to determine version",
						ex);
			}
			throw new VersionMismatchException(
					"IMessageListenerService: version mismatch");
		}

		public String generatedVersion() {
			return "cf928d7317e2d27eec68d9163c609fa8e53c35d9";
		}

		public static Factory getInstance() {
			if (instance == null) {
				instance = new Factory();
			}
			return instance;
		}
	}

}
