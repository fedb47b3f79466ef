/*
 * Wraps an ARMI-based remote service API for a job client. It opens a connection, optionally
 * through a local TCP-to-websocket proxy, then manages sessions and queue subscriptions, sends
 * encoded requests, and moves files to and from bucket storage. openConnection must run first: it
 * builds the serviceHolder that every remote call and the ticket login go through, and it sets
 * connInfo, which subscription and message ids need. Each remote call gets its ticket from
 * getProTicket, which logs in again when no ticket is held or ticketExpired reports it due.
 * closeConnection tears down the sender, the connection, the ARMI core and the proxy, and resets
 * the fields so openConnection can be called again.
 */
package com.ixvovex.pro.api.impl;

import com.ixvovex.armi.ARMI;
import com.ixvovex.armi.IConfig;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IRecord;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.api.config.JobConfig;
import com.ixvovex.pro.api.config.ServerConfig;
import com.ixvovex.pro.armi.api.Api.BucketInfo;
import com.ixvovex.pro.armi.api.Api.ClientRequest;
import com.ixvovex.pro.armi.api.Api.ConnectionInfo;
import com.ixvovex.pro.armi.api.Api.IFileRetriever;
import com.ixvovex.pro.armi.api.Api.MessageData;
import com.ixvovex.pro.armi.api.Api.MessageId;
import com.ixvovex.pro.armi.api.Api.ObjectInfo;
import com.ixvovex.pro.armi.api.Api.Project;
import com.ixvovex.pro.armi.api.Api.RequestInfo;
import com.ixvovex.pro.armi.api.Api.Session;
import com.ixvovex.pro.armi.api.Api.SessionInfo;
import com.google.common.base.Joiner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S1192")
final class ServiceProvider
{
  private final Logger logger = LoggerFactory.getLogger( getClass() );
  /**
   * Status code that remote calls return on success; every other value is handled as a failure.
   */
  private static final int SUCCESS = 0;
  /**
   * Format name given to the ARMI core in both encode and decode, so records are stored and loaded
   * in the same format.
   */
  private static final String JSON_FORMAT = "json";
  /**
   * Priority adjustment and license name are passed unchanged to StartSession in startSession.
   */
  private static final int PRIORITY_ADJUSTMENT = 1;
  private static final String LICENSE_NAME = "";
  /**
   * Margin used by ticketExpired() and also the lifetime added to the login time in getProTicket.
   */
  private static final int DEFAULT_TICKET_DELTA_TIMEOUT_MILLIS = 1800000; // 30 minutes

  private final ServerConfig srvConfig;
  /**
   * Created lazily by armiCore(); closeConnection shuts it down and nulls it, so the next use
   * builds a fresh core.
   */
  private ICore realArmiCore;
  /**
   * Null until openConnection; every remote call, including the login in getProTicket, goes
   * through it, so calls made before openConnection fail.
   */
  private ServiceHolder serviceHolder;
  private String realProTicket;
  /**
   * Starts at 0, so the first ticketExpired check is true and forces a login.
   */
  private long ticketExpiration = 0;
  /**
   * Set by openConnection and cleared by closeConnection; unsubscribe treats null as already
   * disconnected.
   */
  private ConnectionInfo connInfo;
  /**
   * Started in openConnection with the connection's remote end and stopped in closeConnection;
   * sendMessage hands messages to it rather than calling the messaging service itself.
   */
  private final ThrottledMessageSender throttledMessageSender = new ThrottledMessageSender();

  /**
   * Replaced on each openConnection and nulled in closeConnection only after its stop succeeds.
   */
  TCPProxyWrapper tcpProxyWrapper;

  private boolean ticketExpired()
  {
    return ticketExpired( DEFAULT_TICKET_DELTA_TIMEOUT_MILLIS );
  }

  /**
   * True once fewer than millisDelta milliseconds remain before ticketExpiration, including a
   * negative delta once it has passed; e.g. 10,000 ms left with a 1,800,000 ms margin gives true.
   */
  private boolean ticketExpired( long millisDelta )
  {
    long delta = ticketExpiration - System.currentTimeMillis();
    return delta < millisDelta;
  }

