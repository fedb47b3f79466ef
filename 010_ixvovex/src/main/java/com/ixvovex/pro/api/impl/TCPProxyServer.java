/*
 * Listens on a free loopback port and hands each accepted socket to a WebSocketProxyWrapper aimed
 * at the configured websocket URI. start opens the socket, returns its local tcp address and
 * launches one accept thread. stop clears the active flag, closes the server socket to break the
 * blocking accept, joins that thread, then stops every wrapper collected. The volatile active flag
 * is shared between the caller's thread and the accept thread, and start throws if the server is
 * already active.
 */
package com.ixvovex.pro.api.impl;

import com.google.common.base.Optional;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local TCP server that forwards each accepted connection through a websocket proxy.
 */
class TCPProxyServer
{
  private final Logger logger = LoggerFactory.getLogger( this.getClass() );
  private final String webSocketUriString;
  private final Optional<String> certFile;
  private ServerSocket serverSocket;
  /**
   * Volatile because stop() writes it from the caller's thread while the accept thread reads it.
   */
  private volatile boolean active;
  private Thread thread;
  /**
   * Filled only by the accept thread; stop iterates it only after joining that thread.
   */
  private final List<WebSocketProxyWrapper> clientConnections;

  TCPProxyServer( String webSocketUriString, Optional<String> certFile )
  {
    this.webSocketUriString = webSocketUriString;
    this.certFile = certFile;
    clientConnections = new ArrayList<>();
  }

  String start() throws IOException
  {
    logger.trace( "start" );
    if ( !active )
    {
      serverSocket = new ServerSocket( 0, 0, InetAddress.getLoopbackAddress() );
      String listenUri = "tcp://localhost:" + serverSocket.getLocalPort();
      // Set before the thread starts, so its accept loop runs.
      active = true;
      thread = new Thread( new Runnable()
      {
        @Override
        public void run()
        {
          acceptIncomingConnections();
        }
      } );
      thread.start();
      return listenUri;
    }
    else
    {
      throw new IllegalStateException( "TCPProxyServer already started" );
    }
  }

  void stop()
  {
    logger.trace( "stop" );
    // Cleared first, so the accept loop exits and does not log the exception that closing the
    // socket causes.
    active = false;
    stopAcceptIncomingConnections();
    stopClientConnections();

  }

  // Main loop to wait for and accept client connections.
  private void acceptIncomingConnections()
  {
    logger.trace( "acceptIncomingConnections" );
    try
    {
      while ( active )
      {
        Socket newSocket = serverSocket.accept();
        acceptSocket( newSocket );
      }
    }
    catch ( IOException e )
    {
      // Closing the socket in stop makes accept throw; active is already false by then, so that
      // expected exception is not logged.
      if ( active )
      {
        logger.error( "acceptIncomingConnections:", e );
      }
    }
    finally
    {
      // The server socket is closed however the loop ends.
      if ( serverSocket != null )
      {
        try
        {
          serverSocket.close();
        }
        catch ( IOException e1 )
        {
          logger.error( "acceptIncomingConnections: closing server socket:", e1 );
        }
      }
    }
  }

  private void acceptSocket( Socket newSocket )
  {
    try
    {
      if ( active )
      {
        // our connection now, unless the exception below happens
        startWebSocketProxy( newSocket );
        // Once a wrapper owns the socket, nulling the local skips the close in finally; if
        // startWebSocketProxy throws or the server is no longer active, the socket is closed
        // there.
        newSocket = null;
      }
    }
    finally
    {
      if ( newSocket != null )
      {
        try
        {
          newSocket.close();
        }
        catch ( IOException ex )
        {
          logger.error( "acceptSocket: while closing new accepted socket", ex );
        }
      }
    }
  }

  private void startWebSocketProxy( Socket newSocket )
  {
    logger.debug( "startWebSocketProxy( '{}', '{}')", newSocket.getRemoteSocketAddress(), webSocketUriString );
    try
    {
      WebSocketProxyWrapper wrapper = new WebSocketProxyWrapper( newSocket, new URI( webSocketUriString ), certFile );
      // Added to the list before it starts, so stopClientConnections reaches it.
      clientConnections.add( wrapper );
      wrapper.start();
    }
    catch ( URISyntaxException ex )
    {
      logger.error( "startWebSocketProxy: closing server socket:", ex );
    }
  }

  private void stopAcceptIncomingConnections()
  {
    logger.trace( "stopAcceptIncomingConnections" );
    try
    {
      serverSocket.close();  // this should wake up the acceptIncomingConnections thread
    }
    catch ( IOException ex )
    {
      logger.error( "stopListenSocket: closing server socket:", ex );
    }

    try
    {
      // Waiting for the accept thread ensures clientConnections no longer changes while
      // stopClientConnections iterates it.
      thread.join();
    }
    catch ( InterruptedException ex )
    {
      logger.error( "stopListenSocket: joining the server thread:", ex );
    }
  }

  private void stopClientConnections()
  {
    logger.trace( "stopClientConnections" );
    for ( WebSocketProxyWrapper clientConnection : clientConnections )
    {
      clientConnection.stop();
    }
  }
}
