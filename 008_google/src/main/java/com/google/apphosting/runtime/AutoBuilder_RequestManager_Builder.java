/*
 * Gathers the settings for a RequestManager and passes them to its constructor in build(). The
 * eight primitive properties (the two deadline delays, cyclesPerSecond, maxOutstandingApiRpcs and
 * four flags) each record a bit in propertiesSet, since a primitive has no null to mark "unset".
 * apiProxyImpl and environment are tracked by being non-null. runtimeLogSink starts as
 * Optional.empty(), so it is the only property build() doesn't demand, and getters throw
 * IllegalStateException for a property not yet set.
 */
package com.google.apphosting.runtime;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

class AutoBuilder_RequestManager_Builder extends RequestManager.Builder {
  private long softDeadlineDelay;
  private long hardDeadlineDelay;
  private boolean disableDeadlineTimers;
  /**
   * The empty default makes the sink optional; the setter still refuses a null Optional, so this
   * field never holds null.
   */
  private Optional<RuntimeLogSink> runtimeLogSink = Optional.empty();
  private ApiProxyImpl apiProxyImpl;
  private int maxOutstandingApiRpcs;
  private boolean threadStopTerminatesClone;
  private boolean interruptFirstOnSoftDeadline;
  private long cyclesPerSecond;
  private boolean waitForDaemonRequestThreads;
  private ImmutableMap<String, String> environment;
  /**
   * Bits 1 through 128 cover the eight primitive properties in setter order, exactly filling a
   * byte.
   */
  private byte propertiesSet;

  @Override
  public RequestManager.Builder setSoftDeadlineDelay(long softDeadlineDelay) {
    // No range check: zero or a negative delay is stored as given.
    this.softDeadlineDelay = softDeadlineDelay;
    propertiesSet |= 1;
    return this;
  }

  @Override
  public long softDeadlineDelay() {
    if ((propertiesSet & 1) == 0) {
      throw new IllegalStateException("Property \"softDeadlineDelay\" has not been set");
    }
    return softDeadlineDelay;
  }

  @Override
  public RequestManager.Builder setHardDeadlineDelay(long hardDeadlineDelay) {
    this.hardDeadlineDelay = hardDeadlineDelay;
    propertiesSet |= 2;
    return this;
  }

  @Override
  public long hardDeadlineDelay() {
    if ((propertiesSet & 2) == 0) {
      throw new IllegalStateException("Property \"hardDeadlineDelay\" has not been set");
    }
    return hardDeadlineDelay;
  }

  @Override
  public RequestManager.Builder setDisableDeadlineTimers(boolean disableDeadlineTimers) {
    this.disableDeadlineTimers = disableDeadlineTimers;
    propertiesSet |= 4;
    return this;
  }

  @Override
  public boolean disableDeadlineTimers() {
    if ((propertiesSet & 4) == 0) {
      throw new IllegalStateException("Property \"disableDeadlineTimers\" has not been set");
    }
    return disableDeadlineTimers;
  }

  @Override
  public RequestManager.Builder setRuntimeLogSink(Optional<RuntimeLogSink> runtimeLogSink) {
    if (runtimeLogSink == null) {
      throw new NullPointerException("Null runtimeLogSink");
    }
    this.runtimeLogSink = runtimeLogSink;
    return this;
  }

  @Override
  public RequestManager.Builder setApiProxyImpl(ApiProxyImpl apiProxyImpl) {
    if (apiProxyImpl == null) {
      throw new NullPointerException("Null apiProxyImpl");
    }
    this.apiProxyImpl = apiProxyImpl;
    return this;
  }

  @Override
  public RequestManager.Builder setMaxOutstandingApiRpcs(int maxOutstandingApiRpcs) {
    this.maxOutstandingApiRpcs = maxOutstandingApiRpcs;
    propertiesSet |= 8;
    return this;
  }

  @Override
  public int maxOutstandingApiRpcs() {
    if ((propertiesSet & 8) == 0) {
      throw new IllegalStateException("Property \"maxOutstandingApiRpcs\" has not been set");
    }
    return maxOutstandingApiRpcs;
  }

  @Override
  public RequestManager.Builder setThreadStopTerminatesClone(boolean threadStopTerminatesClone) {
    this.threadStopTerminatesClone = threadStopTerminatesClone;
    propertiesSet |= 16;
    return this;
  }