  private ICore armiCore()
  {
    if ( realArmiCore == null )
    {
      realArmiCore = createARMICore();
    }
    return realArmiCore;
  }

  private String getProTicket()
  {
    try
    {
      // A login happens when no ticket is held or ticketExpired() reports it; the new expiration
      // is then counted from the current time.
      if ( realProTicket == null || ticketExpired() )
      {
        realProTicket = serviceHolder.authenticationService.Login( srvConfig.getDnsName(),
            srvConfig.getEnvironment(), srvConfig.getUsername(), srvConfig.getPassword() );
        // negotiate again before 30 min are used
        ticketExpiration = System.currentTimeMillis() + DEFAULT_TICKET_DELTA_TIMEOUT_MILLIS;
      }
      return realProTicket;
    }
    catch ( TimeOutException | UserException e )
    {
      // Login failures are wrapped unchecked, so any caller of getProTicket can throw
      // IllegalStateException even though its own catch covers only TimeOutException and
      // UserException.
      throw new IllegalStateException( "Could not (re)negotiate ticket", e );
    }
  }

  ServiceProvider( ServerConfig config )
  {
    this.srvConfig = config;
  }

  /**
   * Builds a Project from the job's name and version and asks the session manager for a new
   * session; the returned Session is what startSession, terminateSession and deleteSession take.
   */
  Session createSession( JobConfig info )
  {
    logger.trace( "createSession entered with '{}'", info );
    try
    {
      Project project = new Project();
      project.name = info.getProjectName();
      project.version = info.getProjectVersion();
      logger.trace( "NewSession with '{}'", project );
      return serviceHolder.sessionManagerService.NewSession( getProTicket(), project );
    }
    catch ( TimeOutException | UserException e )
    {
      throw new IllegalStateException( "Could not create new session for " + info, e );
    }
  }

  void startSession( Session proSession, JobConfig info )
  {
    logger.trace( "startSession entered with '{}'", info );
    try
    {
      // Two remote steps run in order: request info is set first, and the session is started only
      // if that returns SUCCESS; a failing status at either step throws IllegalArgumentException.
      RequestInfo requestInfo = new RequestInfo();
      requestInfo.timeOut = info.getTimeout();
      requestInfo.description = info.getSessionName();
      requestInfo.procedure = "aProcedure";
      logger.trace( "setRequestInfo with '{}', {}'", proSession, requestInfo );
      int status = serviceHolder.sessionManagerService.SetRequestInfo( getProTicket(), proSession, requestInfo );
      if ( status != SUCCESS )
      {
        throw new IllegalArgumentException( "Could not setRequestInfo with '" + proSession + "', '" + requestInfo + "'" );
      }
      logger.trace( "startSession with '{}'", proSession );
      // scheduleAt milliseconds are truncated to whole seconds, e.g. 5,999 ms becomes 5 s, then
      // narrowed to int for StartSession.
      long seconds = TimeUnit.SECONDS.convert( info.getScheduleAt().getTime(), TimeUnit.MILLISECONDS );
      status = serviceHolder.sessionManagerService.StartSession( getProTicket(), proSession, LICENSE_NAME, PRIORITY_ADJUSTMENT, (int)seconds );
      if ( status != SUCCESS )
      {
        throw new IllegalArgumentException( "Could not startSession with '{" + proSession + "}'" );
      }
    }
    catch ( TimeOutException | UserException ex )
    {
      throw new IllegalStateException( "Could not startSession with '{" + proSession + "}'", ex );
    }
  }

  /**
   * Adds the queue to the connection made by openConnection; connInfo must be set, and a
   * non-SUCCESS status throws.
   */
  void subscribe( String queueID )
  {
    try
    {
      logger.debug( "invoking ManagerService.AddQueueToConnection( ticket, '{}', '{}' )", queueID, connInfo.id );
      int status = serviceHolder.messagingService.AddQueueToConnection( getProTicket(), queueID, connInfo.id );
      if ( status != SUCCESS )
      {
        throw new IllegalArgumentException( "Could not subscribe with queue'" + queueID + "', status is " + status );
      }
    }
    catch ( TimeOutException | UserException ex )
    {
      throw new IllegalStateException( "Could not subscribe with queue'" + queueID + "'", ex );
    }
  }


