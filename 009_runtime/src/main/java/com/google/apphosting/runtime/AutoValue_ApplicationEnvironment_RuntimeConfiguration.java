/*
 * Holds two boolean runtime settings in an immutable value, with a builder that refuses to build
 * until both have been set. Values reach the builder's fields either through its setters or copied
 * from an existing instance by toBuilder(), and build() passes them into a new instance. Equality
 * and hashing use only the two flags, compared against any RuntimeConfiguration through its
 * getters.
 */
package com.google.apphosting.runtime;

final class AutoValue_ApplicationEnvironment_RuntimeConfiguration extends ApplicationEnvironment.RuntimeConfiguration {

  private final boolean cloudSqlJdbcConnectivityEnabled;
  private final boolean useGoogleConnectorJ;

  private AutoValue_ApplicationEnvironment_RuntimeConfiguration(
      boolean cloudSqlJdbcConnectivityEnabled,
      boolean useGoogleConnectorJ) {
    this.cloudSqlJdbcConnectivityEnabled = cloudSqlJdbcConnectivityEnabled;
    this.useGoogleConnectorJ = useGoogleConnectorJ;
  }

  @Override
  public boolean getCloudSqlJdbcConnectivityEnabled() {
    return cloudSqlJdbcConnectivityEnabled;
  }

  @Override
  public boolean getUseGoogleConnectorJ() {
    return useGoogleConnectorJ;
  }

  @Override
  public String toString() {
    return "RuntimeConfiguration{"
        + "cloudSqlJdbcConnectivityEnabled=" + cloudSqlJdbcConnectivityEnabled + ", "
        + "useGoogleConnectorJ=" + useGoogleConnectorJ
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Comparison goes through the getters, so any RuntimeConfiguration with the same two flags
    // counts as equal, not just instances of this class.
    if (o instanceof ApplicationEnvironment.RuntimeConfiguration) {
      ApplicationEnvironment.RuntimeConfiguration that = (ApplicationEnvironment.RuntimeConfiguration) o;
      return this.cloudSqlJdbcConnectivityEnabled == that.getCloudSqlJdbcConnectivityEnabled()
          && this.useGoogleConnectorJ == that.getUseGoogleConnectorJ();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and then XORs 1231 for true or 1237 for false; because the
    // steps run in field order, swapping the two flag values changes the hash.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= cloudSqlJdbcConnectivityEnabled ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= useGoogleConnectorJ ? 1231 : 1237;
    return h$;
  }

  @Override
  public ApplicationEnvironment.RuntimeConfiguration.Builder toBuilder() {
    return new Builder(this);
  }

  static final class Builder extends ApplicationEnvironment.RuntimeConfiguration.Builder {
    private boolean cloudSqlJdbcConnectivityEnabled;
    private boolean useGoogleConnectorJ;
    /**
     * Bit 1 records that cloudSqlJdbcConnectivityEnabled was set and bit 2 records
     * useGoogleConnectorJ, so the value 3 means both are present.
     */
    private byte set$0;
    Builder() {
    }
    private Builder(ApplicationEnvironment.RuntimeConfiguration source) {
      this.cloudSqlJdbcConnectivityEnabled = source.getCloudSqlJdbcConnectivityEnabled();
      this.useGoogleConnectorJ = source.getUseGoogleConnectorJ();
      // Copying from an existing instance marks both properties as set, so build() succeeds
      // without any further setter calls.
      this.set$0 = (byte) 3;
    }
    @Override
    public ApplicationEnvironment.RuntimeConfiguration.Builder setCloudSqlJdbcConnectivityEnabled(
        boolean cloudSqlJdbcConnectivityEnabled) {
      this.cloudSqlJdbcConnectivityEnabled = cloudSqlJdbcConnectivityEnabled;
      this.set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ApplicationEnvironment.RuntimeConfiguration.Builder setUseGoogleConnectorJ(
        boolean useGoogleConnectorJ) {
      this.useGoogleConnectorJ = useGoogleConnectorJ;
      this.set$0 |= (byte) 2;
      return this;
    }
    @Override
    public ApplicationEnvironment.RuntimeConfiguration build() {
      // For example, calling only setUseGoogleConnectorJ leaves set$0 at 2, so bit 1 is clear and
      // the exception message is "Missing required properties: cloudSqlJdbcConnectivityEnabled".
      if (this.set$0 != 3) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" cloudSqlJdbcConnectivityEnabled");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" useGoogleConnectorJ");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The flags are primitives passed by value, so setter calls made on this builder after
      // build() do not change the returned instance.
      return new AutoValue_ApplicationEnvironment_RuntimeConfiguration(
          this.cloudSqlJdbcConnectivityEnabled,
          this.useGoogleConnectorJ);
    }
  }

}
