/*
 * Serves the session manager operations on the receiving side of a remote call. invokePacket picks
 * an operation by its method ID and hands off to a per-operation invoke method. That method reads
 * the arguments from the packet extractor, calls the implementation and writes the result into the
 * packet inserter. Calls go through the impl field, which setLogger can point at a logging wrapper
 * around this object. setLocalObjectId records the object ID and ICore that hasValidObjectID,
 * deactivate and getCore depend on.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IEventLogger;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.MethodInfo;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

import java.util.List;

public abstract class SessionManagerServiceSkeleton implements ISkeletonObject, ISessionManagerService
{
  /**
   * Delegates to the shared name map, so an unknown name yields null.
   */
  public MethodInfo getMethodInfo(String methodName) {
    return SessionManagerServiceIds.getMethodInfo(methodName);
  }

  public MethodInfo getMethodInfo(int methodId) {
    // Indexes Methods directly, which works because each method ID equals its array position. An
    // ID outside 0 to 8 throws ArrayIndexOutOfBoundsException.
    return SessionManagerServiceIds.Methods[methodId];
  }

  /**
   * The body is empty, so this class ignores notified packets.
   */
  public void notifyPacket( int methodId, IPacketExtractor pe )
  {
  }

  /**
   * Runs the operation whose ID matches. A methodId with no matching case falls through the switch
   * and writes nothing to pi.
   */
  public void invokePacket( int methodId, IPacketExtractor pe, IPacketInserter pi ) throws UserException
  {
    try
    {
      switch ( methodId )
      {
        case SessionManagerServiceIds.Method.heartbeat.ID : heartbeatInvoke( pe, pi ); break;
        case SessionManagerServiceIds.Method.getVersion.ID : getVersionInvoke( pe, pi ); break;
        case SessionManagerServiceIds.Method.NewSession.ID : NewSessionInvoke( pe, pi ); break;
        case SessionManagerServiceIds.Method.StartSession.ID : StartSessionInvoke( pe, pi ); break;
        case SessionManagerServiceIds.Method.InterruptSession.ID : InterruptSessionInvoke( pe, pi ); break;
        case SessionManagerServiceIds.Method.SetRequestInfo.ID : SetRequestInfoInvoke( pe, pi ); break;
        case SessionManagerServiceIds.Method.RetrieveSessionInfo.ID : RetrieveSessionInfoInvoke( pe, pi ); break;
        case SessionManagerServiceIds.Method.RetrieveSessions.ID : RetrieveSessionsInvoke( pe, pi ); break;
        case SessionManagerServiceIds.Method.ClearSessionDatabase.ID : ClearSessionDatabaseInvoke( pe, pi ); break;
      }
    }
    catch ( TimeOutException ex)
    {
      // invokePacket declares only UserException, so a TimeOutException from an operation is
      // wrapped in an unchecked RuntimeException. A UserException passes through unchanged.
      throw new RuntimeException(ex);
    }
  }

  void heartbeatInvoke( IPacketExtractor pe, IPacketInserter pi ) throws UserException, TimeOutException
  {
    // The scope is entered and left even with no arguments, so each enterScope stays paired with a
    // leaveScope.
    pe.enterScope(SessionManagerServiceIds.Method.heartbeat.InArg.Names);

    pe.leaveScope();
    
    // The call goes through impl so that an installed logger sees it.
    impl.heartbeat(  );
    pi.enterScope(SessionManagerServiceIds.Method.heartbeat.OutArg.Names);

    pi.leaveScope();
  }

  void getVersionInvoke( IPacketExtractor pe, IPacketInserter pi ) throws UserException, TimeOutException
  {
    pe.enterScope(SessionManagerServiceIds.Method.getVersion.InArg.Names);

    pe.leaveScope();
    
    String returnValue
      = impl.getVersion(  );
    pi.enterScope(SessionManagerServiceIds.Method.getVersion.OutArg.Names);

    // The version string goes in at index 0, the returnValue slot.
    pi.insertString( SessionManagerServiceIds.Method.getVersion.OutArg.ID.returnValue, returnValue );

    pi.leaveScope();
  }

  void NewSessionInvoke( IPacketExtractor pe, IPacketInserter pi ) throws UserException, TimeOutException
  {
    String ticket = new String();
    Project project = new Project();
    pe.enterScope(SessionManagerServiceIds.Method.NewSession.InArg.Names);

    // Arguments are read in ID order, each by its index into InArg.Names. The input scope is left
    // before the operation runs.
    ticket = pe.extractString( SessionManagerServiceIds.Method.NewSession.InArg.ID.ticket, null );

    project =  pe.extractRecord( SessionManagerServiceIds.Method.NewSession.InArg.ID.project, null, com.ixvovex.pro.armi.api.Api.Project.class );

    pe.leaveScope();
    
    Session returnValue
      = impl.NewSession( ticket, project );
    pi.enterScope(SessionManagerServiceIds.Method.NewSession.OutArg.Names);

    // The Session returned by the operation is written as a nested record.
    pi.insertRecord( SessionManagerServiceIds.Method.NewSession.OutArg.ID.returnValue, returnValue );

    pi.leaveScope();
  }

  void StartSessionInvoke( IPacketExtractor pe, IPacketInserter pi ) throws UserException, TimeOutException
  {
    String ticket = new String();
    Session session = new Session();
    String licenseName = new String();
    int priorityAdjustment = 0;
    int scheduledAt = 0;
    // Five arguments of mixed types are read inside one input scope: two strings, a record and two
    // ints.
    pe.enterScope(SessionManagerServiceIds.Method.StartSession.InArg.Names);

    ticket = pe.extractString( SessionManagerServiceIds.Method.StartSession.InArg.ID.ticket, null );

    session =  pe.extractRecord( SessionManagerServiceIds.Method.StartSession.InArg.ID.session, null, com.ixvovex.pro.armi.api.Api.Session.class );

    licenseName = pe.extractString( SessionManagerServiceIds.Method.StartSession.InArg.ID.licenseName, null );

    priorityAdjustment = pe.extractInt( SessionManagerServiceIds.Method.StartSession.InArg.ID.priorityAdjustment, null );

    scheduledAt = pe.extractInt( SessionManagerServiceIds.Method.StartSession.InArg.ID.scheduledAt, null );

    pe.leaveScope();
    
    int returnValue
      = impl.StartSession( ticket, session, licenseName, priorityAdjustment, scheduledAt );
    pi.enterScope(SessionManagerServiceIds.Method.StartSession.OutArg.Names);

    pi.insertInt( SessionManagerServiceIds.Method.StartSession.OutArg.ID.returnValue, returnValue );

    pi.leaveScope();
  }

  void InterruptSessionInvoke( IPacketExtractor pe, IPacketInserter pi ) throws UserException, TimeOutException
  {
    String ticket = new String();
    Session session = new Session();
    pe.enterScope(SessionManagerServiceIds.Method.InterruptSession.InArg.Names);

    ticket = pe.extractString( SessionManagerServiceIds.Method.InterruptSession.InArg.ID.ticket, null );

    session =  pe.extractRecord( SessionManagerServiceIds.Method.InterruptSession.InArg.ID.session, null, com.ixvovex.pro.armi.api.Api.Session.class );

    pe.leaveScope();
    
    int returnValue
      = impl.InterruptSession( ticket, session );
    pi.enterScope(SessionManagerServiceIds.Method.InterruptSession.OutArg.Names);

    pi.insertInt( SessionManagerServiceIds.Method.InterruptSession.OutArg.ID.returnValue, returnValue );

    pi.leaveScope();
  }

  void SetRequestInfoInvoke( IPacketExtractor pe, IPacketInserter pi ) throws UserException, TimeOutException
  {
    String ticket = new String();
    Session session = new Session();
    RequestInfo requestInfo = new RequestInfo();
    pe.enterScope(SessionManagerServiceIds.Method.SetRequestInfo.InArg.Names);

    ticket = pe.extractString( SessionManagerServiceIds.Method.SetRequestInfo.InArg.ID.ticket, null );

    session =  pe.extractRecord( SessionManagerServiceIds.Method.SetRequestInfo.InArg.ID.session, null, com.ixvovex.pro.armi.api.Api.Session.class );

    requestInfo =  pe.extractRecord( SessionManagerServiceIds.Method.SetRequestInfo.InArg.ID.requestInfo, null, com.ixvovex.pro.armi.api.Api.RequestInfo.class );

    pe.leaveScope();
    
    int returnValue
      = impl.SetRequestInfo( ticket, session, requestInfo );
    pi.enterScope(SessionManagerServiceIds.Method.SetRequestInfo.OutArg.Names);

    pi.insertInt( SessionManagerServiceIds.Method.SetRequestInfo.OutArg.ID.returnValue, returnValue );

    pi.leaveScope();
  }

  void RetrieveSessionInfoInvoke( IPacketExtractor pe, IPacketInserter pi ) throws UserException, TimeOutException
  {
    String ticket = new String();
    String sessionId = new String();
    pe.enterScope(SessionManagerServiceIds.Method.RetrieveSessionInfo.InArg.Names);

    ticket = pe.extractString( SessionManagerServiceIds.Method.RetrieveSessionInfo.InArg.ID.ticket, null );

    sessionId = pe.extractString( SessionManagerServiceIds.Method.RetrieveSessionInfo.InArg.ID.sessionId, null );

    pe.leaveScope();
    
    SessionInfo returnValue
      = impl.RetrieveSessionInfo( ticket, sessionId );
    pi.enterScope(SessionManagerServiceIds.Method.RetrieveSessionInfo.OutArg.Names);

    // The SessionInfo result is written as a nested record, which uses SessionInfo.insertSelf and
    // its field layout.
    pi.insertRecord( SessionManagerServiceIds.Method.RetrieveSessionInfo.OutArg.ID.returnValue, returnValue );

    pi.leaveScope();
  }

  void RetrieveSessionsInvoke( IPacketExtractor pe, IPacketInserter pi ) throws UserException, TimeOutException
  {
    String ticket = new String();
    pe.enterScope(SessionManagerServiceIds.Method.RetrieveSessions.InArg.Names);

    ticket = pe.extractString( SessionManagerServiceIds.Method.RetrieveSessions.InArg.ID.ticket, null );

    pe.leaveScope();
    
    List<SessionInfo> returnValue
      = impl.RetrieveSessions( ticket );
    pi.enterScope(SessionManagerServiceIds.Method.RetrieveSessions.OutArg.Names);

    // A list result is written as a sequence of records rather than as a single record.
    pi.insertRecordSequence( SessionManagerServiceIds.Method.RetrieveSessions.OutArg.ID.returnValue, returnValue );

    pi.leaveScope();
  }

  void ClearSessionDatabaseInvoke( IPacketExtractor pe, IPacketInserter pi ) throws UserException, TimeOutException
  {
    String ticket = new String();
    String[] id = new String[0];
    pe.enterScope(SessionManagerServiceIds.Method.ClearSessionDatabase.InArg.Names);

    ticket = pe.extractString( SessionManagerServiceIds.Method.ClearSessionDatabase.InArg.ID.ticket, null );

    // The id array arrives as one sequence of strings under the single argument index 1.
    id = pe.extractStringSequence( SessionManagerServiceIds.Method.ClearSessionDatabase.InArg.ID.id, null );

    pe.leaveScope();
    
    int returnValue
      = impl.ClearSessionDatabase( ticket, id );
    pi.enterScope(SessionManagerServiceIds.Method.ClearSessionDatabase.OutArg.Names);

    pi.insertInt( SessionManagerServiceIds.Method.ClearSessionDatabase.OutArg.ID.returnValue, returnValue );

    pi.leaveScope();
  }


  /// Implementation the invoke methods call: this object, or a logging wrapper around it
  private ISessionManagerService impl = this;

  /**
   * Passing null restores direct calls on this object. Any other logger wraps this object in a
   * LoggedSessionManagerService, and later invocations through invokePacket go through that
   * wrapper. Direct calls on this object do not pass through the logger.
   */
  public void setLogger( IEventLogger eventLogger )
  {
    if ( eventLogger == null )
    {
      impl = this;
    }
    else
    {
      LoggedSessionManagerService logged = new LoggedSessionManagerService( this, eventLogger );
      impl = logged;
    }
  }

  /**
   * Zero means no ID has been assigned yet, which is what hasValidObjectID checks.
   */
  private int m_ObjectID = 0;
  public int getLocalObjectId()
  {
    return m_ObjectID;
  }

 
  private ICore m_Core = null;
  /**
   * Requires setLocalObjectId to have supplied a core first; until then m_Core is null and this
   * call throws NullPointerException.
   */
  public void deactivate()
  {
    m_Core.deactivate(this);
  }

  public ICore getCore()
  {
    return m_Core;
  }

  /**
   * The body is empty, so returning normally is the whole reply.
   */
  public void heartbeat(  ) throws TimeOutException
, UserException
{
}

  public String getVersion(  ) throws TimeOutException
, UserException
{
    // Returns a fixed string, the same on every call.
    return "7b6eb118e165e3c9fc1c9dc14ca64e00884ac7d2";
}


  public boolean refersToSameObject( IObject skeletonObject )
  {
    // Identity comparison: true only for this exact instance, not for a wrapper or a stub around
    // it.
    return this == skeletonObject;
  }

  public boolean hasValidObjectID()
  {
    return m_ObjectID != 0;
  }

  public void setLocalObjectId( int objId, ICore core )
  {
    // Both values are stored together, so hasValidObjectID and getCore reflect the same
    // registration.
    m_ObjectID = objId;
    m_Core = core;
  }
}
