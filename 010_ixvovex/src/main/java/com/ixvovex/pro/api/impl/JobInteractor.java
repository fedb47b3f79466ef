package com.ixvovex.pro.api.impl;

import com.ixvovex.pro.api.config.ProcedureCall;
import com.ixvovex.pro.api.constant.InteractiveJobEvent;
import com.ixvovex.pro.api.parameter.Identifier;
import com.ixvovex.pro.armi.api.Api.AckContent;
import com.ixvovex.pro.armi.api.Api.ClientRequest;
import com.ixvovex.pro.armi.api.Api.Session;
import com.ixvovex.pro.armi.api.Api.ValueArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges one job session: messages from PRO become queued events, and calls from the client
 * become requests on the session queue. The event list and the payload lists (procedure calls,
 * errors) are filled in step under mtxState.
 */
public class JobInteractor {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private static final String SESSION_COMPLETED = "pro::session::SessionCompletedCallBack";
    private static final String SESSION_ERROR = "pro::session::ServerErrorCallBack";

    private final ReentrantLock mtxState = new ReentrantLock(true);
    private final Condition cvState = mtxState.newCondition();

    private ServiceProvider serviceProvider;
    private JobMessageHandler jobMsgHandler;
    private Session session;

    private List<ProcedureCall> incomingProcedureCalls;
    private List<InteractiveJobEvent> interactiveJobEvents;

    private List<String> incomingErrors;
    private Map<Integer, ProcedureCall> procedureCalls = new HashMap<>();
    /**
     * Ids start at 1 per interactor; onProcedureAck treats reference 1 as the main procedure
     * finishing.
     */
    private int newProcedureCallId = 0;
    private boolean subscribedForMessages = false;
    private boolean finishedScheduled = false;
    private int finishMessageGraceTimeMs = 1000;
    // The last known time when it was checked if the connection was still up
    // when checking at most once per minute will save communication overhead
    // when waiting often for incoming jobs
    private long lastTimeConnected = 0;
    /**
     * The connection is checked remotely at most once per minute; within that window it is assumed
     * up.
     */
    private long maxLastTimeCheckConnectedMs = 60_000;

    /**
     * Creates a JobInteractor
     */
    public JobInteractor() {
        incomingProcedureCalls = new ArrayList<ProcedureCall>();
        interactiveJobEvents = new ArrayList<InteractiveJobEvent>();
        incomingErrors = new ArrayList<String>();
        this.lastTimeConnected = System.currentTimeMillis();
    }

    /**
     * Creates a JobInteractor with a custom grace time before finishing
     *
     * @param finishMessageGraceTimeMs Time to wait for remaining messages once finishing the job has
     *            been scheduled.
     */
    public JobInteractor(int finishMessageGraceTimeMs) {
        // This constructor leaves lastTimeConnected at 0, so the first waitForEvent always checks
        // the connection.
        incomingProcedureCalls = new ArrayList<ProcedureCall>();
        interactiveJobEvents = new ArrayList<InteractiveJobEvent>();
        incomingErrors = new ArrayList<String>();
        this.finishMessageGraceTimeMs = finishMessageGraceTimeMs;
    }

    /**
     * Called when the job is finished
     */
    public void onFinished() {
        logger.info("onFinished");
        mtxState.lock();
        try {
            interactiveJobEvents.add(InteractiveJobEvent.Finished);
            cvState.signalAll();
        } finally {
            mtxState.unlock();
        }
    }

    /**
     * Called when an error occurred
     *
     * @param errorMessage The error message
     */
    public void onError(String errorMessage) {
        logger.info("onError: '{}'", errorMessage);
        mtxState.lock();
        try {
            // The event is added together with its message so every Error event has an error to
            // fetch.
            interactiveJobEvents.add(InteractiveJobEvent.Error);
            // store error message in a list until it is retrieved with firstIncomingError
            incomingErrors.add(errorMessage);
            cvState.signalAll();
        } finally {
            mtxState.unlock();
        }
    }

