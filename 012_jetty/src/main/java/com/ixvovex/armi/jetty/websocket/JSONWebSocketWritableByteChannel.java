/*
 * Feeds written bytes through a PartialParser that builds up text, and sends each completed packet
 * as one websocket text message. The unfinished text is kept in a field between write calls, so a
 * packet split over several buffers is joined before sending. Character coding errors leave write
 * as unchecked exceptions. isOpen and close pass through to the session.
 */
package com.ixvovex.armi.jetty.websocket;

import com.ixvovex.armi.jetty.IWebSocketSession;
import com.ixvovex.armi.jsonenc.PartialParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WritableByteChannel that sends JSON-encoded data as text messages
 * over a websocket session, one message per completed packet.
 */
public class JSONWebSocketWritableByteChannel implements WritableByteChannel {

    private static final Logger logger = LoggerFactory.getLogger(JSONWebSocketWritableByteChannel.class);
    private final PartialParser m_PartialParser = new PartialParser();

    /**
     * Text of the packet not yet complete, carried across write calls and reset to empty after
     * each send.
     */
    private String m_strCurrentString = "";
    private final IWebSocketSession wsSession;

    public JSONWebSocketWritableByteChannel(IWebSocketSession wsSession) {
        this.wsSession = wsSession;
    }
    
    @Override
    public int write(ByteBuffer src) throws IOException {
        logger.trace("WebSocketByteChannel.write( {} )", src);

        try {
            int posStart = src.position();
            boolean bPacketComplete;

            logger.debug("src.remaining() -> {}",src.remaining() );

            // One buffer may finish several packets, so the loop runs until the buffer is empty;
            // it relies on consumeData advancing src's position.
            while(src.remaining() > 0) {

                logger.debug("while(src.remaining()) -> {}",src.remaining());

                // Acts as an in/out holder: the parser reads the partial text and may replace it
                // with the extended text.
                final AtomicReference<String> currentString = new AtomicReference<>(m_strCurrentString);
                bPacketComplete = m_PartialParser.consumeData(src, currentString);
                m_strCurrentString = currentString.get();
                
                logger.debug("m_strCurrentString: {}",m_strCurrentString);
                
                if (bPacketComplete) {
                    logger.debug("m_connection.sendMessage: '{}' ({} chars)", m_strCurrentString, m_strCurrentString.length());
                    wsSession.sendString(m_strCurrentString);
                    // Cleared so the next packet does not start with the text already sent.
                    m_strCurrentString = "";
                }
            }

            // The whole buffer is reported as consumed; with position 4 and limit 20 on entry,
            // write returns 16.
            src.position(src.limit());
            return src.limit() - posStart;
        } catch (CharacterCodingException ex) {
            logger.error("WebSocketByteChannel.write:", ex);
            // Wrapped as unchecked, so callers see a RuntimeException rather than an IOException.
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public boolean isOpen() {
        logger.trace("WebSocketByteChannel.isOpen() -> " + wsSession.isOpen() + " )");
        return wsSession.isOpen();
    }
    @Override
    public void close() throws IOException {
        logger.trace("close()");
        wsSession.close();
    }
}
