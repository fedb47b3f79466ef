/*
 * Collects the settings for an ApiProxyImpl through chained setters and passes them to its
 * constructor in build(). Five primitive properties are tracked in the setBits bitmask, one bit
 * each, because a primitive field cannot show whether it was ever assigned. maxLogFlushTime is
 * tracked by being non-null instead. Getters for tracked properties throw IllegalStateException
 * until their setter has run, and build() refuses to construct until all five bits and
 * maxLogFlushTime are present. The reference properties apiHost, deadlineOracle,
 * externalDatacenterName and coordinator may stay null.
 */
package com.google.apphosting.runtime;

import com.google.apphosting.runtime.anyrpc.APIHostClientInterface;

import java.time.Duration;

import javax.annotation.Nullable;

/** Auto-value builder for {@code ApiProxyImpl}. */
class AutoBuilder_ApiProxyImpl_Builder extends ApiProxyImpl.Builder {
  private APIHostClientInterface apiHost;
  private ApiDeadlineOracle deadlineOracle;
  private String externalDatacenterName;
  private long byteCountBeforeFlushing;
  private int maxLogLineSize;
  private Duration maxLogFlushTime;
  private BackgroundRequestCoordinator coordinator;
  private boolean cloudSqlJdbcConnectivityEnabled;
  private boolean disableApiCallLogging;
  private boolean logToLogservice;
  /**
   * Bit 0 is byteCountBeforeFlushing, bit 1 maxLogLineSize, bit 2 cloudSqlJdbcConnectivityEnabled,
   * bit 3 disableApiCallLogging and bit 4 logToLogservice; a bit is set once its setter runs, even
   * with zero or false.
   */
  private byte setBits;

  @Override
  public ApiProxyImpl.Builder setApiHost(APIHostClientInterface apiHost) {
    this.apiHost = apiHost;
    return this;
  }

  @Override
  public ApiProxyImpl.Builder setDeadlineOracle(ApiDeadlineOracle deadlineOracle) {
    this.deadlineOracle = deadlineOracle;
    return this;
  }

  @Override
  public @Nullable ApiDeadlineOracle deadlineOracle() {
    return deadlineOracle;
  }

  @Override
  public ApiProxyImpl.Builder setExternalDatacenterName(String externalDatacenterName) {
    this.externalDatacenterName = externalDatacenterName;
    return this;
  }

  @Override
  public @Nullable String externalDatacenterName() {
    return externalDatacenterName;
  }

  @Override
  public ApiProxyImpl.Builder setByteCountBeforeFlushing(long byteCountBeforeFlushing) {
    this.byteCountBeforeFlushing = byteCountBeforeFlushing;
    setBits |= (1 << 0);
    return this;
  }

  @Override
  public long byteCountBeforeFlushing() {
    // Tests the bit rather than the value, so an explicitly set 0 is returned while a never-set
    // field throws.
    if ((setBits & (1 << 0)) == 0) {
      throw new IllegalStateException("Property \"byteCountBeforeFlushing\" has not been set");
    }
    return byteCountBeforeFlushing;
  }

  @Override
  public ApiProxyImpl.Builder setMaxLogLineSize(int maxLogLineSize) {
    this.maxLogLineSize = maxLogLineSize;
    setBits |= (1 << 1);
    return this;
  }

  @Override
  public ApiProxyImpl.Builder setMaxLogFlushTime(Duration maxLogFlushTime) {
    // Rejects null here because both the getter and build() treat a null field as "not set".
    if (maxLogFlushTime == null) {
      throw new NullPointerException("Null maxLogFlushTime");
    }
    this.maxLogFlushTime = maxLogFlushTime;
    return this;
  }

  @Override
  public Duration maxLogFlushTime() {
    if (this.maxLogFlushTime == null) {
      throw new IllegalStateException("Property \"maxLogFlushTime\" has not been set");
    }
    return maxLogFlushTime;
  }

  @Override
  public ApiProxyImpl.Builder setCoordinator(BackgroundRequestCoordinator coordinator) {
    this.coordinator = coordinator;
    return this;
  }

  @Override
  public @Nullable BackgroundRequestCoordinator coordinator() {
    return coordinator;
  }

  @Override
  public ApiProxyImpl.Builder setCloudSqlJdbcConnectivityEnabled(
      boolean cloudSqlJdbcConnectivityEnabled) {
    this.cloudSqlJdbcConnectivityEnabled = cloudSqlJdbcConnectivityEnabled;
    setBits |= (1 << 2);
    return this;
  }

  @Override
  public boolean cloudSqlJdbcConnectivityEnabled() {
    if ((setBits & (1 << 2)) == 0) {
      throw new IllegalStateException(
          "Property \"cloudSqlJdbcConnectivityEnabled\" has not been set");
    }
    return cloudSqlJdbcConnectivityEnabled;
  }

  @Override
  public ApiProxyImpl.Builder setDisableApiCallLogging(boolean disableApiCallLogging) {
    this.disableApiCallLogging = disableApiCallLogging;
    setBits |= (1 << 3);
    return this;
  }

  @Override
  public boolean disableApiCallLogging() {
    if ((setBits & (1 << 3)) == 0) {
      throw new IllegalStateException("Property \"disableApiCallLogging\" has not been set");
    }
    return disableApiCallLogging;
  }

  @Override
  public ApiProxyImpl.Builder setLogToLogservice(boolean logToLogservice) {
    this.logToLogservice = logToLogservice;
    setBits |= (1 << 4);
    return this;
  }

  @Override
  public ApiProxyImpl build() {
    // 0x1F is binary 11111, meaning bits 0 to 4 are all set; if only logToLogservice was skipped,
    // setBits is 0x0F and the exception message ends with " logToLogservice".
    if (setBits != 0x1F || maxLogFlushTime == null) {
      // Each missing name is appended with a leading space, so every absent property is reported
      // in one message rather than only the first.
      StringBuilder missing = new StringBuilder();
      if ((setBits & (1 << 0)) == 0) {
        missing.append(" byteCountBeforeFlushing");
      }
      if ((setBits & (1 << 1)) == 0) {
        missing.append(" maxLogLineSize");
      }
      if (maxLogFlushTime == null) {
        missing.append(" maxLogFlushTime");
      }
      if ((setBits & (1 << 2)) == 0) {
        missing.append(" cloudSqlJdbcConnectivityEnabled");
      }
      if ((setBits & (1 << 3)) == 0) {
        missing.append(" disableApiCallLogging");
      }
      if ((setBits & (1 << 4)) == 0) {
        missing.append(" logToLogservice");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
    // Arguments follow the constructor's parameter order, and nullable references are passed on
    // unchanged.
    return new ApiProxyImpl(
        apiHost,
        deadlineOracle,
        externalDatacenterName,
        byteCountBeforeFlushing,
        maxLogLineSize,
        maxLogFlushTime,
        coordinator,
        cloudSqlJdbcConnectivityEnabled,
        disableApiCallLogging,
        logToLogservice);
  }
}
