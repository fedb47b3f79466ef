/*
 * Collects the settings for a JavaRuntime one setter call at a time and passes them all to its
 * constructor in build(). Object-valued properties are tracked by being non-null: their setters
 * reject null with NullPointerException, so a null field always means "not yet set". Primitive
 * booleans have no null to signal that, so each boolean setter also ORs its own bit into
 * propertiesSet. Getters check that bit or the null before returning and throw
 * IllegalStateException for a property never set. Setters may be called in any order and
 * repeatedly, with the last value kept, and build() demands every property except
 * fixedApplicationPath, reporting all missing names at once.
 */
package com.google.apphosting.runtime;

import com.google.apphosting.runtime.anyrpc.AnyRpcPlugin;

import java.io.File;
import java.nio.file.Path;

import javax.annotation.Nullable;

/**
 * Overrides the abstract JavaRuntime.Builder's setters and getters; every setter returns this same
 * instance so calls can be chained.
 */
class AutoBuilder_JavaRuntime_Builder extends JavaRuntime.Builder {
  private ServletEngineAdapter servletEngine;
  private NullSandboxPlugin sandboxPlugin;
  private AnyRpcPlugin rpcPlugin;
  private File sharedDirectory;
  private RequestManager requestManager;
  private String runtimeVersion;
  private ApplicationEnvironment.RuntimeConfiguration configuration;
  private ApiDeadlineOracle deadlineOracle;
  private BackgroundRequestCoordinator coordinator;
  private boolean compressResponse;
  private boolean enableHotspotPerformanceMetrics;
  private boolean pollForNetwork;
  private boolean defaultToNativeUrlStreamHandler;
  private boolean forceUrlfetchUrlStreamHandler;
  private boolean ignoreDaemonThreads;
  private boolean useEnvVarsFromAppInfo;
  /**
   * The only property with neither a null check nor a bit: it may stay null, and build() passes it
   * through as is.
   */
  private String fixedApplicationPath;
  private boolean redirectStdoutStderr;
  private boolean logJsonToFile;
  private boolean clearLogHandlers;
  private Path jsonLogDir;
  /**
   * Bit mask of which boolean properties were set: 1 compressResponse, 2
   * enableHotspotPerformanceMetrics, 4 pollForNetwork, 8 defaultToNativeUrlStreamHandler, 16
   * forceUrlfetchUrlStreamHandler, 32 ignoreDaemonThreads, 64 useEnvVarsFromAppInfo, 128
   * redirectStdoutStderr, 256 logJsonToFile, 512 clearLogHandlers. Ten bits need more than a byte,
   * so a short holds them; all ten set gives 1023.
   */
  private short propertiesSet;

  @Override
  public JavaRuntime.Builder setServletEngine(ServletEngineAdapter servletEngine) {
    // Refusing null here is what lets the getter and build() read a null field as "unset".
    if (servletEngine == null) {
      throw new NullPointerException("Null servletEngine");
    }
    this.servletEngine = servletEngine;
    return this;
  }

  @Override
  public ServletEngineAdapter servletEngine() {
    // Reading before the setter has run fails with IllegalStateException rather than returning
    // null.
    if (this.servletEngine == null) {
      throw new IllegalStateException("Property \"servletEngine\" has not been set");
    }
    return this.servletEngine;
  }

  /**
   * build() requires this property even though no matching getter is overridden here.
   */
  @Override
  public JavaRuntime.Builder setSandboxPlugin(NullSandboxPlugin sandboxPlugin) {
    if (sandboxPlugin == null) {
      throw new NullPointerException("Null sandboxPlugin");
    }
    this.sandboxPlugin = sandboxPlugin;
    return this;
  }

  @Override
  public JavaRuntime.Builder setRpcPlugin(AnyRpcPlugin rpcPlugin) {
    if (rpcPlugin == null) {
      throw new NullPointerException("Null rpcPlugin");
    }
    this.rpcPlugin = rpcPlugin;
    return this;
  }

  @Override
  public AnyRpcPlugin rpcPlugin() {
    if (this.rpcPlugin == null) {
      throw new IllegalStateException("Property \"rpcPlugin\" has not been set");
    }
    return this.rpcPlugin;
  }

