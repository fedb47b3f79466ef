/*
 * Server-side dispatcher for the authentication interface. invokePacket maps a method ID to a
 * handler that reads the input arguments from the packet, calls the implementation and writes the
 * result into the reply. Calls go through impl, which is this object unless setLogger wraps it in
 * a LoggedAuthenticationService. Subclasses supply Login, while heartbeat and getVersion have
 * defaults here. setLocalObjectId records the object ID and core, and deactivate relies on that
 * core.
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

abstract public class AuthenticationServiceSkeleton implements ISkeletonObject, IAuthenticationService
{
  public MethodInfo getMethodInfo(String methodName)
  {
    return AuthenticationServiceIds.getMethodInfo(methodName);
  }
  public MethodInfo getMethodInfo(int methodId)
  {
    // Indexes Methods directly, so an ID outside 0..2 throws ArrayIndexOutOfBoundsException.
    return AuthenticationServiceIds.Methods[methodId];
  }
  /**
   * Does nothing for this interface.
   */
  public void notifyPacket(int methodId, IPacketExtractor pe)
  {
  }
  public void invokePacket(int methodId,
                     IPacketExtractor pe,
                     IPacketInserter  pi) throws UserException
  {
    try
    {
      // An unknown ID matches no case and leaves the reply untouched.
      switch (methodId)
      {
        case AuthenticationServiceIds.Method.heartbeat.ID:
          heartbeatInvoke(pe, pi);
          break;
        case AuthenticationServiceIds.Method.getVersion.ID:
          getVersionInvoke(pe, pi);
          break;
        case AuthenticationServiceIds.Method.Login.ID:
          LoginInvoke(pe, pi);
          break;
      }
    }
    catch (TimeOutException ex)
    {
      // invokePacket may only throw UserException, so a TimeOutException is wrapped in an
      // unchecked RuntimeException.
      throw new java.lang.RuntimeException(ex);
    }
  }

  void heartbeatInvoke(IPacketExtractor pe,
                     IPacketInserter  pi)
                     throws UserException,TimeOutException
  {
      // The input scope is opened and closed even with no arguments, matching the empty scope the
      // stub writes.
      pe.enterScope(AuthenticationServiceIds.Method.heartbeat.InArg.Names);
      
      pe.leaveScope(); // InArg

      impl.heartbeat();

      pi.enterScope(AuthenticationServiceIds.Method.heartbeat.OutArg.Names);
      
      pi.leaveScope(); // OutArg
  }
  void getVersionInvoke(IPacketExtractor pe,
                     IPacketInserter  pi)
                     throws UserException,TimeOutException
  {
      pe.enterScope(AuthenticationServiceIds.Method.getVersion.InArg.Names);
      
      pe.leaveScope(); // InArg

      String returnValue = impl.getVersion();

      pi.enterScope(AuthenticationServiceIds.Method.getVersion.OutArg.Names);
      
      pi.insertString(AuthenticationServiceIds.Method.getVersion.OutArg.ID.returnValue, returnValue);
      pi.leaveScope(); // OutArg
  }
  void LoginInvoke(IPacketExtractor pe,
                     IPacketInserter  pi)
                     throws UserException,TimeOutException
  {
      // Placeholders; each one is overwritten by the extraction below.
      String dnsName = new String();
      String environment = new String();
      String username = new String();
      String password = new String();
      pe.enterScope(AuthenticationServiceIds.Method.Login.InArg.Names);
      
      // Arguments are read by index in the same order the stub inserts them, 0 through 3.
      dnsName = pe.extractString(AuthenticationServiceIds.Method.Login.InArg.ID.dnsName,null);
      environment = pe.extractString(AuthenticationServiceIds.Method.Login.InArg.ID.environment,null);
      username = pe.extractString(AuthenticationServiceIds.Method.Login.InArg.ID.username,null);
      password = pe.extractString(AuthenticationServiceIds.Method.Login.InArg.ID.password,null);
      pe.leaveScope(); // InArg

      // Goes through impl, so logging wraps the call when a logger is set.
      String returnValue = impl.Login(dnsName, environment, username, password);

      pi.enterScope(AuthenticationServiceIds.Method.Login.OutArg.Names);
      
      pi.insertString(AuthenticationServiceIds.Method.Login.OutArg.ID.returnValue, returnValue);
      pi.leaveScope(); // OutArg
  }


  /**
   * Defaults to this, so calls reach the subclass directly until a logger is set.
   */
  private IAuthenticationService impl = this;

  /**
   * Passing null removes logging by pointing impl back at this object.
   */
  public void setLogger(IEventLogger eventLogger)
  {
    if (eventLogger == null)
      impl = this;
    else
    {
      LoggedAuthenticationService logged =
          new LoggedAuthenticationService(this, eventLogger);

      impl = logged;
    }
  }
  /**
   * 0 means no ID has been assigned yet, which is what hasValidObjectID checks.
   */
  private int m_ObjectID = 0;
  private ICore m_Core = null;
  /**
   * Requires setLocalObjectId to have been called first, since m_Core starts as null.
   */
  public void deactivate()
  {
    m_Core.deactivate(this);
  }
  public ICore getCore() {
    return m_Core;
  }
  public int getLocalObjectId()
  {
    return m_ObjectID;
  }

  public void heartbeat() throws TimeOutException,UserException
  {
    return;
  }

  public String getVersion() throws TimeOutException,UserException
  {
    // Fixed version string returned to clients; subclasses may override it.
    return "921d6aa2fa7667dd78bacc45f672e9b60783e8cb";
  }

  /**
   * Identity comparison: true only for this same instance.
   */
  public boolean refersToSameObject(IObject skeletonObject)
  {
    return(this == skeletonObject);
  }
  public boolean hasValidObjectID()
  {
    return(m_ObjectID != 0);
  }
  public void setLocalObjectId(int objId, ICore core)
  {
    m_ObjectID = objId;
    m_Core = core;
  }
}