    /**
     * Called when a ProcedureCall was received from a the job
     *
     * @param procedureCall The procedure call
     */
    public void onHandle(ProcedureCall procedureCall) {
        logger.info("onHandle: ProcedureCall '{}'", procedureCall.getProcedureName());
        mtxState.lock();
        try {
            incomingProcedureCalls.add(procedureCall);
            InteractiveJobEvent event = InteractiveJobEvent.ProcedureCall;
            interactiveJobEvents.add(event);
            cvState.signalAll();
        } finally {
            mtxState.unlock();
        }
    }

    /**
     * Wait until the next interactive event occurs, or a timeout occurs
     *
     * @param millisTimeout Milliseconds to wait
     * @return one of the interactive events
     */
    public InteractiveJobEvent waitForEvent(long millisTimeout) {
        // Events are consumed in arrival order; the matching payload must then be fetched with
        // firstIncomingProcedureCall or firstIncomingError.
        InteractiveJobEvent result = InteractiveJobEvent.TimeOut;
        mtxState.lock();
        try {
            // Check if the job is still there otherwise return the event Error, and save the issue
            if (!isConnected()) {
                incomingErrors.add("Connection lost");
                return InteractiveJobEvent.Error;
            }
            Date deadLine = new Date(System.currentTimeMillis() + millisTimeout);
            boolean stillwaiting = true;
            while ((interactiveJobEvents.isEmpty())) {
                if (stillwaiting) {
                    try {
                        // awaitUntil returns false once the deadline passes; the loop then checks
                        // the queue once more before returning TimeOut. An interrupt keeps waiting
                        // toward the same deadline.
                        stillwaiting = cvState.awaitUntil(deadLine);
                    } catch (InterruptedException ex) {
                        logger.trace("waitForEvent", ex);
                    }
                } else {
                    return result;
                }
            }

            result = interactiveJobEvents.get(0);
            interactiveJobEvents.remove(0);

        } finally {
            mtxState.unlock();
        }
        return result;
    }

    /**
     * Returns any first pending ProcedureCall message or null
     *
     * @return the first pending ProcedureCall, or null when there is no ProcedureCall available for
     *         interactive communication
     */
    public ProcedureCall firstIncomingProcedureCall() {
        ProcedureCall result = null;
        mtxState.lock();
        try {
            // Returns null when empty, for example if it is called without a matching
            // ProcedureCall event.
            if (incomingProcedureCalls.size() > 0) {
                result = incomingProcedureCalls.get(0);
                incomingProcedureCalls.remove(0);
            }
        } finally {
            mtxState.unlock();
        }
        return result;
    }

    /**
     * @return The first pending ProcedureCall error received from the job
     */
    public String firstIncomingError() {
        String result = null;
        mtxState.lock();
        try {
            if (incomingErrors.size() > 0) {
                result = incomingErrors.get(0);
                incomingErrors.remove(0);
            }
        } finally {
            mtxState.unlock();
        }
        return result;
    }

    /**
     * Send a ProcedureCall to the job and run it as soon as possible
     *
     * @param procedureCall The procedure call
     */
    public void inject(ProcedureCall procedureCall) {
        sendProcedureCall(procedureCall, true, true);
    }

    /**
     * Queues a ProcedureCall to be run on the job
     *
     * @param procedureCall The procedure call
     */
    public void queue(ProcedureCall procedureCall) {
        sendProcedureCall(procedureCall, true, false);
    }

    /**
     * Gets the ServiceProvider
     *
     * @return the ServiceProvider
     */
    ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    /**
     * Sets the ServiceProvider
     *
     * @param serviceProvider The ServiceProvider
     */
    void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * Gets the JobMessageHandler
     *
     * @return The JobMessageHandler
     */
    JobMessageHandler getJobMsgHandler() {
        return jobMsgHandler;
    }

    /**
     * Sets the JobMessageHandler
     *
     * @param jobMsgHandler The JobMessageHandler
     */
    void setJobMsgHandler(JobMessageHandler jobMsgHandler) {
        this.jobMsgHandler = jobMsgHandler;
    }

    /**
     * Gets the Session
     *
     * @return The Session
     */
    Session getSession() {
        return session;
    }

    /**
     * Sets the Session
     *
     * @param session The Session
     */
    void setSession(Session session) {
        this.session = session;
    }

