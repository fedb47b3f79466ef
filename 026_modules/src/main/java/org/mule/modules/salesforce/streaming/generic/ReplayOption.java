package org.mule.modules.salesforce.streaming.generic;

/**
 * Where a replay subscription starts: only new events, all events the org still keeps, or after a
 * given replay id.
 */
public enum ReplayOption {
    ONLY_NEW(-1L),
    ALL(-2L),
    FROM_REPLAY_ID(null);

    private final Long replayId;

    ReplayOption(Long replayId) {
        this.replayId = replayId;
    }

    /**
     * @param replayId the id given with {@link #FROM_REPLAY_ID}
     * @return the replay id that the subscription sends
     */
    public Long replayIdFor(String replayId) {
        if (this.replayId != null) {
            return this.replayId;
        }
        if (replayId == null) {
            throw new IllegalArgumentException("A replay id is needed to replay from a replay id");
        }
        return Long.valueOf(replayId.trim());
    }
}