  @Override
  public JavaRuntime.Builder setSharedDirectory(File sharedDirectory) {
    if (sharedDirectory == null) {
      throw new NullPointerException("Null sharedDirectory");
    }
    this.sharedDirectory = sharedDirectory;
    return this;
  }

  @Override
  public File sharedDirectory() {
    if (this.sharedDirectory == null) {
      throw new IllegalStateException("Property \"sharedDirectory\" has not been set");
    }
    return this.sharedDirectory;
  }

  @Override
  public JavaRuntime.Builder setRequestManager(RequestManager requestManager) {
    if (requestManager == null) {
      throw new NullPointerException("Null requestManager");
    }
    this.requestManager = requestManager;
    return this;
  }

  @Override
  public JavaRuntime.Builder setRuntimeVersion(String runtimeVersion) {
    if (runtimeVersion == null) {
      throw new NullPointerException("Null runtimeVersion");
    }
    this.runtimeVersion = runtimeVersion;
    return this;
  }

  @Override
  public String runtimeVersion() {
    if (this.runtimeVersion == null) {
      throw new IllegalStateException("Property \"runtimeVersion\" has not been set");
    }
    return this.runtimeVersion;
  }

  @Override
  public JavaRuntime.Builder setConfiguration(ApplicationEnvironment.RuntimeConfiguration configuration) {
    if (configuration == null) {
      throw new NullPointerException("Null configuration");
    }
    this.configuration = configuration;
    return this;
  }

  @Override
  public ApplicationEnvironment.RuntimeConfiguration configuration() {
    if (this.configuration == null) {
      throw new IllegalStateException("Property \"configuration\" has not been set");
    }
    return this.configuration;
  }

  @Override
  public JavaRuntime.Builder setDeadlineOracle(ApiDeadlineOracle deadlineOracle) {
    if (deadlineOracle == null) {
      throw new NullPointerException("Null deadlineOracle");
    }
    this.deadlineOracle = deadlineOracle;
    return this;
  }

  @Override
  public ApiDeadlineOracle deadlineOracle() {
    if (this.deadlineOracle == null) {
      throw new IllegalStateException("Property \"deadlineOracle\" has not been set");
    }
    return this.deadlineOracle;
  }

  @Override
  public JavaRuntime.Builder setCoordinator(BackgroundRequestCoordinator coordinator) {
    if (coordinator == null) {
      throw new NullPointerException("Null coordinator");
    }
    this.coordinator = coordinator;
    return this;
  }

  /**
   * Besides storing the value, marks bit 1 so the getter and build() can tell an explicit false
   * from the field's default false.
   */
  @Override
  public JavaRuntime.Builder setCompressResponse(boolean compressResponse) {
    this.compressResponse = compressResponse;
    propertiesSet |= 1;
    return this;
  }

  @Override
  public boolean compressResponse() {
    // Tests the bit, not the stored value, because an unset boolean field also reads false.
    if ((propertiesSet & 1) == 0) {
      throw new IllegalStateException("Property \"compressResponse\" has not been set");
    }
    return compressResponse;
  }

  @Override
  public JavaRuntime.Builder setEnableHotspotPerformanceMetrics(boolean enableHotspotPerformanceMetrics) {
    this.enableHotspotPerformanceMetrics = enableHotspotPerformanceMetrics;
    propertiesSet |= 2;
    return this;
  }

  @Override
  public boolean enableHotspotPerformanceMetrics() {
    if ((propertiesSet & 2) == 0) {
      throw new IllegalStateException("Property \"enableHotspotPerformanceMetrics\" has not been set");
    }
    return enableHotspotPerformanceMetrics;
  }

  @Override
  public JavaRuntime.Builder setPollForNetwork(boolean pollForNetwork) {
    this.pollForNetwork = pollForNetwork;
    propertiesSet |= 4;
    return this;
  }

  @Override
  public boolean pollForNetwork() {
    if ((propertiesSet & 4) == 0) {
      throw new IllegalStateException("Property \"pollForNetwork\" has not been set");
    }
    return pollForNetwork;
  }

