package com.telbetix.kokos.sdk.util.batch;

import com.telbetix.kokos.sdk.model.ExecutionContext;

/**
 * Helpers for funs that run inside a batch job.
 */
public class BatchUtils {

    private BatchUtils() {
    }

    /** A context is a batch one when its batch context names a batch job. */
    public static boolean isBatch(ExecutionContext context) {
        return context.getBatchContext() != null
                && context.getBatchContext().getBatchJobId() != null
                && !context.getBatchContext().getBatchJobId().isBlank();
    }
}
