package com.ixvovex.pro.api.constant;

/**
 * Allows batch jobs to communicate their current status to other components
 * inside PRO, for example alerting the user interface of the current state of
 * the session.
 */
public enum SessionState {
    /**
     * This state is not used by batch jobs
     */
    UNKNOWN(-1),

    /**
     * This state is not used by batch jobs
     */
    CREATED(0),

    /**
     * This state is not used by batch jobs
     */
    QUEUED(1),

    /**
     * This state is not used by batch jobs
     */
    INITIALIZING(2),

    /**
     * This state is not used by batch jobs
     */
    READY(3),

    /**
     * Batch job execution started
     */
    RUNNING(4),

    /**
     * This state is not used by batch jobs
     */
    CLOSING(5),

    /**
     * Batch job succesfully finished
     */
    FINISHED(6),

    /**
     * This state is not used by batch jobs
     */
    INTERRUPTED(7),

    /**
     * Batch job finished unsuccesfully
     */
    ERROR(8),

    /**
     * This state is not used by batch jobs
     */
    DELETED(9);

    private final int id;

    SessionState(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Relies on the ids being ordered: FINISHED (6), INTERRUPTED (7), ERROR (8) and DELETED (9)
     * all count as finished, while UNKNOWN (-1) and RUNNING (4) do not.
     */
    public boolean isFinished() {
        return id >= FINISHED.id;
    }

    /**
     * Maps a wire id back to a state; any id not listed, such as 42, yields UNKNOWN instead of
     * throwing.
     */
    public static SessionState from(final int id) {
        for (final SessionState st : SessionState.values()) {
            if (st.id == id) {
                return st;
            }
        }
        return UNKNOWN;
    }
}
