package com.telbetix.kokos.sdk.caller;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a task on a virtual thread and waits for it at most timeout milliseconds.
 */
public class TimedExecutor {

    private TimedExecutor() {
    }

    /**
     * Returns when the task ends; a RuntimeException or Error of the task is thrown again here. On
     * timeout the task is interrupted and TimeoutException is thrown.
     */
    public static void execute(Runnable task, int timeout) throws TimeoutException, InterruptedException {
        ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
        try {
            Future<?> future = executor.submit(task);
            try {
                future.get(timeout, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                future.cancel(true);
                throw new TimeoutException("Fun execution exceeded " + timeout + " ms");
            } catch (ExecutionException e) {
                if (e.getCause() instanceof RuntimeException re) throw re;
                if (e.getCause() instanceof Error err) throw err;
                throw new RuntimeException(e.getCause());
            }
        } finally {
            executor.shutdownNow();
        }
    }
}
