/*
 * Answers incoming remote calls for the file retriever on the serving side. The runtime passes a
 * method id with a packet extractor and inserter, and invokePacket picks the handler for that id.
 * Each handler reads its arguments, calls the implementation through impl and writes the result.
 * impl is this object or a logging wrapper installed by setLogger. Subclasses supply GetSize,
 * GetName, GetLocalFilePath, GetBytes and TransferComplete, while heartbeat and getVersion are
 * answered here. setLocalObjectId records the id and core the object is registered under, which
 * deactivate, getCore and the id queries then use.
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

abstract public class FileRetrieverSkeleton implements ISkeletonObject, IFileRetriever
{
   /**
     * Routes incoming calls through a logging wrapper,
     * or directly to this object when no logger is given.
     */
   public void setLogger( IEventLogger eventLogger )
   {
      if ( eventLogger == null )
      {
         this.impl = this;
      }
      else
      {
         LoggedFileRetriever logged = new LoggedFileRetriever(this,eventLogger);
         this.impl = logged;     
      }
   }
   
  /**
   * This is the implementing class for operations
   * locally.
   */
  private IFileRetriever impl;


  /**
   * Basic construction, retain "this" pointer.
   */
  public FileRetrieverSkeleton()
  {
    // Every handler calls through impl, so it is set here before any packet can arrive;
    // setLogger(null) later returns it to this same value.
    this.impl = this;
  }


  @Override
  public MethodInfo getMethodInfo(String methodName)
  {
    // Delegates to the shared name index, so an unknown name yields null.
    return FileRetrieverIds.getMethodInfo( methodName );
  }

  @Override
  public MethodInfo getMethodInfo(int methodId)
  {
    // The array index equals the method id, so ids 0 to 6 resolve and any other id throws
    // ArrayIndexOutOfBoundsException.
    return FileRetrieverIds.Methods[methodId];
  }

  @Override
  public void notifyPacket(int methodId, IPacketExtractor pe)
  {
    // notifications are ignored
  }

  @Override
  public void invokePacket(int methodId, IPacketExtractor pe, IPacketInserter pi) throws UserException
  {
    try {
      // An id that matches no case falls through the switch, writes nothing to the inserter and
      // returns normally.
      switch ( methodId )
      {
        case FileRetrieverIds.Method.heartbeat.ID:
        {
          heartbeatInvoke( pe, pi );
          break;
        }
          case FileRetrieverIds.Method.getVersion.ID:
          {
            getVersionInvoke( pe, pi );
            break;
          }
        case FileRetrieverIds.Method.GetSize.ID:
        {
          GetSizeInvoke( pe, pi );
          break;
        }
        case FileRetrieverIds.Method.GetName.ID:
        {
          GetNameInvoke( pe, pi );
          break;
        }
        case FileRetrieverIds.Method.GetLocalFilePath.ID:
        {
          GetLocalFilePathInvoke( pe, pi );
          break;
        }
        case FileRetrieverIds.Method.GetBytes.ID:
        {
          GetBytesInvoke( pe, pi );
          break;
        }
        case FileRetrieverIds.Method.TransferComplete.ID:
        {
          TransferCompleteInvoke( pe, pi );
          break;
        }
      }
    } catch ( com.ixvovex.armi.TimeOutException ex ) {
              // invokePacket declares only UserException, so a TimeOutException from a handler is
              // wrapped in an unchecked RuntimeException here.
              throw new RuntimeException(ex);
    }
  }

  void heartbeatInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, com.ixvovex.armi.TimeOutException
  {
    // The empty scope is still entered and left, mirroring the empty input scope the stub writes
    // for heartbeat.
    pe.enterScope( FileRetrieverIds.Method.heartbeat.InArg.Names );
    pe.leaveScope();
    this.impl.heartbeat();
        // The reply scope is written only after the call returns, so if heartbeat throws, no reply
        // is written.
        pi.enterScope( FileRetrieverIds.Method.heartbeat.OutArg.Names );
        pi.leaveScope();
  }
  void getVersionInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, com.ixvovex.armi.TimeOutException
  {
    pe.enterScope( FileRetrieverIds.Method.getVersion.InArg.Names );
    pe.leaveScope();
    String returnValue = this.impl.getVersion();
        pi.enterScope( FileRetrieverIds.Method.getVersion.OutArg.Names );
            pi.insertString( FileRetrieverIds.Method.getVersion.OutArg.ID.returnValue, returnValue );
        pi.leaveScope();
  }
  void GetSizeInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, com.ixvovex.armi.TimeOutException
  {
    pe.enterScope( FileRetrieverIds.Method.GetSize.InArg.Names );
    pe.leaveScope();
    int returnValue = this.impl.GetSize();
        pi.enterScope( FileRetrieverIds.Method.GetSize.OutArg.Names );
            pi.insertInt( FileRetrieverIds.Method.GetSize.OutArg.ID.returnValue, returnValue );
        pi.leaveScope();
  }
  void GetNameInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, com.ixvovex.armi.TimeOutException
  {
    pe.enterScope( FileRetrieverIds.Method.GetName.InArg.Names );
    pe.leaveScope();
    String returnValue = this.impl.GetName();
        pi.enterScope( FileRetrieverIds.Method.GetName.OutArg.Names );
            pi.insertString( FileRetrieverIds.Method.GetName.OutArg.ID.returnValue, returnValue );
        pi.leaveScope();
  }
  void GetLocalFilePathInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, com.ixvovex.armi.TimeOutException
  {
    pe.enterScope( FileRetrieverIds.Method.GetLocalFilePath.InArg.Names );
    pe.leaveScope();
    String returnValue = this.impl.GetLocalFilePath();
        pi.enterScope( FileRetrieverIds.Method.GetLocalFilePath.OutArg.Names );
            pi.insertString( FileRetrieverIds.Method.GetLocalFilePath.OutArg.ID.returnValue, returnValue );
        pi.leaveScope();
  }
  void GetBytesInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, com.ixvovex.armi.TimeOutException
  {
    // Both arguments are read inside the input scope by fixed slots, offset 0 and size 1, matching
    // the order in which the stub inserts them.
    int offset = 0;int size = 0;
    pe.enterScope( FileRetrieverIds.Method.GetBytes.InArg.Names );
        offset = pe.extractInt( FileRetrieverIds.Method.GetBytes.InArg.ID.offset, null );
        size = pe.extractInt( FileRetrieverIds.Method.GetBytes.InArg.ID.size, null );
    pe.leaveScope();
    // Whatever array the implementation returns goes into the reply unchanged; its length is not
    // compared with size here.
    byte[] returnValue = this.impl.GetBytes( offset, size );
        pi.enterScope( FileRetrieverIds.Method.GetBytes.OutArg.Names );
            pi.insertByteSequence( FileRetrieverIds.Method.GetBytes.OutArg.ID.returnValue, returnValue );
        pi.leaveScope();
  }
  void TransferCompleteInvoke(IPacketExtractor pe, IPacketInserter pi) throws UserException, com.ixvovex.armi.TimeOutException
  {
    int status = 0;
    pe.enterScope( FileRetrieverIds.Method.TransferComplete.InArg.Names );
        // status is read from slot 0 and handed to the implementation unchanged, and its int
        // result goes back in reply slot 0.
        status = pe.extractInt( FileRetrieverIds.Method.TransferComplete.InArg.ID.status, null );
    pe.leaveScope();
    int returnValue = this.impl.TransferComplete( status );
        pi.enterScope( FileRetrieverIds.Method.TransferComplete.OutArg.Names );
            pi.insertInt( FileRetrieverIds.Method.TransferComplete.OutArg.ID.returnValue, returnValue );
        pi.leaveScope();
  }

  /**
   * Zero means not yet registered. hasValidObjectID relies on this, so a registered object must
   * get a nonzero id.
   */
  private int m_ObjectID = 0;
  private ICore m_Core = null;

   @Override
   public void deactivate()
   {
     // setLocalObjectId must have run first, since m_Core starts as null.
     m_Core.deactivate(this);
   }

   @Override
   public ICore getCore()
   {
     return m_Core;
   }

   @Override
   public int getLocalObjectId()
   {
     return m_ObjectID;
   }

   @Override
   public void setLocalObjectId( int objId, ICore core )
   {
     m_ObjectID = objId;
     m_Core = core;
   }

   @Override
   public boolean hasValidObjectID()
   {
     return m_ObjectID != 0;
   }


   @Override
   public void heartbeat() throws TimeOutException, UserException {

   }

   @Override
   public String getVersion() throws TimeOutException, UserException {
      // Must equal IFileRetriever.Factory.generatedVersion(). That factory compares the reply with
      // its own string and rejects the stub on any difference.
      return "a6bb3298eb047b5ad970e3e2dad6205512874bf1";
   }

   @Override
   public boolean refersToSameObject( IObject skeletonObject )
   {
      // Compares identity only, so a stub or wrapper pointing at this skeleton does not count as
      // the same object.
      return this == skeletonObject;
   }
}
