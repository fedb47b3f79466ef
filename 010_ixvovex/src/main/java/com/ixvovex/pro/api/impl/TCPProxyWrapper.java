/*
 * Chooses between a direct endpoint and a local TCP proxy. ws and wss URIs get a TCPProxyServer,
 * whose local tcp address becomes the endpoint after start. Any other scheme is used as the
 * endpoint unchanged, and start and stop then do nothing.
 */
package com.ixvovex.pro.api.impl;

import com.google.common.base.Optional;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrap the TCPProxyServer. Allow direct connection too (no actual proxy...)
 */
class TCPProxyWrapper
{

  private final Logger logger = LoggerFactory.getLogger( this.getClass() );
  private final boolean isProxy;
  /**
   * Null in proxy mode until start() returns.
   */
  private URI endpoint;
  private TCPProxyServer tcpProxyServer;

  TCPProxyWrapper( String endpoint, Optional<String> certFile ) throws URISyntaxException
  {
    URI uri = new URI( endpoint );
    if ( "ws".equals( uri.getScheme() ) || "wss".equals( uri.getScheme() ) )
    {
      String actualEndpoint = endpoint;
      if ( uri.getPath() == null || uri.getPath().isEmpty() )
      {
        int port = uri.getPort();
        actualEndpoint = uri.getScheme() + "://" + uri.getHost();
        if ( port > 0 )
        {
          actualEndpoint = actualEndpoint + ":" + port;
        }
        actualEndpoint = actualEndpoint + "/ws-proxy/backend";
      }

      tcpProxyServer = new TCPProxyServer( actualEndpoint, certFile );
      this.isProxy = true;
    }
    else
    {
      this.endpoint = uri;
      this.isProxy = false;
    }
  }

  void start() throws IOException
  {
    logger.trace( "start" );
    if ( isProxy )
    {
      logger.trace( "starting local tcp proxy for connecting to websocket" );
      try
      {
        endpoint = new URI( tcpProxyServer.start() );
      }
      catch ( URISyntaxException ex )
      {
        // The proxy that is already running is stopped before the failure is rethrown unchecked.
        tcpProxyServer.stop();
        throw new RuntimeException( "Error while paring the uri", ex );
      }
      logger.trace( "tcp proxy is ready" );
    }
  }

  void stop() throws IOException
  {
    logger.trace( "stop" );
    if ( isProxy && tcpProxyServer != null )
    {
      tcpProxyServer.stop();
    }
  }

  URI getEndpoint()
  {
    return endpoint;
  }
}