  @Override
  public JavaRuntime.Builder setDefaultToNativeUrlStreamHandler(boolean defaultToNativeUrlStreamHandler) {
    this.defaultToNativeUrlStreamHandler = defaultToNativeUrlStreamHandler;
    propertiesSet |= 8;
    return this;
  }

  @Override
  public boolean defaultToNativeUrlStreamHandler() {
    if ((propertiesSet & 8) == 0) {
      throw new IllegalStateException("Property \"defaultToNativeUrlStreamHandler\" has not been set");
    }
    return defaultToNativeUrlStreamHandler;
  }

  @Override
  public JavaRuntime.Builder setForceUrlfetchUrlStreamHandler(boolean forceUrlfetchUrlStreamHandler) {
    this.forceUrlfetchUrlStreamHandler = forceUrlfetchUrlStreamHandler;
    propertiesSet |= 16;
    return this;
  }

  @Override
  public boolean forceUrlfetchUrlStreamHandler() {
    if ((propertiesSet & 16) == 0) {
      throw new IllegalStateException("Property \"forceUrlfetchUrlStreamHandler\" has not been set");
    }
    return forceUrlfetchUrlStreamHandler;
  }

  @Override
  public JavaRuntime.Builder setIgnoreDaemonThreads(boolean ignoreDaemonThreads) {
    this.ignoreDaemonThreads = ignoreDaemonThreads;
    propertiesSet |= 32;
    return this;
  }

  @Override
  public boolean ignoreDaemonThreads() {
    if ((propertiesSet & 32) == 0) {
      throw new IllegalStateException("Property \"ignoreDaemonThreads\" has not been set");
    }
    return ignoreDaemonThreads;
  }

  @Override
  public JavaRuntime.Builder setUseEnvVarsFromAppInfo(boolean useEnvVarsFromAppInfo) {
    this.useEnvVarsFromAppInfo = useEnvVarsFromAppInfo;
    propertiesSet |= 64;
    return this;
  }

  @Override
  public boolean useEnvVarsFromAppInfo() {
    if ((propertiesSet & 64) == 0) {
      throw new IllegalStateException("Property \"useEnvVarsFromAppInfo\" has not been set");
    }
    return useEnvVarsFromAppInfo;
  }

  /**
   * Accepts null, which overwrites any earlier path; no bit is recorded because build() doesn't
   * require this property.
   */
  @Override
  public JavaRuntime.Builder setFixedApplicationPath(String fixedApplicationPath) {
    this.fixedApplicationPath = fixedApplicationPath;
    return this;
  }

  /**
   * Never throws: returns null when the path was never set or was set to null.
   */
  @Override
  @Nullable public String fixedApplicationPath() {
    return fixedApplicationPath;
  }

  @Override
  public JavaRuntime.Builder setRedirectStdoutStderr(boolean redirectStdoutStderr) {
    this.redirectStdoutStderr = redirectStdoutStderr;
    propertiesSet |= 128;
    return this;
  }

  @Override
  public boolean redirectStdoutStderr() {
    if ((propertiesSet & 128) == 0) {
      throw new IllegalStateException("Property \"redirectStdoutStderr\" has not been set");
    }
    return redirectStdoutStderr;
  }

  @Override
  public JavaRuntime.Builder setLogJsonToFile(boolean logJsonToFile) {
    this.logJsonToFile = logJsonToFile;
    propertiesSet |= 256;
    return this;
  }

  @Override
  public boolean logJsonToFile() {
    if ((propertiesSet & 256) == 0) {
      throw new IllegalStateException("Property \"logJsonToFile\" has not been set");
    }
    return logJsonToFile;
  }

  /**
   * Sets bit 512, the highest one used; there is no getter for this flag here, but build() still
   * requires it.
   */
  @Override
  public JavaRuntime.Builder setClearLogHandlers(boolean clearLogHandlers) {
    this.clearLogHandlers = clearLogHandlers;
    propertiesSet |= 512;
    return this;
  }

