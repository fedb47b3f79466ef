/*
 * Client-side proxy that turns each interface call into a remote request. It writes the arguments
 * into the request packet under the method's input name scope, executes the request and reads the
 * reply through a completion handler. Each method creates its own local Result handler, whose
 * complete method stores any return value for the caller to read after execute.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.BaseCompletionHandler;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteRequest;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class AuthenticationServiceStub implements IAuthenticationService
{
  /**
   * Remote endpoint that every request is created on; the constructor sets it.
   */
  IRemoteObject remoteObject;

  public void heartbeat() throws UserException,TimeOutException
  {
    class Result extends BaseCompletionHandler
    {
      /**
       * Reads nothing but still enters and leaves the output scope, matching the empty reply
       * written by heartbeatInvoke.
       */
      public void complete(IPacketExtractor pe)
      {
        pe.enterScope(AuthenticationServiceIds.Method.heartbeat.OutArg.Names);

        pe.leaveScope();
      }
    }
    Result r = new Result();

    IRemoteRequest rr =
       remoteObject.createRequest(AuthenticationServiceIds.Method.Info.heartbeat, r);
    IPacketInserter pi = rr.getPacketInserter();

    // Writes an empty input scope to match what heartbeatInvoke reads.
    pi.enterScope(AuthenticationServiceIds.Method.heartbeat.InArg.Names);
    pi.leaveScope();

    rr.execute();
  }

  public String getVersion() throws UserException,TimeOutException
  {
    class Result extends BaseCompletionHandler
    {
      /**
       * Stays null unless complete runs and stores the extracted value.
       */
      String returnValue;
      public void complete(IPacketExtractor pe)
      {
        pe.enterScope(AuthenticationServiceIds.Method.getVersion.OutArg.Names);
        
          returnValue = pe.extractString(AuthenticationServiceIds.Method.getVersion.OutArg.ID.returnValue,null);
        pe.leaveScope();
      }
    }
    Result r = new Result();

    IRemoteRequest rr =
       remoteObject.createRequest(AuthenticationServiceIds.Method.Info.getVersion, r);
    IPacketInserter pi = rr.getPacketInserter();

    pi.enterScope(AuthenticationServiceIds.Method.getVersion.InArg.Names);
    pi.leaveScope();

    rr.execute();

    // Returns whatever complete stored in the handler.
    return r.returnValue;
  }

  public String Login(String dnsName, String environment, String username, String password) throws UserException,TimeOutException
  {
    class Result extends BaseCompletionHandler
    {
      String returnValue;
      public void complete(IPacketExtractor pe)
      {
        pe.enterScope(AuthenticationServiceIds.Method.Login.OutArg.Names);
        
          returnValue = pe.extractString(AuthenticationServiceIds.Method.Login.OutArg.ID.returnValue,null);
        pe.leaveScope();
      }
    }
    Result r = new Result();

    IRemoteRequest rr =
       remoteObject.createRequest(AuthenticationServiceIds.Method.Info.Login, r);
    IPacketInserter pi = rr.getPacketInserter();

    // Arguments are inserted in index order 0 to 3, the same order LoginInvoke extracts them.
    pi.enterScope(AuthenticationServiceIds.Method.Login.InArg.Names);
    pi.insertString(AuthenticationServiceIds.Method.Login.InArg.ID.dnsName, dnsName);
    pi.insertString(AuthenticationServiceIds.Method.Login.InArg.ID.environment, environment);
    pi.insertString(AuthenticationServiceIds.Method.Login.InArg.ID.username, username);
    pi.insertString(AuthenticationServiceIds.Method.Login.InArg.ID.password, password);
    pi.leaveScope();

    rr.execute();

    // Returns the string that complete read from the reply, or null if complete did not run.
    return r.returnValue;
  }

  AuthenticationServiceStub(IRemoteObject remoteObject)
  {
    this.remoteObject = remoteObject;
  }
  public IRemoteObject getRemoteObject()
  {
    return remoteObject;
  }
  public int getLocalObjectId()
  {
    return remoteObject.getLocalObjectId();
  }

  public boolean refersToSameObject(IObject otherObject)
  {
    try
    {
      // Any object that is not an AuthenticationServiceStub fails the cast and gives false;
      // otherwise the two remote objects are compared.
      AuthenticationServiceStub otherStub = (AuthenticationServiceStub)otherObject;
      return remoteObject.refersToSame(otherStub.remoteObject);
    }
    catch (ClassCastException castException)
    {
      return false;
    }
  }
}
