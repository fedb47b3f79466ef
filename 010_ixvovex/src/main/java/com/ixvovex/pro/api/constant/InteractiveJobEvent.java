package com.ixvovex.pro.api.constant;

/**
 * Allows receiving messages from or to a job during its execution by using the
 * {@link Job#waitForEvent(long) Job.waitForEvent} method of the {@link Job Job} class. The role these
 * interactive messages play is called an <em>interactor</em>.
 */
public enum InteractiveJobEvent {
    TimeOut, //!< Returned when the timeout on the
    // {@link Job#waitForEvent(long) Job.waitForEvent} message is reached
    Error, //!< See {@link Job#firstIncomingError()}
    /**
     * Each ProcedureCall event has a matching entry fetched with firstIncomingProcedureCall.
     */
    ProcedureCall, //!< See {@link Job#firstIncomingProcedureCall()}
    /**
     * Queued once the finish grace time has passed, after the interactor has stopped listening for
     * messages.
     */
    Finished, //!< Received immediately after notified procedure calls have finished (possibly on error)
}
