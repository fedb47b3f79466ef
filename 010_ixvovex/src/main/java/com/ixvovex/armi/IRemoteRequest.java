package com.ixvovex.armi;

/**
 * One invocation of a remote method: the arguments go into the packet inserter, then execute sends
 * it and, for a two-way call, waits for the reply; execute_async sends it without waiting.
 */
public interface IRemoteRequest {

    IPacketInserter getPacketInserter();

    void execute() throws TimeOutException, UserException;

    void execute_async() throws TimeOutException;
}
