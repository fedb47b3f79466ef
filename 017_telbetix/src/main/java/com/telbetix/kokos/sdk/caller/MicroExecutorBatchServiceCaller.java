package com.telbetix.kokos.sdk.caller;

/**
 * Posts a fun to another micro executor to be run as a batch job; the executor answers with a
 * feedback at once instead of the fun's data.
 */
public class MicroExecutorBatchServiceCaller extends MicroExecutorServiceCaller {

    private static final String EXECUTE_FUN_BATCH_V2 = "/api/v2/executeFunBatch";

    public MicroExecutorBatchServiceCaller() {
        path = EXECUTE_FUN_BATCH_V2;
    }
}
