package com.ixvovex.armi.jsonenc;

import com.ixvovex.armi.IConnection;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketExtractor;
import com.ixvovex.armi.IPacketInserter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A packet of the json protocol: one JSON object {"t":type,"r":request id,"o":object id,"m":method
 * id,"b":{the body}}. Byte sequences in the body are Base64 strings.
 */
class Packet implements IPacket {

    private final ICore m_Core;
    private IConnection m_Connection;
    private final int m_nType;
    private final int m_nRequestId;
    private final int m_nObjectId;
    private final int m_nMethodId;
    private final JSONObject m_Body;
    private ByteBuffer m_Encoded;

    Packet(ICore core, IConnection connection, int type, int requestId, int objectId, int methodId, JSONObject body) {
        m_Core = core;
        m_Connection = connection;
        m_nType = type;
        m_nRequestId = requestId;
        m_nObjectId = objectId;
        m_nMethodId = methodId;
        m_Body = body;
    }

    /** A packet as read from the wire. */
    static Packet parse(ICore core, JSONObject json) {
        return new Packet(core, null, json.getInt("t"), json.getInt("r"), json.getInt("o"), json.getInt("m"),
                json.getJSONObject("b"));
    }

    public int getType() {
        return m_nType;
    }

    public int getRequestId() {
        return m_nRequestId;
    }

    public int getObjectId() {
        return m_nObjectId;
    }

    public int getMethodId() {
        return m_nMethodId;
    }

    public IPacketInserter getPacketInserter() {
        return new PacketInserter(m_Core, this, m_Body, true);
    }

    public IPacketExtractor getPacketExtractor() {
        return new PacketExtractor(m_Core, this, m_Body, true);
    }

    public IConnection getConnection() {
        return m_Connection;
    }

    public void setConnection(IConnection connection) {
        m_Connection = connection;
    }

    /** The body is encoded at the first call; inserts after it are not sent. */
    public synchronized boolean commit(WritableByteChannel channel) {
        if (m_Encoded == null) {
            JSONObject json = new JSONObject();
            json.put("t", m_nType);
            json.put("r", m_nRequestId);
            json.put("o", m_nObjectId);
            json.put("m", m_nMethodId);
            json.put("b", m_Body);
            m_Encoded = ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        try {
            channel.write(m_Encoded);
        } catch (IOException ex) {
            throw new UncheckedIOException("sending a packet failed", ex);
        }
        return !m_Encoded.hasRemaining();
    }
}
