package com.telbetix.kokos.sdk.trace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A timed section of a call, logged at debug level when it ends (by endSpan or on close).
 */
public class TelbetixSpan implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelbetixSpan.class);

    private String name;
    private long start;
    private boolean open;

    public void startSpan(String name) {
        this.name = name;
        this.start = System.nanoTime();
        this.open = true;
    }

    public void endSpan() {
        if (open) {
            open = false;
            LOGGER.debug("{}: {} ms", name, (System.nanoTime() - start) / 1_000_000);
        }
    }

    @Override
    public void close() {
        endSpan();
    }
}
