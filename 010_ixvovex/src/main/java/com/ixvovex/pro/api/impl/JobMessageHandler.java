package com.ixvovex.pro.api.impl;

import com.ixvovex.pro.armi.api.Api.ClientRequest;
import com.ixvovex.pro.armi.api.Api.MessageData;
import com.ixvovex.pro.armi.api.Api.MessageListenerServiceSkeleton;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JobMessageHandler is responsible for the reception and the processing of messages coming
 * from the ServiceProvider in PRO
 */
final class JobMessageHandler extends MessageListenerServiceSkeleton {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final ReentrantLock mtxState = new ReentrantLock(true);

    /**
     * Keyed by client queue id; at most one interactor per queue.
     */
    private Map<String, JobInteractor> jobInteractors = new HashMap<String, JobInteractor>();
    ServiceProvider serviceProvider;

    /**
     * Creates JobMessageHandler
     *
     * @param serviceProvider The ServiceProvider
     */
    JobMessageHandler(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * Processes messages received from PRO. The message clientRequest is decoded and converted to
     * the corresponding message structure. When the queue the clientRequest was sent to is not
     * known anymore, the message is ignored.
     *
     * @param ticket The ticket
     * @param message The MessageData
     */
    @Override
    public void SendAsyncMessage(String ticket, MessageData message) {
        // The lock is held while the interactor handles the message, so messages are processed one
        // at a time across all queues.
        mtxState.lock();
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("msgBody = {}", new String(message.messageBody, StandardCharsets.UTF_8));
            }
            // Decoded before the queue lookup, so a message that fails to decode throws even for
            // unknown queues.
            ClientRequest clientRequest = serviceProvider.decode(message.messageBody, ClientRequest.class);
            String clientQueue = message.messageId.queueId;
            logger.trace("Got clientRequest '{}'", clientRequest);
            // Messages for queues already unsubscribed, such as after a job finish, are dropped
            // with a warning.
            if (jobInteractors.containsKey(clientQueue)) {
                logger.debug("SendAsyncMessage: Received clientRequest for queue '{}'", clientQueue);
                JobInteractor ji = jobInteractors.get(clientQueue);
                onHandleRequest(ji, clientRequest);
            } else {
                logger.warn("SendAsyncMessage: ignoring message for no longer registered queue: '{}'", clientQueue);
            }
        } finally {
            mtxState.unlock();
        }
    }

    /**
     * Processes clientRequest differently on the provided methodId (running a procedure and
     * receiving an ACK are handled, otherwise the request is ignored)
     *
     * @param ji The JobInteractor
     * @param clientRequest The clientRequest
     */
    private void onHandleRequest(JobInteractor ji, ClientRequest clientRequest) {
        int methodId = clientRequest.methodId;
        // Only RUN_PROCEDURE and SEND_ACK reach the interactor; other method ids are only logged.
        switch (methodId) {
            case RequestMethodId.SEND_DATA:
                logger.warn("ignoring SEND_DATA request");
                break;
            case RequestMethodId.RUN_PROCEDURE:
                ji.onRunProcedure(clientRequest);
                break;
            case RequestMethodId.SEND_ACK:
                ji.onProcedureAck(clientRequest.content);
                break;
            case RequestMethodId.STOP_EXECUTION:
                logger.warn("ignoring STOP_EXECUTION request");
                break;
            default:
                logger.warn("Unknown message id: {}", methodId);
                break;
        }
    }

    /**
     * Adds a queueId mapped to a JobInteractor
     *
     * @param queueId
     * @param ji
     */
    void subscribe(String queueId, JobInteractor ji) {
        mtxState.lock();
        try {
            // A second subscription for the same queue fails, so events are never split between
            // two interactors.
            if (jobInteractors.containsKey(queueId)) {
                throw new IllegalStateException("A JobInteractor was already registered with this job");
            }
            jobInteractors.put(queueId, ji);
        } finally {
            mtxState.unlock();
        }
    }

    /**
     * Removes a queueId and its mapped JobInteractor
     *
     * @param queueId
     */
    void unsubscribe(String queueId) {
        mtxState.lock();
        try {
            // Removing an unknown queue id does nothing.
            jobInteractors.remove(queueId);
        } finally {
            mtxState.unlock();
        }
    }

}
