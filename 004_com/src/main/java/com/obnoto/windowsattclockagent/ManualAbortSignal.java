/*
 * Provides an AbortSignal tripped by calling abort, which sets the flag under the object lock and
 * then runs every registered listener on the calling thread.
 */
package com.obnoto.windowsattclockagent;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManualAbortSignal implements AbortSignal {

  private final static Logger LOGGER = LoggerFactory.getLogger(ManualAbortSignal.class);

  private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
  private boolean aborted = false;

  public synchronized void abort() {
    this.aborted = true;

    // A listener that throws is logged and skipped, so the remaining listeners still run.
    for (Runnable listener : this.listeners) {
      try {
        listener.run();
      }
      catch (Exception ex) {
        LOGGER.error("Failed to notify abort listener", ex);
      }
    }
  }

  @Override
  public Runnable addAbortListener(Runnable listener) {
    Objects.requireNonNull(listener);

    // Duplicates, judged by equals, are rejected; the returned Runnable removes this listener
    // again.
    if (this.listeners.contains(listener)) {
      throw new IllegalArgumentException("Listener already registered");
    }
    this.listeners.add(listener);

    return () -> {
      this.listeners.remove(listener);
    };
  }

  @Override
  public synchronized boolean isAborted() {
    return this.aborted;
  }
}
