/*
 * Stands in for a named storage service reached through an IRemoteObjectProvider, forwarding each
 * call to a stub created on demand. The first time a stub is needed, currentStub looks the name
 * up, builds the stub through IStorageService.Factory, and caches it in stub. Each service method
 * makes one call. On ConnectionException it clears the cache, so currentStub looks the name up
 * again, and repeats the call once. A failure on that second attempt, and any other exception,
 * goes to the caller.
 */
package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public class StorageServiceSingleton
                        implements IStorageService {

    private final String name;
    private final IRemoteObjectProvider provider;
    /**
     * Null before first use and after a ConnectionException; this is the only mutable state.
     */
    private IStorageService stub;

    public StorageServiceSingleton( String name, IRemoteObjectProvider provider ) {
        this.name = name;
        this.provider = provider;
    }

    /**
     * Forces the lookup now, so provider errors reach this caller instead of the first service
     * call. It does nothing if a stub is already cached.
     */
    public void retrieveStub()
            throws InvalidUseException, TimeOutException
    {
        currentStub();
    }

    private IStorageService currentStub()
            throws InvalidUseException, TimeOutException
    {
        // The field is read once, so the null check and the return act on the same reference.
        IStorageService s = stub;
        if (s == null) {
            // If retrieve or the factory throws, stub keeps its null value and the next call tries
            // the lookup again.
            IRemoteObject ro = provider.retrieve( name );
            s = IStorageService.Factory.getInstance().create( ro );
            stub = s;
        }
        return s;
    }

    /**
     * Any failure, a failed lookup included, is reported as id 0 instead of being thrown.
     */
    public int getLocalObjectId() {
        try {
            return currentStub().getLocalObjectId();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Likewise, any failure to obtain or query a stub yields false.
     */
    public boolean refersToSameObject( IObject other ) {
        try {
            return currentStub().refersToSameObject( other );
        } catch (Exception ex) {
            return false;
        }
    }

    public void heartbeat()
            throws UserException, TimeOutException
    {
        try {
            currentStub().heartbeat();
        } catch (ConnectionException ce) {
            // Clearing the cache makes currentStub fetch a fresh remote object before the single
            // retry. The retry itself is not guarded.
            stub = null;
            currentStub().heartbeat();
        }
    }

    public String getVersion()
            throws UserException, TimeOutException
    {
        try {
            return currentStub().getVersion();
        } catch (ConnectionException ce) {
            stub = null;
            return currentStub().getVersion();
        }
    }

    public BucketInfo GetBucketInfo( String authorizationTicket, String[] path, String label )
            throws UserException, TimeOutException
    {
        try {
            return currentStub().GetBucketInfo( authorizationTicket, path, label );
        } catch (ConnectionException ce) {
            // Same drop-and-retry-once pattern, used by every remaining service method.
            stub = null;
            return currentStub().GetBucketInfo( authorizationTicket, path, label );
        }
    }

    public int DeleteObjectAllVersions( String authorizationTicket, String[] path, String label )
            throws UserException, TimeOutException
    {
        try {
            return currentStub().DeleteObjectAllVersions( authorizationTicket, path, label );
        } catch (ConnectionException ce) {
            stub = null;
            return currentStub().DeleteObjectAllVersions( authorizationTicket, path, label );
        }
    }

    public ObjectInfo GetObjectInfo( String authorizationTicket, String[] path, String label )
            throws UserException, TimeOutException
    {
        try {
            return currentStub().GetObjectInfo( authorizationTicket, path, label );
        } catch (ConnectionException ce) {
            stub = null;
            return currentStub().GetObjectInfo( authorizationTicket, path, label );
        }
    }

    public IFileRetriever GetObjectVersion( String authorizationTicket, String id )
            throws UserException, TimeOutException
    {
        try {
            return currentStub().GetObjectVersion( authorizationTicket, id );
        } catch (ConnectionException ce) {
            stub = null;
            return currentStub().GetObjectVersion( authorizationTicket, id );
        }
    }

    public String CreateBucket( String authorizationTicket, String[] path, String label )
            throws UserException, TimeOutException
    {
        try {
            return currentStub().CreateBucket( authorizationTicket, path, label );
        } catch (ConnectionException ce) {
            stub = null;
            return currentStub().CreateBucket( authorizationTicket, path, label );
        }
    }

    public String PutObjectVersion( String authorizationTicket, String[] path, String label, String fileName, IFileRetriever contents )
            throws UserException, TimeOutException
    {
        try {
            return currentStub().PutObjectVersion( authorizationTicket, path, label, fileName, contents );
        } catch (ConnectionException ce) {
            // The retry reuses the same arguments, so the same contents IFileRetriever instance is
            // handed over a second time.
            stub = null;
            return currentStub().PutObjectVersion( authorizationTicket, path, label, fileName, contents );
        }
    }

}