  @Override
  public JavaRuntime.Builder setJsonLogDir(Path jsonLogDir) {
    if (jsonLogDir == null) {
      throw new NullPointerException("Null jsonLogDir");
    }
    this.jsonLogDir = jsonLogDir;
    return this;
  }

  @Override
  public Path jsonLogDir() {
    if (this.jsonLogDir == null) {
      throw new IllegalStateException("Property \"jsonLogDir\" has not been set");
    }
    return this.jsonLogDir;
  }

  @Override
  public JavaRuntime build() {
    // 1023 is bits 1 through 512 all set, so any boolean never set makes the mask differ, while
    // the null tests cover the object properties. Example: if only compressResponse and
    // pollForNetwork were set, propertiesSet is 1 | 4 = 5, the test fails, and the message lists
    // the other eight booleans along with any null objects.
    if (this.propertiesSet != 1023 || this.servletEngine == null || this.sandboxPlugin == null || this.rpcPlugin == null || this.sharedDirectory == null || this.requestManager == null || this.runtimeVersion == null || this.configuration == null || this.deadlineOracle == null || this.coordinator == null || this.jsonLogDir == null) {
      // Once any check fails, every property is tested again so the exception names all missing
      // ones in a single message, each preceded by a space, instead of stopping at the first.
      StringBuilder missing = new StringBuilder();
      if (servletEngine == null) { missing.append(" servletEngine");}
      if (sandboxPlugin == null) { missing.append(" sandboxPlugin");}
      if (rpcPlugin == null) { missing.append(" rpcPlugin");}
      if (sharedDirectory == null) { missing.append(" sharedDirectory");}
      if (requestManager == null) { missing.append(" requestManager");}
      if (runtimeVersion == null) { missing.append(" runtimeVersion");}
      if (configuration == null) { missing.append(" configuration");}
      if (deadlineOracle == null) { missing.append(" deadlineOracle");}
      if (coordinator == null) { missing.append(" coordinator");}
      if ((propertiesSet & 1) == 0) {
        missing.append(" compressResponse");
      }
      if ((propertiesSet & 2) == 0) {
        missing.append(" enableHotspotPerformanceMetrics");
      }
      if ((propertiesSet & 4) == 0) {
        missing.append(" pollForNetwork");
      }
      if ((propertiesSet & 8) == 0) {
        missing.append(" defaultToNativeUrlStreamHandler");
      }
      if ((propertiesSet & 16) == 0) {
        missing.append(" forceUrlfetchUrlStreamHandler");
      }
      if ((propertiesSet & 32) == 0) {
        missing.append(" ignoreDaemonThreads");
      }
      if ((propertiesSet & 64) == 0) {
        missing.append(" useEnvVarsFromAppInfo");
      }
      if ((propertiesSet & 128) == 0) {
        missing.append(" redirectStdoutStderr");
      }
      if ((propertiesSet & 256) == 0) {
        missing.append(" logJsonToFile");
      }
      if ((propertiesSet & 512) == 0) {
        missing.append(" clearLogHandlers");
      }
      if (jsonLogDir == null) { missing.append(" jsonLogDir");}
      // Example: with only coordinator and jsonLogDir unset the message reads "Missing required
      // properties: coordinator jsonLogDir".
      throw new IllegalStateException("Missing required properties:" + missing);
    }
    // Arguments are positional, and ten consecutive ones are booleans, so their order here must
    // match the constructor's parameter order or values land in the wrong flags without a compile
    // error.
    return new JavaRuntime(
        this.servletEngine,
        this.sandboxPlugin,
        this.rpcPlugin,
        this.sharedDirectory,
        this.requestManager,
        this.runtimeVersion,
        this.configuration,
        this.deadlineOracle,
        this.coordinator,
        this.compressResponse,
        this.enableHotspotPerformanceMetrics,
        this.pollForNetwork,
        this.defaultToNativeUrlStreamHandler,
        this.forceUrlfetchUrlStreamHandler,
        this.ignoreDaemonThreads,
        this.useEnvVarsFromAppInfo,
        this.fixedApplicationPath,
        this.redirectStdoutStderr,
        this.logJsonToFile,
        this.clearLogHandlers,
        this.jsonLogDir);
  }
}
