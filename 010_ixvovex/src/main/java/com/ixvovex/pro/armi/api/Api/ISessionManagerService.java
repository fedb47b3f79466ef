/*
 * Declares the remote session-manager contract and the factory that builds
 * SessionManagerServiceStub instances for it. Each operation takes a ticket string first.
 * NewSession turns a Project into a Session, and StartSession, InterruptSession and SetRequestInfo
 * take such a Session back. RetrieveSessionInfo looks a session up by id string, and
 * RetrieveSessions needs only the ticket. The factory's create method returns a stub only when its
 * reported version equals generatedVersion. Otherwise it throws VersionMismatchException.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectFactory;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.VersionMismatchException;

import java.util.List;

public interface ISessionManagerService extends IObject {
	void heartbeat() throws TimeOutException, UserException;

	String getVersion() throws TimeOutException, UserException;

	Session NewSession(String ticket, Project project)
			throws TimeOutException, UserException;

	int StartSession(String ticket, Session session, String sessionDatabase,
			int timeoutSeconds, int terminateTimeoutSeconds)
			throws TimeOutException, UserException;

	int InterruptSession(String ticket, Session session)
			throws TimeOutException, UserException;

	int SetRequestInfo(String ticket, Session session, RequestInfo info)
			throws TimeOutException, UserException;

	SessionInfo RetrieveSessionInfo(String ticket, String sessionId)
			throws TimeOutException, UserException;

	List<SessionInfo> RetrieveSessions(String ticket)
			throws TimeOutException, UserException;

	int ClearSessionDatabase(String ticket, String[] deletablePaths)
			throws TimeOutException, UserException;

	public static class Factory implements IRemoteObjectFactory {
		private static Factory instance = null;
		/**
		 * No call is made on the stub here, so its version is never compared. Use create when the
		 * version must match.
		 */
		public ISessionManagerService createInstance(IRemoteObject ro) {
			if (ro == null)
				return null;
			return new SessionManagerServiceStub(ro);
		}

		public ISessionManagerService create(IRemoteObject ro)
				throws VersionMismatchException {
			if (ro == null)
				return null;

			SessionManagerServiceStub result = new SessionManagerServiceStub(
					ro);
			try {
				if (result.getVersion().equals(generatedVersion())) {
					return result;
				}
			} catch (UserException ex) {
				throw new VersionMismatchException(
						"ISessionManagerService: unable to determine version",
						ex);
			} catch (TimeOutException ex) {
				throw new VersionMismatchException(
						"ISessionManagerService: unable to determine version",
						ex);
			}
			throw new VersionMismatchException(
					"ISessionManagerService: version mismatch");
		}

		public String generatedVersion() {
			return "7b6eb118e165e3c9fc1c9dc14ca64e00884ac7d2";
		}

		/**
		 * The first call creates the shared factory, and later calls return that same object,
		 * since the static field is assigned only while it is null.
		 */
		public static Factory getInstance() {
			if (instance == null) {
				instance = new Factory();
			}
			return instance;
		}
	}

}
