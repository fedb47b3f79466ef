/*
 * Wraps a named remote authentication object and forwards each call to a stub that is fetched from
 * the provider on first use and then cached. When a call fails with ConnectionException, the cache
 * is cleared, a fresh stub is fetched and the call is repeated once.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class AuthenticationServiceSingleton implements IAuthenticationService
{
  private final String name;
  private final IRemoteObjectProvider provider;

  public AuthenticationServiceSingleton(String name, IRemoteObjectProvider provider)
  {
    this.name = name;
    this.provider = provider;
  }
  /**
   * Cached stub; it is null until first use and again after a connection failure.
   */
  private IAuthenticationService stub;
  public void retrieveStub() throws InvalidUseException, TimeOutException
  {
    currentStub();
  }

  /**
   * Reads the field once into a local, so the null check and the return use the same stub; no
   * locking is done.
   */
  private IAuthenticationService currentStub() throws InvalidUseException, TimeOutException
  {
    IAuthenticationService s = stub;
    if (s == null)
    {
      IRemoteObject ro = provider.retrieve(name);
      s = IAuthenticationService.Factory.getInstance().create(ro);
      stub = s;
    }
    return s;
  }
  /**
   * Any failure, including a failed retrieval, yields 0 instead of an exception.
   */
  public int getLocalObjectId()
  {
    try
    {
      return currentStub().getLocalObjectId();
    }
    catch(Exception ex)
    {
      return 0;
    }
  }
  /**
   * Any failure yields false instead of an exception.
   */
  public boolean refersToSameObject(IObject otherObject)
  {
    try
    {
      return currentStub().refersToSameObject(otherObject);
    }
    catch(Exception ex)
    {
      return false;
    }
  }
  @Override
  public void heartbeat() throws UserException, TimeOutException
  {
    try
    {
      currentStub().heartbeat();
    }
    catch(ConnectionException ex)
    {
      // Drops the broken stub so currentStub retrieves a new one. A second ConnectionException
      // from the retry is not caught here.
      stub = null;
      currentStub().heartbeat();
    }
    
  }
  @Override
  public String getVersion() throws UserException, TimeOutException
  {
    try
    {
      return currentStub().getVersion();
    }
    catch(ConnectionException ex)
    {
      // Same single retry as heartbeat, returning the retried call's result.
      stub = null;
      return currentStub().getVersion();
    }
    
  }
  @Override
  public String Login(String dnsName, String environment, String username, String password) throws UserException, TimeOutException
  {
    try
    {
      return currentStub().Login(dnsName, environment, username, password);
    }
    catch(ConnectionException ex)
    {
      // Same single retry, passing the original arguments again.
      stub = null;
      return currentStub().Login(dnsName, environment, username, password);
    }
    
  }
}