  void unsubscribe( String queueID )
  {
    // connInfo is null after closeConnection, so there is no connection to remove the queue from
    // and the call returns quietly.
    if ( connInfo == null )
    {
      logger.debug( "skipping unsubscribe for queue '{}': already disconnected", queueID );
      return;
    }
    try
    {
      logger.debug( "invoking MessagingService.RemoveQueueFromConnection( ticket, '{}', '{}' )", queueID, connInfo.id );
      int status = serviceHolder.messagingService.RemoveQueueFromConnection( getProTicket(), queueID, connInfo.id );
      if ( status != SUCCESS )
      {
        // A failing status is only logged here, whereas subscribe throws on it.
        logger.warn( "Could not unsubscribe with queue '{}', status is {}", queueID, status );
      }
    }
    catch ( TimeOutException | UserException ex )
    {
      throw new IllegalStateException( "Could not subscribe with queue'" + queueID + "'", ex );
    }
  }

  /**
   * Asks the session manager to interrupt the session; a failing status only logs a warning, while
   * remote exceptions throw.
   */
  void terminateSession( Session session )
  {
    try
    {
      logger.debug( "invoking ManagerService.InterruptSession( ticket, '{}' )", session.sessionID );
      int status = serviceHolder.sessionManagerService.InterruptSession( getProTicket(), session );
      if ( status != SUCCESS )
      {
        logger.warn( "Could not terminateSession with session {}", session );
      }
    }
    catch ( TimeOutException | UserException e )
    {
      throw new IllegalStateException( "Could not terminate session " + session, e );
    }
  }

  void deleteSession( Session session )
  {
    logger.trace( "deleteSession '{}'", session );
    try
    {
      logger.debug( "invoking ManagerService.ClearSessionDataBase( ticket, '{}' )", session.sessionID );
      // The session's database is cleared by passing its id as a one-element array.
      int status = serviceHolder.sessionManagerService
          .ClearSessionDatabase( getProTicket(), new String[] { session.sessionID } );
      if ( status != SUCCESS )
      {
        logger.warn( "Could not InterruptSession with session {}", session );
      }
    }
    catch ( TimeOutException | UserException e )
    {
      throw new IllegalStateException( "Could not terminate session " + session, e );
    }
  }

  /**
   * Serialises the record through the ARMI core in JSON_FORMAT and returns the buffer's backing
   * array; the core is created on first use if none is held.
   */
  byte[] encode( IRecord toEncode )
  {
    return armiCore().storeRecord( toEncode, JSON_FORMAT ).array();
  }

  <T extends IRecord> T decode( byte[] bytes, Class<T> clazz )
  {
    try
    {
      // The record class needs an accessible no-argument constructor; any failure here or while
      // loading is wrapped, with the input bytes shown as UTF-8 text.
      T record = clazz.newInstance();
      ByteBuffer byteBuffer = ByteBuffer.wrap( bytes );
      armiCore().loadRecord( record, byteBuffer, JSON_FORMAT );
      return record;
    }
    catch ( Exception e )
    {
      throw new IllegalStateException( "Could not decode " + new String( bytes, StandardCharsets.UTF_8 ), e );
    }
  }

  void openConnection( JobMessageHandler msgHandler )
  {
    try
    {
      // The proxy comes first: for ws and wss endpoints its start() yields the local tcp address
      // the ServiceHolder is built against; for other schemes the configured endpoint is used as
      // is.
      tcpProxyWrapper = new TCPProxyWrapper( srvConfig.getEndpoint(), srvConfig.getCertFile() );
      tcpProxyWrapper.start();

      String endpoint = tcpProxyWrapper.getEndpoint().toString();
      serviceHolder = new ServiceHolder( armiCore(), endpoint );
      // The core is activated with the handler before CreateConnection registers the same handler
      // with the messaging service.
      armiCore().activate( msgHandler );
      // The first login happens here, since serviceHolder has only just been created.
      connInfo = serviceHolder.messagingService.CreateConnection( getProTicket(), msgHandler );
      throttledMessageSender.start( connInfo.remote );
    }
    catch ( TimeOutException | UserException | IOException | URISyntaxException e )
    {
      throw new IllegalStateException( "Could not open connection", e );
    }
  }

