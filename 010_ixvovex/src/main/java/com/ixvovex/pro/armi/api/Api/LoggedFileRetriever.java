/*
 * Decorates an IFileRetriever so that each content call becomes one event on an IEventLogger.
 * Every logged method follows the same sequence: start the event, record inputs, delegate, record
 * the result or error, then finish. GetSize, GetName and GetLocalFilePath log only their return
 * value, while GetBytes and TransferComplete also log their int arguments before delegating.
 * getLocalObjectId and refersToSameObject are forwarded without an event, so the wrapper reports
 * the wrapped object's identity.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.ILogEvent;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class LoggedFileRetriever implements IFileRetriever {
	/**
	 * Receives every call with the arguments exactly as passed in. Its results and exceptions are
	 * returned to the caller as they are.
	 */
	IFileRetriever actualFileRetriever;
	/**
	 * Supplies a new ILogEvent for each call through startEvent. The wrapper keeps no other
	 * per-call state.
	 */
	IEventLogger logger;

	public LoggedFileRetriever(IFileRetriever actualFileRetriever,
			IEventLogger logger) {
		this.actualFileRetriever = actualFileRetriever;
		this.logger = logger;
	}

	/**
	 * Because the id is forwarded, callers comparing ids see the wrapper and the wrapped retriever
	 * as the same object.
	 */
	public int getLocalObjectId() {
		return actualFileRetriever.getLocalObjectId();
	}

	public boolean refersToSameObject(IObject otherObject) {
		return actualFileRetriever.refersToSameObject(otherObject);
	}

	public void heartbeat() throws UserException, TimeOutException {
		ILogEvent ev = logger.startEvent("heartbeat");
		try {
			actualFileRetriever.heartbeat();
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
			String returnValue = actualFileRetriever.getVersion();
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
	 * The int result is logged with addInt before it is returned, so the logged value is exactly
	 * what the caller receives.
	 */
	public int GetSize() throws UserException, TimeOutException {
		ILogEvent ev = logger.startEvent("GetSize");
		try {
			int returnValue = actualFileRetriever.GetSize();
			ev.addInt(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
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

	public String GetName() throws UserException, TimeOutException {
		ILogEvent ev = logger.startEvent("GetName");
		try {
			String returnValue = actualFileRetriever.GetName();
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

	public String GetLocalFilePath() throws UserException, TimeOutException {
		ILogEvent ev = logger.startEvent("GetLocalFilePath");
		try {
			String returnValue = actualFileRetriever.GetLocalFilePath();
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
	 * offset and size are added before delegation, so even a failing read shows what was asked
	 * for. For example, GetBytes(4096, 1024) records 4096 and 1024 even if the wrapped call
	 * throws.
	 */
	public byte[] GetBytes(int offset, int size) throws UserException,
			TimeOutException {
		ILogEvent ev = logger.startEvent("GetBytes");
		ev.addInt(ILogEvent.Direction.INPUT, "offset", offset);
		ev.addInt(ILogEvent.Direction.INPUT, "size", size);
		try {
			byte[] returnValue = actualFileRetriever.GetBytes(offset, size);
			// The array the wrapped call returns is handed to addByteSequence as a whole. A
			// request for 1024 bytes therefore passes every returned byte to the logger.
			ev.addByteSequence(ILogEvent.Direction.OUTPUT, "returnValue",
					returnValue);
			return returnValue;
		} catch (UserException ex) {
			// Each catch records the exception on the event and rethrows the same object. Callers
			// see the original type, and the log records the failure.
			ev.addError(ex);
			throw ex;
		} catch (TimeOutException ex) {
			ev.addError(ex);
			throw ex;
		} catch (RuntimeException ex) {
			ev.addError(ex);
			throw ex;
		} finally {
			// Runs on success and on every rethrow, so the event opened by startEvent is finished
			// once per call.
			ev.finish();
		}
	}

	/**
	 * Logs the incoming status as input and the int result as output, both on the same event.
	 */
	public int TransferComplete(int status) throws UserException,
			TimeOutException {
		ILogEvent ev = logger.startEvent("TransferComplete");
		ev.addInt(ILogEvent.Direction.INPUT, "status", status);
		try {
			int returnValue = actualFileRetriever.TransferComplete(status);
			ev.addInt(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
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
