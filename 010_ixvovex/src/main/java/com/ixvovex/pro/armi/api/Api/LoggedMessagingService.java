package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.ILogEvent;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/**
 * Decorator around another IMessagingService: each remote call is recorded as one log event
 * holding its inputs, its result or its error, then delegated unchanged.
 */
public class LoggedMessagingService
implements IMessagingService
{
	/**
	 * Every call is forwarded here, so it must be set before use; the constructor does not check
	 * for null.
	 */
	IMessagingService actualMessagingService;
	IEventLogger logger;

	public LoggedMessagingService(IMessagingService actualMessagingService, IEventLogger logger)
	{
		this.actualMessagingService = actualMessagingService;
		this.logger = logger;
	}

	
	// IObject implementation
	public int getLocalObjectId()
	{
		// Identity calls are delegated without logging, so the wrapper reports the wrapped
		// object's id rather than its own.
		return actualMessagingService.getLocalObjectId();
	}

	public boolean refersToSameObject(IObject otherObject)
	{
		// Comparison is delegated, so a wrapper and the object it wraps are treated as the same
		// remote object.
		return actualMessagingService.refersToSameObject(otherObject);
	}

	/**
	 * Forwards a heartbeat to the wrapped service, logging any error.
	 */
	public void heartbeat()
	    throws UserException, TimeOutException
	{
    	// The event is started before the try block, so an exception thrown by startEvent escapes
    	// without finish being called.
    	ILogEvent ev = logger.startEvent("heartbeat");
		try
		{
			actualMessagingService.heartbeat();
		}
		catch (UserException ex)
		{
			// Each caught exception is added to the event and rethrown unchanged, so callers see
			// the same exception as without logging.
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
			// Runtime exceptions are logged too; checked exceptions other than the two declared
			// ones cannot occur here.
			ev.addError(ex);
			throw ex;
		}
		finally
		{
			// Runs on success and on every failure, so each started event is finished exactly
			// once.
			ev.finish();
		}
	}

	public String getVersion()
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("getVersion");
		try
		{
			String returnValue = actualMessagingService.getVersion();
			// The result is logged only when the call returns; on an exception the event holds the
			// error instead.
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
	 * Terminates the connection with the specified connectionId.
	 * @param ticket
	 * 	Authorization ticket.
	 * @param connectionId
	 * 	The connectionId as returned by a previous call to CreateConnection().
	 */
	public int TerminateConnection(String ticket, String connectionId)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("TerminateConnection");
        // Inputs are logged before the call, so they are recorded even when the call fails.
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        ev.addString(ILogEvent.Direction.INPUT, "connectionId", connectionId);
		try
		{
			int returnValue = actualMessagingService.TerminateConnection(ticket, connectionId);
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
	 * Creates a new connection whose messages are delivered to the specified listener object.
	 * @param ticket
	 * 	Authorization ticket.
	 * @param listener
	 * 	event listener to receive the messages.
	 */
	public ConnectionInfo CreateConnection(String ticket, IMessageListenerService listener)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("CreateConnection");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        // The listener is logged as an object reference, not as a record of its fields.
        ev.addObject(ILogEvent.Direction.INPUT, "listener", listener);
		try
		{
			ConnectionInfo returnValue = actualMessagingService.CreateConnection(ticket, listener);
			// ConnectionInfo is logged field by field as a record.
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
	 * @param ticket
	 * 	Authorization ticket.
	 * @param queueId
	 * 	The queue id to add to receive messages of.
	 * @param connectionId
	 * 	the connection to which the queue is added
	 */
	public int AddQueueToConnection(String ticket, String queueId, String connectionId)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("AddQueueToConnection");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        ev.addString(ILogEvent.Direction.INPUT, "queueId", queueId);
        ev.addString(ILogEvent.Direction.INPUT, "connectionId", connectionId);
		try
		{
			int returnValue = actualMessagingService.AddQueueToConnection(ticket, queueId, connectionId);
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
	 * @param ticket
	 * 	Authorization ticket.
	 * @param queueId
	 * 	The queue id to remove from receiving messages.
	 * @param connectionId
	 * 	which connectionId to remove the queue from.
	 */
	public int RemoveQueueFromConnection(String ticket, String queueId, String connectionId)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("RemoveQueueFromConnection");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        ev.addString(ILogEvent.Direction.INPUT, "queueId", queueId);
        ev.addString(ILogEvent.Direction.INPUT, "connectionId", connectionId);
		try
		{
			int returnValue = actualMessagingService.RemoveQueueFromConnection(ticket, queueId, connectionId);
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