  void closeConnection( JobMessageHandler msgHandler )
  {
    try
    {
      // Remote termination is attempted only when a connection and a messaging service exist; it
      // uses the stored ticket rather than getProTicket, so closing never starts a fresh login.
      if ( connInfo != null && serviceHolder != null && serviceHolder.messagingService != null )
      {
        // The sender is stopped before the connection it sends over is terminated.
        throttledMessageSender.stop( true, 1000 );
        logger.debug( "invoking MessagingService.TerminateConnection( ticket, '{}' )", connInfo.id );
        int status = serviceHolder.messagingService.TerminateConnection( realProTicket, connInfo.id );
        if ( status != SUCCESS )
        {
          logger.warn( "Could not TerminateConnection, status = {}", status );
        }
        // serviceHolder is dropped only when TerminateConnection did not throw.
        serviceHolder = null;
      }
    }
    catch ( TimeOutException | UserException e )
    {
      logger.warn( "Could not TerminateConnection, exception occured: {}", e );
    }
    connInfo = null; // allow later use of this context

    // WARNING: even if the connection terminated correctly we still have to call deactivate and shutdown on the
    // callback
    if ( realArmiCore != null )
    {
      // The field is cleared before deactivate and shutdown, so even if either throws, the next
      // armiCore() call builds a new core.
      ICore coreLocal = realArmiCore;
      realArmiCore = null; // allow later use of this context
      if ( msgHandler != null )
      {
        coreLocal.deactivate( msgHandler );
      }
      coreLocal.shutdown();
    }
    if ( tcpProxyWrapper != null )
    {
      try
      {
        // The wrapper is nulled only after stop succeeds; on IOException it is logged and kept.
        tcpProxyWrapper.stop();
        tcpProxyWrapper = null;
      }
      catch ( IOException e )
      {
        logger.warn( "Could not Terminate TCPProxyWrapper, exception occured: {}", e );
      }

    }
  }

  /**
   * One heartbeat round-trip, where any remote exception means not connected; serviceHolder must
   * already be set by openConnection.
   */
  public boolean isConnected()
  {
    try
    {
      serviceHolder.sessionManagerService.heartbeat();
      return true;
    }
    catch ( TimeOutException | UserException ex )
    {
      return false;
    }
  }

  /**
   * Each id combines the connection id, the session's worker queue and a random UUID, so every
   * call yields a new id.
   */
  private MessageId getPROMessageId( Session session )
  {
    MessageId msgId = new MessageId();
    msgId.connectionId = connInfo.id;
    msgId.queueId = session.workerQueueID;
    msgId.msgId = UUID.randomUUID().toString();
    logger.trace( "Created msgId '{}'", msgId );
    return msgId;
  }

  public boolean fileDownloadable( String[] path, String fileName )
  {
    try
    {
      ObjectInfo objectInfo = serviceHolder.storageService.GetObjectInfo( getProTicket(), path, fileName );
      // An empty fileName in the returned info is read as no such object; remote exceptions also
      // give false.
      return !objectInfo.fileName.isEmpty();
    }
    catch ( TimeOutException | UserException e )
    {
      return false;
    }
  }

  /**
   * Flag values are distinct powers of two, so sendMessage can add them and get the same result as
   * OR-ing them.
   */
  @SuppressWarnings( "AccessingNonPublicFieldOfAnotherObject" )
  private enum MessageFlag
  {
    ACK( 1 ),
    PRIORITY( 2 ),
    SYNC_ONLY( 4 ),
    LIVE( 8 );

    private final int id;

    MessageFlag( int id )
    {
      this.id = id;
    }
  }

