/*
 * Wraps another ISessionManagerService so that each remote call is recorded as a log event. Each
 * logged method follows the same path: it opens an event named after the method, records its
 * inputs, forwards the call to the wrapped service, and records the result as output. If the call
 * throws a UserException, TimeOutException or RuntimeException, the method adds that exception to
 * the event and rethrows the same exception. A finally block closes the event once the try has
 * been entered. The identity methods are delegated without any logging. The only state is the
 * wrapped service and the logger, both set once in the constructor.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.ILogEvent;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

import java.util.List;

public class LoggedSessionManagerService
	implements ISessionManagerService
{
	/**
	 * Every method forwards to this instance, so the results and exceptions that callers see come
	 * from it; the wrapper adds only the logging around each call.
	 */
	ISessionManagerService actualSessionManagerService;
	/**
	 * startEvent is called once per logged call, and the event it returns is finished in that
	 * call's finally block.
	 */
	IEventLogger logger;

	public LoggedSessionManagerService(ISessionManagerService actualSessionManagerService, IEventLogger logger)
	{
		this.actualSessionManagerService = actualSessionManagerService;
		this.logger = logger;
	}

	
	// IObject implementation
	public int getLocalObjectId()
	{
		// No log event is created here, so the id reported is the wrapped service's id and not one
		// that belongs to the wrapper.
		return actualSessionManagerService.getLocalObjectId();
	}

	public boolean refersToSameObject(IObject otherObject)
	{
		// The comparison is answered by the wrapped service, not by the wrapper itself.
		return actualSessionManagerService.refersToSameObject(otherObject);
	}

	/**
	 * Forwards a heartbeat to the wrapped service, logging any error.
	 */
	public void heartbeat()
	    throws UserException, TimeOutException
	{
    	// The event is created before the try so that the finally block always has an event to
    	// close. Heartbeat has no inputs and no result, so the event can only ever carry an error.
    	ILogEvent ev = logger.startEvent("heartbeat");
		try
		{
			actualSessionManagerService.heartbeat();
		}
		catch (UserException ex)
		{
			// The two declared checked types and RuntimeException get separate clauses, which
			// together cover every exception the method can pass on except Error. Each clause
			// records the error and rethrows the same object unchanged.
			ev.addError(ex);
			throw ex;
		}
		catch (TimeOutException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (RuntimeException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		finally
		{
			// This runs after a normal return and after a rethrow alike, so a failing call still
			// closes its event. Error subclasses are not added as errors, but the event is still
			// finished.
			ev.finish();
		}
	}

	public String getVersion()
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("getVersion");
		try
		{
			String returnValue = actualSessionManagerService.getVersion();
			// The version string is recorded only when the call returns normally; a failed call
			// leaves the error on the event instead.
			ev.addString(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
			return returnValue;
		}
		catch (UserException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (TimeOutException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (RuntimeException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		finally
		{
			ev.finish();
		}
	}

	/**
	 * Opens a new session.
	 * 
	 * @param ticket Client authorization ticket.
	 * @param project The ixvovex project of the session to be started.
	 * 
	 * Return a session information record
	 */
	public Session NewSession(String ticket, Project project)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("NewSession");
        // Inputs are logged before the try, so they appear in the event even when the wrapped call
        // fails.
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        // Project is a record type, so it is logged with addRecord rather than addString.
        ev.addRecord(ILogEvent.Direction.INPUT, "project", project);
		try
		{
			Session returnValue = actualSessionManagerService.NewSession(ticket, project);
			ev.addRecord(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
			return returnValue;
		}
		catch (UserException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (TimeOutException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (RuntimeException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		finally
		{
			ev.finish();
		}
	}

	/**
	 * Starts a session.
	 * 
	 * @param ticket Client authorization ticket.
	 * @param session Information about the project of the session to be started.
	 * @param licenseName How to distribute licenses.
	 * @param priorityAdjustment How to change the session priority.
	 * @param scheduledAt When the session is scheduled.
	 */
	public int StartSession(String ticket, Session session, String licenseName, int priorityAdjustment, int scheduledAt)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("StartSession");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        ev.addRecord(ILogEvent.Direction.INPUT, "session", session);
        ev.addString(ILogEvent.Direction.INPUT, "licenseName", licenseName);
        // Both integer arguments are logged through addInt as they were passed, with no
        // conversion, before being forwarded.
        ev.addInt(ILogEvent.Direction.INPUT, "priorityAdjustment", priorityAdjustment);
        ev.addInt(ILogEvent.Direction.INPUT, "scheduledAt", scheduledAt);
		try
		{
			// The wrapped service receives exactly the values that were just logged, in the same
			// order.
			int returnValue = actualSessionManagerService.StartSession(ticket, session, licenseName, priorityAdjustment, scheduledAt);
			// The int status from the wrapped service is logged as output and then returned
			// unchanged.
			ev.addInt(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
			return returnValue;
		}
		catch (UserException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (TimeOutException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (RuntimeException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		finally
		{
			ev.finish();
		}
	}

	/**
	 * Interrupts the given session
	 * 
	 * @param ticket Client authorization ticket.
	 * @param session The session to interrupt.
	 */
	public int InterruptSession(String ticket, Session session)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("InterruptSession");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        // The session is logged as a record, and the same object is passed on to the wrapped
        // service.
        ev.addRecord(ILogEvent.Direction.INPUT, "session", session);
		try
		{
			int returnValue = actualSessionManagerService.InterruptSession(ticket, session);
			ev.addInt(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
			return returnValue;
		}
		catch (UserException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (TimeOutException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (RuntimeException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		finally
		{
			ev.finish();
		}
	}

	/**
	 * Logs the ticket and two records, session and requestInfo, then forwards all three unchanged.
	 */
	public int SetRequestInfo(String ticket, Session session, RequestInfo requestInfo)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("SetRequestInfo");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        ev.addRecord(ILogEvent.Direction.INPUT, "session", session);
        ev.addRecord(ILogEvent.Direction.INPUT, "requestInfo", requestInfo);
		try
		{
			int returnValue = actualSessionManagerService.SetRequestInfo(ticket, session, requestInfo);
			ev.addInt(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
			return returnValue;
		}
		catch (UserException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (TimeOutException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (RuntimeException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		finally
		{
			ev.finish();
		}
	}

	/**
	 * Retrieves the information of a single session
	 * 
	 * @param ticket Client authorization ticket.
	 * @param sessionId The id of the session.
	 * 
	 * Returns the session info object
	 */
	public SessionInfo RetrieveSessionInfo(String ticket, String sessionId)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("RetrieveSessionInfo");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        ev.addString(ILogEvent.Direction.INPUT, "sessionId", sessionId);
		try
		{
			SessionInfo returnValue = actualSessionManagerService.RetrieveSessionInfo(ticket, sessionId);
			// The SessionInfo result is logged as a record before it is returned.
			ev.addRecord(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
			return returnValue;
		}
		catch (UserException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (TimeOutException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (RuntimeException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		finally
		{
			ev.finish();
		}
	}

	/**
	 * Retrieves all existing session information 
	 * 
	 * @param ticket Client authorization ticket.
	 * 
	 * Returns a sequence of session info objects
	 */
	public List<SessionInfo> RetrieveSessions(String ticket)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("RetrieveSessions");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
		try
		{
			List<SessionInfo> returnValue = actualSessionManagerService.RetrieveSessions(ticket);
			// The list is logged as a record sequence, and the same list reference is then handed
			// back to the caller.
			ev.addRecordSequence(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
			return returnValue;
		}
		catch (UserException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (TimeOutException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (RuntimeException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		finally
		{
			ev.finish();
		}
	}

	public int ClearSessionDatabase(String ticket, String[] id)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("ClearSessionDatabase");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        // The id array is logged with addStringSequence, and the same array is then forwarded.
        ev.addStringSequence(ILogEvent.Direction.INPUT, "id", id);
		try
		{
			int returnValue = actualSessionManagerService.ClearSessionDatabase(ticket, id);
			ev.addInt(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
			return returnValue;
		}
		catch (UserException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (TimeOutException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		catch (RuntimeException ex)
		{
			ev.addError(ex);
			throw ex;
		}
		finally
		{
			ev.finish();
		}
	}

}
