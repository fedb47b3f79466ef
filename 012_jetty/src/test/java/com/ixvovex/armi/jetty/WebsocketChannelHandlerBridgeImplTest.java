package com.ixvovex.armi.jetty;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.jetty.websocket.WebsocketChannelEncoding;
import com.ixvovex.net4j.IChannelHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WebsocketChannelHandlerBridgeImplTest {

    /** The handler closes the channel while writing, and the session reports the close on that same thread. */
    @Test
    void aCloseDeliveredDuringAWriteReachesTheHandler() throws Exception {
        WebsocketChannelHandlerBridgeImpl bridge = new WebsocketChannelHandlerBridgeImpl(WebsocketChannelEncoding.BINARY);
        CountDownLatch closed = new CountDownLatch(1);
        bridge.setChannelHandler(new IChannelHandler() {
            boolean written;
            public void onRead(ReadableByteChannel inputChannel) {}
            public void onWrite(WritableByteChannel outputChannel) throws IOException { written = true; outputChannel.close(); }
            public void onClose() { closed.countDown(); }
            public void onError() {}
            public boolean hasDataToWrite() { return !written; }
        });
        bridge.onOpen(new IWebSocketSession() {
            public boolean isOpen() { return true; }
            public void sendBytes(ByteBuffer data) {}
            public void sendString(String data) {}
            public void close() { bridge.onClose(1000, "closed"); }
            public void close(int closeCode, String message) { close(); }
        });
        assertTrue(closed.await(5, TimeUnit.SECONDS));
    }
}