  void sendMessage( Session session, ClientRequest request, boolean isLiveMessage, boolean hasPriority )
  {
    MessageData message = new MessageData();
    message.messageId = getPROMessageId( session );
    message.messageBody = encode( request );
    if ( logger.isTraceEnabled() )
      logger.trace( "msgBody = {}", new String( message.messageBody, StandardCharsets.UTF_8 ) );
    // Every message carries ACK, and live and priority add on top; e.g. a live message with
    // priority gets 1 + 8 + 2 = 11.
    message.flags = MessageFlag.ACK.id;
    if ( isLiveMessage )
      message.flags += MessageFlag.LIVE.id;
    if ( hasPriority )
      message.flags += MessageFlag.PRIORITY.id;
    // Delivery goes through the throttled sender started in openConnection, and the ticket is
    // fetched at submit time.
    throttledMessageSender.submit( getProTicket(), message );
  }

  List<SessionInfo> RetrieveSessionList()
  {
    try
    {
      return serviceHolder.sessionManagerService.RetrieveSessions( getProTicket() );
    }
    catch ( TimeOutException | UserException e )
    {
      throw new IllegalStateException( "Could not retrieve session list", e );
    }
  }

  SessionInfo RetrieveSessionInfo( Session session )
  {
    try
    {
      return serviceHolder.sessionManagerService.RetrieveSessionInfo( getProTicket(), session.sessionID );
    }
    catch ( TimeOutException | UserException e )
    {
      throw new IllegalStateException( "Could not retrieve session list", e );
    }
  }

  /**
   * Builds a new ARMI core with the given invocation and connect timeouts and the default resource
   * resolver; armiCore() calls this whenever no core is held.
   */
  private static ICore createARMICore()
  {
    IConfig config = ARMI.createStandardConfig();
    config.setInvocationTimeout( 60000 );
    config.setConnectTimeout( 15000 );
    return ARMI.createInstance( ARMI.createDefaultResourceResolver(), config );
  }

  private void createStorageBucketsIfNeeded( String[] path )
  {
    try
    {
      // Walks the path prefix by prefix: for {"a","b","c"} it checks ({}, "a"), ({"a"}, "b") and
      // ({"a","b"}, "c"), so each parent bucket is handled before its child.
      for ( int i = 0; i < path.length; i++ )
      {
        String[] subPath = new String[ i ];
        System.arraycopy( path, 0, subPath, 0, i );
        String label = path[ i ];
        BucketInfo bucketInfo = serviceHolder.storageService.GetBucketInfo( getProTicket(), subPath, label );
        // An empty bucket id means the bucket does not exist yet.
        if ( bucketInfo.id.isEmpty() )
        {
          tryToCreateBucket( subPath, label );
        }
      }
    }
    catch ( TimeOutException | UserException e )
    {
      String msg = "Could create storage buckets at " + Arrays.toString( path );
      throw new IllegalStateException( msg, e );
    }
  }

  /**
   * A UserException on creation is only logged, so the walk continues with the next level;
   * TimeOutException propagates to createStorageBucketsIfNeeded, which wraps it.
   */
  private void tryToCreateBucket( String[] subPath, String label ) throws TimeOutException
  {
    try
    {
      serviceHolder.storageService.CreateBucket( getProTicket(), subPath, label );
    }
    catch ( UserException e )
    {
      logger.warn( "Could not create bucket: {}", e );
    }
  }

  void uploadFile( File fileToUpload, String[] path, String fileName )
  {
    try
    {
      logger.info( "Uploading file '{}' to '{}'", fileToUpload.getAbsolutePath(), fileName );
      // Buckets for the whole path are ensured before the object is put.
      createStorageBucketsIfNeeded( path );
      ApiFileRetriever apiFileRetriever = new ApiFileRetriever( armiCore(), fileToUpload );
      String resultId = serviceHolder.storageService
          .PutObjectVersion( getProTicket(), path, fileName, fileName, apiFileRetriever );
      logger.info( "Uploaded file '{}' as resultId '{}'", fileToUpload.getAbsolutePath(), resultId );
      // Success is declared only once the retriever reports closed within the 300000 wait given;
      // otherwise an error is logged and IllegalStateException is thrown.
      if ( !apiFileRetriever.WaitForClosed( 300000 ) )
      {
        String msg =
            "Could not upload file '" + fileToUpload + "' with name '" + fileName + "' to path '" + getStoragePath( path, fileName ) + "' within 300 seconds";
        logger.error( msg );
        throw new IllegalStateException( msg );
      }
      logger.info( "Upload of file '{}' completed successfully", fileToUpload.getAbsolutePath() );
    }
    catch ( TimeOutException | UserException e )
    {
      String msg =
          "Could not upload file '" + fileToUpload + "' with name '" + fileName + "' to path '" + getStoragePath( path, fileName ) + "': " + e.getMessage();
      throw new IllegalStateException( msg, e );
    }
  }

