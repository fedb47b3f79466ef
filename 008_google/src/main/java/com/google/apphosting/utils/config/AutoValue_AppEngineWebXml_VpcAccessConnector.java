/*
 * Immutable value for a VPC access connector, made of a required name and an optional egress
 * setting; it is built only through the nested Builder, which checks the name before calling the
 * private constructor.
 */
package com.google.apphosting.utils.config;

import java.util.Optional;

final class AutoValue_AppEngineWebXml_VpcAccessConnector extends AppEngineWebXml.VpcAccessConnector {

  private final String name;
  private final Optional<String> egressSetting;

  /**
   * The constructor is private and does no checks, because the Builder has already made sure name
   * is set and egressSetting is never null.
   */
  private AutoValue_AppEngineWebXml_VpcAccessConnector(
      String name,
      Optional<String> egressSetting) {
    this.name = name;
    this.egressSetting = egressSetting;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Optional<String> getEgressSetting() {
    return egressSetting;
  }

  @Override
  public String toString() {
    return "VpcAccessConnector{"
        + "name=" + name + ", "
        + "egressSetting=" + egressSetting
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AppEngineWebXml.VpcAccessConnector) {
      AppEngineWebXml.VpcAccessConnector that = (AppEngineWebXml.VpcAccessConnector) o;
      // egressSetting is an Optional compared with equals, so an empty setting matches only
      // another empty one.
      return this.name.equals(that.getName())
          && this.egressSetting.equals(that.getEgressSetting());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= name.hashCode();
    h$ *= 1000003;
    h$ ^= egressSetting.hashCode();
    return h$;
  }

  static final class Builder extends AppEngineWebXml.VpcAccessConnector.Builder {
    private String name;
    /**
     * The default is empty, so an egress setting that was never set builds as Optional.empty().
     */
    private Optional<String> egressSetting = Optional.empty();
    @Override
    public AppEngineWebXml.VpcAccessConnector.Builder setName(String name) {
      if (name == null) {
        throw new NullPointerException("Null name");
      }
      this.name = name;
      return this;
    }
    @Override
    public AppEngineWebXml.VpcAccessConnector.Builder setEgressSetting(String egressSetting) {
      // Optional.of throws NullPointerException on null, so passing null cannot clear a setting
      // that was already made.
      this.egressSetting = Optional.of(egressSetting);
      return this;
    }
    @Override
    public AppEngineWebXml.VpcAccessConnector build() {
      // Only name is required; building without calling setName fails with "Missing required
      // properties: name".
      if (this.name == null) {
        String missing = " name";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_AppEngineWebXml_VpcAccessConnector(
          this.name,
          this.egressSetting);
    }
  }

}
