/*
 * Runs one side of a JSON handshake on a channel before a link is set up. Incoming bytes are
 * gathered by a partial parser until a full message is present, then parsed, checked for the
 * protocol version and routed by the verb member it holds (error, request, redirect, result,
 * provide) to onHandleRequest or onHandleResult in the subclass. sendRequest and sendResult build
 * a reply that is placed in one send buffer, which onWrite drains before calling
 * onSendResultComplete. The channel callbacks run under m_Lock, which subclasses share, and every
 * failure becomes a ResourceResult with a negative code passed to onHandleResult.
 */
package com.ixvovex.armi.core;

import com.ixvovex.armi.jsonenc.PartialParser;
import com.ixvovex.net4j.IChannelHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class ConnectionHandshakeBase implements IChannelHandler {

    private static Logger logger = LoggerFactory.getLogger(ConnectionHandshakeBase.class);

    /**
     * Held by each channel callback here for its whole run, including the abstract hooks it calls,
     * so subclass code in those hooks already holds it.
     */
    protected final Lock m_Lock = new ReentrantLock();
    protected final Condition m_Cond = m_Lock.newCondition();
    /**
     * Text form of every byte received so far; it is rebuilt after each read but only parsed once
     * the parser reports a complete message.
     */
    private String m_strRecv;
    /**
     * Bytes gathered across reads; the parser gets this array and hands back a possibly larger one
     * through an AtomicReference.
     */
    private byte[] m_RecvBytes = new byte[0];
    /**
     * Pending outgoing message, null when none; send replaces it as a whole rather than appending.
     */
    private ByteBuffer m_SendBuffer;
    private Charset m_utf8CharSet;
    private PartialParser m_PartialParser = new PartialParser();

    // constants for the protocol version and the various elements that can occur in a handshake message
    // the literal string of each element is the name as used in the JSON data
    static private final String g_strProtocolVersion = "1.5";
    static private final String g_strArmi = "armi";
    static private final String g_strRequest = "request";
    static private final String g_strProvide = "provide";
    static private final String g_strResource = "resource";
    static private final String g_strEncoding = "encoding";
    static private final String g_strResult = "result";
    static private final String g_strRedirect = "redirect";
    static private final String g_strError = "error";
    static private final String g_strCode = "code";
    static private final String g_strMessage = "message";

    ConnectionHandshakeBase() {

        // initial state is that we expect to receive something
        m_strRecv = "";

        // set charset
        m_utf8CharSet = Charset.forName("UTF8");
    }

    @Override
    public boolean hasDataToWrite() {

        boolean result = false;
        m_Lock.lock();
        try {
            // True only while a buffer set by send still holds unwritten bytes; after onWrite
            // drains it the field is null and this returns false.
            result = (m_SendBuffer != null && m_SendBuffer.hasRemaining());
        }
        finally {
            m_Lock.unlock();
        }

        return result;
    }

    @Override
    public void onRead( ReadableByteChannel inputChannel ) throws IOException {

        logger.trace( "onRead" );

        m_Lock.lock();
        try {

            // Each call reads at most 512 bytes, so a longer message arrives over several calls
            // and is joined in m_RecvBytes.
            ByteBuffer bb = ByteBuffer.allocate(512);
            int nBytesRecv = inputChannel.read( bb );

            // if no data was received, do nothing
            if ( nBytesRecv == 0 ) {
                return;
            }

            else if ( nBytesRecv == -1 ) {
                // A read of -1 means end of stream; it is raised as ClosedChannelException to the
                // caller instead of being reported as a result.
                throw new ClosedChannelException();
            }

            // now we have data to process
            bb.flip();

            AtomicReference<byte[]> bytes = new AtomicReference<byte[]>( m_RecvBytes );
            // Returns true once the gathered bytes form a full message; the updated array is taken
            // back from the reference on the next line.
            boolean bPacketComplete = m_PartialParser.consumeData( bb, bytes );
            m_RecvBytes = bytes.get();
            // The whole gathered array is decoded as UTF-8 each time, not just the new bytes.
            m_strRecv = new String( m_RecvBytes, StandardCharsets.UTF_8 );

            // message complete, parse handshake
            if ( bPacketComplete ) {
                JSONObject handshake = null;
                // On a parse failure the error is reported as -3 and handshake stays null, so
                // onCompleteRecv is skipped.
                try {
                    // parse the packet
                    handshake = new JSONObject( m_strRecv );
                }
                catch ( JSONException ex ) {

                    // fixup error string
                    logger.warn( "onRead: ", ex );
                    // -3: JSON parse error
                    reportError( -3, "json exception : " + ex.getMessage() );
                }

                // complete the handshake by analyzing the received data
                if ( handshake != null ) {
                    onCompleteRecv( handshake );
                }
            }

        }
        finally {
            m_Lock.unlock();
        }
    }

    @Override
    public void onWrite( WritableByteChannel outputChannel ) throws IOException {

        logger.trace( "onWrite" );
        m_Lock.lock();
        try {

            // connection port is ready to write data to
            outputChannel.write( m_SendBuffer );

            // A write may be partial; the buffer keeps its position so the next onWrite continues
            // from there, and only after the last byte is it dropped and the subclass told.
            if ( !m_SendBuffer.hasRemaining() ) {

                // cleanup
                m_SendBuffer = null;

                // handle connection complete
                onSendResultComplete();
            }

        }
        finally {
            m_Lock.unlock();
        }

    }

    @Override
    public void onClose() {

        logger.trace( "onClose" );

        m_Lock.lock();
        try {
            // -4: socket closed
            reportError( -4, "socket closed" );
        }
        finally {
            m_Lock.unlock();
        }
    }

    @Override
    public void onError() {

        logger.trace( "onError" );

        m_Lock.lock();
        try {
            reportError( -4, "socket closed due to error" );
        }
        finally {
            m_Lock.unlock();
        }
    }

    /**
     * Failures use the same hook as success; the codes used here are -3 JSON parse, -4 socket
     * closed, -6 bad or missing member, -7 version mismatch and -10 error sent by the remote side.
     */
    private void reportError( int errorCode, String strMessage ) {
        onHandleResult( new ResourceResult( errorCode, strMessage ) );
    }

    /**
     * Analyzes the received handshake message for its various components, and proceeds with handling actions accordingly or
     * reports errors
     * 
     * @param handshake
     *            The parsed handshake message.
     */
    private void onCompleteRecv( JSONObject handshake ) {

        logger.trace( "onCompleteRecv" );

        // we have received a handshake, check good-ness
        String strProtocolVersion = null;
        try {

            // do handshake
            strProtocolVersion = handshake.getString( g_strArmi );
        }
        catch ( JSONException ex ) {

            logger.warn( "onCompleteRecv: " + ex.toString() );
            // -6: member parse error
            reportError( -6, "member '" + g_strArmi + "' does not exist or is not a string" );
        }

        if ( !g_strProtocolVersion.equals( strProtocolVersion ) ) {

            // -7: protocol version mismatch
            reportError( -7, "Versions do not match" );
            return;
        }

        // possible message types
        // variant a: error
        if ( handshake.has( g_strError ) ) {

            JSONObject error = null;
            try {
                error = handshake.getJSONObject( g_strError );
            }
            catch ( JSONException ex ) {

                logger.warn( "onCompleteRecv: " + ex.toString() );
                reportError( -6, "member '" + g_strError + "' does not exist or is not an object" );
                return;
            }
            handleError( error );
        }

        // variant b: request
        else if ( handshake.has( g_strRequest ) ) {

            JSONObject request = null;
            try {
                request = handshake.getJSONObject( g_strRequest );
            }
            catch ( JSONException ex ) {

                logger.warn( "onCompleteRecv: " + ex.toString() );
                reportError( -6, "member '" + g_strRequest + "' does not exist or is not an object" );
                return;
            }
            handleRequest( request );
        }

        // variant c: redirect
        else if ( handshake.has( g_strRedirect ) ) {

            String redirect = null;
            try {
                redirect = handshake.getString( g_strRedirect );
            }
            catch ( JSONException ex ) {

                logger.warn( "onCompleteRecv: " + ex.toString() );
                reportError( -6, "member '" + g_strRedirect + "' does not exist or is not a string" );
                return;
            }
            handleRedirect( redirect );
        }

        // variant d: result
        else if ( handshake.has( g_strResult ) ) {

            JSONObject result = null;
            try {
                result = handshake.getJSONObject( g_strResult );
            }
            catch ( JSONException ex ) {

                logger.warn( "onCompleteRecv: " + ex.toString() );
                reportError( -6, "member '" + g_strResult + "' does not exist or is not an object" );
                return;
            }
            handleResult( result );
        }

        // variant e: provided service
        else if ( handshake.has( g_strProvide ) ) {

            JSONObject provide = null;
            try {
                provide = handshake.getJSONObject( g_strProvide );
            }
            catch ( JSONException ex ) {

                logger.warn( "onCompleteRecv: " + ex.toString() );
                reportError( -6, "member '" + g_strProvide + "' does not exist or is not an object" );
            }
            handleProvide( provide );
        }

        // none of the above, i.e. something else...
        else {

            reportError( -6, "received message does not contain a valid verb" );
        }
    }

    /**
     * Builds {"armi": version, "request": {"resource": strResource, "encoding": [list]}} and
     * stores it as the pending buffer; nothing goes out until onWrite runs.
     */
    void sendRequest( String strResource, List<String> listAvailableEncodings ) {

        logger.trace( "sendRequest" );

        // create handshake request
        JSONObject handshake = new JSONObject();
        try {

            JSONObject request = new JSONObject();
            request.put( g_strResource, strResource );
            request.put( g_strEncoding, listAvailableEncodings );
            handshake.put( g_strArmi, g_strProtocolVersion );
            handshake.put( g_strRequest, request );
        }
        catch ( JSONException ex ) {
            logger.error( "sendRequest: " + ex.toString() );
            throw new InternalException( "sendRequest: ", ex );
        }

        // send
        send( handshake );
    }

    void sendResult( ResourceResult r ) {

        // create reply handshake
        JSONObject report = new JSONObject();
        try {

            report.put( g_strArmi, g_strProtocolVersion );

            // Code 0 sends a result with strData as the encoding, code 1 sends strData as the
            // redirect target, and any other code sends an error object.
            switch ( r.resultCode ) {
            case 0: // success
                JSONObject result = new JSONObject();
                result.put( g_strEncoding, r.strData );
                report.put( g_strResult, result );
                break;

            case 1: // redirect
                report.put( g_strRedirect, r.strData );
                break;

            default: // an error
                JSONObject error = new JSONObject();
                // The remote code wins when nonzero: resultCode -10 with remoteCode 42 sends code
                // 42, while resultCode -7 with remoteCode 0 sends -7.
                error.put( g_strCode, (r.remoteCode == 0 ? r.resultCode : r.remoteCode) );
                error.put( g_strMessage, r.strData );
                report.put( g_strError, error );
                break;
            }
        }
        catch ( JSONException ex ) {
            logger.error( "sendResult: " + ex.toString() );
            throw new InternalException( "sendResult: ", ex );
        }

        // send
        send( report );
    }

    /**
     * Serializes the message to JSON text, encodes it as UTF-8 and replaces any pending buffer
     * with it.
     */
    private void send( JSONObject handshake ) {

        logger.trace( "send" );

        String strSendString = handshake.toString();
        m_SendBuffer = ByteBuffer.wrap( strSendString.getBytes( this.m_utf8CharSet ) );
    }

    /** abstract methods that the active and passive negotiation participants implement */
    protected abstract void onSendResultComplete();

    /**
     * Receives every outcome: 0 with the agreed encoding, 1 with a redirect target, or a negative
     * error code with its message.
     */
    protected abstract void onHandleResult( ResourceResult r );

    protected abstract void onHandleRequest( String strResource, List<String> listEncodings );

    /**
     * Needs an integer "code" and a string "message"; the remote code is kept apart while the
     * local result code is -10.
     */
    private void handleError( JSONObject error ) {

        logger.trace( "handleError" );

        int errorCode = 0;
        try {
            errorCode = error.getInt( g_strCode );
        }
        catch ( JSONException ex ) {

            logger.warn( "handleError: " + ex.toString() );
            reportError( -6, "member '" + g_strCode + "' does not exist or is not an integer" );
            return;
        }

        String strErrorMsg = null;
        try {
            strErrorMsg = error.getString( g_strMessage );
        }
        catch ( JSONException ex ) {

            logger.warn( "handleError: " + ex.toString() );
            reportError( -6, "member '" + g_strMessage + "' does not exist or is not a string" );
            return;
        }

        // -10: error reported by the remote side
        onHandleResult( new ResourceResult( -10, strErrorMsg, errorCode ) );
    }

    private void handleRequest( JSONObject request ) {

        logger.trace( "handleRequest" );

        String strResource = null;
        try {
            strResource = request.getString( g_strResource );
        }
        catch ( JSONException ex ) {

            logger.warn( "handleRequest: " + ex.toString() );
            reportError( -6, "member '" + g_strResource + "' does not exist or is not a string" );
            return;
        }

        JSONArray arrayEncoding;
        try {
            arrayEncoding = request.getJSONArray( g_strEncoding );
        }
        catch ( JSONException ex ) {

            logger.warn( "handleRequest: " + ex.toString() );
            reportError( -6, "member '" + g_strEncoding + "' does not exist or is not an array" );
            return;
        }

        List<String> listEncoding = new ArrayList<String>();
        // The first entry that is not a string stops with -6 naming its index, and onHandleRequest
        // is not called; an empty array gives an empty list.
        for ( int i = 0; i < arrayEncoding.length(); i++ ) {

            String strVal = null;
            try {
                strVal = arrayEncoding.getString( i );
            }
            catch ( JSONException ex ) {

                logger.warn( "handleRequest: " + ex.toString() );
                reportError( -6, "array item " + i + " is not a string" );
                return;
            }
            listEncoding.add( strVal );
        }

        onHandleRequest( strResource, listEncoding );
    }

    private void handleRedirect( String strRedirect ) {
        // 1: redirect
        onHandleResult( new ResourceResult( 1, strRedirect ) );
    }

    private void handleResult( JSONObject result ) {

        logger.trace( "handleResult" );

        String strEncoding = null;
        try {
            strEncoding = result.getString( g_strEncoding );
        }
        catch ( JSONException ex ) {

            logger.warn( "handleResult: " + ex.toString() );
            reportError( -6, "member '" + g_strEncoding + "' does not exist or is not a string" );
            return;
        }

        // 0: success
        onHandleResult( new ResourceResult( 0, strEncoding ) );
    }

    void handleProvide( JSONObject provide ) {
        // Any "provide" message is turned down with -6.
        reportError( -6, "provided services are no longer supported" );
    }
}
