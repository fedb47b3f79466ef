/*
 * Connects a WebSocket client to the given URI and attaches a WebSocketProxy for an existing
 * socket, so that socket's traffic is relayed over the connection. start picks a plain or TLS
 * client by URI scheme, then connects and blocks until the session exists; on any failure it tears
 * everything down and throws. stop and the failure path share stopRunning, which closes the proxy
 * before stopping the client.
 */
package com.ixvovex.pro.api.impl;

import com.google.common.base.Optional;

import java.io.FileReader;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.Future;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WebSocketProxyWrapper {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  private WebSocketProxy webSocketProxy;
  private WebSocketClient client;
  private final URI uri;
  private final Optional<String> certFile;

  WebSocketProxyWrapper(Socket socket, URI uri, Optional<String> certFile) {
    this.webSocketProxy = new WebSocketProxy(socket);
    this.uri = uri;
    this.certFile = certFile;
  }

  /**
   * Assumes no parallel behaviour
   */
  void start() {
    logger.trace("start");
    try {
      if ("wss".equalsIgnoreCase(uri.getScheme())) {
        // For wss, TLS settings from the optional PEM file reach the client through a
        // connector-backed HttpClient; any other scheme uses a default client.
        SslContextFactory.Client ssl = getSslContextFactoryPEM(certFile);

        // Create a ClientConnector instance and configure it
        ClientConnector clientConnector = new ClientConnector();
        clientConnector.setSslContextFactory(ssl);

        // Create the HttpClient with the configured ClientConnector
        HttpClient httpClient = new HttpClient(new HttpClientTransportOverHTTP(clientConnector));
        client = new WebSocketClient(httpClient);
      }
      else {
        client = new WebSocketClient();
      }
      client.start();
      Future<Session> futureSession = client.connect(webSocketProxy, uri);
      Session ses = futureSession.get();
      ses.isOpen();
    }
    catch (Exception t) {
      logger.error("run:", t);
      // Releases anything already started before the failure is rethrown to the caller as a
      // RuntimeException.
      stopRunning(StatusCode.ABNORMAL, "WebSocketClient exception");
      throw new RuntimeException("unable to initiate websocket-connection", t);
    }
    logger.trace("start-done");
  }

  /**
   * Assumes no parallel behavior
   */
  void stop() {
    logger.trace("stop");
    stopRunning(StatusCode.NORMAL, "Connection closed");
  }

  /**
   * Assumes no parallel behavior
   */
  private void stopRunning(int statusCode, String message) {
    logger.trace("stopRunning");
    try {
      if (webSocketProxy != null) {
        // The proxy is closed while the client still runs, and each field is nulled so that a
        // repeated call skips it.
        webSocketProxy.close(statusCode, message);
        webSocketProxy = null;
      }

      if (client != null) {
        client.stop();
        client = null;
      }
    } catch (Exception e) {
      logger.error("stopRunning:", e);
    }
  }

  private SslContextFactory.Client getSslContextFactoryPEM(Optional<String> certPemFile) throws Exception {
    SslContextFactory.Client ssl = new SslContextFactory.Client();

    if (certPemFile.isPresent()) {
      String pemFile = certPemFile.get();
      logger.info("using '{}' as certificate keystore", pemFile);

      try (FileReader fr = new FileReader(pemFile)) {
        Security.addProvider(new BouncyCastleProvider());
        PEMParser parser = new PEMParser(fr);
        // Only the first PEM object is read, and it must be a certificate, because anything else
        // fails the cast.
        X509CertificateHolder certHolder = (X509CertificateHolder) parser.readObject();
        X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(certHolder);
        KeyStore keystore = KeyStore.getInstance("JKS");
        keystore.load(null);
        // The file's certificate becomes the only entry of an empty in-memory keystore, which
        // serves as the trust store.
        keystore.setCertificateEntry("alias", cert);
        ssl.setTrustStore(keystore);
      }
    }
    // Turns on checking the server certificate's host name against the URI host, whether or not a
    // PEM file was given.
    ssl.setEndpointIdentificationAlgorithm("HTTPS");

    return ssl;
  }
}
