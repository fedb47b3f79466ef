/*
 * Declares the authentication service's remote operations together with a factory that wraps a
 * remote object in a stub. createInstance wraps without any check. create first calls getVersion
 * on the new stub and returns the stub only when the reply equals generatedVersion. A mismatch, or
 * a failed version call, becomes VersionMismatchException. Both factory methods return null for a
 * null remote object.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectFactory;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.VersionMismatchException;

public interface IAuthenticationService extends IObject
{
  @Override
  void heartbeat() throws TimeOutException, UserException;

  String getVersion() throws TimeOutException, UserException;

  String Login(String first, String second, String third, String fourth) throws TimeOutException, UserException;

  public static class Factory implements com.ixvovex.armi.IRemoteObjectFactory {
    @Override
    public IAuthenticationService createInstance(IRemoteObject ro) {
      if ( ro == null )
        return null;
      return new AuthenticationServiceStub(ro);
    }


    public IAuthenticationService create(IRemoteObject ro) throws com.ixvovex.armi.VersionMismatchException {
      if( ro == null ) {
        return null;
      }
      AuthenticationServiceStub stub = new AuthenticationServiceStub( ro );
      try {
        if ( stub.getVersion().equals( generatedVersion() ) ) {
          return stub;
        }
      }
      catch( UserException ex ) {
        throw new com.ixvovex.armi.VersionMismatchException( "IAuthenticationService: unable to determine version", ex);
      } catch (TimeOutException ex) {
          throw new VersionMismatchException( "IAuthenticationService: unable to determine version", ex);
      }

      // Reached only when getVersion succeeded but returned a different string.
      throw new com.ixvovex.armi.VersionMismatchException( "IAuthenticationService: version mismatch" );
    }

    public String generatedVersion() {
      return "921d6aa2fa7667dd78bacc45f672e9b60783e8cb";
    }

    private static Factory instance = null;
    /**
     * Creates the factory on the first call and returns that same instance afterwards.
     */
    public static Factory getInstance() {
      if (instance == null)
        instance = new Factory();

      return instance;
    }
    
  };
}
