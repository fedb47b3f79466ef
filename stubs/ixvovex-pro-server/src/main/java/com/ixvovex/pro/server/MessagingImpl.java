// Stand-in for the IXVOVEX PRO job server: the messaging service and the job it runs.
package com.ixvovex.pro.server;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.api.Api.ClientRequest;
import com.ixvovex.pro.armi.api.Api.ConnectionInfo;
import com.ixvovex.pro.armi.api.Api.IMessageListenerService;
import com.ixvovex.pro.armi.api.Api.MessageData;
import com.ixvovex.pro.armi.api.Api.MessageListenerServiceSkeleton;
import com.ixvovex.pro.armi.api.Api.MessagingServiceSkeleton;
import com.ixvovex.pro.armi.api.Api.SessionInfo;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client connections, each with the client's listener and the queues it reads. Messages that a
 * client sends to a session's worker queue reach the worker, which runs a procedure by sending it
 * back, with the same arguments, to the session's client queue, and then acknowledges it.
 */
class MessagingImpl extends MessagingServiceSkeleton {

    static final int RUN_PROCEDURE = 2;
    static final int SEND_ACK = 4;
    static final int STOP_EXECUTION = 8;

    private final ProServerStandIn server;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Worker worker = new Worker();

    private static final class Connection {
        final IMessageListenerService listener;
        final Set<String> queues = ConcurrentHashMap.newKeySet();

        Connection(IMessageListenerService listener) {
            this.listener = listener;
        }
    }

    MessagingImpl(ProServerStandIn server) {
        this.server = server;
    }

    @Override
    public ConnectionInfo CreateConnection(String ticket, IMessageListenerService messageListener) throws UserException {
        server.checkTicket(ticket);
        ConnectionInfo info = new ConnectionInfo();
        info.id = "connection-" + UUID.randomUUID();
        info.remote = worker;
        connections.put(info.id, new Connection(messageListener));
        return info;
    }

    @Override
    public int TerminateConnection(String ticket, String connectionId) throws UserException {
        server.checkTicket(ticket);
        return connections.remove(connectionId) != null ? 0 : 1;
    }

    /** Either argument may name the connection, the other is the queue. */
    @Override
    public int AddQueueToConnection(String ticket, String connectionId, String objectId) throws UserException {
        server.checkTicket(ticket);
        Connection connection = connections.get(connectionId);
        if (connection != null) {
            connection.queues.add(objectId);
            return 0;
        }
        connection = connections.get(objectId);
        if (connection != null) {
            connection.queues.add(connectionId);
            return 0;
        }
        return 1;
    }

    @Override
    public int RemoveQueueFromConnection(String ticket, String connectionId, String objectId) throws UserException {
        server.checkTicket(ticket);
        for (Connection connection : connections.values()) {
            connection.queues.remove(connectionId);
            connection.queues.remove(objectId);
        }
        return 0;
    }

    /** Sends the request to every connection that reads the queue. */
    private void send(String queue, ClientRequest request) {
        ByteBuffer body = server.core.storeRecord(request, "json");
        byte[] bytes = new byte[body.remaining()];
        body.get(bytes);
        for (Map.Entry<String, Connection> entry : connections.entrySet()) {
            if (entry.getValue().queues.contains(queue)) {
                MessageData message = new MessageData();
                message.messageId.connectionId = entry.getKey();
                message.messageId.queueId = queue;
                message.messageId.msgId = UUID.randomUUID().toString();
                message.messageBody = bytes;
                entry.getValue().listener.SendAsyncMessage("", message);
            }
        }
    }

    /** The worker side of every session. */
    private final class Worker extends MessageListenerServiceSkeleton {
        @Override
        public void SendAsyncMessage(String ticket, MessageData message) {
            SessionInfo session = server.sessions.byWorkerQueue(message.messageId.queueId);
            if (session == null) {
                return;
            }
            ClientRequest request = server.core.loadRecord(new ClientRequest(), ByteBuffer.wrap(message.messageBody), "json");
            if (request.methodId == RUN_PROCEDURE) {
                ClientRequest echo = new ClientRequest();
                echo.methodId = RUN_PROCEDURE;
                echo.identifier = request.identifier;
                echo.arguments = request.arguments;
                send(session.session.clientQueueID, echo);
                ClientRequest ack = new ClientRequest();
                ack.methodId = SEND_ACK;
                ack.content.reference = request.ack.reference;
                send(request.ack.ackQueue, ack);
            } else if (request.methodId == STOP_EXECUTION) {
                session.status = 2;
            }
        }
    }
}
