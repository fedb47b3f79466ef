/*
 * Immutable value holding four HTTP API host client settings, with a builder that collects them
 * and refuses to build until the required ones are given. Each required setter records its call as
 * a bit in set$0, and build() creates the value only when all three bits are present.
 * maxConnectionsPerDestination may stay at its empty default. toBuilder() seeds a builder from an
 * existing value with every bit already set, so one property can be changed and the value rebuilt.
 * equals accepts any HttpApiHostClient.Config and compares it through its accessors.
 */
package com.google.apphosting.runtime.http;

import java.util.OptionalInt;

final class AutoValue_HttpApiHostClient_Config extends HttpApiHostClient.Config {

  private final double extraTimeoutSeconds;

  private final OptionalInt maxConnectionsPerDestination;

  private final boolean ignoreContentLength;

  private final boolean treatClosedChannelAsCancellation;

  private AutoValue_HttpApiHostClient_Config(
      double extraTimeoutSeconds,
      OptionalInt maxConnectionsPerDestination,
      boolean ignoreContentLength,
      boolean treatClosedChannelAsCancellation) {
    this.extraTimeoutSeconds = extraTimeoutSeconds;
    this.maxConnectionsPerDestination = maxConnectionsPerDestination;
    this.ignoreContentLength = ignoreContentLength;
    this.treatClosedChannelAsCancellation = treatClosedChannelAsCancellation;
  }

  @Override
  double extraTimeoutSeconds() {
    return extraTimeoutSeconds;
  }

  @Override
  OptionalInt maxConnectionsPerDestination() {
    return maxConnectionsPerDestination;
  }

  @Override
  boolean ignoreContentLength() {
    return ignoreContentLength;
  }

  @Override
  boolean treatClosedChannelAsCancellation() {
    return treatClosedChannelAsCancellation;
  }

  @Override
  public String toString() {
    return "Config{"
        + "extraTimeoutSeconds=" + extraTimeoutSeconds + ", "
        + "maxConnectionsPerDestination=" + maxConnectionsPerDestination + ", "
        + "ignoreContentLength=" + ignoreContentLength + ", "
        + "treatClosedChannelAsCancellation=" + treatClosedChannelAsCancellation
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof HttpApiHostClient.Config) {
      HttpApiHostClient.Config that = (HttpApiHostClient.Config) o;
      // Doubles are compared by bit pattern, as Double.equals does, so two NaN timeouts count as
      // equal while 0.0 and -0.0 do not.
      return Double.doubleToLongBits(this.extraTimeoutSeconds) == Double.doubleToLongBits(that.extraTimeoutSeconds())
          && this.maxConnectionsPerDestination.equals(that.maxConnectionsPerDestination())
          && this.ignoreContentLength == that.ignoreContentLength()
          && this.treatClosedChannelAsCancellation == that.treatClosedChannelAsCancellation();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each property in declaration order, multiplies by 1000003 and then XORs
    // in that property's hash. The double is folded by XORing its high and low 32 bits, and
    // booleans use 1231 for true and 1237 for false, the same values Double.hashCode and
    // Boolean.hashCode give.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (int) ((Double.doubleToLongBits(this.extraTimeoutSeconds) >>> 32) ^ Double.doubleToLongBits(this.extraTimeoutSeconds));
    h$ *= 1000003;
    h$ ^= this.maxConnectionsPerDestination.hashCode();
    h$ *= 1000003;
    h$ ^= this.ignoreContentLength ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= this.treatClosedChannelAsCancellation ? 1231 : 1237;
    return h$;
  }

  @Override
  HttpApiHostClient.Config.Builder toBuilder() {
    return new AutoValue_HttpApiHostClient_Config.Builder(this);
  }

  static final class Builder extends HttpApiHostClient.Config.Builder {
    private double extraTimeoutSeconds;
    /**
     * Not tracked in set$0: if it is never set it stays empty, so build() never reports it
     * missing.
     */
    private OptionalInt maxConnectionsPerDestination = OptionalInt.empty();
    private boolean ignoreContentLength;
    private boolean treatClosedChannelAsCancellation;
    /**
     * Bit mask of required properties set so far: 1 is extraTimeoutSeconds, 2 is
     * ignoreContentLength and 4 is treatClosedChannelAsCancellation, so 7 means all three.
     */
    private byte set$0;
    Builder() {
    }
    private Builder(HttpApiHostClient.Config source) {
      this.extraTimeoutSeconds = source.extraTimeoutSeconds();
      this.maxConnectionsPerDestination = source.maxConnectionsPerDestination();
      this.ignoreContentLength = source.ignoreContentLength();
      this.treatClosedChannelAsCancellation = source.treatClosedChannelAsCancellation();
      // Every value is copied from a built Config, so all three required bits are marked and
      // build() succeeds with no further setter calls.
      set$0 = (byte) 7;
    }
    @Override
    HttpApiHostClient.Config.Builder setExtraTimeoutSeconds(double extraTimeoutSeconds) {
      this.extraTimeoutSeconds = extraTimeoutSeconds;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    HttpApiHostClient.Config.Builder setMaxConnectionsPerDestination(OptionalInt maxConnectionsPerDestination) {
      // Null is rejected because equals and hashCode call methods on this field; pass
      // OptionalInt.empty() to leave it unset.
      if (maxConnectionsPerDestination == null) {
        throw new NullPointerException("Null maxConnectionsPerDestination");
      }
      this.maxConnectionsPerDestination = maxConnectionsPerDestination;
      return this;
    }
    @Override
    HttpApiHostClient.Config.Builder setIgnoreContentLength(boolean ignoreContentLength) {
      this.ignoreContentLength = ignoreContentLength;
      set$0 |= (byte) 2;
      return this;
    }
    @Override
    HttpApiHostClient.Config.Builder setTreatClosedChannelAsCancellation(boolean treatClosedChannelAsCancellation) {
      this.treatClosedChannelAsCancellation = treatClosedChannelAsCancellation;
      set$0 |= (byte) 4;
      return this;
    }
    @Override
    HttpApiHostClient.Config build() {
      // Example: if only setIgnoreContentLength was called, set$0 is 2, so the message reads
      // "Missing required properties: extraTimeoutSeconds treatClosedChannelAsCancellation".
      if (set$0 != 7) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" extraTimeoutSeconds");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" ignoreContentLength");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" treatClosedChannelAsCancellation");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_HttpApiHostClient_Config(
          this.extraTimeoutSeconds,
          this.maxConnectionsPerDestination,
          this.ignoreContentLength,
          this.treatClosedChannelAsCancellation);
    }
  }

}
