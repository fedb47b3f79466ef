package com.ixvovex.net4j.tcp;

import com.ixvovex.net4j.IChannel;
import com.ixvovex.net4j.IChannelAcceptor;
import com.ixvovex.net4j.IChannelHandler;
import com.ixvovex.net4j.IChannelServer;
import com.ixvovex.net4j.ITransportProtocol;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tcp transport: channels over TCP sockets, tcp://host:port. One selector thread serves all
 * channels and servers of the transport: it hands readable data to the channel handlers and asks
 * them to write while they have data to write.
 */
public class TcpTransportProtocol implements ITransportProtocol {

    private static Logger logger = LoggerFactory.getLogger(TcpTransportProtocol.class);

    private final Queue<Runnable> m_Pending = new ConcurrentLinkedQueue<>();
    private Selector m_Selector;
    private Thread m_Thread;
    private volatile boolean m_bRunning;

    @Override
    public String getName() {
        return "tcp";
    }

    @Override
    public IChannel openChannel(String uri, IChannelHandler channelHandler, String options) {
        URI target = URI.create(uri);
        try {
            SocketChannel socket = SocketChannel.open(new InetSocketAddress(target.getHost(), target.getPort()));
            socket.configureBlocking(false);
            TcpChannel channel = new TcpChannel(socket, uri(socket.getLocalAddress()), "tcp://" + target.getRawAuthority());
            channel.setChannelHandler(channelHandler);
            register(() -> socket.register(m_Selector, SelectionKey.OP_READ, channel));
            return channel;
        } catch (IOException ex) {
            throw new UncheckedIOException("cannot connect to " + uri, ex);
        }
    }

    @Override
    public IChannelServer startChannelServer(String uri, IChannelAcceptor connectionAcceptor, String options) {
        URI local = URI.create(uri);
        try {
            ServerSocketChannel server = ServerSocketChannel.open();
            server.bind(new InetSocketAddress(local.getHost(), Math.max(local.getPort(), 0)));
            server.configureBlocking(false);
            TcpChannelServer channelServer = new TcpChannelServer(server, uri(server.getLocalAddress()), connectionAcceptor);
            register(() -> server.register(m_Selector, SelectionKey.OP_ACCEPT, channelServer));
            return channelServer;
        } catch (IOException ex) {
            throw new UncheckedIOException("cannot listen at " + uri, ex);
        }
    }

