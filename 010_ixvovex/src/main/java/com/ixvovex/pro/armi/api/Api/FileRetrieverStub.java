/*
 * Acts as the calling-side proxy for the file retriever: each method turns a local call into one
 * remote request and reads the result once execute returns. The steps repeat in every method. A
 * local Result handler is created, and a request is made for the method's MethodInfo. Arguments
 * are inserted in the input scope by their slot constants, and execute sends the request. Result's
 * complete unpacks the output scope into its field, which the method returns. Ids and slots come
 * from FileRetrieverIds, the same constants the skeleton uses to extract arguments and insert
 * replies. IFileRetriever.Factory creates instances through the package-private constructor.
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

public class FileRetrieverStub implements IFileRetriever
{
   @Override
   public void heartbeat() throws UserException, TimeOutException
   {
      // heartbeat returns nothing, so its handler only opens and closes the empty output scope to
      // consume the reply.
      class Result extends BaseCompletionHandler
      {
         @Override
         public void complete(IPacketExtractor pe)
         {
                 pe.enterScope( FileRetrieverIds.Method.heartbeat.OutArg.Names );
                 pe.leaveScope();
         }
      }
      // The handler is created first because createRequest takes it as the callback that decodes
      // the reply.
      final Result r = new Result();
      IRemoteRequest rr = this.remoteObject.createRequest( FileRetrieverIds.Method.Info.heartbeat, r );
      IPacketInserter pi = rr.getPacketInserter();
      pi.enterScope( FileRetrieverIds.Method.heartbeat.InArg.Names );
      pi.leaveScope();
      // Nothing is read back; the call counts as done when execute returns without an exception.
      rr.execute();
   }

   @Override
   public String getVersion() throws UserException, TimeOutException
   {
      class Result extends BaseCompletionHandler
      {
         /**
          * Starts null; the method returns whatever complete has stored here by the time execute
          * returns.
          */
         String returnValue;
         @Override
         public void complete(IPacketExtractor pe)
         {
                 pe.enterScope( FileRetrieverIds.Method.getVersion.OutArg.Names );
                 returnValue = pe.extractString( FileRetrieverIds.Method.getVersion.OutArg.ID.returnValue
                           , null );
                 pe.leaveScope();
         }
      }
      final Result r = new Result();
      IRemoteRequest rr = this.remoteObject.createRequest( FileRetrieverIds.Method.Info.getVersion, r );
      IPacketInserter pi = rr.getPacketInserter();
      // Even with no arguments, the input scope is opened and closed, matching the empty scope the
      // skeleton reads.
      pi.enterScope( FileRetrieverIds.Method.getVersion.InArg.Names );
      pi.leaveScope();
      rr.execute();
      return r.returnValue;
   }

   @Override
   public int GetSize() throws UserException, TimeOutException
   {
      class Result extends BaseCompletionHandler
      {
         /**
          * An int field starts at 0, so 0 is returned if complete has not stored a value by the
          * time execute returns.
          */
         int returnValue;
         @Override
         public void complete(IPacketExtractor pe)
         {
                 pe.enterScope( FileRetrieverIds.Method.GetSize.OutArg.Names );
                 returnValue = pe.extractInt( FileRetrieverIds.Method.GetSize.OutArg.ID.returnValue
                           , null );
                 pe.leaveScope();
         }
      }
      final Result r = new Result();
      IRemoteRequest rr = this.remoteObject.createRequest( FileRetrieverIds.Method.Info.GetSize, r );
      IPacketInserter pi = rr.getPacketInserter();
      pi.enterScope( FileRetrieverIds.Method.GetSize.InArg.Names );
      pi.leaveScope();
      rr.execute();
      return r.returnValue;
   }

   @Override
   public String GetName() throws UserException, TimeOutException
   {
      class Result extends BaseCompletionHandler
      {
         String returnValue;
         @Override
         public void complete(IPacketExtractor pe)
         {
                 pe.enterScope( FileRetrieverIds.Method.GetName.OutArg.Names );
                 returnValue = pe.extractString( FileRetrieverIds.Method.GetName.OutArg.ID.returnValue
                           , null );
                 pe.leaveScope();
         }
      }
      final Result r = new Result();
      IRemoteRequest rr = this.remoteObject.createRequest( FileRetrieverIds.Method.Info.GetName, r );
      IPacketInserter pi = rr.getPacketInserter();
      pi.enterScope( FileRetrieverIds.Method.GetName.InArg.Names );
      pi.leaveScope();
      rr.execute();
      return r.returnValue;
   }

   @Override
   public String GetLocalFilePath() throws UserException, TimeOutException
   {
      class Result extends BaseCompletionHandler
      {
         String returnValue;
         @Override
         public void complete(IPacketExtractor pe)
         {
                 pe.enterScope( FileRetrieverIds.Method.GetLocalFilePath.OutArg.Names );
                 returnValue = pe.extractString( FileRetrieverIds.Method.GetLocalFilePath.OutArg.ID.returnValue
                           , null );
                 pe.leaveScope();
         }
      }
      final Result r = new Result();
      IRemoteRequest rr = this.remoteObject.createRequest( FileRetrieverIds.Method.Info.GetLocalFilePath, r );
      IPacketInserter pi = rr.getPacketInserter();
      pi.enterScope( FileRetrieverIds.Method.GetLocalFilePath.InArg.Names );
      pi.leaveScope();
      rr.execute();
      return r.returnValue;
   }

   @Override
   public byte[] GetBytes(int offset, int size) throws UserException, TimeOutException
   {
      class Result extends BaseCompletionHandler
      {
         /**
          * Filled from the reply's byte sequence in slot 0; its length is whatever the remote side
          * sent.
          */
         byte[] returnValue;
         @Override
         public void complete(IPacketExtractor pe)
         {
                 pe.enterScope( FileRetrieverIds.Method.GetBytes.OutArg.Names );
                 returnValue = pe.extractByteSequence( FileRetrieverIds.Method.GetBytes.OutArg.ID.returnValue
                           , null );
                 pe.leaveScope();
         }
      }
      final Result r = new Result();
      IRemoteRequest rr = this.remoteObject.createRequest( FileRetrieverIds.Method.Info.GetBytes, r );
      IPacketInserter pi = rr.getPacketInserter();
      pi.enterScope( FileRetrieverIds.Method.GetBytes.InArg.Names );
      // offset goes in slot 0 and size in slot 1. For example, GetBytes(4096, 512) sends 4096 in
      // slot 0 and 512 in slot 1, and the skeleton reads them back from those same slots.
      pi.insertInt( FileRetrieverIds.Method.GetBytes.InArg.ID.offset, offset );
      pi.insertInt( FileRetrieverIds.Method.GetBytes.InArg.ID.size, size );
      pi.leaveScope();
      rr.execute();
      return r.returnValue;
   }

   @Override
   public int TransferComplete(int status) throws UserException, TimeOutException
   {
      class Result extends BaseCompletionHandler
      {
         int returnValue;
         @Override
         public void complete(IPacketExtractor pe)
         {
                 pe.enterScope( FileRetrieverIds.Method.TransferComplete.OutArg.Names );
                 returnValue = pe.extractInt( FileRetrieverIds.Method.TransferComplete.OutArg.ID.returnValue
                           , null );
                 pe.leaveScope();
         }
      }
      final Result r = new Result();
      IRemoteRequest rr = this.remoteObject.createRequest( FileRetrieverIds.Method.Info.TransferComplete, r );
      IPacketInserter pi = rr.getPacketInserter();
      pi.enterScope( FileRetrieverIds.Method.TransferComplete.InArg.Names );
      // status is the only input argument and goes in slot 0, where TransferCompleteInvoke reads
      // it.
      pi.insertInt( FileRetrieverIds.Method.TransferComplete.InArg.ID.status, status );
      pi.leaveScope();
      rr.execute();
      return r.returnValue;
   }

   /**
    * Package-private, so outside code gets instances from IFileRetriever.Factory, whose create
    * also checks the remote version.
    */
   FileRetrieverStub( IRemoteObject remoteObject )
   {
      this.remoteObject = remoteObject;
   }

   /**
    * This member stores the remote object to communicate to.
    */
    IRemoteObject remoteObject;

    public IRemoteObject getRemoteObject()
    {
        return remoteObject;
    }

   /**
    * @see com.ixvovex.armi.IObject#getLocalObjectId()
    */
   @Override
   public int getLocalObjectId()
   {
       // The id comes from the remote object, not from any field of this stub.
       return remoteObject.getLocalObjectId();
   }

   /**
    * @see com.ixvovex.armi.IObject#refersToSameObject(com.ixvovex.armi.IObject)
    */
   @Override
   public boolean refersToSameObject( IObject otherObject )
   {
      try
      {
         // Any object that is not a FileRetrieverStub, such as a skeleton, makes the cast throw,
         // and the method answers false. Two stubs match when their remote objects refer to the
         // same target.
         FileRetrieverStub otherStub = (FileRetrieverStub) otherObject;
         return this.remoteObject.refersToSame( otherStub.remoteObject );
      }
      catch ( ClassCastException castException )
      {
         return false;
      }
   }
}
