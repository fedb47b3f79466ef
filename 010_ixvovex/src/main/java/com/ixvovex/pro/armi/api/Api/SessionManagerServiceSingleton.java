/*
 * Stands in for a named remote session manager service and forwards each service call to a stub it
 * fetches from an IRemoteObjectProvider. The stub is cached in a field after the first fetch. When
 * a call fails with ConnectionException, the cache is cleared, a new stub is fetched and the call
 * is repeated once. A second ConnectionException, or any other exception, reaches the caller.
 * retrieveStub lets a caller fetch the stub before the first service call.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

import java.util.List;

public class SessionManagerServiceSingleton implements ISessionManagerService
{
  private final String              name;
  private final IRemoteObjectProvider provider;
  /**
   * Null until the first call and again after a connection failure; currentStub fills it.
   */
  private ISessionManagerService stub;

  public SessionManagerServiceSingleton(String name, IRemoteObjectProvider provider )
  {
    this.name = name;
    this.provider = provider;
  }

  /**
   * Fetches and caches the stub now, so a failure to reach the provider shows up here rather than
   * on the first service call.
   */
  public void retrieveStub() throws InvalidUseException, TimeOutException {
    currentStub();
  }

  private ISessionManagerService currentStub() throws InvalidUseException, TimeOutException {
    // Reads the field into a local so that the null test and the return use the same reference.
    ISessionManagerService s = stub;
    if ( s == null )
    {
      // The provider resolves the object by the name given to the constructor, and the factory
      // wraps it in a typed stub.
      IRemoteObject ro = provider.retrieve( name );
      s = ISessionManagerService.Factory.getInstance().create( ro );
      stub = s;
    }
    return s;
  }

  public int getLocalObjectId()
  {
    // Any failure, including an inability to fetch the stub, yields 0 instead of an exception.
    try
    {
      return currentStub().getLocalObjectId();
    }
    catch( Exception ex )
    {
      return 0;
    }
  }

  public boolean refersToSameObject( IObject otherObject )
  {
    try
    {
      // Any exception, including a failure to fetch the stub, makes the answer false.
      return currentStub().refersToSameObject( otherObject );
    }
    catch( Exception ex )
    {
    }
    return false;
  }

  public void heartbeat( ) throws UserException, TimeOutException {
    // The service methods below follow this same pattern: one attempt, then, on
    // ConnectionException, one more attempt with a freshly fetched stub.
    boolean reattempt = false;
    try
    {
      currentStub().heartbeat(  );
    }
    catch( ConnectionException ex )
    {
      reattempt = true;
    }

    if ( reattempt )
    {
      // The cached stub is dropped so that currentStub fetches a new one from the provider.
      stub = null;
      // This second call sits outside the try, so a ConnectionException from it is not caught
      // again and goes to the caller.
      currentStub().heartbeat(  );
    }
  }

  public String getVersion( ) throws UserException, TimeOutException {
    boolean reattempt = false;
    try
    {
      return currentStub().getVersion(  );
    }
    catch( ConnectionException ex )
    {
      reattempt = true;
    }

    if ( reattempt )
    {
      stub = null;
      return currentStub().getVersion(  );
    }
    return (String)null;
  }

  public Session NewSession( String ticket, Project project ) throws UserException, TimeOutException {
    boolean reattempt = false;
    try
    {
      return currentStub().NewSession( ticket, project );
    }
    catch( ConnectionException ex )
    {
      reattempt = true;
    }

    if ( reattempt )
    {
      stub = null;
      return currentStub().NewSession( ticket, project );
    }
    return (Session)null;
  }

  public int StartSession( String ticket, Session session, String licenseName, int priorityAdjustment, int scheduledAt ) throws UserException, TimeOutException {
    boolean reattempt = false;
    try
    {
      return currentStub().StartSession( ticket, session, licenseName, priorityAdjustment, scheduledAt );
    }
    catch( ConnectionException ex )
    {
      reattempt = true;
    }

    if ( reattempt )
    {
      stub = null;
      // Both attempts pass the same arguments, so the operation may reach the service twice if the
      // first attempt failed after sending.
      return currentStub().StartSession( ticket, session, licenseName, priorityAdjustment, scheduledAt );
    }
    return 0;
  }

  public int InterruptSession( String ticket, Session session ) throws UserException, TimeOutException {
    boolean reattempt = false;
    try
    {
      return currentStub().InterruptSession( ticket, session );
    }
    catch( ConnectionException ex )
    {
      reattempt = true;
    }

    if ( reattempt )
    {
      stub = null;
      return currentStub().InterruptSession( ticket, session );
    }
    return 0;
  }

  public int SetRequestInfo( String ticket, Session session, RequestInfo requestInfo ) throws UserException, TimeOutException {
    boolean reattempt = false;
    try
    {
      return currentStub().SetRequestInfo( ticket, session, requestInfo );
    }
    catch( ConnectionException ex )
    {
      reattempt = true;
    }

    if ( reattempt )
    {
      stub = null;
      return currentStub().SetRequestInfo( ticket, session, requestInfo );
    }
    return 0;
  }

  public SessionInfo RetrieveSessionInfo( String ticket, String sessionId ) throws UserException, TimeOutException {
    boolean reattempt = false;
    try
    {
      return currentStub().RetrieveSessionInfo( ticket, sessionId );
    }
    catch( ConnectionException ex )
    {
      reattempt = true;
    }

    if ( reattempt )
    {
      stub = null;
      return currentStub().RetrieveSessionInfo( ticket, sessionId );
    }
    return (SessionInfo)null;
  }

  public List<SessionInfo> RetrieveSessions( String ticket ) throws UserException, TimeOutException {
    boolean reattempt = false;
    try
    {
      return currentStub().RetrieveSessions( ticket );
    }
    catch( ConnectionException ex )
    {
      reattempt = true;
    }

    if ( reattempt )
    {
      stub = null;
      return currentStub().RetrieveSessions( ticket );
    }
    return (List<SessionInfo>)null;
  }

  public int ClearSessionDatabase( String ticket, String[] id ) throws UserException, TimeOutException {
    boolean reattempt = false;
    try
    {
      return currentStub().ClearSessionDatabase( ticket, id );
    }
    catch( ConnectionException ex )
    {
      reattempt = true;
    }

    if ( reattempt )
    {
      stub = null;
      // The same id array is sent on both attempts.
      return currentStub().ClearSessionDatabase( ticket, id );
    }
    return 0;
  }
}
