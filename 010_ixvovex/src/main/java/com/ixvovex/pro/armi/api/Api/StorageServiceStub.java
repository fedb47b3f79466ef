/*
 * Acts as a client-side proxy for IStorageService that turns each call into a request on a remote
 * object. Each method defines a local Result handler whose complete reads the reply inside the
 * method's output-name scope. It then asks remoteObject for a request bound to the method's info
 * and that handler, writes the arguments inside the input-name scope in the order the skeleton
 * reads them, and calls execute. The method returns whatever complete has stored in the handler by
 * then. The remoteObject given to the constructor is the only state, and it also backs the id and
 * identity queries.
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

/**
 * The constructor is package-private, so instances are created by code in this package.
 */
public class StorageServiceStub implements IStorageService {

    /**
     * Every call uses this field; within this class it is assigned only by the constructor.
     */
    IRemoteObject remoteObject;

    @Override
    public void heartbeat() throws UserException, TimeOutException {
        // The local class gives each call its own handler instance; heartbeat's reply carries no
        // values, but its output scope is still entered and left.
        class Result extends BaseCompletionHandler {
            @Override
            public void complete(IPacketExtractor pe) {
                pe.enterScope(StorageServiceIds.Method.heartbeat.OutArg.Names);
                pe.leaveScope();
            }
        }
        Result r = new Result();
        // The request is bound to the handler before any argument is written, and its packet
        // inserter comes from the request.
        IRemoteRequest rr = remoteObject.createRequest(StorageServiceIds.Method.Info.heartbeat,r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(StorageServiceIds.Method.heartbeat.InArg.Names);
        pi.leaveScope();
        // No reply value is read, so heartbeat returns as soon as execute returns.
        rr.execute();
    }


    @Override
    public String getVersion() throws UserException, TimeOutException {
        class Result extends BaseCompletionHandler {
            /**
             * This field stays null unless complete runs and stores the extracted string.
             */
            String returnValue;
            @Override
            public void complete(IPacketExtractor pe) {
                pe.enterScope(StorageServiceIds.Method.getVersion.OutArg.Names);
                this.returnValue =  pe.extractString(StorageServiceIds.Method.getVersion.OutArg.ID.returnValue,null);
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(StorageServiceIds.Method.Info.getVersion,r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(StorageServiceIds.Method.getVersion.InArg.Names);
        pi.leaveScope();
        rr.execute();
        // The method returns whatever complete has stored by the time execute returns; if complete
        // has not run, this is null.
        return r.returnValue;
    }

    @Override
    public BucketInfo GetBucketInfo(String ticket, String[] path, String label) throws UserException, TimeOutException {
        class Result extends BaseCompletionHandler {
            BucketInfo returnValue;
            @Override
            public void complete(IPacketExtractor pe) {
                pe.enterScope(StorageServiceIds.Method.GetBucketInfo.OutArg.Names);
                // extractRecord is given BucketInfo.class so that it builds a record of that type,
                // matching the skeleton's insertRecord at slot 0.
                this.returnValue =  pe.extractRecord(StorageServiceIds.Method.GetBucketInfo.OutArg.ID.returnValue,null,BucketInfo.class);
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(StorageServiceIds.Method.Info.GetBucketInfo,r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(StorageServiceIds.Method.GetBucketInfo.InArg.Names);
        // The arguments are written in the order ticket, path, label, which is the order
        // GetBucketInfoInvoke extracts them.
        pi.insertString(StorageServiceIds.Method.GetBucketInfo.InArg.ID.ticket,ticket);
        pi.insertStringSequence (1,path);
        pi.insertString(StorageServiceIds.Method.GetBucketInfo.InArg.ID.label,label);
        pi.leaveScope();
        rr.execute();
        return r.returnValue;
    }

    @Override
    public int DeleteObjectAllVersions(String ticket, String[] path, String label) throws UserException, TimeOutException {
        class Result extends BaseCompletionHandler {
            /**
             * This is a primitive field, so if complete never runs, the method returns 0, and that
             * cannot be told apart from a real 0 result.
             */
            int returnValue;
            @Override
            public void complete(IPacketExtractor pe) {
                pe.enterScope(StorageServiceIds.Method.DeleteObjectAllVersions.OutArg.Names);
                this.returnValue =  pe.extractInt(StorageServiceIds.Method.DeleteObjectAllVersions.OutArg.ID.returnValue,null);
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(StorageServiceIds.Method.Info.DeleteObjectAllVersions,r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(StorageServiceIds.Method.DeleteObjectAllVersions.InArg.Names);
        // The same ticket, path, label order is used as in GetBucketInfo, so
        // DeleteObjectAllVersionsInvoke reads them from matching positions.
        pi.insertString(StorageServiceIds.Method.DeleteObjectAllVersions.InArg.ID.ticket,ticket);
        pi.insertStringSequence (1,path);
        pi.insertString(StorageServiceIds.Method.DeleteObjectAllVersions.InArg.ID.label,label);
        pi.leaveScope();
        rr.execute();
        return r.returnValue;
    }

    @Override
    public ObjectInfo GetObjectInfo(String ticket, String[] path, String label) throws UserException, TimeOutException {
        class Result extends BaseCompletionHandler {
            ObjectInfo returnValue;
            @Override
            public void complete(IPacketExtractor pe) {
                pe.enterScope(StorageServiceIds.Method.GetObjectInfo.OutArg.Names);
                // The reply record is built as an ObjectInfo through the class argument and is
                // taken from the same OutArg id that the skeleton writes.
                this.returnValue =  pe.extractRecord(StorageServiceIds.Method.GetObjectInfo.OutArg.ID.returnValue,null,ObjectInfo.class);
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(StorageServiceIds.Method.Info.GetObjectInfo,r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(StorageServiceIds.Method.GetObjectInfo.InArg.Names);
        pi.insertString(StorageServiceIds.Method.GetObjectInfo.InArg.ID.ticket,ticket);
        pi.insertStringSequence (1,path);
        pi.insertString(StorageServiceIds.Method.GetObjectInfo.InArg.ID.label,label);
        pi.leaveScope();
        rr.execute();
        // If complete has not stored a record by the time execute returns, the caller gets null.
        return r.returnValue;
    }

    @Override
    public IFileRetriever GetObjectVersion(String ticket, String id) throws UserException, TimeOutException {
        class Result extends BaseCompletionHandler {
            IFileRetriever returnValue;
            @Override
            public void complete(IPacketExtractor pe) {
                pe.enterScope(StorageServiceIds.Method.GetObjectVersion.OutArg.Names);
                // The reply carries an object reference; the factory builds an IFileRetriever for
                // it, and the cast narrows extractObject's wider return type.
                this.returnValue = (IFileRetriever)pe.extractObject(StorageServiceIds.Method.GetObjectVersion.OutArg.ID.returnValue,null,IFileRetriever.Factory.getInstance());
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(StorageServiceIds.Method.Info.GetObjectVersion,r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(StorageServiceIds.Method.GetObjectVersion.InArg.Names);
        // Only two arguments are sent, ticket and then id, which matches the two extractions in
        // GetObjectVersionInvoke.
        pi.insertString(StorageServiceIds.Method.GetObjectVersion.InArg.ID.ticket,ticket);
        pi.insertString(StorageServiceIds.Method.GetObjectVersion.InArg.ID.id,id);
        pi.leaveScope();
        rr.execute();
        return r.returnValue;
    }

    @Override
    public String CreateBucket(String ticket, String[] path, String label) throws UserException, TimeOutException {
        class Result extends BaseCompletionHandler {
            String returnValue;
            @Override
            public void complete(IPacketExtractor pe) {
                pe.enterScope(StorageServiceIds.Method.CreateBucket.OutArg.Names);
                this.returnValue =  pe.extractString(StorageServiceIds.Method.CreateBucket.OutArg.ID.returnValue,null);
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(StorageServiceIds.Method.Info.CreateBucket,r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(StorageServiceIds.Method.CreateBucket.InArg.Names);
        // path is again written at slot 1, between ticket and label, as CreateBucketInvoke
        // expects.
        pi.insertString(StorageServiceIds.Method.CreateBucket.InArg.ID.ticket,ticket);
        pi.insertStringSequence (1,path);
        pi.insertString(StorageServiceIds.Method.CreateBucket.InArg.ID.label,label);
        pi.leaveScope();
        rr.execute();
        return r.returnValue;
    }

    @Override
    public String PutObjectVersion(String ticket, String[] path, String label, String fileName, IFileRetriever retriever) throws UserException, TimeOutException {
        class Result extends BaseCompletionHandler {
            String returnValue;
            @Override
            public void complete(IPacketExtractor pe) {
                pe.enterScope(StorageServiceIds.Method.PutObjectVersion.OutArg.Names);
                this.returnValue =  pe.extractString(StorageServiceIds.Method.PutObjectVersion.OutArg.ID.returnValue,null);
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest(StorageServiceIds.Method.Info.PutObjectVersion,r);
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope(StorageServiceIds.Method.PutObjectVersion.InArg.Names);
        // ticket goes to slot 0 ahead of path at slot 1, in the order PutObjectVersionInvoke reads
        // them.
        pi.insertString (0,ticket);
        pi.insertStringSequence (1,path);
        pi.insertString(StorageServiceIds.Method.PutObjectVersion.InArg.ID.label,label);
        pi.insertString(StorageServiceIds.Method.PutObjectVersion.InArg.ID.fileName,fileName);
        // The retriever is sent as an object reference, and the skeleton turns it back into an
        // IFileRetriever with the same factory.
        pi.insertObject(StorageServiceIds.Method.PutObjectVersion.InArg.ID.retriever,retriever);
        pi.leaveScope();
        rr.execute();
        // The string returned is the one complete extracted, or null if it has not run by the time
        // execute returns.
        return r.returnValue;
    }

    StorageServiceStub(IRemoteObject remoteObject) {
        // The reference is stored as given, with no null check, so a null remoteObject fails on
        // the first call that uses it.
        this.remoteObject = remoteObject;
    }

    public IRemoteObject getRemoteObject () {
        return remoteObject;
    }

    @Override
    public int getLocalObjectId() {
        // The id comes from the remote object, so two stubs over the same remote object report the
        // same id.
        return remoteObject.getLocalObjectId();
    }

    @Override
    public boolean refersToSameObject(IObject otherObject) {
        // Identity is decided by the remote objects, not by the stub instances, so two stubs over
        // the same remote target count as the same; a non-stub argument fails the cast and returns
        // false.
        try {
            StorageServiceStub otherStub = (StorageServiceStub)otherObject;
            return remoteObject.refersToSame(otherStub.remoteObject);
        }
        catch(java.lang.ClassCastException castException) {
            return false;
        }
    }
}
