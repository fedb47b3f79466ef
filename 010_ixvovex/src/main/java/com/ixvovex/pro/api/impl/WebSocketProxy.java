/*
 * Relays bytes both ways between one TCP socket and one Jetty WebSocket session. Once the session
 * opens, a dedicated thread reads the socket and forwards each chunk as a binary message, waiting
 * for each send to finish. Binary messages from the session are written straight to the socket.
 * The socket and session fields are shared between that thread and the Jetty callbacks, so readers
 * copy them into locals first. Errors go through onException, which closes the socket and then
 * closes or drops the session.
 */
package com.ixvovex.pro.api.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * We create a new WebSocketProxy every time there's a client that wants to connect.
 * Start a new reader thread from where we transmit data read from the socket through the WebSocket
 */
@WebSocket
public class WebSocketProxy {

  private final static int ONE_MEGABYTE = 1024 * 1024;
  private final Logger logger = LoggerFactory.getLogger(getClass());

  private Socket socket;
  private InputStream socketIn;
  private OutputStream socketOut;
  private Session session;
  private Thread readThread;

  public WebSocketProxy(Socket socket) {
    this.socket = socket;
    try {
      // If getting the streams fails, the error is only logged and the streams stay null.
      this.socketIn = socket.getInputStream();
      this.socketOut = socket.getOutputStream();
    } catch (IOException ex) {
      logger.error("ctor:", ex);
    }
  }

  @OnWebSocketOpen
  public void onConnectBinary(Session session) {
    logger.info("onConnectBinary('{}')", session);
    this.session = session;
    this.session.setMaxBinaryMessageSize(ONE_MEGABYTE);
    try {
      readThread = new Thread(new Runnable() {

        @Override
        public void run() {
          readFromTCPBinary(session);
        }
      });
      readThread.start();
    } catch (Exception e) {
      logger.error("onConnectBinary:", e);
    }
  }

  private void readFromTCPBinary(Session session) {
    logger.trace("readFromTCPBinary");
    // One buffer is reused for every read, so each chunk is copied out before it is handed to the
    // session; a single read forwards at most 1,048,576 bytes.
    byte[] bytes = new byte[ONE_MEGABYTE];
    int readBytes = 0;
    // The loop ends at end of stream (read returns -1), on a read failure, or once another thread
    // has closed or cleared the socket.
    while (readBytes >= 0 && isSocketOpen()) {
      try {
        readBytes = socketIn.read(bytes);
      } catch (Exception e) {
        readBytes = -1;
        // A read failure closes both sides gently, sending a SERVER_ERROR close to the session.
        onException("read", e);
      }
      if (readBytes > 0) {
        if ( logger.isTraceEnabled() ) {
          logger.trace("read {} bytes from tcp", readBytes );
        }
        try {
          byte[] copy = new byte[readBytes];
          System.arraycopy(bytes, 0, copy, 0, readBytes);
          ByteBuffer byteBuffer = ByteBuffer.wrap(copy);
          if ( logger.isTraceEnabled() ) {
            logger.trace("sending {} bytes through websocket", readBytes );
          }

           var fut =  new CompletableFuture<Void>();
           session.sendBinary(byteBuffer, Callback.from(()-> fut.complete(null), fut::completeExceptionally));
           // Blocking until the send callback fires keeps at most one outbound message in flight,
           // so chunks reach the session in the order they were read.
           fut.get();
        } catch (Exception e) {
          // A failed send triggers a hard disconnect, which drops the session without a close
          // handshake.
          onException("sendBytes", e, true);
        }
      }
    }
  }

  private boolean isSocketOpen() {
    Socket s = socket;
    return s != null && s.isConnected() && !s.isClosed();
  }

  @OnWebSocketMessage
  public void onBinaryMessage(ByteBuffer buf, Callback callback) {
    int length = buf.remaining();
    if (logger.isTraceEnabled()) {
      logger.trace("onBinaryMessage( buffer, length = {} )", length);
    }
    try {
      Socket s = socket;
      // If the socket is already gone, the bytes are discarded, but the callback still succeeds so
      // the message is not reported as failed.
      if (s != null && !s.isClosed()) {
        // read message bytes
        byte[] bytes = new byte[length];
        buf.get(bytes);
        //and write them to TCP
        socketOut.write(bytes);
        socketOut.flush();
        callback.succeed();
      }
      else {
        logger.warn("Socket is already closed");
        callback.succeed();
      }
    } catch (IOException e) {
      callback.fail(e);
      onException("onBinaryMessage:", e);
    }
  }

  @OnWebSocketClose
  public void onClose(int statusCode, String reason) throws IOException {
    logger.info("onClose( {}, '{}')", statusCode, reason);
    Socket s = socket;
    // Closing the socket makes the reader thread's blocked read fail, which ends its loop.
    if (s != null && !s.isClosed()) {
      try {
        s.close();
        socket = null;
      } catch (IOException ex) {
        logger.error("close: while closing tcp-socket:", ex);
      }
    }
    session = null;
  }

  /**
   * The join waits for the reader loop to end, which happens only after the socket closes, is
   * cleared, or reaches end of stream.
   */
  void close(int statusCode, String reason) {
    logger.info("close( {}, '{}' )", statusCode, reason);

    if (session != null) {
      session.close(statusCode, reason, Callback.NOOP);
      session = null;
    }

    if (readThread != null) {
      try {
        readThread.join();
      } catch (InterruptedException ex) {
        logger.error("close: while joining tcp-socket read thread:", ex);
      }
      readThread = null;
    }
  }

  public void onException(String prefix, Throwable e, boolean hardDisconnect) {
    // Falls back to the exception's class name when it has no message, so the logged text and
    // close reason always say what failed.
    String msg = prefix + ":" + ((e.getMessage() != null) ? e.getMessage() : e.getClass().getCanonicalName());
    logger.error(msg, e);
    closeConnections(msg, hardDisconnect);
  }

  public void onException(String prefix, Throwable e) {
    onException(prefix, e, false);
  }

  private void closeConnections(String message, boolean bHardDisconnect) {
    logger.trace("closeConnections('{}', {})", message, bHardDisconnect);
    // close the TCP connection of the server
    Socket s = socket;
    if (s != null) {
      try {
        s.close();
      } catch (IOException ex) {
        logger.error("closeConnection:exception while closing TCP socket", ex);
      }
      socket = null;
    }

    // A hard disconnect also clears the field, while a normal close leaves it for onClose to
    // clear.
    if (session != null && session.isOpen()) {
      if (bHardDisconnect) {
        session.disconnect();
        session = null;
      } else {
        session.close(StatusCode.SERVER_ERROR, message, Callback.NOOP);
      }
    }
  }
}
