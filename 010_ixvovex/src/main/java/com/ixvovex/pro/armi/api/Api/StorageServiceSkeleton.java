/*
 * Dispatches incoming two-way calls for IStorageService on the serving side. invokePacket picks a
 * handler by method id. Each handler reads the arguments inside the method's input-name scope,
 * calls the operation through impl, and writes the result inside the output-name scope. impl is
 * the shared switch point: it is this by default and becomes a logging wrapper once setLogger gets
 * a logger, so every handler's call is logged or unlogged together. The object also holds the
 * local id and core given by setLocalObjectId, which must run before deactivate can reach the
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

/**
 * Base class/skeleton implementing ISkeletonObject for interface IStorageService
 */
public abstract class StorageServiceSkeleton implements ISkeletonObject,IStorageService {

    /**
     * Returns the method information for the given method name of interface IStorageService
     */
    @Override
    public MethodInfo getMethodInfo(String name) {
        // Name lookup is handed to the same id table that the stub uses to build its requests, so
        // both sides resolve names from one source.
        return StorageServiceIds.getMethodInfo(name);
    }

    /**
     * Returns the method information for the given method id of interface IStorageService
     */
    @Override
    public MethodInfo getMethodInfo(int methodID) {
        // This is a direct array index, so an id outside 0 to Methods.length-1 throws
        // ArrayIndexOutOfBoundsException instead of returning null.
        return StorageServiceIds.Methods[methodID];
    }

    /**
     * Handles one-way method invocation
     */
    @Override
    public void notifyPacket(int methodID, IPacketExtractor pe) {

    }

