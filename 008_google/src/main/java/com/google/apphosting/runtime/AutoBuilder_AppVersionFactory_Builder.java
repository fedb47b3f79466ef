/*
 * Gathers the constructor arguments for AppVersionFactory through chained setters and checks in
 * build() that each required one was supplied. The three required reference properties are
 * rejected when null in their setters, so a null field can only mean the setter was never called.
 * Each of the four boolean flags sets its own bit in setBits, because a field's default false
 * cannot be told apart from an explicit false. fixedApplicationPath is optional and reaches the
 * constructor as null if never set.
 */
package com.google.apphosting.runtime;

import java.io.File;

/** Auto-value builder for {@code AppVersionFactory}. */
class AutoBuilder_AppVersionFactory_Builder extends AppVersionFactory.Builder {
  private NullSandboxPlugin sandboxPlugin;
  private File sharedDirectory;
  private String runtimeVersion;
  private boolean defaultToNativeUrlStreamHandler;
  private boolean forceUrlfetchUrlStreamHandler;
  private boolean ignoreDaemonThreads;
  private boolean useEnvVarsFromAppInfo;
  private String fixedApplicationPath;
  /**
   * Values 1, 2, 4 and 8 mark defaultToNativeUrlStreamHandler, forceUrlfetchUrlStreamHandler,
   * ignoreDaemonThreads and useEnvVarsFromAppInfo; all four set gives 0x0F.
   */
  private byte setBits;

  @Override
  public AppVersionFactory.Builder setSandboxPlugin(NullSandboxPlugin sandboxPlugin) {
    if (sandboxPlugin == null) {
      throw new NullPointerException("Null sandboxPlugin");
    }
    this.sandboxPlugin = sandboxPlugin;
    return this;
  }

  @Override
  public AppVersionFactory.Builder setSharedDirectory(File sharedDirectory) {
    if (sharedDirectory == null) {
      throw new NullPointerException("Null sharedDirectory");
    }
    this.sharedDirectory = sharedDirectory;
    return this;
  }

  @Override
  public AppVersionFactory.Builder setRuntimeVersion(String runtimeVersion) {
    if (runtimeVersion == null) {
      throw new NullPointerException("Null runtimeVersion");
    }
    this.runtimeVersion = runtimeVersion;
    return this;
  }

  @Override
  public AppVersionFactory.Builder setDefaultToNativeUrlStreamHandler(
      boolean defaultToNativeUrlStreamHandler) {
    this.defaultToNativeUrlStreamHandler = defaultToNativeUrlStreamHandler;
    // The compound assignment narrows the long back to byte; 1 is the same bit as the 1 << 0 test
    // in build().
    setBits |= 1L;
    return this;
  }

  @Override
  public AppVersionFactory.Builder setForceUrlfetchUrlStreamHandler(
      boolean forceUrlfetchUrlStreamHandler) {
    this.forceUrlfetchUrlStreamHandler = forceUrlfetchUrlStreamHandler;
    setBits |= 2L;
    return this;
  }

  @Override
  public AppVersionFactory.Builder setIgnoreDaemonThreads(boolean ignoreDaemonThreads) {
    this.ignoreDaemonThreads = ignoreDaemonThreads;
    setBits |= 4L;
    return this;
  }

  @Override
  public AppVersionFactory.Builder setUseEnvVarsFromAppInfo(boolean useEnvVarsFromAppInfo) {
    this.useEnvVarsFromAppInfo = useEnvVarsFromAppInfo;
    setBits |= 8L;
    return this;
  }

  @Override
  public AppVersionFactory.Builder setFixedApplicationPath(String fixedApplicationPath) {
    // There is no null check because build() does not require this property.
    this.fixedApplicationPath = fixedApplicationPath;
    return this;
  }

  @Override
  public AppVersionFactory build() {
    // For example, setting everything except ignoreDaemonThreads leaves setBits at 0x0B, so this
    // fails and the message reads "Missing required properties: ignoreDaemonThreads".
    if (setBits != 0x0F
        || sandboxPlugin == null
        || sharedDirectory == null
        || runtimeVersion == null) {
      StringBuilder missing = new StringBuilder();
      // Checks run in constructor-argument order, so missing names are listed in that order.
      if (sandboxPlugin == null) {
        missing.append(" sandboxPlugin");
      }
      if (sharedDirectory == null) {
        missing.append(" sharedDirectory");
      }
      if (runtimeVersion == null) {
        missing.append(" runtimeVersion");
      }
      if ((setBits & (1 << 0)) == 0) {
        missing.append(" defaultToNativeUrlStreamHandler");
      }
      if ((setBits & (1 << 1)) == 0) {
        missing.append(" forceUrlfetchUrlStreamHandler");
      }
      if ((setBits & (1 << 2)) == 0) {
        missing.append(" ignoreDaemonThreads");
      }
      if ((setBits & (1 << 3)) == 0) {
        missing.append(" useEnvVarsFromAppInfo");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
    return new AppVersionFactory(
        sandboxPlugin,
        sharedDirectory,
        runtimeVersion,
        defaultToNativeUrlStreamHandler,
        forceUrlfetchUrlStreamHandler,
        ignoreDaemonThreads,
        useEnvVarsFromAppInfo,
        fixedApplicationPath);
  }
}
