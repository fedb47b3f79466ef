package com.ixvovex.armi.jsonenc;

import com.ixvovex.armi.IConnection;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IPacket;
import com.ixvovex.armi.IPacketProtocol;
import com.ixvovex.armi.IPacketReceiver;
import com.ixvovex.armi.IRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * The "json" packet protocol: each packet is one JSON object, sent one after the other.
 */
public class JsonPacketProtocol implements IPacketProtocol {

    @Override
    public String getName() {
        return "json";
    }

    @Override
    public IPacketReceiver createPacketReceiver(ICore core) {
        return new Receiver(core);
    }

    @Override
    public IPacket createPacket(ICore core, IConnection connection, int type, int requestId, int objectId, int methodId) {
        return new Packet(core, connection, type, requestId, objectId, methodId, new JSONObject());
    }

    /** The record as the UTF-8 text of one JSON object. */
    public static ByteBuffer storeRecord(ICore core, IRecord record) {
        JSONObject json = new JSONObject();
        record.insertSelf(new PacketInserter(core, null, json, true));
        return ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Fills the record from the text that storeRecord made. */
    public static <T extends IRecord> T loadRecord(ICore core, T record, ByteBuffer data) {
        JSONObject json = new JSONObject(StandardCharsets.UTF_8.decode(data).toString());
        record.extractSelf(new PacketExtractor(core, null, json, true));
        return record;
    }

    private static final class Receiver implements IPacketReceiver {
        private final ICore m_Core;
        private final PartialParser m_Parser = new PartialParser();
        private final ByteBuffer m_ReadBuffer = ByteBuffer.allocate(16 * 1024);
        private final Deque<IPacket> m_Complete = new ArrayDeque<>();
        private byte[] m_Partial = new byte[0];

        Receiver(ICore core) {
            m_Core = core;
        }

        /** Reads until the channel has nothing more for now (or its current chunk ends). */
        @Override
        public boolean receiveData(ReadableByteChannel inputChannel, AtomicReference<IPacket> packet) throws IOException {
            boolean bFirst = true;
            while (true) {
                m_ReadBuffer.clear();
                int n = inputChannel.read(m_ReadBuffer);
                if (n < 0 && bFirst) {
                    throw new ClosedChannelException();
                }
                if (n <= 0) {
                    break;
                }
                bFirst = false;
                m_ReadBuffer.flip();
                AtomicReference<byte[]> bytes = new AtomicReference<>(m_Partial);
                while (m_ReadBuffer.hasRemaining()) {
                    if (m_Parser.consumeData(m_ReadBuffer, bytes)) {
                        m_Complete.add(Packet.parse(m_Core, new JSONObject(new String(bytes.get(), StandardCharsets.UTF_8))));
                        bytes.set(new byte[0]);
                    }
                }
                m_Partial = bytes.get();
            }
            return receiveNextPacket(packet);
        }

        @Override
        public boolean receiveNextPacket(AtomicReference<IPacket> packet) {
            IPacket next = m_Complete.poll();
            packet.set(next);
            return next != null;
        }
    }
}