    /**
     * Handles two-way method invocation
     */
    @Override
    public void invokePacket(int methodID, IPacketExtractor pe, IPacketInserter pi) throws UserException {
        // Only TimeOutException is caught here; a UserException from a handler or from the
        // implementation passes straight to the caller, as the signature declares.
        try {
            // method ids follow the declaration order of IStorageService
            switch (methodID) {
            case StorageServiceIds.Method.heartbeat.ID:
                heartbeatInvoke(pe, pi);
                break;
            case StorageServiceIds.Method.getVersion.ID:
                getVersionInvoke(pe, pi);
                break;
            case StorageServiceIds.Method.GetBucketInfo.ID:
                GetBucketInfoInvoke(pe, pi);
                break;
            case StorageServiceIds.Method.DeleteObjectAllVersions.ID:
                DeleteObjectAllVersionsInvoke(pe, pi);
                break;
            case StorageServiceIds.Method.GetObjectInfo.ID:
                GetObjectInfoInvoke(pe, pi);
                break;
            case StorageServiceIds.Method.GetObjectVersion.ID:
                GetObjectVersionInvoke(pe, pi);
                break;
            case StorageServiceIds.Method.CreateBucket.ID:
                CreateBucketInvoke(pe, pi);
                break;
            case StorageServiceIds.Method.PutObjectVersion.ID:
                PutObjectVersionInvoke(pe, pi);
                break;
            // An id with no case returns normally without reading pe or writing anything to pi.
            default:
                break;
            }
        }
        catch(TimeOutException ex) {
            // The exception is wrapped unchecked because this method may only declare
            // UserException; the original stays reachable through getCause.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Handles two-way method invocation
     */
    void heartbeatInvoke( IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        // Even with no arguments, the input scope is entered and left, which mirrors the stub's
        // heartbeat entering and leaving the same InArg names.
        pe.enterScope(StorageServiceIds.Method.heartbeat.InArg.Names);
        pe.leaveScope();
        // The call goes through impl rather than to this method directly, so an attached logger
        // sees it.
        impl.heartbeat();
        pi.enterScope(StorageServiceIds.Method.heartbeat.OutArg.Names);
        pi.leaveScope();
    }

    /**
     * Handles two-way method invocation
     */
    void getVersionInvoke( IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        pe.enterScope(StorageServiceIds.Method.getVersion.InArg.Names);
        pe.leaveScope();
        String returnValue = impl.getVersion();
        pi.enterScope(StorageServiceIds.Method.getVersion.OutArg.Names);
        pi.insertString(StorageServiceIds.Method.getVersion.OutArg.ID.returnValue,returnValue);
        pi.leaveScope();
    }

    /**
     * Handles two-way method invocation
     */
    void GetBucketInfoInvoke( IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        // These defaults are overwritten by the extraction below; they only give the locals a
        // value before the scope is entered.
        String ticket = new String();
        String[] path = new String[0];
        String label = new String();
        pe.enterScope(StorageServiceIds.Method.GetBucketInfo.InArg.Names);
        ticket = pe.extractString(StorageServiceIds.Method.GetBucketInfo.InArg.ID.ticket, null);
        // path sits at position 1 of the input scope, after ticket and before label; the stub
        // writes the three in that same order.
        path = pe.extractStringSequence (1, null);
        label = pe.extractString(StorageServiceIds.Method.GetBucketInfo.InArg.ID.label, null);
        pe.leaveScope();
        // All arguments are read and the input scope is closed before the implementation runs, so
        // a UserException thrown here leaves pi with no output scope opened.
        BucketInfo returnValue = impl.GetBucketInfo(ticket,path,label);
        pi.enterScope(StorageServiceIds.Method.GetBucketInfo.OutArg.Names);
        // The record goes into slot 0 of the output scope, where the stub reads it back with
        // extractRecord for BucketInfo.class.
        pi.insertRecord (0, returnValue);
        pi.leaveScope();
    }

    /**
     * Handles two-way method invocation
     */
    void DeleteObjectAllVersionsInvoke( IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        String ticket = new String();
        String[] path = new String[0];
        String label = new String();
        pe.enterScope(StorageServiceIds.Method.DeleteObjectAllVersions.InArg.Names);
        ticket = pe.extractString(StorageServiceIds.Method.DeleteObjectAllVersions.InArg.ID.ticket, null);
        path = pe.extractStringSequence (1, null);
        label = pe.extractString(StorageServiceIds.Method.DeleteObjectAllVersions.InArg.ID.label, null);
        pe.leaveScope();
        // The int result is written with insertInt under the OutArg id that the stub's extractInt
        // reads.
        int returnValue = impl.DeleteObjectAllVersions(ticket,path,label);
        pi.enterScope(StorageServiceIds.Method.DeleteObjectAllVersions.OutArg.Names);
        pi.insertInt(StorageServiceIds.Method.DeleteObjectAllVersions.OutArg.ID.returnValue,returnValue);
        pi.leaveScope();
    }

    /**
     * Handles two-way method invocation
     */
    void GetObjectInfoInvoke( IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        String ticket = new String();
        String[] path = new String[0];
        String label = new String();
        pe.enterScope(StorageServiceIds.Method.GetObjectInfo.InArg.Names);
        ticket = pe.extractString(StorageServiceIds.Method.GetObjectInfo.InArg.ID.ticket, null);
        path = pe.extractStringSequence (1, null);
        label = pe.extractString(StorageServiceIds.Method.GetObjectInfo.InArg.ID.label, null);
        pe.leaveScope();
        ObjectInfo returnValue = impl.GetObjectInfo(ticket,path,label);
        pi.enterScope(StorageServiceIds.Method.GetObjectInfo.OutArg.Names);
        pi.insertRecord (0, returnValue);
        pi.leaveScope();
    }

    /**
     * Handles two-way method invocation
     */
    void GetObjectVersionInvoke( IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        String ticket = new String();
        String id = new String();
        pe.enterScope(StorageServiceIds.Method.GetObjectVersion.InArg.Names);
        ticket = pe.extractString(StorageServiceIds.Method.GetObjectVersion.InArg.ID.ticket, null);
        id = pe.extractString(StorageServiceIds.Method.GetObjectVersion.InArg.ID.id, null);
        pe.leaveScope();
        // The result is an object reference rather than a record, so it is sent with insertObject,
        // and the stub rebuilds it through IFileRetriever.Factory.
        IFileRetriever returnValue = impl.GetObjectVersion(ticket,id);
        pi.enterScope(StorageServiceIds.Method.GetObjectVersion.OutArg.Names);
        pi.insertObject (0,returnValue);
        pi.leaveScope();
    }

    /**
     * Handles two-way method invocation
     */
    void CreateBucketInvoke( IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        String ticket = new String();
        String[] path = new String[0];
        String label = new String();
        pe.enterScope(StorageServiceIds.Method.CreateBucket.InArg.Names);
        ticket = pe.extractString(StorageServiceIds.Method.CreateBucket.InArg.ID.ticket, null);
        path = pe.extractStringSequence (1, null);
        label = pe.extractString(StorageServiceIds.Method.CreateBucket.InArg.ID.label, null);
        pe.leaveScope();
        String returnValue = impl.CreateBucket(ticket,path,label);
        pi.enterScope(StorageServiceIds.Method.CreateBucket.OutArg.Names);
        pi.insertString(StorageServiceIds.Method.CreateBucket.OutArg.ID.returnValue,returnValue);
        pi.leaveScope();
    }

    /**
     * Handles two-way method invocation
     */
    void PutObjectVersionInvoke( IPacketExtractor pe, IPacketInserter pi) throws UserException, TimeOutException {
        String ticket = new String();
        String[] path = new String[0];
        String label = new String();
        String fileName = new String();
        // The retriever starts as null and is filled from the packet below.
        IFileRetriever retriever = null;
        pe.enterScope(StorageServiceIds.Method.PutObjectVersion.InArg.Names);
        ticket = pe.extractString(StorageServiceIds.Method.PutObjectVersion.InArg.ID.ticket, null);
        path = pe.extractStringSequence (1, null);
        label = pe.extractString(StorageServiceIds.Method.PutObjectVersion.InArg.ID.label, null);
        fileName = pe.extractString(StorageServiceIds.Method.PutObjectVersion.InArg.ID.fileName, null);
        // extractObject is given the IFileRetriever factory to build the typed reference; the cast
        // is needed because its declared return type is wider.
        retriever = (IFileRetriever)pe.extractObject(StorageServiceIds.Method.PutObjectVersion.InArg.ID.retriever,null,IFileRetriever.Factory.getInstance());
        pe.leaveScope();
        // All five arguments, including the received retriever reference, are passed to the
        // implementation in one call; the handler keeps no reference to them afterwards.
        String returnValue = impl.PutObjectVersion(ticket,path,label,fileName,retriever);
        pi.enterScope(StorageServiceIds.Method.PutObjectVersion.OutArg.Names);
        pi.insertString(StorageServiceIds.Method.PutObjectVersion.OutArg.ID.returnValue,returnValue);
        pi.leaveScope();
    }

    /**
     * This is the target of every handler's call; it starts as this and is replaced only by
     * setLogger.
     */
    private IStorageService impl = this;

    /**
     * 0 marks that no id has been assigned, and hasValidObjectID depends on that.
     */
    private int m_ObjectID = 0;
    /**
     * The core stays null until setLocalObjectId runs; deactivate dereferences it, so calling
     * deactivate earlier throws NullPointerException.
     */
    private ICore m_Core = null;

    /**
     * Sets the logger that is attached to this object instance.
     * All of the method calls will be logged from 'now on'.
     */
    public void setLogger(IEventLogger eventLogger) {
        // Passing null turns logging off by pointing impl back at this.
        if (eventLogger==null) {
            impl = this;
        } else {
            // The wrapper always wraps this, not the current impl, so a second setLogger call
            // replaces the first logger instead of stacking two wrappers.
            LoggedStorageService logged = new LoggedStorageService(this, eventLogger);
            impl = logged;
        }
    }

    /**
     * Deactivates this object
     */
    @Override
    public void deactivate() {
        // The core is handed this skeleton itself, never the logging wrapper held in impl.
        m_Core.deactivate(this);
    }

    @Override
    public ICore getCore() {
        return m_Core;
    }

    @Override
    public int getLocalObjectId() {
        return m_ObjectID;
    }

    ////////////////////////////////////////////////////
    // Implementation of interface IStorageService
    ////////////////////////////////////////////////////

    @Override
    public void heartbeat() throws TimeOutException, UserException {
    }

    /**
     * This returns a fixed literal; remote callers receive the same text through getVersionInvoke,
     * which writes it as the single output value.
     */
    @Override
    public String getVersion() throws TimeOutException, UserException {
        return "281ccf255ff538b35c9f493deb8a5f8f9fd0d81f";
    }
    ////////////////////////////////////////////////////
    // Implementation of interface IObject
    ////////////////////////////////////////////////////

    @Override
    public boolean refersToSameObject(IObject skeletonObject) {
        // This is an identity comparison, so a logging wrapper around this skeleton, or another
        // skeleton with equal state, does not count as the same object.
        return this==skeletonObject;
    }

    @Override
    public boolean hasValidObjectID() {
        return this.m_ObjectID!=0;
    }

    @Override
    public void setLocalObjectId(int objId, ICore core) {
        // The id and the core are stored together, so getLocalObjectId and deactivate always refer
        // to the same registration; passing 0 makes hasValidObjectID false again.
        this.m_ObjectID = objId;
        this.m_Core = core;
    }

}