    /** Stops the selector thread and closes every channel and server. */
    public synchronized void close() {
        if (m_Thread == null) {
            return;
        }
        m_bRunning = false;
        m_Selector.wakeup();
        try {
            m_Thread.join(5000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        for (SelectionKey key : m_Selector.keys()) {
            closeQuietly(key.channel());
        }
        closeQuietly(m_Selector);
        m_Thread = null;
    }

    private static String uri(java.net.SocketAddress address) {
        InetSocketAddress inet = (InetSocketAddress) address;
        String host = inet.getAddress().getHostAddress();
        return "tcp://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + inet.getPort();
    }

    private interface Registration {
        void run() throws IOException;
    }

    private synchronized void register(Registration registration) throws IOException {
        if (m_Thread == null) {
            m_Selector = Selector.open();
            m_bRunning = true;
            m_Thread = new Thread(this::loop, "net4j-tcp");
            m_Thread.setDaemon(true);
            m_Thread.start();
        }
        m_Pending.add(() -> {
            try {
                registration.run();
            } catch (IOException ex) {
                logger.error("registering a channel failed", ex);
            }
        });
        m_Selector.wakeup();
    }

    private void loop() {
        while (m_bRunning) {
            try {
                m_Selector.select(20);
                for (Runnable r; (r = m_Pending.poll()) != null; ) {
                    r.run();
                }
                for (SelectionKey key : m_Selector.selectedKeys()) {
                    handle(key);
                }
                m_Selector.selectedKeys().clear();
                for (SelectionKey key : m_Selector.keys()) {
                    if (key.isValid() && key.attachment() instanceof TcpChannel) {
                        IChannelHandler handler = ((TcpChannel) key.attachment()).getChannelHandler();
                        key.interestOps(SelectionKey.OP_READ
                                | (handler != null && handler.hasDataToWrite() ? SelectionKey.OP_WRITE : 0));
                    }
                }
            } catch (IOException | RuntimeException ex) {
                logger.error("selector loop", ex);
            }
        }
    }

    private void handle(SelectionKey key) throws IOException {
        if (!key.isValid()) {
            return;
        }
        if (key.isAcceptable()) {
            TcpChannelServer server = (TcpChannelServer) key.attachment();
            SocketChannel socket = ((ServerSocketChannel) key.channel()).accept();
            if (socket == null) {
                return;
            }
            socket.configureBlocking(false);
            TcpChannel channel = new TcpChannel(socket, uri(socket.getLocalAddress()), uri(socket.getRemoteAddress()));
            IChannelHandler handler = server.getChannelAcceptor() == null ? null : server.getChannelAcceptor().accept(channel);
            if (handler == null) {
                socket.close();
                return;
            }
            channel.setChannelHandler(handler);
            socket.register(m_Selector, SelectionKey.OP_READ, channel);
            return;
        }
        TcpChannel channel = (TcpChannel) key.attachment();
        IChannelHandler handler = channel.getChannelHandler();
        try {
            if (key.isReadable()) {
                handler.onRead(channel.socket);
            }
            if (key.isValid() && key.isWritable() && handler.hasDataToWrite()) {
                handler.onWrite(channel.socket);
            }
        } catch (IOException ex) {
            boolean bClosedByPeer = ex instanceof ClosedChannelException;
            if (!bClosedByPeer) {
                logger.debug("channel {} failed", channel.getRemoteURI(), ex);
            }
            channel.close();
            if (bClosedByPeer) {
                handler.onClose();
            } else {
                handler.onError();
            }
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ex) {
            logger.debug("close", ex);
        }
    }

    /** One TCP connection. */
    private final class TcpChannel implements IChannel {
        final SocketChannel socket;
        private final String m_strLocalURI;
        private final String m_strRemoteURI;
        private volatile IChannelHandler m_Handler;

        TcpChannel(SocketChannel socket, String strLocalURI, String strRemoteURI) {
            this.socket = socket;
            m_strLocalURI = strLocalURI;
            m_strRemoteURI = strRemoteURI;
        }

        public String getLocalURI() {
            return m_strLocalURI;
        }

        public String getRemoteURI() {
            return m_strRemoteURI;
        }

        public IChannelHandler getChannelHandler() {
            return m_Handler;
        }

        public void setChannelHandler(IChannelHandler newChannelHandler) {
            m_Handler = newChannelHandler;
        }

        /** Writes what the socket takes now and has the selector ask for the rest. */
        public WritableByteChannel getWritableByteChannel() {
            return new WritableByteChannel() {
                public int write(ByteBuffer src) throws IOException {
                    int n = socket.write(src);
                    m_Selector.wakeup();
                    return n;
                }

                public boolean isOpen() {
                    return socket.isOpen();
                }

                public void close() {
                    TcpChannel.this.close();
                }
            };
        }

        public void close() {
            closeQuietly(socket);
        }
    }

    /** A listening TCP socket. */
    private static final class TcpChannelServer implements IChannelServer {
        private final ServerSocketChannel m_Server;
        private final String m_strLocalURI;
        private volatile IChannelAcceptor m_Acceptor;

        TcpChannelServer(ServerSocketChannel server, String strLocalURI, IChannelAcceptor acceptor) {
            m_Server = server;
            m_strLocalURI = strLocalURI;
            m_Acceptor = acceptor;
        }

        public String getLocalURI() {
            return m_strLocalURI;
        }

        public void close() {
            closeQuietly(m_Server);
        }

        public IChannelAcceptor getChannelAcceptor() {
            return m_Acceptor;
        }

        public void setChannelAcceptor(IChannelAcceptor channelAcceptor) {
            m_Acceptor = channelAcceptor;
        }
    }
}