    /**
     * Called when a ProcedureCall was received from the job
     *
     * @param identifier The identifier
     * @param arguments The arguments
     */
    private void onHandleProcedureCall(String identifier, List<ValueArray> arguments) {
        int argumentsNum = arguments.size();
        Identifier[] procedureArguments = new Identifier[argumentsNum];
        for (int i = 0; i < argumentsNum; i++) {
            ValueArray argument = arguments.get(i);
            // Throws IllegalArgumentException on any argument that is not a numeric or string
            // parameter.
            procedureArguments[i] = ProcedureArgumentConvertor.convertToIdentifier(argument);
        }

        onHandle(new ProcedureCall(identifier, procedureArguments));
    }

    private enum RequestType {
        DEFAULT(0), STOP_TASK(1), STOP_SOLVE(2);

        private final int id;

        RequestType(int i) {
            this.id = i;
        }
    }

    /**
     * Send a stop solve signal to the running job
     *
     */
    public void stopSolve() {
        logger.trace("Stopping solve for job {}", getSession());
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.methodId = RequestMethodId.STOP_EXECUTION;
        // Stop requests carry no ack reference, so no acknowledgement is tracked for them.
        clientRequest.type = RequestType.STOP_SOLVE.id;
        getServiceProvider().sendMessage(getSession(), clientRequest, false, true);
    }

    /**
     * Send a stop task signal to the running job
     *
     */
    public void stopTask() {
        logger.trace("Stopping session {}", getSession());
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.methodId = RequestMethodId.STOP_EXECUTION;
        clientRequest.type = RequestType.STOP_TASK.id;
        getServiceProvider().sendMessage(getSession(), clientRequest, false, true);
    }

