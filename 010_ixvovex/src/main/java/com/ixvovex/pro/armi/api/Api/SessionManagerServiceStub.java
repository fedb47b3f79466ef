/*
 * Client-side proxy for the session manager service that turns each interface call into a request
 * on the IRemoteObject held in remoteObject. Each service method follows the same four steps. It
 * declares a local completion handler that decodes the reply, asks remoteObject for a request
 * bound to that method's MethodInfo and handler, writes its arguments into the request packet
 * inside the method's in-argument scope, and calls execute. The method then returns whatever the
 * handler's complete stored. The handler instance is therefore shared between reply decoding and
 * the return statement. The identity methods at the end delegate to the same remote object.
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

import java.util.List;

public class SessionManagerServiceStub
                        implements ISessionManagerService {

    /**
     * The only link to the server, set once by the constructor and used by every request and
     * identity check. It is package-private, so refersToSameObject can read it from another stub.
     */
    IRemoteObject remoteObject;

    public void heartbeat()
            throws UserException, TimeOutException
    {
        // heartbeat returns nothing, so its handler stores no value and only opens and closes the
        // out-argument scope. This keeps reply reading in the same enter/leave pairing as every
        // other method.
        class Result
                        extends BaseCompletionHandler
        {

            @Override
            public void complete( IPacketExtractor pe ) {
                pe.enterScope( SessionManagerServiceIds.Method.heartbeat.OutArg.Names );
                pe.leaveScope();
            }
        }
        Result r = new Result();
        // The handler is bound to the request before any argument is written, so r is the object
        // whose complete receives this request's reply.
        IRemoteRequest rr = remoteObject.createRequest( SessionManagerServiceIds.Method.Info.heartbeat, r );
        IPacketInserter pi = rr.getPacketInserter();
        // There are no in-arguments, yet the scope is still entered and left so the request packet
        // keeps the same paired structure as every other call.
        pi.enterScope( SessionManagerServiceIds.Method.heartbeat.InArg.Names );
        pi.leaveScope();
        rr.execute();
    }

    public String getVersion()
            throws UserException, TimeOutException
    {
        class Result
                        extends BaseCompletionHandler
        {
            /**
             * This is a field rather than a local because code in a local class cannot assign a
             * local variable of the enclosing method. The enclosing method reads it after execute.
             */
            String returnValue;

            @Override
            public void complete( IPacketExtractor pe ) {
                pe.enterScope( SessionManagerServiceIds.Method.getVersion.OutArg.Names );
                // Reads the string under the returnValue ID. It must sit between enterScope and
                // leaveScope, mirroring how the inserter pairs scopes on the request side.
                this.returnValue = pe.extractString( SessionManagerServiceIds.Method.getVersion.OutArg.ID.returnValue, null );
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest( SessionManagerServiceIds.Method.Info.getVersion, r );
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope( SessionManagerServiceIds.Method.getVersion.InArg.Names );
        pi.leaveScope();
        rr.execute();
        // If complete has not stored a value, this is the field default, null.
        return r.returnValue;
    }

    public Session NewSession( String authorizationTicket, Project project )
            throws UserException, TimeOutException
    {
        class Result
                        extends BaseCompletionHandler
        {
            Session returnValue;

            @Override
            public void complete( IPacketExtractor pe ) {
                pe.enterScope( SessionManagerServiceIds.Method.NewSession.OutArg.Names );
                // The Session class object tells the extractor which record type to build from the
                // reply.
                this.returnValue = pe.extractRecord( SessionManagerServiceIds.Method.NewSession.OutArg.ID.returnValue, null, Session.class );
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest( SessionManagerServiceIds.Method.Info.NewSession, r );
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope( SessionManagerServiceIds.Method.NewSession.InArg.Names );
        // Each argument is written under its own InArg ID constant inside the one scope. The
        // ticket goes as a plain string and the project as a record.
        pi.insertString( SessionManagerServiceIds.Method.NewSession.InArg.ID.ticket, authorizationTicket );
        pi.insertRecord( SessionManagerServiceIds.Method.NewSession.InArg.ID.project, project );
        pi.leaveScope();
        rr.execute();
        // This is null when no reply value was stored.
        return r.returnValue;
    }

    public int StartSession( String authorizationTicket, Session session, String licenseName, int priorityAdjustment, int scheduledAt )
            throws UserException, TimeOutException
    {
        class Result
                        extends BaseCompletionHandler
        {
            /**
             * A primitive int, so the method yields 0 rather than null when complete stores
             * nothing.
             */
            int returnValue;

            @Override
            public void complete( IPacketExtractor pe ) {
                pe.enterScope( SessionManagerServiceIds.Method.StartSession.OutArg.Names );
                this.returnValue = pe.extractInt( SessionManagerServiceIds.Method.StartSession.OutArg.ID.returnValue, null );
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest( SessionManagerServiceIds.Method.Info.StartSession, r );
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope( SessionManagerServiceIds.Method.StartSession.InArg.Names );
        // Five arguments go out: two strings, one record and two ints, each keyed by its InArg ID.
        // A new parameter needs its own ID constant and an insert placed between enterScope and
        // leaveScope.
        pi.insertString( SessionManagerServiceIds.Method.StartSession.InArg.ID.ticket, authorizationTicket );
        pi.insertRecord( SessionManagerServiceIds.Method.StartSession.InArg.ID.session, session );
        pi.insertString( SessionManagerServiceIds.Method.StartSession.InArg.ID.licenseName, licenseName );
        pi.insertInt( SessionManagerServiceIds.Method.StartSession.InArg.ID.priorityAdjustment, priorityAdjustment );
        pi.insertInt( SessionManagerServiceIds.Method.StartSession.InArg.ID.scheduledAt, scheduledAt );
        pi.leaveScope();
        rr.execute();
        return r.returnValue;
    }

    public int InterruptSession( String authorizationTicket, Session session )
            throws UserException, TimeOutException
    {
        class Result
                        extends BaseCompletionHandler
        {
            int returnValue;

            @Override
            public void complete( IPacketExtractor pe ) {
                pe.enterScope( SessionManagerServiceIds.Method.InterruptSession.OutArg.Names );
                this.returnValue = pe.extractInt( SessionManagerServiceIds.Method.InterruptSession.OutArg.ID.returnValue, null );
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest( SessionManagerServiceIds.Method.Info.InterruptSession, r );
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope( SessionManagerServiceIds.Method.InterruptSession.InArg.Names );
        // The session is sent as a record, the same way as in StartSession and SetRequestInfo.
        pi.insertString( SessionManagerServiceIds.Method.InterruptSession.InArg.ID.ticket, authorizationTicket );
        pi.insertRecord( SessionManagerServiceIds.Method.InterruptSession.InArg.ID.session, session );
        pi.leaveScope();
        rr.execute();
        return r.returnValue;
    }

    public int SetRequestInfo( String authorizationTicket, Session session, RequestInfo requestInfo )
            throws UserException, TimeOutException
    {
        class Result
                        extends BaseCompletionHandler
        {
            int returnValue;

            @Override
            public void complete( IPacketExtractor pe ) {
                pe.enterScope( SessionManagerServiceIds.Method.SetRequestInfo.OutArg.Names );
                this.returnValue = pe.extractInt( SessionManagerServiceIds.Method.SetRequestInfo.OutArg.ID.returnValue, null );
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest( SessionManagerServiceIds.Method.Info.SetRequestInfo, r );
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope( SessionManagerServiceIds.Method.SetRequestInfo.InArg.Names );
        pi.insertString( SessionManagerServiceIds.Method.SetRequestInfo.InArg.ID.ticket, authorizationTicket );
        pi.insertRecord( SessionManagerServiceIds.Method.SetRequestInfo.InArg.ID.session, session );
        // Two records share one scope: the session first, then the request info, each under its
        // own ID.
        pi.insertRecord( SessionManagerServiceIds.Method.SetRequestInfo.InArg.ID.requestInfo, requestInfo );
        pi.leaveScope();
        rr.execute();
        return r.returnValue;
    }

    public SessionInfo RetrieveSessionInfo( String authorizationTicket, String sessionId )
            throws UserException, TimeOutException
    {
        class Result
                        extends BaseCompletionHandler
        {
            SessionInfo returnValue;

            @Override
            public void complete( IPacketExtractor pe ) {
                pe.enterScope( SessionManagerServiceIds.Method.RetrieveSessionInfo.OutArg.Names );
                // The reply is decoded into a SessionInfo record. The result is null if none was
                // stored.
                this.returnValue = pe.extractRecord( SessionManagerServiceIds.Method.RetrieveSessionInfo.OutArg.ID.returnValue, null, SessionInfo.class );
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest( SessionManagerServiceIds.Method.Info.RetrieveSessionInfo, r );
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope( SessionManagerServiceIds.Method.RetrieveSessionInfo.InArg.Names );
        // Unlike the other session calls, the session is identified by its id string, not sent as
        // a Session record.
        pi.insertString( SessionManagerServiceIds.Method.RetrieveSessionInfo.InArg.ID.ticket, authorizationTicket );
        pi.insertString( SessionManagerServiceIds.Method.RetrieveSessionInfo.InArg.ID.sessionId, sessionId );
        pi.leaveScope();
        rr.execute();
        return r.returnValue;
    }

    public List<SessionInfo> RetrieveSessions( String authorizationTicket )
            throws UserException, TimeOutException
    {
        class Result
                        extends BaseCompletionHandler
        {
            List<SessionInfo> returnValue;

            @Override
            public void complete( IPacketExtractor pe ) {
                pe.enterScope( SessionManagerServiceIds.Method.RetrieveSessions.OutArg.Names );
                // extractRecordSequence decodes a sequence of SessionInfo records, and the
                // resulting List is handed to the caller as is.
                this.returnValue = pe.extractRecordSequence( SessionManagerServiceIds.Method.RetrieveSessions.OutArg.ID.returnValue, null, SessionInfo.class );
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest( SessionManagerServiceIds.Method.Info.RetrieveSessions, r );
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope( SessionManagerServiceIds.Method.RetrieveSessions.InArg.Names );
        // The ticket is the only argument.
        pi.insertString( SessionManagerServiceIds.Method.RetrieveSessions.InArg.ID.ticket, authorizationTicket );
        pi.leaveScope();
        rr.execute();
        return r.returnValue;
    }

    public int ClearSessionDatabase( String authorizationTicket, String[] id )
            throws UserException, TimeOutException
    {
        class Result
                        extends BaseCompletionHandler
        {
            int returnValue;

            @Override
            public void complete( IPacketExtractor pe ) {
                pe.enterScope( SessionManagerServiceIds.Method.ClearSessionDatabase.OutArg.Names );
                this.returnValue = pe.extractInt( SessionManagerServiceIds.Method.ClearSessionDatabase.OutArg.ID.returnValue, null );
                pe.leaveScope();
            }
        }
        Result r = new Result();
        IRemoteRequest rr = remoteObject.createRequest( SessionManagerServiceIds.Method.Info.ClearSessionDatabase, r );
        IPacketInserter pi = rr.getPacketInserter();
        pi.enterScope( SessionManagerServiceIds.Method.ClearSessionDatabase.InArg.Names );
        pi.insertString( SessionManagerServiceIds.Method.ClearSessionDatabase.InArg.ID.ticket, authorizationTicket );
        // The whole id array goes as one string sequence under a single ID, not as one value per
        // element.
        pi.insertStringSequence( SessionManagerServiceIds.Method.ClearSessionDatabase.InArg.ID.id, id );
        pi.leaveScope();
        rr.execute();
        return r.returnValue;
    }

    /**
     * Package-private, so stubs can only be built from within this package, around an existing
     * remote object.
     */
    SessionManagerServiceStub( IRemoteObject ro ) {
        this.remoteObject = ro;
    }

    public IRemoteObject getRemoteObject() {
        return this.remoteObject;
    }

    /**
     * Delegates to the remote object; the stub keeps no id of its own.
     */
    public int getLocalObjectId() {
        return remoteObject.getLocalObjectId();
    }

    /**
     * Two stubs match only when the other is also a SessionManagerServiceStub and the two remote
     * objects report refersToSame. Any other IObject type fails the cast and yields false.
     */
    public boolean refersToSameObject( IObject other ) {
        try {
            SessionManagerServiceStub otherStub = (SessionManagerServiceStub) other;
            return remoteObject.refersToSame( otherStub.remoteObject );
        } catch (ClassCastException cce) {
            return false;
        }
    }

}
