/*
 * Presents one file retriever object whose remote stub is fetched lazily by a fixed name from a
 * provider and then cached. The first use asks the provider for the named remote object and passes
 * it through IFileRetriever.Factory.create, which checks the remote version. Each remote call that
 * fails with ConnectionException clears the cached stub, fetches a fresh one and repeats the call
 * once; a second failure reaches the caller. Other exceptions pass straight through without a
 * retry.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class FileRetrieverSingleton implements IFileRetriever {

  public FileRetrieverSingleton(String name, IRemoteObjectProvider provider)
  {
    this.name = name;
    this.provider = provider;
  }

  /**
   * Fetches the stub now, so a provider or version error shows up here instead of on the first
   * remote call.
   */
  public void retrieveStub() throws InvalidUseException, TimeOutException {
    currentStub();
  }

  /**
   * Fetches only while no stub is cached. If retrieve or create throws, the assignment to stub is
   * skipped and the field stays null, so the next call tries again.
   */
  private IFileRetriever currentStub() throws InvalidUseException, TimeOutException {
    IFileRetriever s = stub;
    if ( s == null ) {
      final IRemoteObject ro = this.provider.retrieve(this.name);
      s = IFileRetriever.Factory.getInstance().create(ro);
      stub = s;
    }
    return s;
  }

  @Override
  public int getLocalObjectId() {
    // Any failure, including a failed fetch, is turned into 0 instead of an exception.
    try {
      return currentStub().getLocalObjectId();
    } catch ( Exception ex ) {
      return 0;
    }
  }

  @Override
  public boolean refersToSameObject(IObject otherObject) {
    // As with getLocalObjectId, a failed fetch or call yields false rather than an exception.
    try {
      return currentStub().refersToSameObject(otherObject);
    } catch ( Exception ex ) {
      return false;
    }
  }

  @Override
  public void heartbeat() throws UserException, TimeOutException {
    try {
      currentStub().heartbeat();
    } catch ( ConnectionException ex ) {
      // try again once
      stub = null;
      // Because stub was cleared just above, this call to currentStub goes back to the provider
      // for a new remote object instead of reusing the one that failed.
      currentStub().heartbeat();
    }
  }

  @Override
  public String getVersion() throws UserException, TimeOutException {
    try {
      return currentStub().getVersion();
    } catch ( ConnectionException ex ) {
      // Same single retry as heartbeat; if the refetch or the repeated call also fails, that
      // exception leaves the method.
      stub = null;
      return currentStub().getVersion();
    }
  }

  @Override
  public int GetSize() throws UserException, TimeOutException {
    try {
      return currentStub().GetSize();
    } catch ( ConnectionException ex ) {
      stub = null;
      return currentStub().GetSize();
    }
  }

  @Override
  public String GetName() throws UserException, TimeOutException {
    try {
      return currentStub().GetName();
    } catch ( ConnectionException ex ) {
      stub = null;
      return currentStub().GetName();
    }
  }

  @Override
  public String GetLocalFilePath() throws UserException, TimeOutException {
    try {
      return currentStub().GetLocalFilePath();
    } catch ( ConnectionException ex ) {
      stub = null;
      return currentStub().GetLocalFilePath();
    }
  }

  @Override
  public byte[] GetBytes(int offset, int size) throws UserException, TimeOutException {
    try {
      return currentStub().GetBytes(offset,size);
    } catch ( ConnectionException ex ) {
      stub = null;
      // The retry sends the same offset and size again, so the caller gets the result of exactly
      // one completed call.
      return currentStub().GetBytes(offset,size);
    }
  }

  @Override
  public int TransferComplete(int status) throws UserException, TimeOutException {
    try {
      return currentStub().TransferComplete(status);
    } catch ( ConnectionException ex ) {
      stub = null;
      return currentStub().TransferComplete(status);
    }
  }

  private final String name;
  private final IRemoteObjectProvider provider;
  /**
   * Cached stub. It is null before the first fetch and right after a ConnectionException, and it
   * is not final because the retry path clears it.
   */
  private IFileRetriever stub;
}