    /**
     * @return True when the server is still up
     */
    boolean isConnected() {
        long dt = System.currentTimeMillis() - this.lastTimeConnected;
        // Past the interval, the remote check refreshes the timestamp only on success, so after a
        // failure every later call checks again.
        if (dt > this.maxLastTimeCheckConnectedMs) {
            if (this.serviceProvider.isConnected()) {
                this.lastTimeConnected = System.currentTimeMillis();
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Subscribes this JobInteractor at the JobMessageHandler and the ServiceProvider for messages on
     * the client queue of its Session
     */
    void registerForMessages() {
        getJobMsgHandler().subscribe(getSession().clientQueueID, this);
        getServiceProvider().subscribe(getSession().clientQueueID);
        // Subscribed locally before remotely, so no message arriving on the queue finds no
        // handler.
        subscribedForMessages = true;
    }

    /**
     * Ends communication for this JobInteractor
     */
    void unregisterForMessages() {
        // Guarded so that a second call, for example from scheduleFinish after an explicit
        // unregister, does nothing.
        if (subscribedForMessages) {
            subscribedForMessages = false;
            getServiceProvider().unsubscribe(getSession().clientQueueID);
            getJobMsgHandler().unsubscribe(getSession().clientQueueID);
        }
    }

    /**
     * Sends a new ProcedureCall
     *
     * @param procedureCall The new ProcedureCall
     */
    void sendProcedureCall(ProcedureCall procedureCall) {
        sendProcedureCall(procedureCall, true);
    }

    /**
     * Sends a new ProcedureCall
     *
     * @param procedureCall The new ProcedureCall
     * @param isLive True when job is running
     */
    void sendProcedureCall(ProcedureCall procedureCall, boolean isLive) {
        sendProcedureCall(procedureCall, isLive, false);
    }

    /**
     * Sends a new ProcedureCall
     *
     * @param procedureCall The new ProcedureCall
     * @param isLive True when job is running
     * @param priority True for priority procedure calls
     */
    void sendProcedureCall(ProcedureCall procedureCall, boolean isLive, boolean priority) {
        sendProcedureCall(procedureCall, isLive, priority, 0);
    }

    /**
     * Sends a new ProcedureCall
     *
     * @param procedureCall The new ProcedureCall
     * @param isLive True when job is running
     * @param priority True for priority procedure calls
     * @param timeoutMillis The timeout of the ProcedureCall
     */
    void sendProcedureCall(ProcedureCall procedureCall, boolean isLive, boolean priority, int timeoutMillis) {
        // Taken under mtxState; the id becomes the ack reference, and the call is kept until its ack
        // arrives.
        int procedureId;
        mtxState.lock();
        try {
            procedureId = ++newProcedureCallId;
            procedureCalls.put(procedureId, procedureCall);
        } finally {
            mtxState.unlock();
        }
        ClientRequest messBody = new ClientRequest();
        // A timeout of 0 is what the shorter overloads send.
        messBody.timeOut = timeoutMillis;
        messBody.ack.reference = procedureId;
        messBody.ack.ackQueue = getSession().clientQueueID;
        messBody.identifier = procedureCall.getProcedureName();
        messBody.methodId = RequestMethodId.RUN_PROCEDURE;
        messBody.arguments = new ArrayList<ValueArray>();
        messBody.arguments.addAll(this.convert(procedureCall.getProcedureArguments()));
        getServiceProvider().sendMessage(getSession(), messBody, isLive, priority);
    }

    private List<ValueArray> convert(List<Identifier> identifiers) {
        List<ValueArray> result = new ArrayList<ValueArray>(identifiers.size());
        for (Identifier identifier : identifiers) {
            result.add(ProcedureArgumentConvertor.convertToPROValueArray(identifier));
        }
        return result;
    }

    /**
     * Handles a received ACK for a sent ProcedureCall
     *
     * @param ackContent
     */
    void onProcedureAck(AckContent ackContent) {
        logger.debug("onProcedureAck: '{}'", ackContent.reference);
        ProcedureCall originalProcedureCall;
        mtxState.lock();
        try {
            originalProcedureCall = procedureCalls.remove(ackContent.reference);
        } finally {
            mtxState.unlock();
        }
        if (originalProcedureCall != null) {
            // A non-zero return value is turned into an Error event with the trimmed message from
            // the remote side.
            if (ackContent.returnValue != 0) {
                onError("while running procedure '" + originalProcedureCall.getProcedureName() + "':"
                    + ackContent.errorMessage.trim());
            }
        } else {
            logger.warn("ignoring ProcedureCall with reference '{}'", ackContent.reference);
        }
        // the procedure that gets started by running a job is always
        // numbered 1. It sends an ack at the end of its execution too.
        // we'd like to finish execution of this adapter instance at this point, if it
        // hasn't scheduled finish already
        if (ackContent.reference == 1) {
            logger.debug("Received ACK for main/first procedure, requesting scheduling of job finish");
            scheduleFinish();
        }

    }

    void scheduleFinish() {
        // Only the first request starts the delayed finish; later completion or ack signals are
        // ignored.
        if (!finishedScheduled) {
            finishedScheduled = true;
            // delay finishing job so the last ProcedureCall message can be
            // received
            logger.info("Scheduling job finish over {} ms", finishMessageGraceTimeMs);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The grace period lets messages still in flight arrive; an interrupt cuts
                        // it short but still finishes.
                        Thread.sleep(finishMessageGraceTimeMs);
                    } catch (InterruptedException ex) {
                        logger.error("onProcedureAck:scheduleFinish: ", ex);
                    }
                    // Unsubscribed before Finished is queued, so no ProcedureCall event can follow
                    // Finished.
                    unregisterForMessages();
                    onFinished();
                }
            }).start();
        } else {
            logger.debug("job finish was already scheduled");
        }
    }

    /**
     * ClientRequest identifier,methodId,type
     *
     * @param clientRequest
     */
    void onRunProcedure(ClientRequest clientRequest) {
        // Two reserved names are session control signals; any other name is delivered as a
        // ProcedureCall event.
        switch (clientRequest.identifier) {
            case SESSION_COMPLETED:
                // schedule job finish when receiving a session completed message
                logger.debug("Received call to '{}', request to schedule finish", SESSION_COMPLETED);
                scheduleFinish();
                break;
            case SESSION_ERROR:
                onError("general error during session");
                break;
            default:
                onHandleProcedureCall(clientRequest.identifier, clientRequest.arguments);
        }
    }

}