  private void sleep( File fileToUpload )
  {
    try
    {
      Thread.sleep( 100 );
    }
    catch ( InterruptedException e )
    {
      throw new IllegalStateException( "Unexpected upload exception for " + fileToUpload, e );
    }
  }

  @SuppressWarnings( "squid:S1166" ) // false-positive rule; IOException is not caught
  void downloadFile( String[] path, String fileName, File fileToDownloadTo )
  {
    try
    {
      // Looks up the object to get its last version id, then fetches a retriever for that version.
      ObjectInfo objInfo = serviceHolder.storageService.GetObjectInfo( getProTicket(), path, fileName );
      String id = objInfo.lastVersionID;
      IFileRetriever retriever = serviceHolder.storageService.GetObjectVersion( getProTicket(), id );
      downloadFile( retriever, fileToDownloadTo );
    }
    catch ( TimeOutException | UserException e )
    {
      String msg =
          "Could not download file with path '" + getStoragePath( path, fileName ) + "' to file '" + fileToDownloadTo + "': " + e.getMessage();
      throw new IllegalStateException( msg, e );
    }
  }

  private void downloadFile( IFileRetriever retriever, File fileToDownloadTo )
      throws UserException, TimeOutException
  {
    int offset = 0;
    // Blocks are 1 MiB, i.e. 1,048,576 bytes.
    int blockSize = 1024 * 1024;
    int fileLength = retriever.GetSize();
    try ( FileOutputStream fos = new FileOutputStream( fileToDownloadTo );
          BufferedOutputStream bos = new BufferedOutputStream( fos ) )
    {
      int nrBytesReadThisRound;
      // The loop stops at the first block shorter than blockSize; e.g. a 2.5 MiB file is read as
      // 1, 1 and 0.5 MiB, while exactly 2 MiB needs a third GetBytes call to end the loop.
      do
      {
        byte[] bytes = retriever.GetBytes( offset, blockSize );
        nrBytesReadThisRound = bytes.length;
        if ( logger.isTraceEnabled() )
        {
          logger.trace( "retrieving " + blockSize + " at " + offset + "/" + fileLength + "  --> " + nrBytesReadThisRound + " bytes received for '" + retriever.GetName() + "'" );
        }
        bos.write( bytes );
        offset += nrBytesReadThisRound;
      }
      while ( nrBytesReadThisRound >= blockSize );
      // The transfer is marked complete only after every block has been written; the streams close
      // afterwards, when the try block exits.
      retriever.TransferComplete( 0 );
    }
    catch ( IOException e )
    {
      // Only local file I/O errors end up here; remote errors pass to the public downloadFile,
      // which wraps them.
      throw new IllegalStateException( "Could not transfer to file " + fileToDownloadTo, e );
    }
  }

  void deleteFile( String[] path, String fileName )
  {
    try
    {
      // Removes every version of the object at path and fileName.
      serviceHolder.storageService.DeleteObjectAllVersions( getProTicket(), path, fileName );
    }
    catch ( TimeOutException | UserException e )
    {
      String msg =
          "Could not delete file with path '" + getStoragePath( path, fileName ) + "': " + e.getMessage();
      throw new IllegalStateException( msg, e );
    }
  }

  private String getStoragePath( String[] path, String fileName )
  {
    // Used only in error messages; e.g. {"a","b"} and "f.txt" give a/b/f.txt where the separator
    // is "/".
    return Joiner.on( File.separator ).join( path ) + File.separator + fileName;
  }

}
