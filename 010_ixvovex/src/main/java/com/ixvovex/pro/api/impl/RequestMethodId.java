package com.ixvovex.pro.api.impl;

/**
 * Method ids are distinct bits (1, 2, 4, 8) and must match the values PRO sends and expects.
 */
final class RequestMethodId {

    /**
     * methodId sending data
     */
    public static final int SEND_DATA = 1;

    /**
     * methodId ordering PRO to run a procedure
     */
    public static final int RUN_PROCEDURE = 2;

    /**
     * methodId ordering PRO to confirm reception of a message send to PRO
     */
    public static final int SEND_ACK = 4;

    /**
     * methodId ordering PRO to stop execution of a running job
     */
    public static final int STOP_EXECUTION = 8;

    private RequestMethodId() {
        // restrict instantiation
    }
}
