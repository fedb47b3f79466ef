/*
 * Defines a pollable cancellation flag that callers check through isAborted or throwIfAborted, and
 * that can notify registered listeners. Both throwIfAborted overloads without a factory end in the
 * supplier form, which throws only while isAborted is true.
 */
package com.obnoto.windowsattclockagent;

import java.util.Objects;
import java.util.function.Supplier;

public interface AbortSignal {

  boolean isAborted();

  default void throwIfAborted() {
    throwIfAborted((String) null);
  }

  default void throwIfAborted(String message) throws AbortException {
    throwIfAborted(() -> new AbortException(message));
  }

  default <T extends Throwable> void throwIfAborted(Supplier<T> errorFactory) throws T {
    Objects.requireNonNull(errorFactory);
    if (isAborted()) {
      throw errorFactory.get();
    }
  }

  /**
   * Returns a Runnable; in ManualAbortSignal, running it unregisters the listener.
   */
  Runnable addAbortListener(Runnable listener);

  /** Thrown when operation is aborted */
  public static class AbortException extends RuntimeException {

    public AbortException() {}

    public AbortException(String message) {
      super(message);
    }
  }
}
