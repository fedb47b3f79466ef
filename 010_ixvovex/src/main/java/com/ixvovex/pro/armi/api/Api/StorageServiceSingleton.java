package com.ixvovex.pro.armi.api.Api;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.IRemoteObject;
import com.ixvovex.armi.IRemoteObjectProvider;
import com.ixvovex.armi.InvalidUseException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/**
 * Wraps the storage service under a registered name, getting the stub lazily and retrying each
 * call once on a ConnectionException.
 */
public class StorageServiceSingleton
                        implements IStorageService {

    private final String name;
    private final IRemoteObjectProvider provider;
    private IStorageService stub;

    public StorageServiceSingleton( String name, IRemoteObjectProvider provider ) {
        this.name = name;
        this.provider = provider;
    }

    /**
     * Asks the provider only while no stub is cached; once set, the stub is reused until a
     * connection failure clears it.
     */
    public void retrieveStub()
            throws InvalidUseException, TimeOutException
    {
        if (stub == null) {
            IRemoteObject ro = provider.retrieve( name );
            stub = IStorageService.Factory.getInstance().create( ro );
        }
    }

    /**
     * Any failure, including not being able to get the stub, is reported as id 0 rather than
     * thrown.
     */
    public int getLocalObjectId() {
        try {
            retrieveStub();
            return stub.getLocalObjectId();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * A failure to get the stub counts as not referring to the same object.
     */
    public boolean refersToSameObject( IObject other ) {
        try {
            retrieveStub();
            return stub.refersToSameObject( other );
        } catch (Exception ex) {
            return false;
        }
    }

    public void heartbeat()
            throws UserException, TimeOutException
    {
        try {
            retrieveStub();
            stub.heartbeat();
        } catch (ConnectionException ce) {
            stub = null;
            retrieveStub();
            stub.heartbeat();
        }
    }

    public String getVersion()
            throws UserException, TimeOutException
    {
        try {
            retrieveStub();
            return stub.getVersion();
        } catch (ConnectionException ce) {
            stub = null;
            retrieveStub();
            return stub.getVersion();
        }
    }

    public BucketInfo GetBucketInfo( String authorizationTicket, String[] path, String label )
            throws UserException, TimeOutException
    {
        try {
            retrieveStub();
            return stub.GetBucketInfo( authorizationTicket, path, label );
        } catch (ConnectionException ce) {
            stub = null;
            retrieveStub();
            return stub.GetBucketInfo( authorizationTicket, path, label );
        }
    }

    public int DeleteObjectAllVersions( String authorizationTicket, String[] path, String label )
            throws UserException, TimeOutException
    {
        try {
            retrieveStub();
            return stub.DeleteObjectAllVersions( authorizationTicket, path, label );
        } catch (ConnectionException ce) {
            stub = null;
            retrieveStub();
            return stub.DeleteObjectAllVersions( authorizationTicket, path, label );
        }
    }

    public ObjectInfo GetObjectInfo( String authorizationTicket, String[] path, String label )
            throws UserException, TimeOutException
    {
        try {
            retrieveStub();
            return stub.GetObjectInfo( authorizationTicket, path, label );
        } catch (ConnectionException ce) {
            stub = null;
            retrieveStub();
            return stub.GetObjectInfo( authorizationTicket, path, label );
        }
    }

    public IFileRetriever GetObjectVersion( String authorizationTicket, String id )
            throws UserException, TimeOutException
    {
        try {
            retrieveStub();
            return stub.GetObjectVersion( authorizationTicket, id );
        } catch (ConnectionException ce) {
            stub = null;
            retrieveStub();
            return stub.GetObjectVersion( authorizationTicket, id );
        }
    }

    public String CreateBucket( String authorizationTicket, String[] path, String label )
            throws UserException, TimeOutException
    {
        try {
            retrieveStub();
            return stub.CreateBucket( authorizationTicket, path, label );
        } catch (ConnectionException ce) {
            stub = null;
            retrieveStub();
            return stub.CreateBucket( authorizationTicket, path, label );
        }
    }

    public String PutObjectVersion( String authorizationTicket, String[] path, String label, String fileName, IFileRetriever contents )
            throws UserException, TimeOutException
    {
        try {
            retrieveStub();
            return stub.PutObjectVersion( authorizationTicket, path, label, fileName, contents );
        } catch (ConnectionException ce) {
            stub = null;
            retrieveStub();
            return stub.PutObjectVersion( authorizationTicket, path, label, fileName, contents );
        }
    }

}