  @Override
  public boolean threadStopTerminatesClone() {
    if ((propertiesSet & 16) == 0) {
      throw new IllegalStateException("Property \"threadStopTerminatesClone\" has not been set");
    }
    return threadStopTerminatesClone;
  }

  @Override
  public RequestManager.Builder setInterruptFirstOnSoftDeadline(boolean interruptFirstOnSoftDeadline) {
    this.interruptFirstOnSoftDeadline = interruptFirstOnSoftDeadline;
    propertiesSet |= 32;
    return this;
  }

  @Override
  public boolean interruptFirstOnSoftDeadline() {
    if ((propertiesSet & 32) == 0) {
      throw new IllegalStateException("Property \"interruptFirstOnSoftDeadline\" has not been set");
    }
    return interruptFirstOnSoftDeadline;
  }

  @Override
  public RequestManager.Builder setCyclesPerSecond(long cyclesPerSecond) {
    this.cyclesPerSecond = cyclesPerSecond;
    propertiesSet |= 64;
    return this;
  }

  @Override
  public long cyclesPerSecond() {
    if ((propertiesSet & 64) == 0) {
      throw new IllegalStateException("Property \"cyclesPerSecond\" has not been set");
    }
    return cyclesPerSecond;
  }

  @Override
  public RequestManager.Builder setWaitForDaemonRequestThreads(boolean waitForDaemonRequestThreads) {
    this.waitForDaemonRequestThreads = waitForDaemonRequestThreads;
    // Compound |= narrows the int result back to byte, so bit 128 lands in the sign bit and makes
    // propertiesSet negative.
    propertiesSet |= 128;
    return this;
  }

  @Override
  public boolean waitForDaemonRequestThreads() {
    if ((propertiesSet & 128) == 0) {
      throw new IllegalStateException("Property \"waitForDaemonRequestThreads\" has not been set");
    }
    return waitForDaemonRequestThreads;
  }

  @Override
  public RequestManager.Builder setEnvironment(Map<String, String> environment) {
    // ImmutableMap.copyOf takes a snapshot, so later changes to the caller's map don't reach the
    // builder; it throws NullPointerException for a null map or any null key or value.
    this.environment = ImmutableMap.copyOf(environment);
    return this;
  }

  @Override
  public RequestManager build() {
    // All eight bits set makes the byte -1.
    if (this.propertiesSet != -1 || this.apiProxyImpl == null || this.environment == null) {
      // Every property is tested so that one exception lists them all; e.g. with only environment
      // unset the message is "Missing required properties: environment".
      StringBuilder missing = new StringBuilder();
      if ((propertiesSet & 1) == 0) {
        missing.append(" softDeadlineDelay");
      }
      if ((propertiesSet & 2) == 0) {
        missing.append(" hardDeadlineDelay");
      }
      if ((propertiesSet & 4) == 0) {
        missing.append(" disableDeadlineTimers");
      }
      if (apiProxyImpl == null) { missing.append(" apiProxyImpl");}
      if ((propertiesSet & 8) == 0) {
        missing.append(" maxOutstandingApiRpcs");
      }
      if ((propertiesSet & 16) == 0) {
        missing.append(" threadStopTerminatesClone");
      }
      if ((propertiesSet & 32) == 0) {
        missing.append(" interruptFirstOnSoftDeadline");
      }
      if ((propertiesSet & 64) == 0) {
        missing.append(" cyclesPerSecond");
      }
      if ((propertiesSet & 128) == 0) {
        missing.append(" waitForDaemonRequestThreads");
      }
      if (environment == null) { missing.append(" environment");}
      throw new IllegalStateException("Missing required properties:" + missing);
    }
    // runtimeLogSink is passed even when never set, as the empty Optional it started with.
    return new RequestManager(
        this.softDeadlineDelay,
        this.hardDeadlineDelay,
        this.disableDeadlineTimers,
        this.runtimeLogSink,
        this.apiProxyImpl,
        this.maxOutstandingApiRpcs,
        this.threadStopTerminatesClone,
        this.interruptFirstOnSoftDeadline,
        this.cyclesPerSecond,
        this.waitForDaemonRequestThreads,
        this.environment);
  }
}
