/*
 * Wraps an IMessageListenerService so that heartbeat, getVersion and SendAsyncMessage each produce
 * one event on an IEventLogger. The identity calls are forwarded without logging. Every logged
 * method names its event after itself and records inputs first. It then delegates, records any
 * exception before rethrowing it unchanged, and finishes the event in finally.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.ILogEvent;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class LoggedMessageListenerService implements IMessageListenerService {
	IMessageListenerService actualMessageListenerService;
	IEventLogger logger;

	public LoggedMessageListenerService(
			IMessageListenerService actualMessageListenerService, IEventLogger logger) {
		this.actualMessageListenerService = actualMessageListenerService;
		this.logger = logger;
	}

	public int getLocalObjectId() {
		return actualMessageListenerService.getLocalObjectId();
	}

	public boolean refersToSameObject(IObject otherObject) {
		return actualMessageListenerService.refersToSameObject(otherObject);
	}

	public void heartbeat() throws UserException, TimeOutException {
		ILogEvent ev = logger.startEvent("heartbeat");
		try {
			actualMessageListenerService.heartbeat();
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
			String returnValue = actualMessageListenerService.getVersion();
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

	/**
	 * The interface declares no checked exceptions for this method, so only RuntimeException is
	 * caught and recorded.
	 */
	public void SendAsyncMessage(String ticket, MessageData message) {
		ILogEvent ev = logger.startEvent("SendAsyncMessage");
		ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
		// The MessageData object itself is passed to addRecord, after the ticket is logged as a
		// plain string and before delivery.
		ev.addRecord(ILogEvent.Direction.INPUT, "message", message);
		try {
			actualMessageListenerService.SendAsyncMessage(ticket, message);
		} catch (RuntimeException ex) {
			ev.addError(ex);
			// Rethrowing after addError keeps the wrapped listener's failure visible to the
			// caller, in addition to the logged event.
			throw ex;
		} finally {
			ev.finish();
		}
	}

}
