/*
 * Wraps another IStorageService so that each storage call is recorded as a log event. Each logged
 * method opens an event named after the method, logs its inputs, calls the wrapped service, and
 * logs the result. If the call throws a UserException, TimeOutException or RuntimeException, the
 * method adds it to the event and rethrows it. A finally block closes the event. Path arguments
 * are String arrays and are logged as string sequences. Results are logged according to their
 * kind: int, string, record, or remote object. The identity methods are delegated without logging.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.ILogEvent;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class LoggedStorageService
	implements IStorageService
{
	/**
	 * The target of every forwarded call; its return values and exceptions reach callers
	 * unchanged.
	 */
	IStorageService actualStorageService;
	/**
	 * Supplies one event per logged call through startEvent.
	 */
	IEventLogger logger;

	public LoggedStorageService(IStorageService actualStorageService, IEventLogger logger)
	{
		this.actualStorageService = actualStorageService;
		this.logger = logger;
	}

	
	// IObject implementation
	public int getLocalObjectId()
	{
		// Delegated with no event, so the wrapper reports the wrapped service's id.
		return actualStorageService.getLocalObjectId();
	}

	public boolean refersToSameObject(IObject otherObject)
	{
		return actualStorageService.refersToSameObject(otherObject);
	}

	/**
	 * Forwards a heartbeat to the wrapped service, logging any error.
	 */
	public void heartbeat()
	    throws UserException, TimeOutException
	{
    	// The event starts before the try, so finish in the finally block always has an event to
    	// act on.
    	ILogEvent ev = logger.startEvent("heartbeat");
		try
		{
			actualStorageService.heartbeat();
		}
		catch (UserException ex)
		{
			// The exception is recorded and the same object is rethrown, so callers can still
			// catch the specific type.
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
			// This runs on success and on failure, so the event is closed even while an exception
			// is propagating.
			ev.finish();
		}
	}

	public String getVersion()
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("getVersion");
		try
		{
			String returnValue = actualStorageService.getVersion();
			// Only a successful call reaches this line, so the output entry is never written for a
			// failed call.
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

	public BucketInfo GetBucketInfo(String ticket, String[] path, String label)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("GetBucketInfo");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        // The path array is logged as a sequence of strings rather than as one joined string.
        ev.addStringSequence(ILogEvent.Direction.INPUT, "path", path);
        ev.addString(ILogEvent.Direction.INPUT, "label", label);
		try
		{
			BucketInfo returnValue = actualStorageService.GetBucketInfo(ticket, path, label);
			// BucketInfo is a record type, so the result is logged with addRecord.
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

	public int DeleteObjectAllVersions(String ticket, String[] path, String label)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("DeleteObjectAllVersions");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        ev.addStringSequence(ILogEvent.Direction.INPUT, "path", path);
        ev.addString(ILogEvent.Direction.INPUT, "label", label);
		try
		{
			int returnValue = actualStorageService.DeleteObjectAllVersions(ticket, path, label);
			// The int result of the deletion is logged as output and then returned as is.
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

	public ObjectInfo GetObjectInfo(String ticket, String[] path, String label)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("GetObjectInfo");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        ev.addStringSequence(ILogEvent.Direction.INPUT, "path", path);
        ev.addString(ILogEvent.Direction.INPUT, "label", label);
		try
		{
			ObjectInfo returnValue = actualStorageService.GetObjectInfo(ticket, path, label);
			// The ObjectInfo result is logged as a record before it is returned.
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

	public IFileRetriever GetObjectVersion(String ticket, String id)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("GetObjectVersion");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        ev.addString(ILogEvent.Direction.INPUT, "id", id);
		try
		{
			IFileRetriever returnValue = actualStorageService.GetObjectVersion(ticket, id);
			// An IFileRetriever is an object reference rather than a record, so it is logged with
			// addObject.
			ev.addObject(ILogEvent.Direction.OUTPUT, "returnValue", returnValue);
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

	public String CreateBucket(String ticket, String[] path, String label)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("CreateBucket");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        ev.addStringSequence(ILogEvent.Direction.INPUT, "path", path);
        ev.addString(ILogEvent.Direction.INPUT, "label", label);
		try
		{
			String returnValue = actualStorageService.CreateBucket(ticket, path, label);
			// The string result of CreateBucket is logged as output and then returned.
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

	public String PutObjectVersion(String ticket, String[] path, String label, String fileName, IFileRetriever retriever)
	    throws UserException, TimeOutException
	{
    	ILogEvent ev = logger.startEvent("PutObjectVersion");
        ev.addString(ILogEvent.Direction.INPUT, "ticket", ticket);
        ev.addStringSequence(ILogEvent.Direction.INPUT, "path", path);
        ev.addString(ILogEvent.Direction.INPUT, "label", label);
        ev.addString(ILogEvent.Direction.INPUT, "fileName", fileName);
        // The retriever is logged as an object reference, the same way GetObjectVersion logs its
        // result.
        ev.addObject(ILogEvent.Direction.INPUT, "retriever", retriever);
		try
		{
			// All five logged arguments are forwarded unchanged in their declared order.
			String returnValue = actualStorageService.PutObjectVersion(ticket, path, label, fileName, retriever);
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
			// Closes the event for PutObjectVersion whether the call returned or threw.
			ev.finish();
		}
	}

}
