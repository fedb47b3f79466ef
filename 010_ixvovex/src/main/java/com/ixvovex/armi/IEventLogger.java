package com.ixvovex.armi;

/**
 * Receives one event per call of a logged object.
 */
public interface IEventLogger {

    ILogEvent startEvent(String methodName);
}
