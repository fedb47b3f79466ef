/*
 * Declares the file retriever operations, implemented by FileRetrieverStub, FileRetrieverSingleton
 * and subclasses of FileRetrieverSkeleton, plus a stub factory. create builds a stub, asks the
 * remote side for its version and returns the stub only if the reply equals generatedVersion. That
 * string is identical to the one FileRetrieverSkeleton.getVersion returns. Any other reply, or a
 * failed version call, raises VersionMismatchException, while createInstance skips the check.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectFactory;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.armi.VersionMismatchException;

public interface IFileRetriever extends IObject
{
  @Override
  void heartbeat()
    throws TimeOutException, UserException;

  String getVersion()
    throws TimeOutException, UserException;

  int GetSize()
    throws TimeOutException, UserException;

  String GetName()
    throws TimeOutException, UserException;

  String GetLocalFilePath()
    throws TimeOutException, UserException;

  byte[] GetBytes(int offset, int size)
    throws TimeOutException, UserException;

  int TransferComplete(int status)
    throws TimeOutException, UserException;

  public static class Factory implements com.ixvovex.armi.IRemoteObjectFactory {
    @Override
    public IFileRetriever createInstance(IRemoteObject ro) {
      if ( ro == null )
        return null;
      return new FileRetrieverStub(ro);
    }


    /**
     * FileRetrieverSingleton gets its stubs through this method, so every stub it caches has
     * passed the version check.
     */
    public IFileRetriever create(IRemoteObject ro) throws com.ixvovex.armi.VersionMismatchException {
      if( ro == null ) {
        return null;
      }
      FileRetrieverStub stub = new FileRetrieverStub( ro );
      try {
        if ( stub.getVersion().equals( generatedVersion() ) ) {
          return stub;
        }
      }
      catch( UserException ex ) {
        throw new com.ixvovex.armi.VersionMismatchException( "IFileRetriever: unable to determine version", ex);
      } catch (TimeOutException ex) {
          throw new VersionMismatchException( "IFileRetriever: unable to determine version", ex);
      }

      throw new com.ixvovex.armi.VersionMismatchException( "IFileRetriever: version mismatch" );
    }

    public String generatedVersion() {
      return "a6bb3298eb047b5ad970e3e2dad6205512874bf1";
    }

    private static Factory instance = null;
    /**
     * Creates the factory on the first call and reuses it afterwards.
     */
    public static Factory getInstance() {
      if (instance == null)
        instance = new Factory();

      return instance;
    }
    
  };
}
