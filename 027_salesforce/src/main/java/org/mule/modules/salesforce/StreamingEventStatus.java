package org.mule.modules.salesforce;

/**
 * How far a replayed streaming event got: stored when it arrives and again once the flow processed it.
 */
public enum StreamingEventStatus {
    RECEIVED,
    PROCESSED
}
