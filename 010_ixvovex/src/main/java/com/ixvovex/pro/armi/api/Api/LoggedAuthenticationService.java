/*
 * Wraps an IAuthenticationService so that each call to heartbeat, getVersion and Login is recorded
 * as an event on an IEventLogger. getLocalObjectId and refersToSameObject pass straight through
 * without logging. Each logged method starts an event named after itself and adds its inputs. It
 * then calls the wrapped service, adds the return value or the caught exception, and rethrows that
 * exception unchanged. The finally block finishes the event whether the wrapped call returns or
 * throws.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.ILogEvent;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class LoggedAuthenticationService implements IAuthenticationService {
	IAuthenticationService actualAuthenticationService;
	IEventLogger logger;

	public LoggedAuthenticationService(
			IAuthenticationService actualAuthenticationService, IEventLogger logger) {
		this.actualAuthenticationService = actualAuthenticationService;
		this.logger = logger;
	}

	public int getLocalObjectId() {
		return actualAuthenticationService.getLocalObjectId();
	}

	public boolean refersToSameObject(IObject otherObject) {
		return actualAuthenticationService.refersToSameObject(otherObject);
	}

	/**
	 * An Error that is not a RuntimeException escapes without addError, but the finally block
	 * still finishes the event.
	 */
	public void heartbeat() throws UserException, TimeOutException {
		ILogEvent ev = logger.startEvent("heartbeat");
		try {
			actualAuthenticationService.heartbeat();
		} catch (UserException ex) {
			ev.addError(ex);
			throw ex;
		} catch (TimeOutException ex) {
			ev.addError(ex);
			throw ex;
		} catch (RuntimeException ex) {
			ev.addError(ex);
			throw ex;
		} finally {
			ev.finish();
		}
	}

	public String getVersion() throws UserException, TimeOutException {
		ILogEvent ev = logger.startEvent("getVersion");
		try {
			String returnValue = actualAuthenticationService.getVersion();
			ev.addString(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
			return returnValue;
		} catch (UserException ex) {
			ev.addError(ex);
			throw ex;
		} catch (TimeOutException ex) {
			ev.addError(ex);
			throw ex;
		} catch (RuntimeException ex) {
			ev.addError(ex);
			throw ex;
		} finally {
			ev.finish();
		}
	}

	public String Login(String dnsName, String environment, String username,
			String password) throws UserException, TimeOutException {
		ILogEvent ev = logger.startEvent("Login");
		ev.addString(ILogEvent.Direction.INPUT, "dnsName", dnsName);
		ev.addString(ILogEvent.Direction.INPUT, "environment", environment);
		ev.addString(ILogEvent.Direction.INPUT, "username", username);
		// the password itself is never written to the log
		ev.addString(ILogEvent.Direction.INPUT, "password", "********");
		try {
			String returnValue = actualAuthenticationService.Login(dnsName,
					environment, username, password);
			// The string Login returns is logged in full as output.
			ev.addString(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
			return returnValue;
		} catch (UserException ex) {
			ev.addError(ex);
			throw ex;
		} catch (TimeOutException ex) {
			ev.addError(ex);
			throw ex;
		} catch (RuntimeException ex) {
			ev.addError(ex);
			throw ex;
		} finally {
			ev.finish();
		}
	}

}
